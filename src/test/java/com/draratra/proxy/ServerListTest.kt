/*
 * Covers the server list's two tabs, page 0 free and page 1 premium, for each connection method.
 * It also covers the drag and swipe callback and the ping screen that a tap opens. setUp stores
 * seven servers and then clears the selection that storeAndSelect made. page switches the
 * ViewPager2, waits for its fragment and lays out its RecyclerView so view holders exist; names
 * binds a fresh holder per adapter position to read every row. choose walks from Home to the list,
 * then the ping screen, and back to a new Home.
 */
package com.draratra.proxy

import android.app.Dialog
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.draratra.proxy.helper.SimpleItemTouchHelperCallback
import com.draratra.proxy.service.V2RayServiceManager
import com.draratra.proxy.ui.HomeActivity
import com.draratra.proxy.ui.PingActivity
import com.draratra.proxy.ui.ServeListActivity
import com.draratra.proxy.ui.ServerNameRecyclerAdapter
import com.draratra.proxy.util.AppConfig
import com.google.gson.Gson
import com.tencent.mmkv.MMKV
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.net.ServerSocket

/** The Free / Premium lists, selecting a server (also while connected) and its ping screen. */
@RunWith(RobolectricTestRunner::class)
class ServerListTest {
    private lateinit var guids: List<String>

    @Before
    fun setUp() {
        resetAppState()
        // Seven servers on unused ports: free shadow Germany, Germany and Japan; premium shadow
        // Germany and Canada; free open France; and premium open Sweden.
        guids = storeAndSelect(
            server("Germany", 1), server("Germany", 2), server("Japan", 3),
            server("Germany", 4, free = false), server("Canada", 5, free = false),
            server("France", 6, type = "open"), server("Sweden", 7, free = false, type = "open"),
        )
        MMKV.mmkvWithID("MAIN", MMKV.MULTI_PROCESS_MODE).removeValueForKey("SELECTED_SERVER")
    }

    private fun open(method: String): ServeListActivity {
        // The method decides which servers the tabs list.
        AppConfig(app).setConnectionMethod(method)
        return Robolectric.buildActivity(ServeListActivity::class.java).setup().get()
    }

    private fun ServeListActivity.page(position: Int): RecyclerView {
        findViewById<androidx.viewpager2.widget.ViewPager2>(R.id.tabs_viewpager).setCurrentItem(position, false)
        // f plus the position is the tag that ViewPager2's FragmentStateAdapter gives the fragment
        // of that page.
        waitUntil("page $position") { supportFragmentManager.findFragmentByTag("f$position")?.view != null }
        // measure(0, 0) uses unspecified specs. The layout to 1000 by 2000 gives rows holders for
        // findViewHolderForAdapterPosition.
        return supportFragmentManager.findFragmentByTag("f$position")!!.requireView().findViewById<RecyclerView>(R.id.recycler_view)
            .apply { measure(0, 0); layout(0, 0, 1000, 2000) }
    }

    private fun RecyclerView.names() = (0 until adapter!!.itemCount).map {
        // A holder of view type 0 is created and bound per position, so reading never depends on
        // what is laid out.
        adapter!!.createViewHolder(this, 0).also { holder -> adapter!!.bindViewHolder(holder, it) }
            .itemView.findViewById<TextView>(R.id.txt_server).text.toString()
    }

    @Test
    fun tabsListDistinctNamesOfTheirKindAndMethod() {
        // A false first-premium flag keeps the premium notice from opening over page 1.
        AppConfig(app).setFirstPremium(false)
        // a listed server whose config is gone is left out
        MMKV.mmkvWithID("MAIN", MMKV.MULTI_PROCESS_MODE).encode("ANG_CONFIGS", Gson().toJson(listOf("gone") + guids))
        val shadow = open("proxy")
        // The free shadow servers Germany, Germany and Japan show as Germany, Japan, so a repeated
        // name appears once. Method proxy lists the shadow type.
        assertEquals(listOf("Germany", "Japan"), shadow.page(0).names())
        assertEquals(listOf("Germany", "Canada"), shadow.page(1).names())
        val openVpn = open("open")
        assertEquals(listOf("France"), openVpn.page(0).names())
        assertEquals(listOf("Sweden"), openVpn.page(1).names())
    }

    @Test
    fun premiumNoticeShowsUntilOk() {
        open("shadow").page(1)
        val notice = ShadowDialog.getLatestDialog() as Dialog
        assertEquals("How to use premium servers", notice.findViewById<TextView>(R.id.title_txt).text)
        notice.findViewById<View>(R.id.bt_ok).performClick()
        assertFalse(notice.isShowing)
        assertFalse(AppConfig(app).getFirstPremium()!!)
        // Clears the latest dialog, so the null check below means that no new notice opened.
        ShadowDialog.reset()
        open("shadow").page(1)
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun dragMovesAndSwipeRemovesRows() {
        AppConfig(app).setFirstPremium(false)
        val list = open("shadow").page(0)
        val callback = SimpleItemTouchHelperCallback(list.adapter as ServerNameRecyclerAdapter)
        // Moving row 0 onto row 1 swaps them: Germany, Japan becomes Japan, Germany.
        callback.onMove(list, list.findViewHolderForAdapterPosition(0)!!, list.findViewHolderForAdapterPosition(1)!!)
        assertEquals(listOf("Japan", "Germany"), list.names())
        // Swiping row 0 removes Japan from the adapter.
        callback.onSwiped(list.findViewHolderForAdapterPosition(0)!!, ItemTouchHelper.END)
        assertEquals(listOf("Germany"), list.names())
    }

    @Test
    fun tapSelectsTheServerOfThatKindAndPingShowsIt() {
        AppConfig(app).setFirstPremium(false)
        val remote = ServerSocket(0)
        // Replaces the servers with a free Germany on a refused port and a premium Germany on the
        // listening one.
        guids = storeAndSelect(server("Germany", closedPort()), server("Germany", remote.localPort, free = false))
        val list = open("shadow")
        val premium = list.page(1)
        premium.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // The tap stores the premium server's guid as the selection.
        assertEquals(guids[1], MMKV.mmkvWithID("MAIN", MMKV.MULTI_PROCESS_MODE).decodeString("SELECTED_SERVER"))
        val ping = shadowOf(list).nextStartedActivity
        assertEquals(PingActivity::class.java.name, ping.component!!.className)

        val screen = Robolectric.buildActivity(PingActivity::class.java, ping).setup().get()
        // Real time for the ping, then looper time for its result to show.
        Thread.sleep(300)
        advance(4)
        assertEquals("Germany", screen.findViewById<TextView>(R.id.txt_server).text)
        assertEquals("127.0.0.1", screen.findViewById<TextView>(R.id.txt_ip).text)
        val ms = screen.findViewById<TextView>(R.id.txt_ping).text.toString()
        // The listening port gives a ping of 0 ms or more, while a refused port gives -1 ms.
        assertEquals(true, ms.endsWith(" ms") && ms.removeSuffix(" ms").toLong() >= 0)
        screen.findViewById<View>(R.id.close_layout).performClick()
        val home = shadowOf(screen).nextStartedActivity
        assertEquals(HomeActivity::class.java.name, home.component!!.className)
        val homeScreen = Robolectric.buildActivity(HomeActivity::class.java, home).setup().get()
        assertEquals("Germany", homeScreen.findViewById<TextView>(R.id.txt_server).text)
        assertEquals("preimum", homeScreen.serverType)
        remote.close()
    }

    /**
     * From a Home: server_layout, a tap on the Free row of that name, the ping screen's close; each
     * screen stops as the next one covers it, as on a device. Returns the Home that close opens.
     */
    private fun ActivityController<HomeActivity>.choose(name: String): ActivityController<HomeActivity> {
        get().findViewById<View>(R.id.server_layout).performClick()
        pause().stop()
        val list = Robolectric.buildActivity(ServeListActivity::class.java, shadowOf(get()).nextStartedActivity).setup()
        val free = list.get().page(0)
        // indexOf gives -1 for a name that is not on the free tab; then no holder is found and !!
        // fails the test.
        free.findViewHolderForAdapterPosition(free.names().indexOf(name))!!.itemView.performClick()
        list.pause().stop()
        val ping = Robolectric.buildActivity(PingActivity::class.java, shadowOf(list.get()).nextStartedActivity).setup().get()
        ping.findViewById<View>(R.id.close_layout).performClick()
        return Robolectric.buildActivity(HomeActivity::class.java, shadowOf(ping).nextStartedActivity).setup()
    }

    @Test
    fun choosingAnotherServerWhileConnectedStopsItAndTheSameKeepsIt() {
        val remote = ServerSocket(0)
        storeAndSelect(server("Germany", remote.localPort), server("Japan", remote.localPort))
        AppConfig(app).setConnectionMethod("shadow")
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup()
        // No consent is asked, since resetAppState leaves the VPN prepare result null.
        home.get().findViewById<View>(R.id.connection_btn).performClick()
        runRequestedV2Ray()
        waitUntil("ON") { home.get().text(R.id.connection_txt) == "ON" }

        val same = home.choose("Germany")
        advance(2)
        assertEquals("ON", same.get().text(R.id.connection_txt))
        // The running timer still reads under ten seconds: 00:00:0 followed by one digit.
        assertTrue(same.get().text(R.id.tv_message_bottom_text).startsWith("00:00:0"))
        assertTrue(V2RayServiceManager.isRunning)

        // Japan differs from the connected Germany, so choosing it ends the connection.
        val other = same.choose("Japan")
        assertEquals("Japan", other.get().text(R.id.txt_server))
        advance(1)
        waitUntil("OFF") { other.get().text(R.id.connection_txt) == "OFF" }
        assertFalse(V2RayServiceManager.isRunning)
        remote.close()
    }

    @Test
    fun pingOfClosedPortIsMinusOne() {
        storeAndSelect(server("Japan", closedPort()))
        // Built without an intent, the ping screen measures the selected server, here Japan on a
        // refused port.
        val screen = Robolectric.buildActivity(PingActivity::class.java).setup().get()
        Thread.sleep(300)
        advance(2)
        assertEquals("-1 ms", screen.findViewById<TextView>(R.id.txt_ping).text)
    }
}
