package testsupport

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import app.common2.AppConfig
import app.domain.repository.TrainPlanRepository
import app.network.api.UserAuthApi
import app.network.client.ApiClientHolder
import kotlinx.coroutines.runBlocking
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import tech.velvivan.focusnow.train.game.neuralfeedback.diggold.DigGoldGameActivity
import tech.velvivan.focusnow.train.game.neuralfeedback.new_race.NewRacingCarActivity
import tech.velvivan.focusnow.train.game.neuralfeedback.race.RacingGameActivity
import tech.velvivan.focusnow.train.game.neuralfeedback.rocket.RocketGameActivity
import tech.velvivan.focusnow.train.game.neuralfeedback.tree.GrowthOfTreeGameActivity
import tech.velvivan.focusnow.train.model.TrainItem
import java.time.Duration

/**
 * Opens the neurofeedback course [localIndex] at its stage [stage], presses the intro's start and
 * opens the game it launches, lasting [seconds]: the course's totalDuration is the game's own
 * duration setting, and its clock runs in real time. Returns the game's controller, so that a test
 * can send it to the background.
 */
@Suppress("UNCHECKED_CAST")
fun startGame(localIndex: String, seconds: Int, stage: Int = 1): ActivityController<Activity> {
    val courses = mapOf("rocket" to 201, "car-2-02" to 202, "car-1-01" to 203, "tree" to 204, "quarts" to 205)
    val games = mapOf("rocket" to RocketGameActivity::class.java, "car-2-02" to NewRacingCarActivity::class.java,
        "car-1-01" to RacingGameActivity::class.java, "tree" to GrowthOfTreeGameActivity::class.java,
        "quarts" to DigGoldGameActivity::class.java) as Map<String, Class<Activity>>
    // the course as the Train tab's course list makes it current
    GlobalContext.get().get<TrainPlanRepository>().apply {
        trainingStarted = true
        currentTrainItem = TrainItem(courses.getValue(localIndex), null, 0, 0, localIndex, 1, null, null, null, null, null,
            seconds, emptyList(), 0, null, localIndex, 7, null, 2).also { it.selectedStage = stage }
    }
    // the intent DesFragment starts the game with
    val game = games.getValue(localIndex)
    playInFrames()
    return Robolectric.buildActivity(game, Intent(RuntimeEnvironment.getApplication(), game)).setup()
}

/**
 * Lets animation frames come only as the test moves the clock on (playUntil), as on a device:
 * otherwise each frame moves the clock itself, and a game's endless animations keep the looper
 * from ever going idle while its clock, which runs in real time, plays the whole game out.
 */
fun playInFrames() = ShadowChoreographer.setPaused(true)

/**
 * Runs the main looper forward in steps of [stepMillis] while real time passes (the games' clocks,
 * their reward timers and the headband's attention), until [done] holds.
 */
fun playUntil(timeoutMs: Long = 40_000, stepMillis: Long = 100, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMillis))
        Thread.sleep(20)
    }
}

/** The signed-in user's coins on the server. */
fun coins(): Int = runBlocking {
    ApiClientHolder.getInstance().createService(UserAuthApi::class.java).getUserInfo(AppConfig.authorizationHeader).corns
}

/** Clicks the view of this dialog that reads [text]. */
fun Dialog.click(text: String) {
    fun View.find(): View? = if (this is TextView && this.text.toString() == text) this
        else (this as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).find() } }
    window!!.decorView.find()!!.performClick()
}

/** The activity class this one started last, or null. */
fun Activity.startedClass(): String? = shadowOf(this).peekNextStartedActivity()?.component?.className
