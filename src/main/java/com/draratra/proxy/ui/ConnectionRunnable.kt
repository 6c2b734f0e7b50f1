/*
 * Starts a VPN attempt and watches it with a once-per-second countdown, or, when an attempt is
 * already running, offers to close it. The shared App flags link the runs: isStart picks the
 * branch, CountDown counts from 30, and connection_status equal to 2 ends the countdown early. The
 * connect button stays disabled until 20 seconds remain.
 */
package com.draratra.proxy.ui

import android.content.Context
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.util.Log

import de.blinkt.openvpn.core.App

internal class ConnectionRunnable(private val activity: HomeActivity) : Runnable {
    override fun run() {
        // isStart is set true only after the timer starts, and set false again when the countdown
        // times out.
        if (!App.isStart) {
            if (activity.hasInternetConnection()) {
                try {
                    activity.start_vpn(activity.file)
                    // After 500 ms the first-connect flag is cleared, both in the stored config
                    // and on the activity.
                    Handler().postDelayed(Runnable {
                        if (activity.firstConnect) {
                            activity.appConfig.setFirstConnect(false)
                            activity.firstConnect = false
                        }
                    }, 500)
                    Handler().postDelayed(Runnable { }, 1000)
                    App.CountDown = 30
                    try {
                        activity.connectionTimer = object : CountDownTimer(32000, 1000) {
                            override fun onTick(millisUntilFinished: Long) {
                                // The decrement comes before every check, so the first tick
                                // already leaves 29.
                                App.CountDown-= 1
                                // Status 2 cancels the timer and saves the seconds left as
                                // connection_time, so reaching it on the fourth tick stores 26.
                                // The rest of this tick still runs after that.
                                if (App.connection_status == 2) {
                                    activity.connectionTimer.cancel()
                                    val settingdata = activity.getSharedPreferences("settings_data", Context.MODE_PRIVATE)
                                    val editor = settingdata.edit()
                                    editor.putString("connection_time", App.CountDown.toString())
                                    editor.apply()
                                    Log.i("webTag", "onTick: " + App.CountDown)
                                    if (App.CountDown >= 25 && settingdata.getString("rate", "false") == "false") {
                                        Handler()
                                    }
                                }
                                // From the tenth tick, when CountDown is 20, the connect button is
                                // enabled again.
                                if (App.CountDown <= 20) {
                                    activity.enableConnectButton = true
                                }
                                // If CountDown reaches 1 with no earlier cancel, the VPN is
                                // stopped and isStart is cleared, so the next run starts over.
                                if (App.CountDown <= 1) {
                                    activity.connectionTimer.cancel()
                                    try {

                                        activity.stop_vpn()
                                        Handler().postDelayed(Runnable { }, 500)
                                        Handler().postDelayed(Runnable { }, 1000)
                                        App.ShowDailyUsage = true
                                    } catch (e: Exception) {
                                        val bundle = Bundle()
                                        bundle.putString("device_id", App.device_id)
                                        bundle.putString("exception", "MA3$e")
                                    }
                                    App.isStart = false
                                }
                            }

                            override fun onFinish() {}
                        }
                    } catch (e: Exception) {
                        val bundle = Bundle()
                        bundle.putString("device_id", App.device_id)
                        bundle.putString("exception", "MA4$e")
                    }
                    activity.connectionTimer.start()
                    activity.enableConnectButton = false
                    App.isStart = true
                } catch (e: Exception) {
                    val bundle = Bundle()
                    bundle.putString("device_id", App.device_id)
                    bundle.putString("exception", "MA5$e")
                }
            }
        } else {
            Log.i("webTag", "connection_status: ${App.connection_status}")
            Log.i("webTag", "enableConnectButton " + activity.enableConnectButton)
            // While a countdown is running, taps before CountDown reaches 20 do nothing.
            if (activity.enableConnectButton) {
                activity.showCloseDialog()
            }

        }
    }
}
