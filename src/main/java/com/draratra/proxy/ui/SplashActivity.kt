/*
 * Two Retrofit calls run at once, and each one ends in callDone, whether it succeeds, gets an
 * empty body or fails. Retrofit on Android delivers these callbacks on the main thread, so the
 * count is not shared across threads. Only the second completion moves on.
 */
package com.draratra.proxy.ui

import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.draratra.proxy.util.AppConfig
import com.draratra.proxy.util.EncryptData
import com.draratra.proxy.util.MmkvManager
import com.draratra.proxy.web_service.ApiInterface
import com.draratra.proxy.web_service.ServerConfig
import com.draratra.proxy.web_service.WebResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The launcher: stores the config and the server list from the web service, then opens Home. A
 * failed call leaves what is stored and still opens Home.
 */
class SplashActivity : AppCompatActivity() {
    private val appConfig by lazy { AppConfig(this) }
    /**
     * Equals the number of calls enqueued in onCreate; adding a call means raising it.
     */
    private var pendingCalls = 2

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ApiInterface.create().getConfig().enqueue(object : Callback<WebResponse> {
            override fun onResponse(call: Call<WebResponse>, response: Response<WebResponse>) {
                // A null body, such as from a non-2xx reply, stores nothing but still counts.
                response.body()?.let {
                    appConfig.getAdmobeConfig(it.admob)
                    appConfig.getMyBoxConfig(it.mybox)
                    appConfig.getOpenVPN(it.openvpn.toString())
                    appConfig.setAppDetails(EncryptData().encrypt(it.app_details.toString()))
                }
                callDone()
            }

            override fun onFailure(call: Call<WebResponse>, t: Throwable) {
                Log.i("webTag", "getConfig failed: $t")
                callDone()
            }
        })
        ApiInterface.createMaster().getServers().enqueue(object : Callback<List<ServerConfig>> {
            override fun onResponse(call: Call<List<ServerConfig>>, response: Response<List<ServerConfig>>) {
                // Replaces every stored server; an empty list leaves none.
                response.body()?.let { MmkvManager.encodeServers(it) }
                callDone()
            }

            override fun onFailure(call: Call<List<ServerConfig>>, t: Throwable) {
                Log.i("webTag", "getServers failed: $t")
                callDone()
            }
        })
    }

    private fun callDone() {
        // 2 becomes 1 and returns; 1 becomes 0 and Home opens.
        if (--pendingCalls > 0) return
        // Set before Home starts, so it is in place when Home is created.
        HomeActivity.FROM_SPLASH = true
        startActivity(Intent(this, HomeActivity::class.java))
        finish()
    }
}
