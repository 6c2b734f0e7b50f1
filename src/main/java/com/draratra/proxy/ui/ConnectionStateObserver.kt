/*
 * Turns a Boolean connection state into the home screen's ON or OFF look. On true it shows "ON"
 * with the countdown text and the connected image, and saves the selected server under the
 * activity's connected-server key. When HomeActivity.GO_TO_PING is 1, the true path also vibrates,
 * requests an interstitial ad for "free" servers, starts the timer with connectTime(true), and
 * then clears the flag, so these extra steps run once per setting of the flag. On false it stops
 * the timer first, then resets the text, the image and the usage panel.
 */
package com.draratra.proxy.ui

import android.content.Context
import android.os.Vibrator
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.lifecycle.Observer

import com.draratra.proxy.Data
import com.draratra.proxy.R
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

class ConnectionStateObserver(private val activity: HomeActivity) : Observer<Boolean> {
    override fun onChanged(connect: Boolean?) {
        // A null value is ignored and leaves every view as it was.
        if (connect == null) return
        if (connect==true) {
            // The flag is set to 0 at the end of this branch, so later true values take the else
            // branch and only repaint the views.
            if (HomeActivity.GO_TO_PING == 1) {
                (activity.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).vibrate(100)
                if (activity.serverType == "free") {
                    try {
                        activity.let { act ->
                            val adRequest = AdRequest.Builder().build()
                            // The load is asynchronous: the views below are updated at once, and
                            // the callback runs later.
                            InterstitialAd.load(
                                act,
                                act.appConfig.getInterstitialConnect(),
                                adRequest,
                                object : InterstitialAdLoadCallback() {
                                    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                                        Log.i("webTag22", loadAdError.message)
                                        // After a failed load the activity holds no ad.
                                        activity.connectInterstitial = null
                                    }

                                    override fun onAdLoaded(interstitialAd: InterstitialAd) {
                                        // The ad is stored on the activity before
                                        // loadConnectInterstitialAd() is called, so it is already
                                        // in place when that call runs.
                                        activity.connectInterstitial = interstitialAd
                                        Log.i("webTag22", "onAdLoaded")

                                        activity.loadConnectInterstitialAd()
                                    }
                                })
                        }
                    } catch (e: Exception) {
                        // Errors while building or starting the request are only logged, and the
                        // view updates below still run.
                        Log.i("webTag22", " mInterstitial1 has a error $e")
                    }
                }
                activity.findViewById<TextView>(R.id.connection_txt).text = "ON"
                activity.findViewById<TextView>(R.id.tv_message_bottom_text).text = Data.StringCountDown
                activity.findViewById<ImageView>(R.id.center_off_img).setImageResource(R.drawable.connected)
                activity.findViewById<ImageView>(R.id.center_off_img).alpha = 1F
                //save server when connected
                (activity.sharedPreferences)
                    .edit()
                    .putString(activity.CONNECTED_SERVER_KEY, activity.mainStorage?.decodeString("SELECTED_SERVER"))
                    .apply()
                // The timer starts only on this one-time path, after the server has been saved.
                activity.connectTime(true)

                HomeActivity.GO_TO_PING = 0
            } else {
                // Later true values repaint the connected state and save the server again, without
                // vibration, ad or timer start.
                activity.findViewById<TextView>(R.id.connection_txt).text = "ON"
                activity.findViewById<TextView>(R.id.tv_message_bottom_text).text =
                     Data.StringCountDown

                activity.findViewById<ImageView>(R.id.center_off_img).setImageResource(R.drawable.connected)
                // In the save below, a null mainStorage makes the ?. call yield null, so a null
                // value is written under the key.
                activity.findViewById<ImageView>(R.id.center_off_img).alpha = 1F

                //save server when connected
                (activity.sharedPreferences)
                    .edit()
                    .putString(activity.CONNECTED_SERVER_KEY, activity.mainStorage?.decodeString("SELECTED_SERVER"))
                    .apply()
            }

        } else {
            // The timer is stopped before the views are reset to their disconnected state.
            activity.connectTime(false)
            activity.findViewById<TextView>(R.id.connection_txt).text = "OFF"
            activity.findViewById<TextView>(R.id.tv_message_bottom_text).text = "00:00:00"
            activity.findViewById<ImageView>(R.id.center_off_img).setImageResource(R.drawable.disconnected)
            activity.findViewById<ImageView>(R.id.center_off_img).alpha =1F

            // The usage panel is hidden here, but neither true branch makes it visible.
            activity.findViewById<LinearLayout>(R.id.usage_layout).visibility = View.INVISIBLE
        }
    }
}
