/*
 * Runs a background loop that sleeps 500 ms and then queues one UI refresh pass on the activity,
 * and repeats this until threadOpen is interrupted or the activity is destroyed. Each pass first
 * handles a pending App.abortConnection request. While App.connection_status is 2, that request
 * stops the VPN and schedules two follow-up runnables. The pass then turns activity.image into a
 * flag and a server label, copies the traffic counters, and repaints the center button from
 * App.connection_status: 0 and 3 show "OFF", 1 shows "WAIT" and 2 shows "ON". State is read from
 * and written to static fields on App and members of the activity. showData and showAnimation make
 * some steps run only on the first pass.
 */
package com.draratra.proxy.ui

import android.os.Bundle
import android.graphics.Color
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.draratra.proxy.Data
import com.draratra.proxy.R

import de.blinkt.openvpn.core.App

// Refreshes the connection UI every 500 ms until threadOpen is interrupted or the activity is
// destroyed.
class OpenVpnUiThread(private val activity: HomeActivity) : Thread() {
    /**
     * Cleared by the first UI pass after it schedules a delayed status runnable. Unless something
     * sets it back to true, this thread schedules that runnable only once.
     */
    var showData = true
    /**
     * Cleared by the first UI pass.
     */
    var showAnimation = true

    override fun run() {
        try {
            // The loop watches activity.threadOpen's interrupt flag, not this thread's own, and
            // the activity's end. Interrupting this thread while it sleeps ends the loop through
            // the InterruptedException catch instead.
            while (!activity.threadOpen.isInterrupted && !activity.isDestroyed) {
                // The sleep comes before the first pass, so the first refresh appears about 500 ms
                // after start.
                sleep(500)
                // runOnUiThread only queues the block and does not wait for it. The loop therefore
                // keeps its 500 ms rhythm even if the main thread is slow, and queued passes may
                // then build up.
                activity.runOnUiThread {
                    // The flag is cleared first, so each abort request is handled by exactly one
                    // pass.
                    if (App.abortConnection) {
                        App.abortConnection = false
                        // With any status other than 2, an abort only sets App.CountDown to 1 and
                        // stops nothing.
                        if (App.connection_status != 2)
                            App.CountDown = 1
                        if (App.connection_status == 2) {
                            try {
                                // The VPN is stopped before the timer is cancelled. A failure
                                // while cancelling is caught on its own, so the follow-up
                                // runnables below are still scheduled.
                                activity.stop_vpn()
                                try {
                                    activity.connectionTimer.cancel()
                                } catch (e: Exception) {
                                    val bundle = Bundle()
                                    bundle.putString("device_id", App.device_id)
                                    bundle.putString("exception", ("MA7$e"))
                                }
                                // The Handler is created on the main thread, so both runnables run
                                // there, 500 ms and 1000 ms after this pass, in that order.
                                Handler().postDelayed(AfterStopRunnable, 500)
                                Handler().postDelayed(AfterStopRunnable2, 1000)
                                App.ShowDailyUsage = true
                            } catch (e: Exception) {
                                // If stop_vpn() throws, the timer cancel, both runnables and
                                // ShowDailyUsage are skipped. isStart is still cleared just below.
                                val bundle = Bundle()
                                bundle.putString("device_id", App.device_id)
                                bundle.putString("exception", ("MA8$e"))
                            }
                            // isStart is cleared on every abort that found status 2, whether or
                            // not the steps above threw.
                            App.isStart = false
                        }
                    }
                    // Each known key sets a flag drawable and a label. For example, "canada" gives
                    // ic_flag_canada and "Canada". A null or unknown key takes the else branch,
                    // which sets the unknown flag and leaves txt_server showing the label from an
                    // earlier pass.
                    when (activity.image) {
                        "luxemburg" -> {
                            // The flag and label are written on every pass, even if image has not
                            // changed.
                            activity.findViewById<ImageView>(R.id.iv_server_flag)
                                .setImageResource(R.drawable.ic_flag_luxemburg)
                            activity.findViewById<TextView>(R.id.txt_server).text = "luxembourg"
                        }

                        "unitedarab" -> {
                            activity.findViewById<ImageView>(R.id.iv_server_flag)
                                .setImageResource(R.drawable.ic_flag_unitedarab)
                            activity.findViewById<TextView>(R.id.txt_server).text = "United Arab"
                        }

                        "singapore" -> {
                            activity.findViewById<ImageView>(R.id.iv_server_flag)
                                .setImageResource(R.drawable.ic_flag_singapore)
                            activity.findViewById<TextView>(R.id.txt_server).text = "Singapore"
                        }

                        "estonia" -> {
                            activity.findViewById<ImageView>(R.id.iv_server_flag)
                                .setImageResource(R.drawable.ic_flag_estonia)
                            activity.findViewById<TextView>(R.id.txt_server).text = "Estonia"
                        }

                        "brazil" -> {
                            activity.findViewById<ImageView>(R.id.iv_server_flag)
                                .setImageResource(R.drawable.ic_flag_brazil)
                            activity.findViewById<TextView>(R.id.txt_server).text = "Brazil"
                        }

                        "canada" -> {
                            activity.findViewById<ImageView>(R.id.iv_server_flag)
                                .setImageResource(R.drawable.ic_flag_canada)
                            activity.findViewById<TextView>(R.id.txt_server).text = "Canada"
                        }

                        "france" -> {
                            activity.findViewById<ImageView>(R.id.iv_server_flag)
                                .setImageResource(R.drawable.ic_flag_france)
                            activity.findViewById<TextView>(R.id.txt_server).text = "France"
                        }

                        "greece" -> {
                            activity.findViewById<ImageView>(R.id.iv_server_flag)
                                .setImageResource(R.drawable.ic_flag_greece)
                            activity.findViewById<TextView>(R.id.txt_server).text = "Greece"
                        }
                        "poland" -> {
                            activity.findViewById<ImageView>(R.id.iv_server_flag)
                                .setImageResource(R.drawable.ic_flag_poland)
                            activity.findViewById<TextView>(R.id.txt_server).text = "Poland"
                        }
                        "russia" -> {
                            activity.findViewById<ImageView>(R.id.iv_server_flag)
                                .setImageResource(R.drawable.ic_flag_russia)
                            activity.findViewById<TextView>(R.id.txt_server).text = "Russia"
                        }
                        "sweden" -> {
                            activity.findViewById<ImageView>(R.id.iv_server_flag)
                                .setImageResource(R.drawable.ic_flag_sweden)
                            activity.findViewById<TextView>(R.id.txt_server).text = "Sweden"
                        }

                        "finland" -> {
                            activity.findViewById<ImageView>(R.id.iv_server_flag)
                                .setImageResource(R.drawable.ic_flag_finland)
                            activity.findViewById<TextView>(R.id.txt_server).text = "Finland"
                        }

                        "ukraine" -> {
                            activity.findViewById<ImageView>(R.id.iv_server_flag)
                                .setImageResource(R.drawable.ic_flag_ukraine)
                            activity.findViewById<TextView>(R.id.txt_server).text = "Ukraine"
                        }

                        "germany" -> {
                            activity.findViewById<ImageView>(R.id.iv_server_flag)
                                .setImageResource(R.drawable.ic_flag_germany)
                            activity.findViewById<TextView>(R.id.txt_server).text = "Germany"
                        }

                        "unitedkingdom" -> {
                            activity.findViewById<ImageView>(R.id.iv_server_flag)
                                .setImageResource(R.drawable.ic_flag_unitedkingdom)
                            activity.findViewById<TextView>(R.id.txt_server).text = "United Kingdom"
                        }

                        "india" -> {
                            activity.findViewById<ImageView>(R.id.iv_server_flag)
                                .setImageResource(R.drawable.ic_flag_india)
                            activity.findViewById<TextView>(R.id.txt_server).text = "India"
                        }

                        "italy" -> {
                            activity.findViewById<ImageView>(R.id.iv_server_flag)
                                .setImageResource(R.drawable.ic_flag_italy)
                            activity.findViewById<TextView>(R.id.txt_server).text = "Italy"
                        }

                        "japan" -> {
                            activity.findViewById<ImageView>(R.id.iv_server_flag)
                                .setImageResource(R.drawable.ic_flag_japan)
                            activity.findViewById<TextView>(R.id.txt_server).text = "Japan"
                        }

                        "spain" -> {
                            activity.findViewById<ImageView>(R.id.iv_server_flag)
                                .setImageResource(R.drawable.ic_flag_spain)
                            activity.findViewById<TextView>(R.id.txt_server).text = "Spain"
                        }

                        "vietnam" -> {
                            activity.findViewById<ImageView>(R.id.iv_server_flag)
                                .setImageResource(R.drawable.ic_flag_vietnam)
                            activity.findViewById<TextView>(R.id.txt_server).text = "Vietnam"
                        }

                        "southkorea" -> {
                            activity.findViewById<ImageView>(R.id.iv_server_flag)
                                .setImageResource(R.drawable.ic_flag_southkorea)
                            activity.findViewById<TextView>(R.id.txt_server).text = "South Korea"
                        }

                        "australia" -> {
                            activity.findViewById<ImageView>(R.id.iv_server_flag)
                                .setImageResource(R.drawable.ic_flag_australia)
                            activity.findViewById<TextView>(R.id.txt_server).text = "Australia"
                        }

                        "thailand" -> {
                            activity.findViewById<ImageView>(R.id.iv_server_flag)
                                .setImageResource(R.drawable.ic_flag_thailand)
                            activity.findViewById<TextView>(R.id.txt_server).text = "Thailand"
                        }

                        "switzerland" -> {
                            activity.findViewById<ImageView>(R.id.iv_server_flag)
                                .setImageResource(R.drawable.ic_flag_switzerland)
                            activity.findViewById<TextView>(R.id.txt_server).text = "Switzerland"
                        }

                        "unitedstates" -> {
                            activity.findViewById<ImageView>(R.id.iv_server_flag)
                                .setImageResource(R.drawable.ic_flag_unitedstates)
                            activity.findViewById<TextView>(R.id.txt_server).text = "United State"
                        }

                        "denmark" -> {
                            activity.findViewById<ImageView>(R.id.iv_server_flag)
                                .setImageResource(R.drawable.ic_flag_denmark)
                            activity.findViewById<TextView>(R.id.txt_server).text = "Denmark"
                        }

                        "netherlands" -> {
                            activity.findViewById<ImageView>(R.id.iv_server_flag)
                                .setImageResource(R.drawable.ic_flag_netherlands)
                            activity.findViewById<TextView>(R.id.txt_server).text = "Netherlands"
                        }

                        "ireland" -> {
                            activity.findViewById<ImageView>(R.id.iv_server_flag)
                                .setImageResource(R.drawable.ic_flag_ireland)
                            activity.findViewById<TextView>(R.id.txt_server).text = "Ireland"
                        }

                        else -> {
                            // No label is set here, so txt_server keeps whatever text it had
                            // before.
                            activity.findViewById<ImageView>(R.id.iv_server_flag)
                                .setImageResource(R.drawable.ic_flag_unknown_mali)
                        }
                    }
                    // The traffic counters are copied on every pass, whatever the status.
                    activity.findViewById<TextView>(R.id.up_txt).text = App.stringDataUp
                    activity.findViewById<TextView>(R.id.down_txt).text = App.stringDataDown
                    // Status 0 clears the image with a transparent color and sets alpha to 1, so a
                    // fade left halfway by status 1 does not carry over. It also zeroes the timer
                    // text and hides the usage panel.
                    if (App.connection_status == 0) {
                        activity.findViewById<TextView>(R.id.connection_txt).text = "OFF"
                        activity.findViewById<TextView>(R.id.tv_message_bottom_text).text =
                            "00:00:00"
                        activity.findViewById<ImageView>(R.id.center_off_img).setImageResource(R.color.transparent)
                        activity.findViewById<TextView>(R.id.txt_server).setTextColor(
                            Color.parseColor("#908ea8")
                        )
                        activity.findViewById<ImageView>(R.id.center_off_img).alpha = 1F
                        activity.findViewById<LinearLayout>(R.id.usage_layout).visibility =
                            View.INVISIBLE
                    } else {
                        if (App.connection_status == 1) {
                            // With enableConnectButton set, the image blinks. At alpha 1 a 1000 ms
                            // fade to 0 starts. While alpha is between 0 and 1, neither check
                            // matches, so no new animation starts. Once alpha reaches 0, a later
                            // pass fades it back to 1. One full blink takes about 2 s, plus up to
                            // 500 ms of polling delay at each end.
                            if (activity.enableConnectButton) {
                                activity.findViewById<TextView>(R.id.connection_txt).text =
                                    "WAIT"
                                // The server label is grayed only on this branch of status 1.
                                activity.findViewById<TextView>(R.id.txt_server).setTextColor(
                                    Color.parseColor("#908ea8")
                                )
                                activity.findViewById<ImageView>(R.id.center_off_img).setImageResource(R.drawable.connecting)
                                if (activity.findViewById<ImageView>(R.id.center_off_img).alpha == 1F) {
                                    activity.findViewById<ImageView>(R.id.center_off_img).animate()
                                        .alpha(0F).duration = 1000
                                } else if (activity.findViewById<ImageView>(R.id.center_off_img).alpha == 0F) {
                                    activity.findViewById<ImageView>(R.id.center_off_img).animate()
                                        .alpha(1F).duration = 1000
                                }
                                activity.findViewById<LinearLayout>(R.id.usage_layout).visibility =
                                    View.INVISIBLE
                            } else {
                                // Without enableConnectButton, the image is set but not animated,
                                // and its current alpha is only logged.
                                activity.findViewById<TextView>(R.id.connection_txt).text =
                                    "WAIT"
                                activity.findViewById<ImageView>(R.id.center_off_img).setImageResource(R.drawable.connecting)
                                Log.i(
                                    "webTag",
                                    "alpha is " + activity.findViewById<ImageView>(R.id.center_off_img).alpha
                                )
                                activity.findViewById<LinearLayout>(R.id.usage_layout).visibility =
                                    View.INVISIBLE
                            }
                        } else {
                            // Status 2 is the only state that makes the usage panel visible. The
                            // bottom text shows Data.StringCountDown, so it updates on each 500 ms
                            // pass.
                            if (App.connection_status == 2) {
                                activity.findViewById<TextView>(R.id.connection_txt).text =
                                    "ON"
                                activity.findViewById<TextView>(R.id.tv_message_bottom_text).text =
                                    Data.StringCountDown
                                activity.findViewById<ImageView>(R.id.center_off_img).setImageResource(R.drawable.connected)
                                activity.findViewById<LinearLayout>(R.id.usage_layout).visibility =
                                    View.VISIBLE
                                activity.findViewById<ImageView>(R.id.center_off_img).alpha = 1F
                            } else {
                                // Status 3 looks like status 0, except that the bottom timer text
                                // is left unchanged. Any status above 3 leaves all these views as
                                // the previous pass set them.
                                if (App.connection_status == 3) {
                                    activity.findViewById<TextView>(R.id.connection_txt).text =
                                        "OFF"
                                    activity.findViewById<TextView>(R.id.txt_server).setTextColor(
                                        Color.parseColor("#908ea8")
                                    )
                                    activity.findViewById<ImageView>(R.id.center_off_img).setImageResource(R.color.transparent)
                                    activity.findViewById<ImageView>(R.id.center_off_img).alpha = 1F
                                    activity.findViewById<LinearLayout>(R.id.usage_layout).visibility =
                                        View.INVISIBLE
                                }
                            }
                        }
                    }

                    if (
                        activity.hasInternetConnection() &&
                        App.connection_status != 0 &&
                        App.connection_status != 1 &&
                        App.connection_status != 2
                    ) {
                    }

                    // The runnable is chosen from the status seen on the first pass and runs 1000
                    // ms later. For example, status 1 on that pass schedules WaitStatusRunnable.
                    // Any status outside 0 to 3 schedules nothing, but the flag is still cleared.
                    if (showData) {
                        showData = false
                        if (App.connection_status == 0) {
                            Handler().postDelayed(OffStatusRunnable, 1000)
                        } else if (App.connection_status == 1) {
                            Handler().postDelayed(WaitStatusRunnable, 1000)
                        } else if (App.connection_status == 2) {
                            Handler().postDelayed(OnStatusRunnable, 1000)
                        } else if (App.connection_status == 3) {
                            Handler().postDelayed(OffStatusRunnable2, 1000)
                        }
                    }
                    if (showAnimation) {
                        showAnimation = false
                        if (App.connection_status != 0) {
                            if (App.connection_status != 1) {
                                if (App.connection_status == 2) {
                                }
                            }
                        }
                    }
                }
            }
        } catch (e: InterruptedException) {
            // Reaching this catch ends run(), so no new passes are queued, though passes already
            // queued on the main thread still run.
            val bundle = Bundle()
            bundle.putString("device_id", App.device_id)
            bundle.putString("exception", ("MA9$e"))
        }

    }
}
