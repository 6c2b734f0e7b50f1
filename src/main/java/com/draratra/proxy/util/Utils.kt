package com.draratra.proxy.util

import android.content.Context
import com.draratra.proxy.service.V2RayServiceManager
import java.net.InetSocketAddress
import java.net.Socket

object Utils {
    /**
     * Asks the running V2Ray service to stop.
     */
    fun stopVService(context: Context) {
        V2RayServiceManager.sendMsg(context, V2RayServiceManager.ACTION_SERVICE, false)
    }

    /**
     * The time in ms that a TCP connect to the server takes, or -1 when it fails.
     */
    fun tcping(address: String, port: Int): Long {
        val start = System.currentTimeMillis()
        return try {
            Socket().use { it.connect(InetSocketAddress(address, port), 3000) }
            System.currentTimeMillis() - start
        } catch (e: Exception) {
            -1
        }
    }
}
