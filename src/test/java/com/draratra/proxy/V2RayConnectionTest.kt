package com.draratra.proxy

import android.widget.TextView
import com.draratra.proxy.service.V2RayServiceManager
import com.draratra.proxy.ui.HomeActivity
import com.draratra.proxy.util.AppConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.net.ServerSocket

/** J5, J6, J7: connecting and disconnecting through the V2Ray service. */
@RunWith(RobolectricTestRunner::class)
class V2RayConnectionTest {
    private val remote = ServerSocket(0)

    @Before
    fun setUp() = resetAppState()

    @After
    fun tearDown() = remote.close()

    private fun home(method: String): HomeActivity {
        AppConfig(app).setConnectionMethod(method)
        return Robolectric.buildActivity(HomeActivity::class.java).setup().get()
    }

    private fun HomeActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun shadowConnectShowsOnAndTimerThenOkStopsAndNoKeepsIt() {
        storeAndSelect(server("Germany", remote.localPort))
        val home = home("shadow")
        waitUntil("the first state") { home.text(R.id.connection_txt) == "OFF" }

        home.findViewById<android.view.View>(R.id.connection_btn).performClick()
        assertEquals("WAIT", home.text(R.id.connection_txt))
        val service = runRequestedV2Ray()
        waitUntil("ON") { home.text(R.id.connection_txt) == "ON" }
        advance(3)
        assertEquals("00:00:03", home.text(R.id.tv_message_bottom_text))

        home.findViewById<android.view.View>(R.id.connection_layout).performClick()
        advance(1)
        home.findViewById<android.view.View>(R.id.bt_no).performClick()
        assertEquals("STOP", home.text(R.id.connection_txt))
        assertEquals(true, home.mainViewModel.isRunning.value)

        home.findViewById<android.view.View>(R.id.connection_layout).performClick()
        advance(1)
        home.findViewById<android.view.View>(R.id.bt_ok).performClick()
        waitUntil("OFF") { home.text(R.id.connection_txt) == "OFF" }
        assertFalse(V2RayServiceManager.isRunning)
        service.destroy()
    }

    @Test
    fun proxyConnectShowsDisconnectAndStopShowsConnect() {
        storeAndSelect(server("Japan", remote.localPort))
        val home = home("proxy")
        home.findViewById<android.view.View>(R.id.connection_btn).performClick()
        runRequestedV2Ray()
        waitUntil("DISCONNECT") { home.text(R.id.connection_txt) == "DISCONNECT" }
        assertEquals(android.view.View.VISIBLE, home.findViewById<android.view.View>(R.id.usage_layout).visibility)
        assertEquals("upload: 0kb", home.text(R.id.upload_speed_txt))
        home.findViewById<android.view.View>(R.id.connection_btn).performClick()
        advance(1)
        home.findViewById<android.view.View>(R.id.bt_ok).performClick()
        waitUntil("CONNECT") { home.text(R.id.connection_txt) == "CONNECT" }
    }

    @Test
    fun serverWithClosedPortDoesNotRun() {
        storeAndSelect(server("Germany", closedPort()))
        val home = home("shadow")
        home.findViewById<android.view.View>(R.id.connection_btn).performClick()
        runRequestedV2Ray()
        waitUntil("the failed start") { home.text(R.id.connection_txt) == "OFF" && !V2RayServiceManager.isRunning }
        advance(2)
        assertEquals(false, home.mainViewModel.isRunning.value)
    }

    @Test
    fun premiumConnectsOnlyAfterTheRewardIsEarned() {
        storeAndSelect(server("Canada", remote.localPort, free = false))
        AppConfig(app).getAdmobeConfig(com.draratra.proxy.web_service.AdmobConfig(
            "app", "", "", "", "", "", "", "", "rewarded-id", "", ""))
        val home = home("shadow")
        waitUntil("the rewarded ad") { home.mRewardedAd != null }
        assertEquals("preimum", home.serverType)

        // no reward: dismissing the ad only shows the message
        val unwatched = home.mRewardedAd!!
        unwatched.fullScreenContentCallback!!.onAdDismissedFullScreenContent()
        assertEquals("You should be wahtch ad for connect to premium  server", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(app).peekNextStartedService())

        // watched to the end: the connection starts when the ad is dismissed
        home.findViewById<android.view.View>(R.id.connection_btn).performClick()
        runRequestedV2Ray()
        waitUntil("ON") { home.text(R.id.connection_txt) == "ON" }
    }

    @Test
    fun premiumWithoutAnAdStartsThenStopsWithAMessage() {
        storeAndSelect(server("Canada", remote.localPort, free = false))
        val home = home("shadow")
        home.findViewById<android.view.View>(R.id.connection_btn).performClick()
        runRequestedV2Ray()
        waitUntil("ON") { home.text(R.id.connection_txt) == "ON" }
        advance(9)
        waitUntil("OFF") { home.text(R.id.connection_txt) == "OFF" }
        assertEquals("we have problem to show ad. please use com server", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun choosingAnotherServerStopsTheRunningOne() {
        val guids = storeAndSelect(server("Germany", remote.localPort), server("Japan", remote.localPort))
        val controller = Robolectric.buildActivity(HomeActivity::class.java).setup()
        val home = controller.get()
        home.findViewById<android.view.View>(R.id.connection_btn).performClick()
        runRequestedV2Ray()
        waitUntil("ON") { home.text(R.id.connection_txt) == "ON" }
        com.tencent.mmkv.MMKV.mmkvWithID("MAIN", com.tencent.mmkv.MMKV.MULTI_PROCESS_MODE).encode("SELECTED_SERVER", guids[1])
        controller.pause().resume()
        assertEquals("Japan", home.text(R.id.txt_server))
        advance(1)
        waitUntil("OFF") { home.text(R.id.connection_txt) == "OFF" }
        assertFalse(V2RayServiceManager.isRunning)
    }
}
