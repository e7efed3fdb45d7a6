package testsupport

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import app.di.LocalRecordManager
import app.track.tag.UserDbProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.planet.activity.FocusPlanetIntroActivity
import tech.velvivan.focusnow.planet.activity.FocusPlanetMailActivity
import tech.velvivan.focusnow.planet.activity.FocusTrainPlanetOnboardingTwoActivity
import tech.velvivan.focusnow.planet.activity.PlanetEnergyActivity
import tech.velvivan.focusnow.planet.activity.PlanetMainlandsActivity
import tech.velvivan.focusnow.planet.widget.LargeImageView
import tech.velvivan.focusnow.train.model.EEG
import tech.velvivan.focusnow.train.model.TrainRecord
import java.time.Duration

/** Lets [seconds] pass on the main looper's clock (the planet pages wait before they take taps). */
fun pass(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

/** A training of [minutes] at [attention] [daysAgo], saved and uploaded as the app does after a training. */
fun train(minutes: Int, vararg attention: Double, daysAgo: Int = 0) {
    val now = System.currentTimeMillis() - daysAgo * 86_400_000L
    val id = "planet-$now-${attention.sum()}"
    val eeg = EEG(id, now, now, null, null, attention.toList(), attention.indices.map { it.toLong() }, 0L, attention.size.toLong())
    LocalRecordManager.saveTrainRecord(TrainRecord(id, now, now, 1, null, minutes * 60, 0, 0, eeg, null, null, 0), false)
    val queue = UserDbProvider.getDatabase().recordDao()
    waitUntil { runBlocking(Dispatchers.IO) { queue.getAll() }.any { it.localId == id } }
    runBlocking { LocalRecordManager.uploadRecord()?.join() }
    assertTrue(runBlocking(Dispatchers.IO) { queue.getAll() }.none { it.localId == id })
}

/** The page an entry activity shows (its content view). */
fun Activity.page(): View = findViewById<ViewGroup>(android.R.id.content).getChildAt(0)

/** Opens the activity this one started last, as the system would; fails when it started none. */
@Suppress("UNCHECKED_CAST")
private fun Activity.openStarted(): ActivityController<Activity> {
    val intent = shadowOf(this).nextStartedActivity ?: error("${javaClass.simpleName} started no activity")
    return Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup()
}

/** The next page, and this one stopped once it finished. */
private fun ActivityController<Activity>.next() = get().openStarted().also { if (get().isFinishing) pause().stop().destroy() }

/**
 * From the Train tab's banner into the planet map: the first time ([firstVisit]) through the
 * letter, the intro and the onboarding, later straight to charging; the map once it is built.
 */
fun enterPlanet(firstVisit: Boolean = true): PlanetMainlandsActivity {
    val home = openHome(0)
    waitUntil { home.findViewById<View>(R.id.iv_banner) != null }
    home.findViewById<View>(R.id.iv_banner).performClick()
    var page = home.openStarted()
    if (firstVisit) {
        assertTrue(page.get() is FocusPlanetMailActivity)
        pass(3)
        page.get().page().performClick()
        page = page.next()
        assertTrue(page.get() is FocusPlanetIntroActivity)
        pass(3)
        page.get().page().performClick()
        page = page.next()
        page.get().findViewById<View>(R.id.btn_planet_onboarding).performClick()
        page = page.next()
    }
    assertTrue(page.get() is PlanetEnergyActivity)
    pass(2)
    waitUntil { shadowOf(page.get()).peekNextStartedActivity() != null }
    val map = page.next().get() as PlanetMainlandsActivity
    waitUntil { map.findViewById<LargeImageView>(R.id.liv_map).mapLayer != null }
    return map
}

/** Taps Unlock on the map and waits for the dialog it shows, or for the toast when it shows none. */
fun PlanetMainlandsActivity.unlock() {
    val dialogs = ShadowDialog.getShownDialogs().size
    val toast = ShadowToast.shownToastCount()
    findViewById<View>(R.id.btn_unlock).performClick()
    waitUntil { ShadowDialog.getShownDialogs().size > dialogs || ShadowToast.shownToastCount() > toast }
}
