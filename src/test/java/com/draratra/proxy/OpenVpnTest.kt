/*
 * Drives Home's OpenVPN path against a local listening socket. setUp resets the shared statics,
 * selects method open, fakes a connected Wi-Fi network and creates one OpenVPNService whose binder
 * Home receives when it binds. connect then runs LaunchVPN and hands the newest started service
 * intent to that same service. Each test stores its server with openVpnJson before building Home.
 */
package com.draratra.proxy

import android.content.ComponentName
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Build
import android.view.View
import android.widget.ImageView
import com.draratra.proxy.ui.HomeActivity
import com.draratra.proxy.ui.OpenVpnUiThread
import com.draratra.proxy.util.AppConfig
import com.draratra.proxy.util.EncryptData
import com.draratra.proxy.util.MCrypt
import de.blinkt.openvpn.LaunchVPN
import de.blinkt.openvpn.core.OpenVPNService
import de.blinkt.openvpn.core.ProfileManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.util.ReflectionHelpers
import java.net.ServerSocket
import java.text.SimpleDateFormat
import java.util.Date

/** OpenVPN through the stored server, the connection counters, the stored config. */
@RunWith(RobolectricTestRunner::class)
class OpenVpnTest {
    /**
     * Port 0 lets the system pick a free port. The bound socket accepts TCP connects into its
     * backlog without accept being called, so a remote on this port answers.
     */
    private val remote = ServerSocket(0)
    private lateinit var vpn: ServiceController<OpenVPNService>
    private val config get() = AppConfig(app)
    private val connectivity get() = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    private fun openVpnJson(port: Int, country: String = "germany") =
        """{"server":[{"id":"1","City":"Frankfurt","Country":"$country","IP":"127.0.0.1","Vip":"0","Signal":"4",
        "File":"${MCrypt.encrypt(config.getSecretKey(), "client\ndev tun\nremote 127.0.0.1 $port\n")}"}]}"""

    @Before
    fun setUp() {
        resetAppState()
        config.setConnectionMethod("open")
        config.setAppDetails(EncryptData().encrypt("""{"blocked":[{"app":"com.android.chrome"}]}"""))
        // the device is on Wi-Fi (Robolectric's own network infos carry no type name)
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED).also { ReflectionHelpers.setField(it, "mTypeName", "WIFI") })
        vpn = Robolectric.buildService(OpenVPNService::class.java).create()
        // Routes Home's bindService for OpenVPNService to this service's binder, which home()
        // waits for as mService.
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, OpenVPNService::class.java), vpn.get().onBind(null))
    }

    @After
    fun tearDown() {
        leaveOpenMethod()
        remote.close()
    }

    /**
     * waitUntil idles the main looper up to 100 times with 30 ms sleeps between, and fails if
     * mService is still null.
     */
    private fun home() = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        .also { waitUntil("the OpenVPN service to bind") { it.mService != null } }

    /** Presses connect and runs what the app launches: LaunchVPN, then the OpenVPN service. */
    private fun connect(home: HomeActivity) {
        home.findViewById<View>(R.id.openConnect).performClick()
        val launch = shadowOf(home).nextStartedActivity
        assertEquals(LaunchVPN::class.java.name, launch.component!!.className)
        Robolectric.buildActivity(LaunchVPN::class.java, launch).setup()
        // generateSequence drains every queued service start and last keeps the newest; if none
        // was started, last throws. startCommand passes flags 0 and start id 1.
        vpn.withIntent(generateSequence { shadowOf(app).nextStartedService }.last()).startCommand(0, 1)
    }

    /**
     * Private field read by reflection. The tests take non-null as a loaded ad and null as one
     * that was shown.
     */
    private val HomeActivity.disconnectAd get() = ReflectionHelpers.getField<Any?>(this, "disconnectInterstitial")

    @Test
    fun connectShowsOnWithFlagDisconnectShowsOffAndConnectsAgain() {
        config.getOpenVPN(openVpnJson(remote.localPort))
        // Only the sixth of the eleven ids, the disconnect ad, is set.
        config.getAdmobeConfig(com.draratra.proxy.web_service.AdmobConfig(
            "app", "", "", "", "", "disconnect-id", "", "", "", "", ""))
        val home = home()
        advance(3)
        assertNotNull("no disconnect ad before a disconnect", home.disconnectAd)
        connect(home)
        waitUntil("ON") { home.text(R.id.connection_txt) == "ON" }
        assertEquals("Germany", home.text(R.id.txt_server))
        assertEquals(R.drawable.ic_flag_germany,
            shadowOf(home.findViewById<ImageView>(R.id.iv_server_flag).drawable).createdFromResId)
        val usage = home.getSharedPreferences("daily_usage", Context.MODE_PRIVATE)
        // The daily key is today's date in dd-MMM-yyyy form followed by _connections.
        assertEquals(1, usage.getLong(SimpleDateFormat("dd-MMM-yyyy").format(Date()) + "_connections", 0))
        assertEquals(1, usage.getLong("total_connections", 0))

        home.findViewById<View>(R.id.openConnect).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.bt_ok).performClick()
        waitUntil("OFF") { home.text(R.id.connection_txt) == "OFF" }
        // Disconnecting removes the profile named after Build.MODEL.
        assertNull(ProfileManager.getInstance(app).getProfileByName(Build.MODEL))
        advance(3)
        assertNull("the disconnect ad was shown", home.disconnectAd)

        connect(home)
        waitUntil("ON again") { home.text(R.id.connection_txt) == "ON" }
        // The total keeps counting across connects: 1, then 2.
        assertEquals(2, usage.getLong("total_connections", 0))
    }

    @Test
    fun remoteThatDoesNotAnswerNeverShowsOn() {
        config.getOpenVPN(openVpnJson(closedPort()))
        val home = home()
        connect(home)
        Thread.sleep(1000)
        advance(1)
        assertEquals("OFF", home.text(R.id.connection_txt))
        // the 30 s connect timeout removes the profile
        assertNotNull(ProfileManager.getInstance(app).getProfileByName(Build.MODEL))
        // This is looper time, not wall time, so the 30 s pass at once.
        advance(30)
        assertNull(ProfileManager.getInstance(app).getProfileByName(Build.MODEL))
    }

    @Test
    fun destroyedHomeEndsItsPollingThreads() {
        val controller = Robolectric.buildActivity(HomeActivity::class.java).setup()
        val home = controller.get()
        // Live threads that are either Home's threadOpen or an OpenVpnUiThread whose private
        // activity field is this Home.
        val threads = Thread.getAllStackTraces().keys.filter {
            it === home.threadOpen || (it is OpenVpnUiThread && ReflectionHelpers.getField<Any>(it, "activity") === home)
        }
        assertEquals(2, threads.size)
        controller.pause().stop().destroy()
        // Each thread gets up to 2 s to end.
        threads.forEach { it.join(2000); assertFalse(it.isAlive) }
    }

    @Test
    fun noNetworkShowsTheNetworkDialog() {
        // A null active network reads as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        val home = home()
        home.findViewById<View>(R.id.openConnect).performClick()
        assertNotNull(ShadowDialog.getLatestDialog().findViewById<View>(R.id.bt_retry))
        assertNull(shadowOf(home).nextStartedActivity)
    }

    @Test
    fun getOpenVpnStoresFirstServerReEncryptedAndKeepsItOnBadJson() {
        // Replacing the final }]} appends a second server that has only an id, after the full
        // Japan entry.
        config.getOpenVPN(openVpnJson(1194, "japan").replace("}]}", "},{\"id\":\"2\"}]}"))
        assertEquals("japan", config.getOpenVpnImage())
        assertEquals("Frankfurt", config.getOpenVpnCity())
        // The file decrypts with EncryptData, so the MCrypt text was re-encrypted on storing.
        assertEquals("client\ndev tun\nremote 127.0.0.1 1194\n", EncryptData().decrypt(config.getOpenVpnFile()!!))
        // Neither truncated JSON nor a server without its fields replaces what is stored.
        config.getOpenVPN("{\"server\": [")
        config.getOpenVPN("{\"server\":[{\"id\":\"3\"}]}")
        assertEquals("japan", config.getOpenVpnImage())
        // selectOpenVPN finds id 1 among the servers held in the app details and stores that one.
        config.setAppDetails(openVpnJson(1194, "france"))
        config.selectOpenVPN("1")
        assertEquals("france", config.getOpenVpnImage())
        assertNull(EncryptData().decrypt("not encrypted"))
        // An ad title that was never stored reads as an empty string, not null.
        assertEquals("", AppConfig(app).getAdTitle())
    }
}
