package com.draratra.proxy.service

import android.content.Context
import android.content.Intent

/**
 * Starts the V2Ray service and carries its messages: ACTION_ACTIVITY tells the screens whether it
 * runs, ACTION_SERVICE asks it to stop.
 */
object V2RayServiceManager {
    const val ACTION_ACTIVITY = "com.draratra.proxy.action.activity"
    const val ACTION_SERVICE = "com.draratra.proxy.action.service"
    const val EXTRA_RUNNING = "running"
    var isRunning = false

    fun startV2Ray(context: Context) {
        context.startService(Intent(context, V2RayVpnService::class.java))
    }

    fun sendMsg(context: Context, action: String, running: Boolean) {
        context.sendBroadcast(Intent(action).setPackage(context.packageName).putExtra(EXTRA_RUNNING, running))
    }
}
