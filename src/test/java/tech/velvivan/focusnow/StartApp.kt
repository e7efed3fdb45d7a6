/*
 * Drives the app by hand rather than asserting. open builds an activity through its lifecycle and
 * makes it visible. show prints every text in the window's decor view and draws the view into a
 * PNG. The first screen comes from the package manager's launch intent, and the signed-in screen
 * comes from the intent the first screen starts.
 */
package tech.velvivan.focusnow

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.EditText
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import standin.server.ApiServer
import tech.velvivan.focusnow.ui.widget.ClearableEditText2
import testsupport.StandInServer
import testsupport.texts
import testsupport.waitUntil

/**
 * README's start command (not part of the test run): starts the stand-in API server, then the app
 * from the manifest's launcher under Robolectric, prints what the first screen shows and saves a
 * screenshot. With -Dstart.signIn=true it then signs in with the stand-in's user and shows the next
 * screen the same way.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val server = StandInServer.server
        // Sets the focus.oss property to the server's base URL, with the host written as
        // localhost, before the first activity is built.
        System.setProperty("focus.oss", server.baseUrl().replace("127.0.0.1", "localhost"))
        println("stand-in API server at ${server.baseUrl()} (user ${ApiServer.SEED_ACCOUNT} / ${ApiServer.SEED_PASSWORD})")
        val app = RuntimeEnvironment.getApplication()
        // The !! stops here if the package declares no launcher activity.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val first = open(Class.forName(launch.component!!.className), launch)
        show(first, "start")
        if (System.getProperty("start.signIn") != "true") return
        first.findViewById<ClearableEditText2>(R.id.tv_account).setText(ApiServer.SEED_ACCOUNT)
        first.findViewById<EditText>(R.id.password).setText(ApiServer.SEED_PASSWORD)
        first.findViewById<View>(R.id.tv_submit).performClick()
        // The first screen finishing is the sign that sign-in went through and it started its
        // successor.
        waitUntil { first.isFinishing }
        // Robolectric records started activities without launching them, so the next screen is
        // built from its recorded intent.
        val next = shadowOf(first).nextStartedActivity
        show(open(Class.forName(next.component!!.className), next), "signed-in")
    }

    /**
     * The cast is unchecked because the class comes from Class.forName. setup() runs the activity
     * up to resumed, and visible() attaches its window so the decor view has a size to draw.
     */
    @Suppress("UNCHECKED_CAST")
    private fun open(cls: Class<*>, intent: android.content.Intent): Activity =
        Robolectric.buildActivity(cls as Class<Activity>, intent).setup().visible().get()

    private fun show(activity: Activity, name: String) {
        val root = activity.window.decorView
        println("== ${activity.javaClass.simpleName}")
        root.texts().forEach { println("  $it") }
        // coerceAtLeast(1) keeps createBitmap from rejecting a zero width or height when the view
        // reports no size.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The path is relative to the working directory. mkdirs creates the folder on the first
        // run, and a screenshot of the same name is overwritten.
        val file = File("target/screenshots/$name.png").apply { parentFile.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("  screenshot: ${file.absolutePath}")
    }
}
