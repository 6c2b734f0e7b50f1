package com.draratra.proxy

import android.app.Application
import com.draratra.proxy.service.V2RayServiceManager
import com.draratra.proxy.service.V2RayVpnService
import com.draratra.proxy.ui.HomeActivity
import com.draratra.proxy.util.AppConfig
import com.draratra.proxy.util.MmkvManager
import com.draratra.proxy.web_service.ServerConfig
import com.tencent.mmkv.MMKV
import de.blinkt.openvpn.core.App
import android.os.Build
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import de.blinkt.openvpn.core.ConnectionStatus
import de.blinkt.openvpn.core.ProfileManager
import de.blinkt.openvpn.core.VpnStatus
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.util.ReflectionHelpers
import java.net.ServerSocket
import java.util.concurrent.TimeUnit

/** Shared state of the app's statics is reset before each test: they outlive one test here. */
fun resetAppState() {
    App.isStart = false
    App.connection_status = 0
    App.abortConnection = false
    HomeActivity.GO_TO_PING = 0
    HomeActivity.FROM_SPLASH = false
    Data.StringCountDown = ""
    V2RayServiceManager.isRunning = false
    VpnStatus.updateStateString("NOPROCESS", "", 0, ConnectionStatus.LEVEL_NOTCONNECTED)
    ShadowVpnService.setPrepareResult(null)
    // the view models' factory keeps the first test's Application
    ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory::class.java, "sInstance", null)
    ProfileManager.getInstance(app).run {
        generateSequence { getProfileByName(Build.MODEL) }.forEach { removeProfile(app, it) }
    }
}

/**
 * Home's polling threads run until it is destroyed; an "open" one would keep clearing the shared
 * timer text in later tests, so each test that used method open leaves it.
 */
fun leaveOpenMethod() = AppConfig(app).setConnectionMethod("shadow")

val app: Application get() = RuntimeEnvironment.getApplication()

fun server(remarks: String, port: Int, free: Boolean = true, type: String = "shadow") =
    ServerConfig(remarks, if (free) "1" else "0", if (free) "0" else "1", type,
        ServerConfig.ProxyOutbound("127.0.0.1", port))

/** Stores the servers and selects the first; returns the guids in order. */
fun storeAndSelect(vararg servers: ServerConfig): List<String> {
    MmkvManager.encodeServers(servers.toList())
    val guids = MmkvManager.decodeServerList()
    MMKV.mmkvWithID("MAIN", MMKV.MULTI_PROCESS_MODE).encode("SELECTED_SERVER", guids[0])
    return guids
}

fun HomeActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

/** A port that nothing listens on. */
fun closedPort(): Int = ServerSocket(0).use { it.localPort }

/** Runs the main looper (and its clock) until the condition holds. */
fun waitUntil(what: String, condition: () -> Boolean) {
    repeat(100) {
        ShadowLooper.idleMainLooper()
        if (condition()) return
        Thread.sleep(30)
    }
    assertTrue("timed out waiting for $what", condition())
}

fun advance(seconds: Long) = ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS)

/** Starts the V2Ray service that the app asked for, as Android would. */
fun runRequestedV2Ray(): ServiceController<V2RayVpnService> {
    val intent = shadowOf(app).nextStartedService
    assertTrue("no service was started", intent?.component?.className == V2RayVpnService::class.java.name)
    return Robolectric.buildService(V2RayVpnService::class.java, intent).create().startCommand(0, 1)
}
