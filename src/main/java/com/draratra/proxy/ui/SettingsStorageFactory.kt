/*
 * Returns the multi-process MMKV store with ID SETTING when invoked.
 */
package com.draratra.proxy.ui

import com.tencent.mmkv.MMKV

internal object SettingsStorageFactory : () -> MMKV {
    override fun invoke(): MMKV {
        return MMKV.mmkvWithID("SETTING", MMKV.MULTI_PROCESS_MODE)
    }
}
