/*
 * Shows a two-tab server list, Free and Premium, paged by a ViewPager2 and linked to a TabLayout,
 * with a banner ad added only when the config supplies an ad unit id. onCreate sets the layout
 * first, then reads the lazily found views, starts view model listening, builds the pager and
 * attaches the mediator, and only then bolds the tab titles, because the tab views exist only
 * after attach. Both the back arrow and the system back button start HomeActivity.
 */
package com.draratra.proxy.ui

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.ItemTouchHelper
import com.draratra.proxy.R
import com.draratra.proxy.util.AppConfig
import com.draratra.proxy.viewmodel.MainViewModel
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import androidx.viewpager2.widget.ViewPager2

class ServeListActivity : AppCompatActivity(){

    var serverNames: MutableList<String> = mutableListOf()
    private var mItemTouchHelper: ItemTouchHelper? = null
    /**
     * Both adapters get the same serverNames instance and are only built on first access.
     */
    private val serverNameAdapter by lazy { ServerNameRecyclerAdapter(this, serverNames,"null") }
    private val serverNameOpenVpnAdapter by lazy { ServerNameRecyclerAdapter(this, serverNames, "null") }
    val mainViewModel: MainViewModel by lazy { ViewModelProviders.of(this).get(MainViewModel::class.java) }
    val appConfig by lazy { AppConfig(this) }
    /**
     * These lookups run on first read, so they must not be touched before setContentView; the lazy
     * delegate would keep the null result.
     */
    private val go_back by lazy { findViewById<View>(R.id.go_back) }
    private val tab_layout by lazy { findViewById<TabLayout>(R.id.tab_layout) }
    private val tabs_viewpager by lazy { findViewById<ViewPager2>(R.id.tabs_viewpager) }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_server_tabed)

        go_back.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Starts HomeActivity with a plain intent and no flags.
                startActivity(Intent(this@ServeListActivity, HomeActivity::class.java))
            }
        })
        setupViewModelObserver()

        // Load banner ad
        val banner = appConfig.getBannerPing()
        // With no ad unit id, the ad container stays empty and no ad request is made.
        if (banner != null) {
            loadBannerAd(banner)
        }


        // Tabs Implementation
        tab_layout.setSelectedTabIndicatorColor(Color.WHITE)

        tab_layout.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary))
        tab_layout.setTabTextColors(ContextCompat.getColorStateList(this, android.R.color.white))
        tab_layout.tabMode = TabLayout.MODE_FIXED
        tab_layout.isInlineLabel = true

        val pagerAdapter = TabsPagerAdapter(supportFragmentManager, lifecycle, 2)
        tabs_viewpager.adapter = pagerAdapter
        tabs_viewpager.isUserInputEnabled = true


        // The when handles only positions 0 and 1, so any other page the adapter reports would get
        // a tab with no text or icon.
        TabLayoutMediator(tab_layout, tabs_viewpager, TabLayoutMediator.TabConfigurationStrategy { tab, position ->
            when (position) {
                0 -> {
                    tab.text = "Free Server"
                    tab.setIcon(R.drawable.free)
                }
                1 -> {
                    tab.text = "Premium Server"
                    tab.setIcon(R.drawable.premium)
                }
            }
        }).attach()
        // Has to follow attach(), which creates the tab views this walks.
        setCustomTabTitles()
    }



    override fun onBackPressed() {
        // super runs the default back handling first, then HomeActivity is started.
        super.onBackPressed()
        startActivity(Intent(this,HomeActivity::class.java))
    }


    private fun setupViewModelObserver() {
        // The running state is observed but not acted on here
        mainViewModel.isRunning.observe(this, Observer { isRunning ->
            isRunning?.let {
                if (isRunning) {
                }
            }
        })

        // Called once per onCreate, after the running-state observer is registered.
        mainViewModel.startListenBroadcast()


    }
    private fun loadBannerAd(adId: String) {
        val TAG = "webTag"
        Log.i(TAG, "onAdFailedToLoad: banner is " + adId)


        // Load banner ad using the provided ad unit id
        val adView: View = findViewById(R.id.adMobView)
        // The AdView is built with the application context and added to adMobView, which must be a
        // RelativeLayout or the cast below throws.
        val adMobView = AdView(applicationContext)
        adMobView.adSize = AdSize.LARGE_BANNER
        adMobView.adUnitId = adId
        (adView as RelativeLayout).addView(adMobView)


        // Request a banner Ad.
        val adRequest = AdRequest.Builder().build()
        adMobView.loadAd(adRequest)

        // Every callback here only logs or does nothing, so a failed load just leaves the
        // container empty.
        adMobView.adListener = object : AdListener() {
            override fun onAdLoaded() {
                Log.i(TAG, "onAdFailedToLoad: banner is loaded")
            }

            override fun onAdFailedToLoad(adError: LoadAdError) {
                Log.i(TAG, "onAdFailedToLoad: banner is failed " + adError)
            }

            override fun onAdClosed() {
            }

            override fun onAdOpened() {
            }

            override fun onAdClicked() {
            }
        }
    }

    private fun setCustomTabTitles() {
        // Assumes the TabLayout's first child is the strip holding one ViewGroup per tab; every
        // TextView directly inside a tab is bolded, and the icon views are skipped.
        val tabStrip: ViewGroup = tab_layout.getChildAt(0) as ViewGroup
        val tabCount: Int = tabStrip.childCount
        for (i in 0 until tabCount) {
            val linearLayout: ViewGroup = tabStrip.getChildAt(i) as ViewGroup
            val tabChildsCount: Int = linearLayout.childCount
            for (j in 0 until tabChildsCount) {
                val tabViewChild: View = linearLayout.getChildAt(j)
                if (tabViewChild is TextView) {
                    //Change Tab title text font style
                    tabViewChild.typeface = Typeface.DEFAULT_BOLD
                }
            }
        }
    }

}
