/*
 * Shows the server lists as two swipeable tabs, free and premium, in a ViewPager2 linked to a
 * TabLayout. The tab bar is styled first, then TabLayoutMediator creates the tabs and sets each
 * tab's label and icon by position. Once the tabs exist, the tab view tree is walked to make their
 * titles bold.
 */
package com.draratra.proxy

import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.viewpager2.widget.ViewPager2
import com.draratra.proxy.ui.TabsPagerAdapter
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

class ServerTabedActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

            setContentView(R.layout.activity_server_tabed)
            findViewById<TabLayout>(R.id.tab_layout)
                .setSelectedTabIndicatorColor(Color.WHITE)
            findViewById<TabLayout>(R.id.tab_layout).setBackgroundColor(
                ContextCompat.getColor(this, R.color.colorPrimary)
            )
            findViewById<TabLayout>(R.id.tab_layout).setTabTextColors(
                ContextCompat.getColorStateList(this, android.R.color.white)
            )
            //Setting tablayout mode and gravity
            findViewById<TabLayout>(R.id.tab_layout).setTabMode(TabLayout.MODE_FIXED)
            // Places each tab's icon beside its text rather than above it.
            findViewById<TabLayout>(R.id.tab_layout).setInlineLabel(true)

            //Creating The Adapter
            val adapter =
                TabsPagerAdapter(this.supportFragmentManager, this.lifecycle, 2)

            //Getting The ViewPager View
            val viewPager = findViewById<ViewPager2>(R.id.tabs_viewpager)
            // The adapter serves two pages, matching the two positions labelled in the mediator
            // below.
            viewPager.adapter = adapter
            viewPager.isUserInputEnabled = true
            TabLayoutMediator(
                findViewById<TabLayout>(R.id.tab_layout),
                viewPager
            ) { tab, position ->
                // Styling each tab here
                when (position) {

                    // Position 0 is the free list and position 1 the premium list.
                    0 -> {
                        tab.text = "Free Server"
                        tab.setIcon(R.drawable.ic_flag_unitedstates)
                    }
                    1 -> {

                        tab.text = "Premium Server"
                        tab.setIcon(R.drawable.ic_flag_unitedarab)
                    }

                }


            }.attach()

        // Called after attach(), because the tab views it walks are created only once the mediator
        // has added the tabs.
        setCustomTabTitles()

    }
    private fun setCustomTabTitles() {
        // Relies on the TabLayout's first child being the strip that holds one ViewGroup per tab;
        // the casts throw otherwise.
        val tabStrip = findViewById<TabLayout>(R.id.tab_layout).getChildAt(0) as ViewGroup
        for (i in 0 until tabStrip.childCount) {
            val tabView = tabStrip.getChildAt(i) as ViewGroup
            for (j in 0 until tabView.childCount) {
                val tabViewChild = tabView.getChildAt(j)
                // Only text children are bolded; icon views in the same tab are left unchanged.
                if (tabViewChild is TextView) {
                    tabViewChild.typeface = Typeface.DEFAULT_BOLD
                }
            }
        }
    }
}
