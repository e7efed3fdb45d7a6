/*
 * Drives the course screens as a signed-in new user: choosing courses from the full list, starting
 * each kind of course, refusing unknown or unloadable courses, the headband pre-check and the
 * stage picker. Each test starts from signInNewUser in the @Before and ends in releaseHeadband
 * then resetApp, so no headband state or app state reaches the next test. The tests share
 * TrainPlanRepository from Koin's global context. They write currentTrainItem directly to set up a
 * course and read it back to check what a screen chose. Navigation is followed by peeking at the
 * next intent an activity started, then taking it with nextStarted or turning it into the next
 * screen with openNext.
 */
package tech.velvivan.focusnow.train

import android.app.Activity
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.domain.repository.TrainPlanRepository
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import app.headband.HeadbandManager
import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.core.pretask.HeadbandDetectionActivity
import tech.velvivan.focusnow.core.pretask.WearingHeadbandActivity
import tech.velvivan.focusnow.core.pretask.WipeElectrodeActivity
import tech.velvivan.focusnow.domain.model.course.EEGData
import tech.velvivan.focusnow.mall.activity.FocusMallActivity
import tech.velvivan.focusnow.train.game.challenge.AlternatingGameActivity
import tech.velvivan.focusnow.train.game.challenge.DividedGameActivity
import tech.velvivan.focusnow.train.game.challenge.ObservingGameActivity
import tech.velvivan.focusnow.train.game.challenge.SelectiveGameActivity
import tech.velvivan.focusnow.train.game.challenge.SustainGameActivity
import tech.velvivan.focusnow.train.game.neuralfeedback.diggold.DigGoldGameActivity
import tech.velvivan.focusnow.train.game.neuralfeedback.new_race.NewRacingCarActivity
import tech.velvivan.focusnow.train.game.neuralfeedback.race.RacingGameActivity
import tech.velvivan.focusnow.train.game.neuralfeedback.rocket.RocketGameActivity
import tech.velvivan.focusnow.train.game.neuralfeedback.tree.GrowthOfTreeGameActivity
import tech.velvivan.focusnow.train.meditation.FocusTrainCourseActivity
import tech.velvivan.focusnow.train.model.Resources
import tech.velvivan.focusnow.train.model.TrainItem
import tech.velvivan.focusnow.train.model.newTrainRecord
import tech.velvivan.focusnow.ui.widget.CircleProgressBar
import tech.velvivan.fusi.sdk.ktx.HeadbandStatus
import testsupport.StandInServer
import testsupport.nextStarted
import testsupport.openAllCourses
import testsupport.openCourse
import testsupport.openNext
import testsupport.resetApp
import testsupport.clickItem
import testsupport.connectHeadband
import testsupport.releaseHeadband
import testsupport.standInHeadband
import testsupport.clickRow
import testsupport.itemAt
import testsupport.signInNewUser
import testsupport.startCourse
import testsupport.texts
import testsupport.waitFor

/**
 * Robolectric runs the Android framework on the JVM, so activities are built, clicked and
 * inspected without a device.
 */
@RunWith(RobolectricTestRunner::class)
class TrainCourseTest {
    @Before
    fun signedIn() {
        signInNewUser()
    }

    @After
    fun tearDown() {
        // The headband is released before the app is reset, and no connection is carried into the
        // next test's sign-in.
        releaseHeadband()
        resetApp()
    }

    /**
     * This is a getter, not a stored field: it looks the repository up in Koin at every use, so it
     * sees whatever instance the current app setup registered.
     */
    private val repository get() = GlobalContext.get().get<TrainPlanRepository>()

    @Test
    fun allCoursesOpenAnUnlockedCourseAndALockedOneLeadsToTheMall() {
        val all = openAllCourses()
        all.clickRow("Deep Rest")
        // A locked course shows a dialog first, and its right-hand button is the one that leads to
        // the mall.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_right).performClick()
        assertEquals(FocusMallActivity::class.java.name, all.nextStarted()!!.component!!.className)

        all.clickRow("Calm Breathing")
        // The launch does not happen within the click, so the test polls until an activity has
        // been queued before it takes it.
        waitFor { shadowOf(all).peekNextStartedActivity() != null }
        val intro = all.openNext()
        assertTrue(intro is FocusTrainCourseActivity)
        // The course name appears only after the screen is built, so the decor view's texts are
        // polled rather than checked once.
        waitFor { intro.window.decorView.texts().contains("Calm Breathing") }
    }

    @Test
    fun eachKindOfCourseStartsWhatItNames() {
        // With the headband connected, start launches the course's screen directly; the tests
        // below cover the pre-check paths taken otherwise.
        connectHeadband()
        val kinds = mapOf(
            "rocket" to RocketGameActivity::class.java, "car-2-02" to NewRacingCarActivity::class.java,
            "car-1-01" to RacingGameActivity::class.java, "tree" to GrowthOfTreeGameActivity::class.java,
            "quarts" to DigGoldGameActivity::class.java, "selective" to SelectiveGameActivity::class.java,
            "observational" to ObservingGameActivity::class.java, "conversion" to AlternatingGameActivity::class.java,
            "continuous" to SustainGameActivity::class.java, "distributive" to DividedGameActivity::class.java,
            "meditation-breath" to FocusTrainCourseActivity::class.java
        )
        // Each pass opens the course by its localIndex, presses start and compares the launched
        // class name; localIndex is the assertion message, so a failure names the course.
        for ((localIndex, screen) in kinds) {
            val launched = openCourse(localIndex).startCourse().nextStarted()!!
            assertEquals(localIndex, screen.name, launched.component!!.className)
        }
    }

    @Test
    fun aCourseTheAppDoesNotKnowShowsItsToast() {
        connectHeadband()
        // The course has a localIndex, "mystery", that the launch map does not contain; the intro
        // must show unknow_course and launch nothing.
        repository.currentTrainItem = TrainItem(
            1, null, 2, -1, "Mystery", 1, null, null, null, null, null, 300, emptyList(), 0, null, "mystery", 0, null, 2
        )
        // The screen is built directly rather than through the course lists, because the intro
        // reads its course from currentTrainItem.
        val intro = Robolectric.buildActivity(FocusTrainCourseActivity::class.java).setup().get()
        intro.findViewById<View>(R.id.btn_start_train_meditation).performClick()
        waitFor { ShadowToast.showedToast(intro.getString(R.string.unknow_course)) }
        assertNull(intro.nextStarted())

        // Changing only the type to 4 gives a second route to the same toast; here it shows within
        // the click, so it is asserted without waiting.
        repository.currentTrainItem = repository.currentTrainItem!!.copy(type = 4)
        val other = Robolectric.buildActivity(FocusTrainCourseActivity::class.java).setup().get()
        // The toast log is cleared, so showedToast below can only match a toast from this second
        // screen.
        ShadowToast.reset()
        other.findViewById<View>(R.id.btn_start_train_meditation).performClick()
        assertTrue(ShadowToast.showedToast(other.getString(R.string.unknow_course)))
        assertNull(other.nextStarted())
    }

    @Test
    fun aMeditationWhoseSoundsFailToLoadCanBeStartedAgain() {
        connectHeadband()
        // The single sound points at a path StandInServer does not serve, so loading the course's
        // resources fails.
        val sound = Resources(2, StandInServer.server.baseUrl() + "courses/no-such-sound.mp3", null, null)
        repository.currentTrainItem = TrainItem(
            1, null, 2, -1, "Quiet", 1, null, null, null, null, null, 300, listOf(sound), 0, null, "meditation-breath", 0, null, 1
        )
        val intro = Robolectric.buildActivity(FocusTrainCourseActivity::class.java).setup().get()
        val start = intro.findViewById<TextView>(R.id.btn_start_train_meditation)
        start.performClick()
        waitFor { ShadowToast.showedToast(intro.getString(R.string.load_resource_failed)) }
        // After the failure, the start button must be enabled again and read start_training, so
        // the user can retry.
        assertTrue(start.isEnabled)
        assertEquals(intro.getString(R.string.start_training), start.text.toString())
    }

    @Test
    fun thePreCheckPassesOnceTheHeadbandIsWornAndNotBefore() {
        connectHeadband()
        // Taking the headband off while it stays connected gives NO_CONTACT, which routes start
        // through the electrode tutorial, not straight to the game.
        standInHeadband.takeOff()
        waitFor { HeadbandManager.connectedStatus == HeadbandStatus.NO_CONTACT }
        val intro = openCourse("rocket")
        intro.findViewById<View>(R.id.btn_start_train_meditation).performClick()
        waitFor { shadowOf(intro).peekNextStartedActivity() != null }
        val tutorial = intro.openNext()
        assertTrue(tutorial is WipeElectrodeActivity)
        // The intro finishes as it hands over, so back from the tutorial does not return to it.
        assertTrue(intro.isFinishing)
        tutorial.findViewById<View>(R.id.btn_next).performClick()
        waitFor { shadowOf(tutorial).peekNextStartedActivity() != null }
        val detection = tutorial.openNext()
        assertTrue(detection is HeadbandDetectionActivity)
        // Sixty empty waits let detection run on; with no contact, its progress stays below 1f
        // (full) and nothing is launched.
        repeat(60) { waitFor { true } }
        assertTrue(detection.findViewById<CircleProgressBar>(R.id.progressbar).progress < 1f)
        assertNull(detection.nextStarted())

        // Putting the headband on lets detection complete and launch the course's own game,
        // RocketGameActivity for "rocket".
        standInHeadband.putOn()
        waitFor { shadowOf(detection).peekNextStartedActivity() != null }
        assertEquals(RocketGameActivity::class.java.name, detection.nextStarted()!!.component!!.className)
    }

    @Test
    fun aHeadbandThatIsNotOnLeadsToTheWearingTutorial() {
        connectHeadband()
        standInHeadband.unplug()
        // Unplugging gives DISCONNECTED, which leads to the wearing tutorial rather than the
        // electrode one.
        waitFor { HeadbandManager.connectedStatus == HeadbandStatus.DISCONNECTED }
        val intro = openCourse("rocket")
        intro.findViewById<View>(R.id.btn_start_train_meditation).performClick()
        waitFor { shadowOf(intro).peekNextStartedActivity() != null }
        assertEquals(WearingHeadbandActivity::class.java.name, intro.nextStarted()!!.component!!.className)
    }

    @Test
    fun theStagePickerOpensTheStagesReachedOnly() {
        // The full list is reopened each time, so the stage list is built again from the
        // repository's current records.
        fun openStages(): RecyclerView {
            val all = openAllCourses()
            all.clickRow("Tree Growth")
            waitFor { shadowOf(all).peekNextStartedActivity() != null }
            return all.openNext().findViewById(R.id.rv)
        }
        // A stage counts as locked when its cl_lock overlay is visible.
        fun RecyclerView.locked(position: Int) = itemAt(position).findViewById<View>(R.id.cl_lock).visibility == View.VISIBLE

        var stages = openStages()
        val picker = stages.context as Activity
        assertTrue(!stages.locked(0) && stages.locked(1))
        // Tapping a locked stage starts nothing; only the reached stage 0 opens the intro.
        stages.clickItem(1)
        assertNull(picker.nextStarted())
        stages.clickItem(0)
        assertEquals(FocusTrainCourseActivity::class.java.name, picker.nextStarted()!!.component!!.className)
        val item = repository.currentTrainItem!!
        // List position 0 is stored as selectedStage 1, so stages count from 1 in the item.
        assertEquals(1, item.selectedStage)

        // a finished run of the course, as the game uploads it, opens the next stage
        val eeg = EEGData(1000L, 61000L, arrayListOf(0.5), arrayListOf(0.25), arrayListOf(60.0), arrayListOf(1000L))
        // The record is uploaded through the repository with its trainingStarted flag, as the game
        // would do, before the picker is opened again.
        runBlocking { repository.uploadTrainRecord(newTrainRecord(item.id, 300, 10, 0, eeg, repository.trainingStarted, null, null, 0)) }
        stages = openStages()
        // One finished run moves the lock by exactly one stage: position 1 is now open and
        // position 2 is locked.
        assertTrue(!stages.locked(1) && stages.locked(2))
    }
}
