/*
 * The page count comes from the caller; any position other than 0 gives the premium page, so a
 * count above 2 repeats it.
 */
package com.draratra.proxy.ui

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.draratra.proxy.FreeServerFragment
import com.draratra.proxy.PreimumServerFragment

/**
 * Page 0 lists the free servers, page 1 the premium ones.
 */
class TabsPagerAdapter(fragmentManager: FragmentManager, lifecycle: Lifecycle, private val count: Int) :
    FragmentStateAdapter(fragmentManager, lifecycle) {
    override fun getItemCount(): Int = count

    override fun createFragment(position: Int): Fragment {
        // Each call makes a new fragment; FragmentStateAdapter keeps their saved state.
        return if (position == 0) FreeServerFragment() else PreimumServerFragment()
    }
}
