/*
 * Shows the selected proxy server's name, address, flag and a TCP latency reading while a
 * full-screen interstitial and a banner ad load. onCreate hides the content behind a Lottie
 * animation and starts the interstitial load. It then resolves the selected server config from the
 * MMKV "MAIN" store. The latency test runs in an IO coroutine and writes the shared volatile ping
 * string; both the test and a delayed main-thread task copy that string into the label. The
 * content is revealed when the interstitial loads or, if a server config was found, 4000 ms after
 * onCreate, and the close button leads to HomeActivity.
 */
package com.draratra.proxy.ui

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProviders

import com.airbnb.lottie.LottieAnimationView
import com.draratra.proxy.R
import com.draratra.proxy.util.AppConfig
import com.draratra.proxy.util.MmkvManager
import com.draratra.proxy.util.Utils
import com.draratra.proxy.viewmodel.MainViewModel
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.tencent.mmkv.MMKV

import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class PingActivity : AppCompatActivity() {
    /**
     * Holds the loaded interstitial until it is shown; it is reset to null on load failure and
     * once the ad is displayed, so the same ad object is shown at most once.
     */
    private var connectInterstitial: InterstitialAd? = null
    lateinit var sharedPreferences: SharedPreferences
    val CONNECTED_SERVER_KEY: String = "CONNECTED_SERVER"
    val mainViewModel: MainViewModel by lazy {
        ViewModelProviders.of(this).get(MainViewModel::class.java)
    }
    private val settingsStorage by lazy { MMKV.mmkvWithID("SETTING", MMKV.MULTI_PROCESS_MODE) }
    /**
     * Opened in multi-process mode under the "MAIN" id; only its SELECTED_SERVER string is read
     * here.
     */
    private val mainStorage by lazy { MMKV.mmkvWithID("MAIN", MMKV.MULTI_PROCESS_MODE) }
    val appConfig: AppConfig by lazy { AppConfig(this) }

    /**
     * Written by the IO coroutine in pingTest and read by the 1500 ms main-thread task, hence
     * volatile; it stays empty until the test finishes.
     */
    @Volatile var ping = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ping)
        // The content starts hidden and only the loading animation shows until an ad loads or the
        // 4000 ms timer fires.
        findViewById<ConstraintLayout>(R.id.ping_layout).visibility = View.GONE;
        findViewById<LottieAnimationView>(R.id.lottie_animation_ping).visibility = View.VISIBLE;
        try {
            val adRequest = AdRequest.Builder().build()
            // A successful load shows the ad at once through loadConnectInterstitialAd and swaps
            // the animation for the content; a failure leaves the content hidden until the timer.
            InterstitialAd.load(this, appConfig.getInterstitialConnect(), adRequest,
                object : InterstitialAdLoadCallback() {
                    override fun onAdLoaded(interstitialAd: InterstitialAd) {
                        connectInterstitial = interstitialAd
                        Log.i("webTag22", "onAdLoaded")
                        loadConnectInterstitialAd()

                        findViewById<ConstraintLayout>(R.id.ping_layout).visibility = View.VISIBLE;
                        findViewById<LottieAnimationView>(R.id.lottie_animation_ping).visibility =
                            View.GONE;
                    }

                    override fun onAdFailedToLoad(adError: LoadAdError) {
                        Log.i("webTag22", adError.message)
                        connectInterstitial = null;
                    }
                })

        } catch (e: Exception) {
            Log.i("webTag22", " mInterstitial1 has a error $e")
        }

        // Returns null when no server is selected, and then nothing in this block runs. The config
        // comes from the view model's cache first, then from MmkvManager; if both give null,
        // return@let leaves the block.
        mainStorage?.decodeString("SELECTED_SERVER")?.let { key ->
            val config = mainViewModel.serversCache[key] ?: MmkvManager.decodeServerConfig(key)
                ?: return@let

            // The test needs both address and port; the port is stored as a string and parsed with
            // toInt, which throws if it is not numeric.
            if (config.proxyOutbound?.serverAddress != null && config.proxyOutbound?.serverPort != null) {
                pingTest(
                    config.proxyOutbound?.serverAddress!!,
                    config.proxyOutbound?.serverPort?.toInt()!!
                )
            }

            findViewById<TextView>(R.id.txt_server).text = config.remarks
            findViewById<TextView>(R.id.txt_ip).text =
                config.proxyOutbound?.serverAddress.toString()

            // Builds the flag resource name from the remarks, e.g. remarks "Germany" gives
            // "ic_flag_germany".
            val serverName = config.remarks.lowercase(Locale.getDefault());
            val serverFlagId =
                getImageId(this@PingActivity, "ic_flag_${serverName}");
            findViewById<ImageView>(R.id.iv_server_flag).setImageResource(serverFlagId);

            // This shows whatever ping holds after 1500 ms. If the TCP test has not finished by
            // then, the test sets the label itself when it ends.
            Handler(Looper.getMainLooper()).postDelayed({
                findViewById<TextView>(R.id.txt_ping).text = ping
            }, 1500)

            // Reveals the content after 4000 ms even if no interstitial loaded; if the ad loaded
            // earlier, this only repeats the same visibility settings.
            Handler(Looper.getMainLooper()).postDelayed({
                findViewById<ConstraintLayout>(R.id.ping_layout).visibility = View.VISIBLE;
                findViewById<LottieAnimationView>(R.id.lottie_animation_ping).visibility =
                    View.GONE;
            }, 4000)

            setupViewModelObserver()
            // A banner is requested only when a banner unit id is configured.
            appConfig.getBannerPing()?.let { loadBannerAd(it) }
            // Opens HomeActivity without a transition animation and finishes this screen.
            findViewById<LinearLayout>(R.id.close_layout).setOnClickListener {
                startActivity(Intent(this, HomeActivity::class.java))
                overridePendingTransition(0, 0)
                finish()
            }

        }


    }


    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * Runs Utils.tcping off the main thread and stores the result with a " ms" suffix, e.g. 42
     * becomes "42 ms". The label is set on the UI thread, so it updates even if the 1500 ms task
     * already ran.
     */
    fun pingTest(serverAddress: String, serverPort: Int) {
        CoroutineScope(Dispatchers.IO).launch {
            val ping = Utils.tcping(serverAddress, serverPort)

            Log.i("webTag", "pingTest $serverAddress: is $ping")
            this@PingActivity.ping = "$ping ms"
            runOnUiThread { findViewById<TextView>(R.id.txt_ping).text = this@PingActivity.ping }
        }
    }

    /**
     * Registers an observer on isRunning tied to this activity's lifecycle, then tells the view
     * model to start listening for broadcasts; the observer currently takes no action.
     */
    private fun setupViewModelObserver() {
        mainViewModel.isRunning.observe(this) { isRunning ->
            isRunning?.let {

            }
        }
        mainViewModel.startListenBroadcast()
    }

    /**
     * Builds the AdView in code at the medium-rectangle size and adds it to the adMobView
     * container, which must be a RelativeLayout for the cast to succeed.
     */
    private fun loadBannerAd(adId: String) {
        Log.i("webTag", "onAdFailedToLoad: banner is ${adId}")

        // Create a new ad view.
        val adView = findViewById<View>(R.id.adMobView)
        val adMobView = AdView(applicationContext)
        adMobView?.let {
            adMobView.setAdSize(AdSize.MEDIUM_RECTANGLE)
            adMobView.adUnitId = adId
            val relLayout = adView as RelativeLayout
            relLayout.addView(adMobView)
        }


        // Start loading the ad in the background.
        val adRequest = AdRequest.Builder().build()
        adMobView.loadAd(adRequest)

        adMobView.adListener = object : AdListener() {
            override fun onAdClicked() {
                // Code to be executed when the user clicks on an ad.
            }

            override fun onAdClosed() {
                // Code to be executed when the user is about to return
                // to the app after tapping on an ad.
            }

            override fun onAdFailedToLoad(adError: LoadAdError) {
                Log.i("webTag", "onAdFailedToLoad: banner is failed ${adError}")
                // Code to be executed when an ad request fails.
            }

            override fun onAdLoaded() {
                Log.i("webTag", "onAdFailedToLoad: banner is loaded")
                // Code to be executed when an ad finishes loading.
            }

            override fun onAdOpened() {
                // Code to be executed when an ad opens an overlay that
                // covers the screen.
            }
        }

    }

    /**
     * The callback is attached before show so the reference is cleared as soon as the ad appears;
     * with no loaded ad both calls are skipped.
     */
    fun loadConnectInterstitialAd() {
        connectInterstitial?.fullScreenContentCallback =
            object : FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() {
                    // Called when fullscreen content is dismissed.
                    Log.d("webTag", "The ad was dismissed.")
                }

                override fun onAdFailedToShowFullScreenContent(adError: com.google.android.gms.ads.AdError) {
                    // Called when fullscreen content failed to show.
                    Log.d("webTag", "The ad failed to show.")
                }

                override fun onAdShowedFullScreenContent() {
                    // Called when fullscreen content is shown.
                    // Make sure to set your reference to null so you don't
                    // show it a second time.
                    connectInterstitial = null
                    Log.d("webTag", "The ad was shown.")
                }
            }


        connectInterstitial?.show(this)
    }


    /**
     * Looks up a drawable by name in the app's own package; getIdentifier returns 0 when no
     * drawable has that name.
     */
    private fun getImageId(context: Context, imageName: String): Int {
        return context.getResources().getIdentifier(
            "drawable/$imageName",
            null,
            context.getPackageName()
        )
    }


}
