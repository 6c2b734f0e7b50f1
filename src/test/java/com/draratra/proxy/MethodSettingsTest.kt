/*
 * setUp runs resetAppState before each test, and tearDown runs leaveOpenMethod after it. Each test
 * drives real screens through Robolectric: clicks go through performClick, started activities and
 * services are read from the shadows, and the MMKV "SETTING" store is checked directly.
 */
package com.draratra.proxy

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.preference.PreferenceManager
import com.draratra.proxy.service.V2RayServiceManager
import com.draratra.proxy.ui.FaqActivity
import com.draratra.proxy.ui.HomeActivity
import com.draratra.proxy.ui.SettingsActivity
import com.draratra.proxy.util.AppConfig
import com.tencent.mmkv.MMKV
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowVpnService

/** The method dialog, the settings screen and the drawer. */
@RunWith(RobolectricTestRunner::class)
class MethodSettingsTest {
    @Before
    fun setUp() = resetAppState()

    @After
    fun tearDown() = leaveOpenMethod()

    /**
     * The method is stored before the activity is built, so it is in place when Home sets up;
     * "shadow" is the default.
     */
    private fun home(method: String = "shadow"): HomeActivity {
        AppConfig(app).setConnectionMethod(method)
        return Robolectric.buildActivity(HomeActivity::class.java).setup().get()
    }

    /**
     * The first getLatestDialog result is thrown away; the click opens the method dialog, and the
     * second call returns it.
     */
    private fun methodDialog(home: HomeActivity) =
        ShadowDialog.getLatestDialog().also { home.findViewById<View>(R.id.method_layout).performClick() }
            .let { ShadowDialog.getLatestDialog() }

    @Test
    fun methodDialogTicksCurrentAndOpensTheRightScreen() {
        val home = home("proxy")
        var dialog = methodDialog(home)
        // With method "proxy", only the proxy tick shows.
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.img_proxy).visibility)
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.img_shadow).visibility)
        // Choosing shadow stores the method, opens Settings with isRunning false and sends a stop
        // request; the default true in getBooleanExtra makes the check fail if the extra is
        // missing.
        dialog.findViewById<View>(R.id.bt_shadow).performClick()
        assertEquals("shadow", AppConfig(app).getConnectionMethod())
        val settings = shadowOf(home).nextStartedActivity
        assertEquals(SettingsActivity::class.java.name, settings.component!!.className)
        assertEquals(false, settings.getBooleanExtra("isRunning", true))
        assertEquals(V2RayServiceManager.ACTION_SERVICE, shadowOf(app).broadcastIntents.last().action)

        // A second dialog: choosing OpenVPN stores "open" and restarts Home, whose label then
        // reads OPEN VPN.
        dialog = methodDialog(home)
        dialog.findViewById<View>(R.id.bt_openvpn).performClick()
        assertEquals("open", AppConfig(app).getConnectionMethod())
        val again = shadowOf(home).nextStartedActivity
        assertEquals(HomeActivity::class.java.name, again.component!!.className)
        val openHome = Robolectric.buildActivity(HomeActivity::class.java, again).setup().get()
        assertEquals("OPEN VPN", openHome.findViewById<TextView>(R.id.method_name_txt).text)
    }

    @Test
    fun preferenceChangesReachTheSettingStore() {
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // The prefs change after setup, so SettingsActivity's listening has already started when
        // commit triggers it.
        PreferenceManager.getDefaultSharedPreferences(settings).edit()
            .putString("pref_mode", "Proxy only")
            .putBoolean("pref_speed_enabled", true)
            .putStringSet("pref_per_app_proxy_set", setOf("com.android.chrome"))
            .commit()
        // Runs any work posted to the main looper before the store is read.
        ShadowLooper.idleMainLooper()
        val store = MMKV.mmkvWithID("SETTING", MMKV.MULTI_PROCESS_MODE)
        assertEquals("Proxy only", store.decodeString("pref_mode"))
        assertTrue(store.decodeBool("pref_speed_enabled"))
        assertEquals(setOf("com.android.chrome"), store.decodeStringSet("pref_per_app_proxy_set"))
        // Back also starts Home.
        settings.onBackPressed()
        assertEquals(HomeActivity::class.java.name, shadowOf(settings).nextStartedActivity.component!!.className)
    }

    @Test
    fun proxyOnlyModeStartsWithoutVpnConsent() {
        // Stores and selects a server named Japan on closedPort().
        storeAndSelect(server("Japan", closedPort()))
        // A non-null prepare result means VPN consent is still needed, so the tap launches that
        // intent for a result.
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.PREPARE"))
        val vpnHome = home()
        vpnHome.findViewById<View>(R.id.connection_btn).performClick()
        assertEquals("android.net.vpn.PREPARE", shadowOf(vpnHome).nextStartedActivityForResult.intent.action)

        // With pref_mode "Proxy only", the same tap needs no consent: the button shows WAIT and
        // V2RayVpnService is started.
        MMKV.mmkvWithID("SETTING", MMKV.MULTI_PROCESS_MODE).encode("pref_mode", "Proxy only")
        val proxyHome = home()
        proxyHome.findViewById<View>(R.id.connection_btn).performClick()
        assertEquals("WAIT", proxyHome.findViewById<TextView>(R.id.connection_txt).text)
        assertEquals(com.draratra.proxy.service.V2RayVpnService::class.java.name,
            shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun drawerSharesRatesAndShowsAboutAndFaq() {
        // Each drawer item is clicked in turn: share opens a chooser, rate a view intent, setting
        // SettingsActivity, about a dialog with the version, and faq FaqActivity.
        val home = home()
        home.findViewById<View>(R.id.share_nav).performClick()
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(home).nextStartedActivity.action)
        home.findViewById<View>(R.id.rate_nav).performClick()
        assertEquals(Intent.ACTION_VIEW, shadowOf(home).nextStartedActivity.action)
        home.findViewById<View>(R.id.setting_nav).performClick()
        assertEquals(SettingsActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        home.findViewById<View>(R.id.about_nav).performClick()
        assertEquals("Version 1.0.2", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.dialog_version).text)
        home.findViewById<View>(R.id.faq_nav).performClick()
        val faq = shadowOf(home).nextStartedActivity
        assertEquals(FaqActivity::class.java.name, faq.component!!.className)
        // Building FaqActivity from that intent checks only that it sets up without throwing.
        Robolectric.buildActivity(FaqActivity::class.java, faq).setup()
    }
}
