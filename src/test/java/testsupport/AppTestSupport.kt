package testsupport

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.koin.core.context.stopKoin
import tech.velvivan.focusnow.core.room.UserDatabase
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import standin.server.ApiServer

/** The stand-in API server, one per test JVM; the app reaches it through the focus.server setting. */
object StandInServer {
    val server: ApiServer by lazy {
        ApiServer.start(0).also {
            System.setProperty("focus.server", it.baseUrl())
            System.setProperty("focus.kms", it.kmsUrl())
        }
    }
}

/** Runs the main looper until [done] holds: network answers arrive on other threads. */
fun waitUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
    ShadowLooper.idleMainLooper()
}

/** The activity the given one started last, or null. */
fun Activity.nextStarted(): Intent? = shadowOf(this).nextStartedActivity

/** Every text shown in the view tree, in layout order. */
fun View.texts(): List<String> = when {
    visibility != View.VISIBLE -> emptyList()
    this is TextView -> listOf(text.toString()).filter { it.isNotBlank() }
    this is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
    else -> emptyList()
}

/** Each Robolectric test makes a new FocusApp, which starts Koin again and opens its own database. */
fun resetApp() {
    stopKoin()
    UserDatabase.INSTANCE?.clear()
}
