package testsupport

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.common2.AppConfig
import app.elvodor.PromoteHomeFragment
import app.network.api.CourseApi2
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.koin.core.context.GlobalContext
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import tech.velvivan.focusnow.data.entity.CoursePlanIds
import tech.velvivan.focusnow.main.MainActivity
import java.time.Duration

/** The home screen on its Courses tab, as the user opens it after sign-in, and the tab's page. */
fun openCoursesTab(): Pair<MainActivity, View> {
    val home = openHome(2)
    waitUntil { home.supportFragmentManager.fragments.any { it is PromoteHomeFragment && it.view != null } }
    return home to home.supportFragmentManager.fragments.first { it is PromoteHomeFragment }.requireView()
}

/** The app's CourseApi2 as its Koin module builds it. */
val courseApi: CourseApi2 get() = GlobalContext.get().get()

/** Adds course plans to the signed-in user's plan on the stand-in server. */
fun addPlans(vararg ids: Int) {
    runBlocking { courseApi.addPlan(AppConfig.authorizationHeader, CoursePlanIds(ids.toList())) }
}

/** Runs the main looper's clock on by [millis], a frame at a time, so that layouts and delayed tasks run. */
fun advance(millis: Long = 100) {
    repeat((millis / 50).toInt().coerceAtLeast(1)) {
        Thread.sleep(5)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    }
}

/**
 * Course videos come from the stand-in server (the focus.media setting), and Robolectric's MediaPlayer
 * plays a url as long as the HLS playlist the server answers for it lasts; a url it refuses fails.
 */
fun serveVideos() {
    ShadowMediaPlayer.setMediaInfoProvider { source ->
        val url = DataSource::class.java.getDeclaredField("dataSource").apply { isAccessible = true }.get(source) as String
        val playlist = OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use {
            check(it.isSuccessful) { "${it.code()} for $url" }
            it.body()!!.string()
        }
        val seconds = Regex("#EXTINF:([0-9.]+)").findAll(playlist).sumOf { it.groupValues[1].toDouble() }
        ShadowMediaPlayer.MediaInfo((seconds * 1000).toInt(), 0)
    }
}

/** Clicks the view showing [text], or the nearest clickable view around it, once it is shown. */
fun View.click(text: String) {
    fun View.find(): View? = when {
        visibility != View.VISIBLE -> null
        this is TextView && this.text.toString() == text -> this
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).find() }
        else -> null
    }
    var found: View? = null
    try {
        waitUntil {
            advance()
            found = find()
            found != null
        }
    } catch (e: IllegalStateException) {
        throw AssertionError("\"$text\" is not among ${texts()}", e)
    }
    var view = found!!
    while (!view.isClickable) {
        view = view.parent as View
    }
    view.performClick()
}
