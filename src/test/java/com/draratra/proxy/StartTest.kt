/*
 * Runs SplashActivity against a WebServiceStub built from the stubs/web folder, with
 * ApiInterface's base URLs pointed at it before each launch. launch waits until the splash starts
 * an activity and requires the splash to be finishing. One test checks what a full response leaves
 * in AppConfig and MmkvManager. The other makes the requests fail and expects Home to open with
 * what was stored beforehand.
 */
package com.draratra.proxy

import android.content.Intent
import com.draratra.proxy.ui.HomeActivity
import com.draratra.proxy.ui.SplashActivity
import com.draratra.proxy.util.AppConfig
import com.draratra.proxy.util.EncryptData
import com.draratra.proxy.util.MmkvManager
import com.draratra.proxy.web_service.ApiInterface
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import webservice.WebServiceStub
import java.io.File

/** The launcher stores what the web service sends and opens Home. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val web = WebServiceStub(File("stubs/web"))

    @Before
    fun setUp() = resetAppState()

    @After
    fun tearDown() = web.close()

    private fun launch(): Intent {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        var opened: Intent? = null
        // nextStartedActivity removes the intent it returns, so the lambda keeps it in opened
        // while testing for it.
        waitUntil("Home to open") { shadowOf(splash).nextStartedActivity?.also { opened = it } != null }
        assertTrue(splash.isFinishing)
        return opened!!
    }

    @Test
    fun launcherStoresConfigAndServersThenOpensHome() {
        // The base URLs are statics, set before launch so that the splash's requests reach web.
        ApiInterface.BASE_URL = web.url("/sky/")
        ApiInterface.BASE_URL_MASTER = web.url("/sky/shadow/api/")
        val opened = launch()
        assertEquals(HomeActivity::class.java.name, opened.component!!.className)
        assertTrue(HomeActivity.FROM_SPLASH)

        val config = AppConfig(app)
        assertEquals("ca-app-pub-stub/rewarded", config.getRewarded())
        assertEquals("Try premium servers", config.getAdTitle())
        assertEquals("germany", config.getOpenVpnImage())
        assertTrue(EncryptData().decrypt(config.getOpenVpnFile()!!)!!.contains("remote 127.0.0.1 11940"))
        assertTrue(EncryptData().decrypt(config.getAppDetails()!!)!!.contains("com.android.chrome"))
        val servers = MmkvManager.decodeServerList().map { MmkvManager.decodeServerConfig(it)!! }
        assertEquals(7, servers.size)
        assertEquals(10801, servers[0].proxyOutbound!!.serverPort)
    }

    @Test
    fun failedServiceStillOpensHomeWithWhatIsStored() {
        storeAndSelect(server("Japan", 10803))
        // The fourth argument is the title that Home shows in ad_title_txt.
        AppConfig(app).setMyBox("Japan", "1", "1", "stored title", "", "", "", "", "")
        // The base URL points at a refused port and the master one at /missing/. The stored list
        // still holds its one server afterwards.
        ApiInterface.BASE_URL = "http://127.0.0.1:${closedPort()}/sky/"
        ApiInterface.BASE_URL_MASTER = web.url("/missing/")
        val home = Robolectric.buildActivity(HomeActivity::class.java, launch()).setup().get()
        assertEquals("stored title", home.findViewById<android.widget.TextView>(R.id.ad_title_txt).text)
        assertEquals("Japan", home.findViewById<android.widget.TextView>(R.id.txt_server).text)
        assertEquals(1, MmkvManager.decodeServerList().size)
    }
}
