package com.draratra.proxy.ui

import android.util.Log
import android.widget.Toast

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback

import java.util.Locale

import me.drakeet.support.toast.ToastCompat

/**
 * AdMob rewarded load callback for HomeActivity.
 */
class AdmobRewardLoadCallback(
    private val activity: HomeActivity
) : RewardedAdLoadCallback() {

    /**
     * runs on fail to load ad
     * @param loadAdError error to load ad
     */
    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
        Log.d(activity.TAG, loadAdError.message)
        // Clearing both the reference and the flag on failure keeps a stale ad from being shown.
        activity.mRewardedAd = null
        activity.rewardedAdLoaded = false
    }

    /**
     * runs on load ad
     * @param rewardedAd obj
     */
    override fun onAdLoaded(rewardedAd: RewardedAd) {
        activity.mRewardedAd = rewardedAd
        // The callback is attached on load, so it is in place before any show call.
        activity.mRewardedAd!!.setFullScreenContentCallback(object : FullScreenContentCallback() {
            /**
             * runs on show full screen
             */
            override fun onAdShowedFullScreenContent() {
                // Called when fullscreen content is shown.
                // Make sure to set your reference to null so you don't
                // show it a second time.
                Log.d(activity.TAG, "Ad was shown.")
                // Cleared once shown, so the same ad is never shown twice. A new load is needed.
                activity.rewardedAdLoaded = false
                activity.mRewardedAd = null
            }

            /**
             * runs on error full screen
             */
            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                Log.d(activity.TAG, "Ad failed to show.")

                // The message language follows the default locale's display-language name. Every
                // other language gets the English text.
                val currentLocale = Locale.getDefault()
                val language = currentLocale.displayLanguage
                if (language == "فارسی") {
                    ToastCompat.makeText(
                        activity,
                        "درنمایش تبلیغات مشکلی پیش آمده. ابتدا به یک سرور رایگان وصل شوید و دوباره امتحان کنید",
                        Toast.LENGTH_SHORT
                    ).show()
                } else {
                    ToastCompat.makeText(
                        activity,
                        "we have problem to show ad. please use com server",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }

            /**
             * runs on close full screen
             */
            override fun onAdDismissedFullScreenContent() {
                // Called when fullscreen content is dismissed.
                Log.d(activity.TAG, "Ad was dismissed.")
                // startV2Ray runs only if the reward was earned. The flag is reset so the next ad
                // must earn it again.
                if (activity.isGetRewarded) {
                    activity.startV2Ray()
                    activity.isGetRewarded = false
                } else {
                    // Dismissing without the reward shows a message only. No connection is
                    // started.
                    val currentLocale = Locale.getDefault()
                    val language = currentLocale.displayLanguage
                    if (language == "فارسی") {
                        ToastCompat.makeText(
                            activity,
                            "برای استفاده از سرور پریمیوم باید تبلیغ را مشاهده کنید",
                            Toast.LENGTH_SHORT
                        ).show()
                    } else {
                        ToastCompat.makeText(
                            activity,
                            "You should be wahtch ad for connect to premium  server",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }
        })
        Log.d(activity.TAG, "Ad was loaded.")
    }
}
