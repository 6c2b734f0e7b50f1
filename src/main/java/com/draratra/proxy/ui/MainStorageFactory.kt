/*
 * Returns the multi-process MMKV store with ID MAIN when invoked.
 */
package com.draratra.proxy.ui

import com.tencent.mmkv.MMKV

internal object MainStorageFactory : () -> MMKV {
    override fun invoke(): MMKV {
        return MMKV.mmkvWithID("MAIN", MMKV.MULTI_PROCESS_MODE)
    }
}
