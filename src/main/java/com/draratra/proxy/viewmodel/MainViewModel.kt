/*
 * Reads the guids and their configs from MMKV once, at construction, and the screens read
 * serverList and serversCache directly. The receiver feeds isRunning, and listening pairs
 * registerReceiver with the unregister in onCleared.
 */
package com.draratra.proxy.viewmodel

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.draratra.proxy.service.V2RayServiceManager
import com.draratra.proxy.util.MmkvManager
import com.draratra.proxy.web_service.ServerConfig

/**
 * The stored servers and whether the V2Ray service runs, as the service reports it: false until
 * its broadcast tells otherwise; startListenBroadcast has that broadcast sent at once while it runs.
 */
class MainViewModel(application: Application) : AndroidViewModel(application) {
    val serverList: MutableList<String> = MmkvManager.decodeServerList()
    /**
     * Guids without a stored config are left out, so readers fall back to MMKV and skip nulls.
     */
    val serversCache: MutableMap<String, ServerConfig> = serverList
        .mapNotNull { guid -> MmkvManager.decodeServerConfig(guid)?.let { guid to it } }.toMap().toMutableMap()
    val isRunning = MutableLiveData(false)
    /**
     * Keeps a second startListenBroadcast from registering twice, and keeps onCleared from
     * unregistering a receiver that was never registered, which would throw.
     */
    private var listening = false

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A missing extra counts as false.
            isRunning.value = intent.getBooleanExtra(V2RayServiceManager.EXTRA_RUNNING, false)
        }
    }

    fun startListenBroadcast() {
        if (listening) return
        listening = true
        val filter = IntentFilter(V2RayServiceManager.ACTION_ACTIVITY)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) getApplication<Application>().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        else getApplication<Application>().registerReceiver(receiver, filter)
        // The broadcast reaches this receiver too, so the state arrives without waiting up to a
        // second for the heartbeat.
        if (V2RayServiceManager.isRunning) V2RayServiceManager.sendMsg(getApplication(), V2RayServiceManager.ACTION_ACTIVITY, true)
    }

    override fun onCleared() {
        if (listening) getApplication<Application>().unregisterReceiver(receiver)
        super.onCleared()
    }
}
