package de.blinkt.openvpn.core

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.provider.Settings
import com.tencent.mmkv.MMKV

/**
 * The application: opens the MMKV stores and holds the connection state that the screens and the
 * OpenVPN parts share.
 */
class App : Application() {
    companion object {
        var isStart = false
        var connection_status = 0
        var CountDown = 0
        var abortConnection = false
        var ShowDailyUsage = false
        var device_id: String? = null
        var stringDataUp = ""
        var stringDataDown = ""
        lateinit var appContext: Context
    }

    @SuppressLint("HardwareIds")
    override fun onCreate() {
        super.onCreate()
        appContext = applicationContext
        MMKV.initialize(this)
        device_id = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
    }
}
