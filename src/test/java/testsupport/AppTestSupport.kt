package testsupport

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.TextView
import app.di.UserSession
import app.network.api.UserAuthApi
import app.network.client.ApiClientHolder
import androidx.test.platform.app.InstrumentationRegistry
import kotlinx.coroutines.runBlocking
import org.koin.core.context.stopKoin
import timber.log.Timber
import org.robolectric.Robolectric
import tech.velvivan.focusnow.data.entity.Register
import tech.velvivan.focusnow.data.entity.SendVerifyCode
import tech.velvivan.focusnow.FocusApp
import tech.velvivan.focusnow.main.MainActivity
import tech.velvivan.focusnow.core.room.UserDatabase
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import standin.server.ApiServer

/** The stand-in API server, one per test JVM; the app reaches it through the focus.server setting, and its media through focus.media. */
object StandInServer {
    val server: ApiServer by lazy {
        ApiServer.start(0).also {
            System.setProperty("focus.server", it.baseUrl())
            System.setProperty("focus.kms", it.kmsUrl())
            System.setProperty("focus.media", it.baseUrl())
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
    // windows a test leaves open keep their views subscribed to the headband's streams, which outlive
    // the test: close them, as the system does when their activity goes
    WindowManagerGlobal.getInstance().let { windows -> windows.windowViews.toList().forEach { runCatching { windows.removeView(it, true) } } }
    // so do the sessions of the activities it leaves alive: destroy them, which clears their view models
    (FocusApp::class.java.getDeclaredField("activities").apply { isAccessible = true }.get(FocusApp.instance) as List<*>).toList()
        .forEach { runCatching { InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(it as Activity) } }
    // the log trees the app planted at its start go with it, as they do with its process; else each
    // test's start plants one more, and every later log line is written once per test run so far
    Timber.uprootAll()
    stopKoin()
    UserDatabase.INSTANCE?.clear()
}

private var newUsers = 0

/** Registers a new user on the stand-in server and keeps the session, as the sign-in screen does; its account. */
fun signInNewUser(): String = runBlocking {
    val server = StandInServer.server
    val api = ApiClientHolder.getInstance().createService(UserAuthApi::class.java)
    val account = "user${++newUsers}-${System.nanoTime()}@example.org"
    api.sendVerifyCode(SendVerifyCode(account, 1))
    val r = api.register(Register(account, "focus789", server.lastCode(account)!!, "device"))
    UserSession.login(r.token, r.id)
    UserSession.saveLogin(r)
    account
}

/** The home screen, as the app opens it after sign-in, on the tab [tab] (0 train, 1 homework, 2 courses, 3 mine). */
fun openHome(tab: Int = 0): MainActivity {
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    // MainActivity selects the "ItemIndex" tab of the intents it receives later (onNewIntent)
    if (tab != 0) controller.newIntent(Intent().putExtra("ItemIndex", tab))
    return controller.get()
}

/** Opens the Activity that this one started last, as the system would; fails when it started none. */
@Suppress("UNCHECKED_CAST")
fun Activity.openNext(): Activity {
    val intent = shadowOf(this).nextStartedActivity ?: error("${javaClass.simpleName} started no activity")
    return Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
}
