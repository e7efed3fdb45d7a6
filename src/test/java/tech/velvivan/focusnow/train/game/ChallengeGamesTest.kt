/*
 * Plays each attention challenge game through its real screens and checks scoring, timing, the
 * uploaded record and the screen's lifecycle. Every test goes through open. That helper shortens
 * the course through currentTrainItem.totalDuration before start, builds the launched game from
 * its intent, adds the controller to opened and idles past the countdown; tearDown then pauses,
 * stops and destroys every controller still in opened before releasing the headband. Most tests
 * tap through scoresOneUpOneDownNotBelowZero or their own tap functions and then call finishes.
 * finishes waits for the reward dialog, follows it to the report and returns the single record the
 * server stored for the account.
 */
package tech.velvivan.focusnow.train.game

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import androidx.recyclerview.widget.RecyclerView
import app.domain.repository.TrainPlanRepository
import app.focus.attention.HeadbandSession.SessionState
import app.game.adapter.OddOneOutGameAdapter
import app.train.game.ColorRandomViewModel
import app.train.game.ColorRandomViewModel.GameColor
import app.train.game.ColorSequenceViewModel.AnswerColor
import app.train.game.SustainGameViewModel
import com.google.gson.JsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.train.activity.ChildTrainReportActivity
import tech.velvivan.focusnow.train.game.challenge.AlternatingGameActivity
import tech.velvivan.focusnow.train.game.challenge.DividedGameActivity
import tech.velvivan.focusnow.train.game.challenge.ObservingGameActivity
import tech.velvivan.focusnow.train.game.challenge.SelectiveGameActivity
import tech.velvivan.focusnow.train.game.challenge.SustainGameActivity
import tech.velvivan.focusnow.ui.dialog.RewardMediAttenDialog
import testsupport.StandInServer
import testsupport.connectHeadband
import testsupport.idle
import testsupport.nextStarted
import testsupport.openCourse
import testsupport.releaseHeadband
import testsupport.resetApp
import testsupport.signInNewUser
import testsupport.startCourse

/**
 * The five attention challenge games, each opened from the app's start as a user opens it (Train
 * tab → more courses → the course → its intro → start, which launches the game of the course's
 * localIndex) and played to its end with the headband's attention fixed at 70: the taps are
 * scored, the record goes to the stand-in server, and the reward dialog leads to the report. A
 * course's totalDuration is its game's length, and the games' clocks run in real time, so each
 * test shortens its course once the intro has it.
 */
@RunWith(RobolectricTestRunner::class)
class ChallengeGamesTest {
    private val server = StandInServer.server
    /**
     * This is the signed-in account; server.records looks up the uploaded records by it.
     */
    private lateinit var account: String

    @Before
    fun signedIn() {
        account = signInNewUser()
        // Attention is fixed at 70.0, which is why finishes expects avgAttention 70.0 in the
        // result.
        connectHeadband(attention = 70.0)
    }

    /** The games this test opened; the screens are closed after it, as the system closes them, and their sessions end. */
    private val opened = mutableListOf<ActivityController<out Activity>>()

    @After
    fun tearDown() {
        // The controllers are driven through pause, stop and destroy in lifecycle order, so each
        // game's session is ended as it would be when the system closes the screen.
        opened.forEach { it.pause().stop().destroy() }
        releaseHeadband()
        resetApp()
    }

    private val games = mapOf(
        "selective" to SelectiveGameActivity::class.java, "observational" to ObservingGameActivity::class.java,
        "conversion" to AlternatingGameActivity::class.java, "continuous" to SustainGameActivity::class.java,
        "distributive" to DividedGameActivity::class.java
    )

    /**
     * Opens the game of the course [localIndex] from the Train tab, the course shortened to
     * [seconds], past its countdown.
     */
    private fun startGame(localIndex: String, seconds: Int): Activity = open(localIndex, seconds).get()

    private fun open(localIndex: String, seconds: Int): ActivityController<out Activity> {
        val intro = openCourse(localIndex)
        // The intro is already open, but start reads currentTrainItem, so the copy with the
        // shorter totalDuration is the course the game runs.
        GlobalContext.get().get<TrainPlanRepository>().apply { currentTrainItem = currentTrainItem!!.copy(totalDuration = seconds) }
        val launch = intro.startCourse().nextStarted()!!
        assertEquals(games.getValue(localIndex).name, launch.component!!.className)
        // The game is built from the launch intent itself, so it receives whatever extras the
        // intro put there.
        val game = Robolectric.buildActivity(games.getValue(localIndex), launch).setup()
        opened.add(game)
        // Three seconds of idling carries the game past its countdown before any tap.
        idle(3000)
        return game
    }

    /** Runs the main looper on in small steps while real time passes, until [done] holds. */
    private fun playUntil(done: () -> Boolean) = testsupport.playUntil(30_000, 50, done)

    /** Lets [millis] of real time pass, the main looper running on. */
    private fun playFor(millis: Long) = (System.currentTimeMillis() + millis).let { end -> playUntil { System.currentTimeMillis() > end } }

    private fun Activity.score() = findViewById<TextView>(R.id.qm_score).text.toString()

    /**
     * The expected label is the score prefix string with the number appended, for example the
     * prefix followed by "2" for score(2).
     */
    private fun score(n: Int) = RuntimeEnvironment.getApplication().getString(R.string.focus_challenge_score) + n

    /** A right tap adds one to the score and a wrong one takes one off, but never below zero. */
    private fun Activity.scoresOneUpOneDownNotBelowZero(tap: (right: Boolean) -> Unit) {
        // Worked sequence from 0: a right tap gives 1, a wrong tap gives 0, and a second wrong tap
        // stays at 0 instead of going to -1.
        for ((right, after) in listOf(true to 1, false to 0, false to 0)) {
            tap(right)
            assertEquals(score(after), score())
        }
    }

    /**
     * Waits for the game's end: the record on the server with the attention the headband sent, and
     * the reward dialog, whose button opens the report and closes the game. The record's body.
     */
    private fun finishes(game: Activity): JsonObject {
        playUntil { ShadowDialog.getShownDialogs().any { it is RewardMediAttenDialog } }
        // The 0.01 tolerance absorbs floating-point averaging of the fixed 70.0 samples.
        assertEquals(70.0, GlobalContext.get().get<TrainPlanRepository>().trainResult!!.avgAttention, 0.01)
        // single() fails if more than one reward dialog was shown.
        val dialog = ShadowDialog.getShownDialogs().filterIsInstance<RewardMediAttenDialog>().single()
        dialog.findViewById<View>(R.id.btn_meditation).performClick()
        assertEquals(ChildTrainReportActivity::class.java.name, shadowOf(game).nextStartedActivity.component!!.className)
        assertTrue(game.isFinishing)
        // single() also proves only one record was uploaded for the account.
        return server.records(account).single()
    }

    @Test
    fun theSelectiveGameScoresWhetherTheColourIsTheOneTheWordNames() {
        val game = startGame("selective", 6)
        val word = game.findViewById<TextView>(R.id.tv_color_word)
        // The word is right when the GameColor it names has the argb value of the word's current
        // text colour.
        fun matches() = GameColor.values().single { it.name == word.text.toString() }.argb == word.currentTextColor
        fun tap(right: Boolean) {
            // Pressing yes when the colours match, or no when they differ, is a right answer; the
            // opposite button gives a wrong one.
            game.findViewById<View>(if (matches() == right) R.id.btn_yes else R.id.btn_no).performClick()
        }
        game.scoresOneUpOneDownNotBelowZero(::tap)
        // the game ends on a run of two right answers, the longest
        repeat(2) { tap(true) }
        val record = finishes(game)
        // Five taps, right, wrong, wrong, right, right, leave score 2.
        assertEquals(2, record["score"].asInt)
        // Two of the five taps were wrong, so the answer rate is 1 - 2/5 = 0.6.
        assertEquals(1 - 2 / 5f, record["answerRate"].asFloat, 0.01f)
        assertEquals(2, record["continuousAnswerNum"].asInt)
    }

    @Test
    fun theObservingGameScoresThePickOfTheOddOneOutAndLosesARoundLeftForTenSeconds() {
        val game = startGame("observational", 15)
        val grid = game.findViewById<RecyclerView>(R.id.rv_game_container)
        fun odd(): Int {
            val cells = (grid.adapter as OddOneOutGameAdapter).viewProperties.map { Triple(it.pattern, it.imageResource, it.color) }
            // The odd cell is the one whose pattern, image and colour triple occurs exactly once
            // in the grid.
            return cells.indices.single { i -> cells.count { it == cells[i] } == 1 }
        }
        fun mark(position: Int) = (grid.layoutManager!!.findViewByPosition(position) as ViewGroup).getChildAt(1) as ImageView
        val right = odd()
        grid.layoutManager!!.findViewByPosition(right)!!.performClick()
        assertEquals(score(1), game.score())
        assertEquals(R.drawable.focus_ic_correct, shadowOf(mark(right).drawable).createdFromResId)
        idle(600)
        // The grid has nine cells, so adding one and wrapping with % 9 always picks a different
        // cell (8 wraps to 0).
        val wrong = (odd() + 1) % 9
        grid.layoutManager!!.findViewByPosition(wrong)!!.performClick()
        // Unlike the colour games, a wrong pick here leaves the score at 1 and only marks the cell
        // as wrong.
        assertEquals(score(1), game.score())
        assertEquals(R.drawable.focus_ic_wrong, shadowOf(mark(wrong).drawable).createdFromResId)
        idle(600)
        // A new round replaces the grid's adapter, so adapter identity tells whether the round has
        // changed.
        val unanswered = grid.adapter
        playFor(8000)
        // After eight seconds untouched, the round is still the same one; it is replaced only
        // later, when the round runs out.
        assertTrue(grid.adapter === unanswered)
        playUntil { grid.adapter !== unanswered }
        val record = finishes(game)
        assertEquals(1, record["score"].asInt)
        // One right pick among three rounds (right, wrong, unanswered) gives an answer rate of
        // 1/3.
        assertEquals(1 / 3f, record["answerRate"].asFloat, 0.01f)
    }

    @Test
    fun theAlternatingGameScoresTheButtonInTheWordsInkColour() {
        val game = startGame("conversion", 6)
        val word = game.findViewById<TextView>(R.id.tv_color_word)
        val buttons = listOf(R.id.btn_red, R.id.btn_yellow, R.id.btn_blue).map { game.findViewById<Button>(it) }
        // The ink is found from the word's text colour, never from the word itself, and the button
        // whose text equals that colour's englishName is the right one.
        fun ink() = AnswerColor.values().single { it.argb == word.currentTextColor }.englishName
        fun tap(right: Boolean) {
            buttons.first { (it.text == ink()) == right }.performClick()
        }
        game.scoresOneUpOneDownNotBelowZero(::tap)
        repeat(2) { tap(true) }
        val record = finishes(game)
        // As in the selective game, two wrong taps out of five give 0.6.
        assertEquals(1 - 2 / 5f, record["answerRate"].asFloat, 0.01f)
        assertEquals(2, record["continuousAnswerNum"].asInt)
    }

    @Test
    fun aColourGameInTheBackgroundShowsItsNotificationUntilItIsBack() {
        val app = RuntimeEnvironment.getApplication()
        // A 60-second course keeps the game running while it is paused and resumed.
        val game = open("conversion", 60)
        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        game.pause()
        // Pausing posts exactly one notification, titled with focus_alternate_game_score_tips1.
        assertEquals(app.getString(R.string.focus_alternate_game_score_tips1), shadowOf(notifications.allNotifications.single()).contentTitle)
        game.resume()
        assertTrue(notifications.allNotifications.isEmpty())
    }

    @Test
    fun closingARunningGamePausesItAndAsksAndQuittingEndsItWithoutARecord() {
        val controller = open("selective", 60)
        val game = controller.get()
        // The ViewModelProvider on the activity returns the same ColorRandomViewModel the game
        // uses, so its session state can be read.
        val model = ViewModelProvider(game as ViewModelStoreOwner)[ColorRandomViewModel::class.java]
        fun close() {
            game.findViewById<View>(R.id.btn_navbar_back).performClick()
            assertEquals(SessionState.Paused, model.state)
        }
        // The exit label sits on the positive button and continue on the negative; the text check
        // catches a swap.
        fun answer(label: Int) = (ShadowDialog.getLatestDialog() as AlertDialog)
            .getButton(if (label == R.string.focus_game_quit_exit) DialogInterface.BUTTON_POSITIVE else DialogInterface.BUTTON_NEGATIVE)
            .also { assertEquals(game.getString(label), it.text.toString()) }.performClick()
        close()
        answer(R.string.focus_game_quit_continue)
        idle(100)
        assertEquals(SessionState.Started, model.state)
        close()
        answer(R.string.focus_game_quit_exit)
        idle(100)
        assertTrue(game.isFinishing)
        // destroy returns the controller, and removing it from opened keeps tearDown from driving
        // it through its lifecycle a second time.
        opened.remove(controller.pause().stop().destroy())
        idle(100)
        // Only after destroy does the session reach Released, and quitting uploads no record.
        assertEquals(SessionState.Released, model.state)
        assertTrue(server.records(account).isEmpty())
    }

    @Test
    fun theSustainedGameScoresWhetherTheImageIsTheOneTwoBackAndAnImageLeftUnansweredLoses() {
        val game = startGame("continuous", 12)
        val model = ViewModelProvider(game as ViewModelStoreOwner)[SustainGameViewModel::class.java]
        // The image already on screen is added first, so shown holds every image in order once the
        // stream adds the later ones.
        val shown = mutableListOf(model.getCurrentImage())
        model.imageStream.subscribe { shown.add(it) }
        playUntil { model.answerable }
        idle(600)
        // The newest image is compared with the one two places before it; for images A, B, A,
        // repeats is true.
        val repeats = shown.last() == shown[shown.size - 3]
        assertEquals(repeats, model.shuffled)
        game.findViewById<View>(R.id.btn_yes).performClick()
        val verdict = game.findViewById<ImageView>(R.id.iv_result)
        assertEquals(if (repeats) R.drawable.focus_ic_correct else R.drawable.focus_ic_wrong, shadowOf(verdict.drawable).createdFromResId)
        // A wrong yes takes the score to -1 here, so this game has no floor at zero.
        val afterAnswer = if (repeats) 1 else -1
        assertEquals(score(afterAnswer), game.score())
        // Leaving the next image unanswered costs one more point, for example 1 to 0 or -1 to -2.
        playUntil { game.score() == score(afterAnswer - 1) }
        val record = finishes(game)
        assertTrue(record["score"].asInt <= afterAnswer - 1)
    }

    @Test
    fun theDividedGameAdvancesOnlyOnTheNextNumberAndEndsAtTheLast() {
        val game = startGame("distributive", 180)
        val grid = game.findViewById<RecyclerView>(R.id.rv_game_container)
        fun cell(number: Int) = (0 until 25).map { grid.layoutManager!!.findViewByPosition(it) as TextView }.single { it.text == "$number" }
        cell(2).performClick()
        // Tapping 2 before 1 is wrong and does not turn the cell white.
        assertTrue(cell(2).currentTextColor != Color.WHITE)
        for (number in 1..25) {
            // The game waits one second before the last number is tapped.
            if (number == 25) playFor(1000)
            cell(number).performClick()
            assertEquals(Color.WHITE, cell(number).currentTextColor)
        }
        val record = finishes(game)
        // The run has 26 taps, one of them wrong (the early 2), so the answer rate is 1 - 1/26.
        assertEquals(1 - 1 / 26f, record["answerRate"].asFloat, 0.01f)
        assertEquals(25, record["continuousAnswerNum"].asInt)
    }
}
