package tech.velvivan.focusnow.train.game

import android.app.Activity
import android.app.Dialog
import android.app.NotificationManager
import android.content.Context
import android.content.ContextWrapper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import app.attention.AttentionLevel
import app.focus.attention.RestTimer
import com.airbnb.lottie.LottieAnimationView
import game.rocket.RocketGameViewModel
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.component.AttentionProgressShape
import tech.velvivan.focusnow.train.activity.ChildTrainReportActivity
import tech.velvivan.focusnow.train.game.neuralfeedback.diggold.DigGoldGameActivity
import tech.velvivan.focusnow.train.game.neuralfeedback.new_race.CarsProgressView
import tech.velvivan.focusnow.train.game.neuralfeedback.new_race.NewRacingCarActivity
import tech.velvivan.focusnow.train.game.neuralfeedback.new_race.NewRacingCarViewModel
import tech.velvivan.focusnow.train.game.neuralfeedback.race.RacingGameActivity
import tech.velvivan.focusnow.train.game.neuralfeedback.rocket.RocketGameActivity
import tech.velvivan.focusnow.train.game.neuralfeedback.tree.GrowthOfTreeGameActivity
import testsupport.StandInServer
import testsupport.click
import testsupport.coins
import testsupport.connectHeadband
import testsupport.idle
import testsupport.playUntil
import testsupport.releaseHeadband
import testsupport.resetApp
import testsupport.signInNewUser
import testsupport.standInHeadband
import testsupport.startGame
import testsupport.startedClass
import testsupport.texts

@RunWith(RobolectricTestRunner::class)
class NeurofeedbackGameTest {
    private val server = StandInServer.server
    /**
     * Stays null in tests that start no game, such as the last one. resultDialog reads it to tell
     * this game's dialogs from any other's.
     */
    private var game: ActivityController<Activity>? = null

    @Before
    fun signedIn() {
        signInNewUser()
    }

    @After
    fun tearDown() {
        // Destroys the game only when one was started, then releases the headband and resets the
        // app.
        game?.destroy()
        releaseHeadband()
        resetApp()
    }

    /**
     * Resolves a string resource, so assertions compare against the same text the app shows.
     */
    private fun text(id: Int) = RuntimeEnvironment.getApplication().getString(id)


    /** The dialog the game shows once it has ended and its result is uploaded. */
    private fun resultDialog(): Dialog {
        // Walks down ContextWrapper base contexts until it reaches an Activity. A dialog's context
        // may wrap its activity, and a chain with no activity gives null.
        fun Context.activity(): Activity? = this as? Activity ?: (this as? ContextWrapper)?.baseContext?.activity()
        // Takes the most recent dialog that is still showing and belongs to this test's game,
        // ignoring dismissed dialogs and those of other activities.
        fun shown() = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && it.context.activity() === game!!.get() }
        // Keeps the game running until that dialog appears, so calling resultDialog also plays the
        // game to its end.
        playUntil { shown() != null }
        return shown()!!
    }

    /** Leaving the running game posts its in-progress notification; coming back removes it. */
    private fun checkBackground(game: ActivityController<Activity>) {
        val app = RuntimeEnvironment.getApplication()
        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        // Pausing and stopping sends the game to the background. single() fails unless exactly one
        // notification was posted.
        game.pause().stop()
        assertEquals(text(R.string.focus_alternate_game_score_tips1), shadowOf(notifications.allNotifications.single()).contentTitle)
        // Bringing the game back to the foreground must leave no notification behind.
        game.restart().resume()
        assertTrue(notifications.allNotifications.isEmpty())
    }

    @Test
    fun theRocketEarnsWhileAttentionStaysHighAndSinksWithLowAttention() {
        connectHeadband(80.0)
        val before = coins()
        game = startGame("rocket", 15)
        val rocketGame = game!!.get()
        assertTrue(rocketGame is RocketGameActivity)
        val attention = rocketGame.findViewById<TextView>(R.id.tv_attention)
        val rocket = rocketGame.findViewById<View>(R.id.ll_rocket)
        // Waits until the screen shows the headband's value, written with one decimal.
        playUntil { attention.text == "80.0" }
        // Lets the rocket move for a while at high attention before its position is taken.
        idle(1500)
        // On Android a larger y is lower on screen, so this height is compared later to see the
        // rocket sink.
        val high = rocket.y
        // ten seconds above 65 earn an in-game reward (5 coins)
        val rewards = ViewModelProvider(rocketGame as RocketGameActivity).get(RocketGameViewModel::class.java).points
        // Polls in half-second steps until the view model's points reach the 5 earned for high
        // attention.
        playUntil(stepMillis = 500) { rewards.requireValue() >= 5 }
        standInHeadband.setAttention(20.0)
        playUntil { attention.text == "20.0" }
        idle(1500)
        // After a while at attention 20 the rocket sits lower than it did at 80.
        assertTrue(rocket.y > high)
        val dialog = resultDialog()
        // the in-game reward and the finished course's 10
        assertTrue(dialog.window!!.decorView.texts().contains("+15"))
        dialog.click(text(R.string.check_report))
        assertEquals(ChildTrainReportActivity::class.java.name, rocketGame.startedClass())
        // At least 15 coins more than before the game.
        assertTrue(coins() >= before + 15)
    }

    @Test
    fun theRaceCarPromptsWhenTheHeadbandIsOffAndRemindsFromTheBackground() {
        connectHeadband(80.0)
        game = startGame("car-1-01", 8)
        val race = game!!.get()
        assertTrue(race is RacingGameActivity)
        playUntil { race.findViewById<TextView>(R.id.tv_attention).text == "80.0" }
        standInHeadband.takeOff()
        // With the headband off, the status line must show the no-contact hint.
        playUntil { race.findViewById<TextView>(R.id.tv_mq).text == text(R.string.headband_no_contacted_hint) }
        // Contact comes back before the background check, and the race then runs on to its result
        // dialog.
        standInHeadband.putOn()
        checkBackground(game!!)
        resultDialog().click(text(R.string.check_report))
        assertEquals(ChildTrainReportActivity::class.java.name, race.startedClass())
    }

    @Test
    fun theNewRaceCarCrossesTheLineBeforeTheClockEndsWithHighAttention() {
        connectHeadband(80.0)
        game = startGame("car-2-02", 10)
        val race = game!!.get()
        assertTrue(race is NewRacingCarActivity)
        // The dialog comes only once the race has ended.
        val dialog = resultDialog()
        // the line lies where attention 50 gets in the course's time: attention 80 is there sooner
        assertTrue(race.findViewById<CarsProgressView>(R.id.car_progress).progress >= 1f)
        // Time still left on the RestTimer shows that the line was reached before the clock ran
        // out.
        assertTrue((ViewModelProvider(race as NewRacingCarActivity).get(NewRacingCarViewModel::class.java).timer as RestTimer).restTime > 0)
        dialog.click(text(R.string.racing_car_reward_confirm))
        assertEquals(ChildTrainReportActivity::class.java.name, race.startedClass())
    }

    @Test
    fun theTreeStopsGrowingWhileTheHeadbandIsOffAndTheGameEndsOnceUploaded() {
        connectHeadband(80.0)
        // Headers of the last record upload before the game, possibly null. They are compared by
        // identity at the end, so any later upload replaces them.
        val uploaded = server.lastHeaders("/training/record/v1/add")
        game = startGame("tree", 8)
        val treeGame = game!!.get()
        assertTrue(treeGame is GrowthOfTreeGameActivity)
        val root = treeGame.findViewById<ViewGroup>(R.id.tree_root)
        // the trees (the flowers and grass are less than half their height); the one being watered
        // grows at the speed its stage gives it, and stops while the headband is off
        fun trees() = (0 until root.childCount).map { root.getChildAt(it) }
            .filterIsInstance<LottieAnimationView>().filter { it.layoutParams.height > root.resources.displayMetrics.density * 100 }
        // A speed strictly between 0 and 1 shows a tree growing at its stage's speed.
        playUntil { trees().any { it.speed in 0.01f..0.99f } }
        standInHeadband.takeOff()
        // Taking the headband off stops the watered tree.
        playUntil { trees().any { it.speed == 0f } }
        standInHeadband.putOn()
        // Putting it back on restarts growth.
        playUntil { trees().none { it.speed == 0f } }
        checkBackground(game!!)
        // The tree game closes by itself instead of waiting on a result dialog.
        playUntil { treeGame.isFinishing }
        // A different headers object means a new record reached /training/record/v1/add during the
        // game.
        assertTrue(server.lastHeaders("/training/record/v1/add") !== uploaded)
    }

    @Test
    fun digGoldBringsTheExcavatorAtHighAttentionAndPaysTheStagesReward() {
        connectHeadband(80.0)
        val before = coins()
        game = startGame("quarts", 10)
        val dig = game!!.get()
        assertTrue(dig is DigGoldGameActivity)
        val ex = dig.findViewById<LottieAnimationView>(R.id.big_excavator)
        // At attention 80 the big excavator starts its animation.
        playUntil { ex.isAnimating }
        checkBackground(game!!)
        val dialog = resultDialog()
        // stage 1 pays up to 11 coins, all of them at attention 80 and above; the course 10 more
        assertTrue(dialog.window!!.decorView.texts().containsAll(listOf("★★★★☆", "+21")))
        dialog.click(text(R.string.focus_dig_gold_reward_confirm))
        assertEquals(ChildTrainReportActivity::class.java.name, dig.startedClass())
        // At least 21 coins more than before the game.
        assertTrue(coins() >= before + 21)
    }

    @Test
    fun theRocketsAttentionLevelStillFollowsAttentionAfterAPause() {
        connectHeadband(80.0)
        game = startGame("rocket", 30)
        val model = ViewModelProvider(game!!.get() as RocketGameActivity).get(RocketGameViewModel::class.java)
        // At attention 80 the leading level becomes HIGH.
        playUntil { model.leadingAttentionLevel.value == AttentionLevel.HIGH }
        // Pausing and restarting the view model must not stop the level from following new
        // attention values.
        model.pause()
        model.start()
        standInHeadband.setAttention(20.0)
        // The timeout is raised to 15 seconds so the level has time to drop to LOW after attention
        // falls to 20.
        playUntil(timeoutMs = 15_000) { model.leadingAttentionLevel.value == AttentionLevel.LOW }
    }

    @Test
    fun digGoldShowsTheAttentionWhereDecimalsTakeAComma() {
        // Saves the default locale, because the finally block must restore it for later tests in
        // the same JVM.
        val locale = Locale.getDefault()
        Locale.setDefault(Locale.GERMANY)
        try {
            connectHeadband(80.0)
            game = startGame("quarts", 10)
            val value = game!!.get().findViewById<TextView>(R.id.tv_attention_value)
            // Under the German locale the value must still read 80.0 with a point.
            playUntil { value.text.toString() == "80.0" }
        } finally {
            Locale.setDefault(locale)
        }
    }

    @Test
    fun digGoldsAttentionBarCanLeaveTheScreenBeforeItsFirstLayout() {
        // A bare activity gets the attention bar, which is then replaced before any layout pass.
        // The test passes only if the replacement throws nothing.
        val screen = Robolectric.buildActivity(Activity::class.java).setup().get()
        screen.setContentView(AttentionProgressShape(screen))
        screen.setContentView(View(screen))
    }
}
