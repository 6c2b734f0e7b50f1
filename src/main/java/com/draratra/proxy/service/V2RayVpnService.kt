/*
 * onCreate registers a receiver so that an ACTION_SERVICE broadcast runs stopV2Ray. onStartCommand
 * reads the selected guid, creates the core and starts it on a worker thread, and only then, back
 * on the main thread, sets isRunning and starts the heartbeat. stopV2Ray reverses each step and
 * stops the service, and point also marks that a start is under way.
 */
package com.draratra.proxy.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.util.Log
import com.draratra.proxy.ui.MainStorageFactory
import com.draratra.proxy.ui.SettingsStorageFactory
import com.draratra.proxy.util.MmkvManager
import libv2ray.V2RayPoint
import java.net.InetAddress

/**
 * Runs the V2Ray core for the selected server. With pref_mode "VPN" (the default) it also builds the
 * VPN interface; any other mode is proxy only. While running it tells the screens so every second.
 */
class V2RayVpnService : VpnService() {
    private var point: V2RayPoint? = null
    private var tunnel: ParcelFileDescriptor? = null
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Reposts itself every 1000 ms until stopV2Ray removes it, so a screen that registers late
     * learns the state within a second.
     */
    private val heartbeat = object : Runnable {
        override fun run() {
            V2RayServiceManager.sendMsg(this@V2RayVpnService, V2RayServiceManager.ACTION_ACTIVITY, true)
            handler.postDelayed(this, 1000)
        }
    }
    private val stopReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            stopV2Ray()
        }
    }

    override fun onCreate() {
        super.onCreate()
        val filter = IntentFilter(V2RayServiceManager.ACTION_SERVICE)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(stopReceiver, filter, RECEIVER_NOT_EXPORTED)
        else registerReceiver(stopReceiver, filter)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A start command while a core exists, even one still starting, is ignored.
        if (point != null) return START_NOT_STICKY
        val guid = MainStorageFactory().decodeString("SELECTED_SERVER")
        val outbound = guid?.let { MmkvManager.decodeServerConfig(it) }?.proxyOutbound
        val address = outbound?.serverAddress
        val port = outbound?.serverPort
        // No guid, no stored config, no outbound, or no address or port all end here; stopV2Ray
        // still broadcasts false so listeners hear that nothing runs.
        if (address == null || port == null) {
            stopV2Ray()
            return START_NOT_STICKY
        }
        val vpnMode = (SettingsStorageFactory().decodeString("pref_mode") ?: "VPN") == "VPN"
        val core = V2RayPoint(address, port)
        // Set before the thread starts, so a repeated start during startup hits the guard above.
        point = core
        Thread {
            try {
                core.startLoop()
                if (vpnMode) {
                    tunnel = Builder().setSession(guid).setMtu(1500).addAddress(InetAddress.getByName("26.26.26.1"), 30)
                        .addRoute(InetAddress.getByName("0.0.0.0"), 0).establish()
                }
                // isRunning and the heartbeat are only touched on the main thread.
                handler.post {
                    V2RayServiceManager.isRunning = true
                    heartbeat.run()
                }
            } catch (e: Exception) {
                Log.i("com.draratra.proxy", "V2Ray failed to start: $e")
                handler.post { stopV2Ray() }
            }
        }.start()
        return START_NOT_STICKY
    }

    private fun stopV2Ray() {
        handler.removeCallbacks(heartbeat)
        point?.stopLoop()
        point = null
        tunnel?.close()
        tunnel = null
        V2RayServiceManager.isRunning = false
        V2RayServiceManager.sendMsg(this, V2RayServiceManager.ACTION_ACTIVITY, false)
        stopSelf()
    }

    override fun onDestroy() {
        unregisterReceiver(stopReceiver)
        // point is null once stopV2Ray has run, so it does not run twice.
        if (point != null) stopV2Ray()
        super.onDestroy()
    }
}
