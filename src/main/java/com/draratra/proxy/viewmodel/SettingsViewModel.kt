/*
 * Mirrors edits to the default SharedPreferences into a multi-process MMKV store with the ID
 * "SETTING". Nothing is mirrored until startListenPreferenceChange registers this object as a
 * listener, and onCleared removes it again. Each change is matched by key name and read with the
 * matching typed getter. Keys not listed in the when are ignored.
 */
package com.draratra.proxy.viewmodel

import android.app.Application
import android.content.SharedPreferences
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.preference.PreferenceManager
import com.tencent.mmkv.MMKV

class SettingsViewModel(
    application: Application
) : AndroidViewModel(application), SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Opened on first use only; multi-process mode lets other processes read the same store.
     */
    private val settingsStorage by lazy {
        MMKV.mmkvWithID("SETTING", MMKV.MULTI_PROCESS_MODE)
    }

    /**
     * Callers must invoke this to start mirroring, because the constructor registers nothing.
     */
    fun startListenPreferenceChange() {
        PreferenceManager.getDefaultSharedPreferences(getApplication())
            .registerOnSharedPreferenceChangeListener(this)
    }

    override fun onCleared() {
        PreferenceManager.getDefaultSharedPreferences(getApplication())
            .unregisterOnSharedPreferenceChangeListener(this)
        Log.i("com.draratra.proxy", "Settings ViewModel is cleared")
        super.onCleared()
    }

    // Mirrors changed preferences into the MMKV settings storage
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String?) {
        Log.d("com.draratra.proxy", "Observe settings changed: $key")
        // The read defaults apply only when a key was removed. Most string keys then store "",
        // pref_sniffing_enabled stores true, and the other boolean keys store false.
        when (key) {
            "pref_mode",
            "pref_v2ray_routing_agent",
            "pref_v2ray_routing_blocked",
            "pref_v2ray_routing_direct",
            "pref_routing_mode",
            "pref_remote_dns",
            "pref_vpn_dns",
            "pref_domestic_dns",
            "pref_routing_domain_strategy" -> {
                val value = sharedPreferences.getString(key, "")
                settingsStorage?.encode(key, value)
            }
            "pref_sniffing_enabled" -> {
                val value = sharedPreferences.getBoolean(key, true)
                settingsStorage?.encode(key, value)
            }
            "pref_proxy_sharing_enabled",
            "pref_local_dns_enabled",
            "pref_fake_dns_enabled",
            "pref_speed_enabled",
            "pref_forward_ipv6",
            "pref_per_app_proxy",
            "pref_bypass_apps" -> {
                val value = sharedPreferences.getBoolean(key, false)
                settingsStorage?.encode(key, value)
            }
            "pref_per_app_proxy_set" -> {
                // If the set is removed, an empty set is stored.
                val value = sharedPreferences.getStringSet(key, emptySet())
                settingsStorage?.encode(key, value)
            }
        }
    }
}
