/*
 * Serves the stubs under stubs/web, points both base URLs at them, and runs the splash until it
 * starts an activity. HomeActivity is then built from that intent, its visible view tree is
 * printed, and the drawn window is saved as target/screenshots/home.png.
 */
package com.draratra.proxy

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.draratra.proxy.ui.HomeActivity
import com.draratra.proxy.ui.SplashActivity
import com.draratra.proxy.web_service.ApiInterface
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import webservice.WebServiceStub
import java.io.File

/**
 * Not a test (its name does not end in Test): starts the app as a user would, from its launcher,
 * against the stub web service, and prints what the home screen shows.
 *   mvn -q test -Dtest=LaunchApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class LaunchApp {
    @Test
    fun launch() {
        // use closes the stub server when the block ends, even when it throws.
        WebServiceStub(File("stubs/web")).use { web ->
            ApiInterface.BASE_URL = web.url("/sky/")
            ApiInterface.BASE_URL_MASTER = web.url("/sky/shadow/api/")
            val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
            // The web replies arrive on other threads, so the main looper is polled.
            val home = startedActivity(splash)
            println("Launcher opened: ${home.component?.className}")
            // Built from the captured intent, as the system would start it.
            val activity = Robolectric.buildActivity(HomeActivity::class.java, home).setup().get()
            ShadowLooper.idleMainLooper()
            dump(activity.window.decorView, 0)
            val root = activity.window.decorView
            // GraphicsMode NATIVE makes draw produce real pixels; the bitmap takes the decor
            // view's laid-out size.
            val bitmap = android.graphics.Bitmap.createBitmap(root.width, root.height, android.graphics.Bitmap.Config.ARGB_8888)
            root.draw(android.graphics.Canvas(bitmap))
            val png = File("target/screenshots/home.png").apply { parentFile.mkdirs() }
            png.outputStream().use { bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }
            println("screenshot: ${png.absolutePath}")
        }
    }

    private fun startedActivity(splash: SplashActivity): Intent {
        // Up to 200 rounds of 50 ms, about 10 s, before giving up.
        repeat(200) {
            ShadowLooper.idleMainLooper()
            shadowOf(splash).nextStartedActivity?.let { return it }
            Thread.sleep(50)
        }
        throw AssertionError("the launcher opened nothing")
    }

    private fun dump(v: View, depth: Int) {
        // Views that are invisible or gone are skipped along with their children.
        if (v.visibility != View.VISIBLE) return
        val text = (v as? TextView)?.text?.let { " \"$it\"" } ?: ""
        // Views without an id (id 0 or below) are printed without one, since they have no entry
        // name.
        val id = if (v.id > 0) " #" + v.resources.getResourceEntryName(v.id) else ""
        println("  ".repeat(depth) + v.javaClass.simpleName + id + text)
        if (v is ViewGroup) for (i in 0 until v.childCount) dump(v.getChildAt(i), depth + 1)
    }
}
