package testsupport

import android.app.Activity
import android.app.Dialog
import android.os.Looper
import android.view.View
import android.widget.TextView
import app.domain.repository.TrainPlanRepository
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration

/**
 * Plays the neurofeedback course [localIndex] from the app's start, as a user does (Train tab →
 * all courses → its row, at its first stage → intro → start), and opens the game it launches,
 * lasting [seconds]: the course's totalDuration (seconds) is the game's own length, shortened here,
 * and its clock runs in real time. Returns the game's controller, so that a test can send it to
 * the background. The headband must be on (connectHeadband()).
 */
@Suppress("UNCHECKED_CAST")
fun startGame(localIndex: String, seconds: Int): ActivityController<Activity> {
    val launcher = openCourse(localIndex).startCourse()
    GlobalContext.get().get<TrainPlanRepository>().apply {
        val item = currentTrainItem!!
        currentTrainItem = item.copy(totalDuration = seconds).also { it.selectedStage = item.selectedStage }
    }
    playInFrames()
    val intent = shadowOf(launcher).nextStartedActivity
    return Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup()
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
fun coins(): Int = serverUserInfo().corns

/** Runs the main looper's clock [millis] on at once. */
fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

/** Clicks the view of this dialog that reads [text]. */
fun Dialog.click(text: String) {
    fun View.find(): View? = if (this is TextView && this.text.toString() == text) this
        else (this as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).find() } }
    window!!.decorView.find()!!.performClick()
}

/** The activity class this one started last, or null. */
fun Activity.startedClass(): String? = shadowOf(this).peekNextStartedActivity()?.component?.className
