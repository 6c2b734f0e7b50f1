/*
 * Drives Home's connect button through V2RayVpnService for methods shadow and proxy, against a
 * local listening socket. tapAndAnswerConsent makes VpnService.prepare ask for consent, taps, and
 * answers the consent activity. runRequestedV2Ray then starts the service the app asked for. The
 * tests check the button texts, the timer, a refused port, and premium servers that depend on a
 * rewarded ad.
 */
package com.draratra.proxy

import android.app.Activity
import android.content.Intent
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
import org.robolectric.shadows.ShadowVpnService
import java.net.ServerSocket

/** Connecting and disconnecting through the V2Ray service. */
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

    /** On a fresh install the tap asks for the VPN consent, which the user then gives or refuses. */
    private fun HomeActivity.tapAndAnswerConsent(allowed: Boolean) {
        // A non-null prepare result makes VpnService.prepare return this intent, so the tap starts
        // the consent activity for a result.
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.PREPARE"))
        findViewById<android.view.View>(R.id.connection_btn).performClick()
        val consent = shadowOf(this).nextStartedActivityForResult.intent
        // Granting clears the result, so later prepare calls return null, as after consent.
        if (allowed) ShadowVpnService.setPrepareResult(null)
        shadowOf(this).receiveResult(consent, if (allowed) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
    }

    @Test
    fun shadowConnectShowsOnAndTimerThenOkStopsAndNoKeepsIt() {
        storeAndSelect(server("Germany", remote.localPort))
        val home = home("shadow")
        waitUntil("the first state") { home.text(R.id.connection_txt) == "OFF" }

        // Refused consent leaves the text at OFF and starts no service. Given consent shows WAIT
        // until the service runs.
        home.tapAndAnswerConsent(allowed = false)
        assertEquals("OFF", home.text(R.id.connection_txt))
        assertNull(shadowOf(app).peekNextStartedService())
        home.tapAndAnswerConsent(allowed = true)
        assertEquals("WAIT", home.text(R.id.connection_txt))
        val service = runRequestedV2Ray()
        waitUntil("ON") { home.text(R.id.connection_txt) == "ON" }
        advance(3)
        // Three seconds of looper time on the timer read as 00:00:03.
        assertEquals("00:00:03", home.text(R.id.tv_message_bottom_text))

        home.findViewById<android.view.View>(R.id.connection_layout).performClick()
        advance(1)
        // No on the stop dialog shows STOP while the view model still reports running.
        home.findViewById<android.view.View>(R.id.bt_no).performClick()
        assertEquals("STOP", home.text(R.id.connection_txt))
        assertEquals(true, home.mainViewModel.isRunning.value)

        home.findViewById<android.view.View>(R.id.connection_layout).performClick()
        advance(1)
        home.findViewById<android.view.View>(R.id.bt_ok).performClick()
        waitUntil("OFF") { home.text(R.id.connection_txt) == "OFF" }
        assertFalse(V2RayServiceManager.isRunning)
        advance(2)
        // Once stopped, the countdown text stays empty as time passes.
        assertEquals("the timer stopped", "", Data.StringCountDown)
        service.destroy()
    }

    @Test
    fun proxyConnectShowsDisconnectAndStopShowsConnect() {
        storeAndSelect(server("Japan", remote.localPort))
        val home = home("proxy")
        home.tapAndAnswerConsent(allowed = true)
        runRequestedV2Ray()
        waitUntil("DISCONNECT") { home.text(R.id.connection_txt) == "DISCONNECT" }
        // Method proxy shows the traffic figures while connected.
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
        // No consent is asked here, since resetAppState leaves the prepare result null.
        home.findViewById<android.view.View>(R.id.connection_btn).performClick()
        runRequestedV2Ray()
        // A refused port ends with OFF and with the manager not running.
        waitUntil("the failed start") { home.text(R.id.connection_txt) == "OFF" && !V2RayServiceManager.isRunning }
        advance(2)
        assertEquals(false, home.mainViewModel.isRunning.value)
    }

    @Test
    fun premiumConnectsOnlyAfterTheRewardIsEarned() {
        storeAndSelect(server("Canada", remote.localPort, free = false))
        // Only the ninth id, the rewarded ad, is set, and Home loads it into mRewardedAd.
        AppConfig(app).getAdmobeConfig(com.draratra.proxy.web_service.AdmobConfig(
            "app", "", "", "", "", "", "", "", "rewarded-id", "", ""))
        val home = home("shadow")
        waitUntil("the rewarded ad") { home.mRewardedAd != null }
        assertEquals("preimum", home.serverType)

        // no reward: dismissing the ad only shows the message
        val unwatched = home.mRewardedAd!!
        // Dismissing the ad with no reward earned only shows the toast and starts nothing.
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
        // With no ad config stored here, there is no rewarded ad to show.
        val home = home("shadow")
        home.findViewById<android.view.View>(R.id.connection_btn).performClick()
        runRequestedV2Ray()
        waitUntil("ON") { home.text(R.id.connection_txt) == "ON" }
        // Nine seconds in, the premium connection that had no ad is stopped with a toast.
        advance(9)
        waitUntil("OFF") { home.text(R.id.connection_txt) == "OFF" }
        assertEquals("we have problem to show ad. please use com server", ShadowToast.getTextOfLatestToast())
    }
}
