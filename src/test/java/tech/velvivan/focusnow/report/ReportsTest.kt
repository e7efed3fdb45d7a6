/*
 * Runs the report screens end to end under Robolectric against StandInServer's server, with every
 * test signing in a new user, giving a plan and training through testsupport helpers on fixed
 * attention samples. The tests then walk from the Train tab to the result, share, history, day,
 * old-report and summary screens and compare what they show with the sample means, or with what
 * the server stored. The tests share the server, the TrainPlanRepository held by Koin and a
 * TrainingApi service built from ApiClientHolder. Because screens load asynchronously, every check
 * that depends on loading polls with waitFor, and resetApp clears the app after each test.
 */
package tech.velvivan.focusnow.report

import android.Manifest
import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.graphics.Bitmap
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.common.ImageStorage
import androidx.fragment.app.FragmentActivity
import app.common2.AppConfig
import app.focus.trainrecord.FocusTrainRecordFragment
import app.domain.repository.TrainPlanRepository
import app.media.player.getCacheFile
import app.network.api.TrainingApi
import app.network.client.ApiClientHolder
import com.github.mikephil.charting.charts.PieChart
import java.io.File
import java.net.URL
import kotlinx.coroutines.runBlocking
import sun.misc.Unsafe
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.component.rolingtextview.RollingTextView
import tech.velvivan.focusnow.train.activity.ChildTrainReportActivity
import tech.velvivan.focusnow.train.activity.FocusTrainSummeryActivity
import tech.velvivan.focusnow.train.activity.OldTrainReportActivity
import tech.velvivan.focusnow.train.activity.OneDayTrainReportActivity
import tech.velvivan.focusnow.train.model.newTrainRecord
import tech.velvivan.focusnow.train.process.FocusDayReportActivity
import tech.velvivan.focusnow.train.process.FocusTrainShareResultActivity
import tech.velvivan.focusnow.ui.dialog.TodayTrainResultDialog
import tech.velvivan.focusnow.ui.dialog.TrainResultActivity
import testsupport.ShadowInetAddresses
import testsupport.StandInServer
import testsupport.eegOf
import testsupport.finishNextItem
import testsupport.finishPlanDay
import testsupport.givePlan
import testsupport.openTrainTab
import testsupport.openNext
import testsupport.resetApp
import testsupport.signInNewUser
import testsupport.texts
import testsupport.waitFor

@RunWith(RobolectricTestRunner::class)
// a phone's screen: Robolectric's default one leaves the history's day list no room below its calendar
@Config(shadows = [ShadowInetAddresses::class], qualifiers = "w360dp-h780dp")
class ReportsTest {
    /**
     * One server object for the whole class; its base URL is what signedIn publishes to the app.
     */
    private val server = StandInServer.server
    /**
     * A getter, so Koin's global context is asked on each use and the repository found is the one
     * current at that moment, not one captured when the test object was built.
     */
    private val repository get() = GlobalContext.get().get<TrainPlanRepository>()
    /**
     * Also a getter: a fresh TrainingApi service is made from ApiClientHolder's current instance
     * at every use.
     */
    private val api get() = ApiClientHolder.getInstance().createService(TrainingApi::class.java)

    /** Half the run above the high-attention line: mean 50, a report of three stars. */
    private val training = List(30) { 80.0 } + List(30) { 20.0 }
    /**
     * The exact tip a single report shows for a mean of 50, as the training samples give; it is
     * used both for the single report and for the older plan's day pages.
     */
    private val halfFocusedTip = "Attention held well for much of the session; aim to hold it a little longer next time."

    /**
     * Runs before each test; the property is set before signInNewUser so that it is already in
     * place when sign-in and the later uploads run.
     */
    @Before
    fun signedIn() {
        System.setProperty("focus.oss", server.baseUrl().replace("127.0.0.1", "localhost"))
        signInNewUser()
    }

    @After
    fun tearDown() = resetApp()

    /** Train tab → "Reports": the training history. */
    private fun openReports(): Activity {
        val home = openTrainTab()
        // The click only asks for the history screen; openNext then opens the activity that the
        // click recorded as started.
        home.findViewById<View>(R.id.tv_report_his).performClick()
        return home.openNext()
    }

    /** The history's daily page. */
    private fun Activity.dailyPage(): View =
        (this as FragmentActivity).supportFragmentManager.fragments.first { it is FocusTrainRecordFragment }.requireView()

    /** The history's first day row, once listed, clicked: the report screen it opens. */
    private fun Activity.openFirstDay(): Activity {
        // The list fills after its data arrives, so the click on row 0 waits until at least one
        // row is bound.
        val days = dailyPage().findViewById<RecyclerView>(R.id.rv_train_history_list)
        waitFor { days.childCount > 0 }
        days.getChildAt(0).performClick()
        // The row's click records an activity start that openNext needs; the test waits for it
        // rather than assuming it is immediate.
        waitFor { shadowOf(this).peekNextStartedActivity() != null }
        return openNext()
    }

    @Test
    fun aFinishedPlanDayShowsTheResultScreenWithTheHomeworksAttention() {
        givePlan()
        val home = openTrainTab()
        // The homework's mean is (40·70 + 20·40) / 60 = 60 and the training's mean is 50, so 60 is
        // both the day's best and what the result screen shows.
        home.finishPlanDay(training, List(40) { 70.0 } + List(20) { 40.0 })
        // the plan, refreshed once the day is done, holds the homework's mean as the best
        waitFor { repository.trainPlan?.bestAttention == 60f }
        val result = home.openNext() as TrainResultActivity
        assertEquals("60.0", result.findViewById<RollingTextView>(R.id.attention).text.toString())
        assertEquals("60.0", result.findViewById<TextView>(R.id.tv_best_attention).text)
        // no better than the best, better than yesterday (none)
        assertEquals(result.getString(R.string.train_result_tip2), result.findViewById<TextView>(R.id.copy).text)
    }

    @Test
    fun theResultIsSharedAsAPhotoCard() {
        givePlan()
        val home = openTrainTab()
        home.finishPlanDay(training, training)
        // Read right after the day is finished and before any screen opens; the upload check at
        // the end asks the server for this day report by its id.
        val dayReportId = repository.trainResult!!.dayReportId!!
        val result = home.openNext()
        result.findViewById<View>(R.id.btn_navbar_share).performClick()
        val share = result.openNext() as FocusTrainShareResultActivity
        // Both items trained on the same samples, so the card shows their shared mean of 50.
        assertEquals("50.0", share.findViewById<TextView>(R.id.tv_share_score).text)

        // Must run before the photo button is pressed, so the camera and crop paths the screen
        // hands out lie in this test's cache folder.
        pointImageStorageAtThisApp()
        // The photo button goes on to the camera intent only with this permission granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        share.findViewById<View>(R.id.iv_photo_record).performClick()
        val camera = share.startedForResult(MediaStore.ACTION_IMAGE_CAPTURE)
        // The camera's file is written before its result is delivered, since the screen goes on to
        // read that path once RESULT_OK arrives.
        writePhoto(ImageStorage.cameraPhotoPath)
        shadowOf(share).receiveResult(camera.intent, Activity.RESULT_OK, Intent())
        // A successful camera result leads to the crop intent, answered the same way after writing
        // the cropped file.
        val crop = share.startedForResult("com.android.camera.action.CROP")
        writePhoto(ImageStorage.headPicPath)
        shadowOf(share).receiveResult(crop.intent, Activity.RESULT_OK, Intent())

        share.findViewById<View>(R.id.tv_confirm_share).performClick()
        // The dialog appears once sharing is confirmed; the upload is checked only after it shows.
        waitFor { ShadowDialog.getShownDialogs().any { it is TodayTrainResultDialog } }
        // the PUT names the uploaded image, which the stand-in bucket serves back
        val report = { runBlocking { api.getTodayReport(dayReportId, "3.9.0", AppConfig.authorizationHeader)!! } }
        // report() fetches afresh on each call, so this polls until the server's day report has
        // gained the shareImage field.
        waitFor { report().has("shareImage") }
        // The bytes served at the shareImage URL must equal those of the file getCacheFile gives
        // for "AuthShareImage".
        assertArrayEquals("AuthShareImage".getCacheFile().readBytes(), URL(report().get("shareImage").asString).readBytes())
    }

    /**
     * ImageStorage keeps the image folder of the process's first app, as a process has one; each
     * test's app has a cache folder of its own, which the FileProvider requires, so it is pointed at this one's.
     */
    private fun pointImageStorageAtThisApp() {
        // The folder is made under this app's external cache, using ImageStorage's own folder
        // name.
        val dir = File(RuntimeEnvironment.getApplication().externalCacheDir, ImageStorage.folderName).apply { mkdirs() }
        // Reading a field first initializes ImageStorage, so its initializer cannot run later and
        // overwrite the paths written below.
        ImageStorage.cameraPhotoPath
        // theUnsafe is a private static field; it is read reflectively with access opened.
        val unsafe = Unsafe::class.java.getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null) as Unsafe
        for ((name, file) in listOf("cameraPhotoPath" to "camera.jpg", "headPicPath" to "head_pic.jpg")) {
            val field = ImageStorage::class.java.getDeclaredField(name)
            // Each static field is written directly at its static base and offset with a File path
            // inside dir, e.g. "…/camera.jpg".
            unsafe.putObject(unsafe.staticFieldBase(field), unsafe.staticFieldOffset(field), File(dir, file).path)
        }
    }

    /** The next activity started for a result with [action]; Robolectric also lists the plain starts before it there. */
    private fun Activity.startedForResult(action: String) =
        generateSequence { shadowOf(this).nextStartedActivityForResult }.first { it.intent.action == action }

    /**
     * Writes a 50×40 ARGB bitmap as a quality-90 JPEG to path, creating parent folders and
     * replacing any existing file.
     */
    private fun writePhoto(path: String) {
        File(path).apply { parentFile!!.mkdirs() }.outputStream().use {
            Bitmap.createBitmap(50, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
    }

    @Test
    fun theReportsListThePlanDaysAndEachTypesRunsWithTheirReports() {
        givePlan()
        // Training mean 50, homework mean 70 (60 samples of 70).
        openTrainTab().finishPlanDay(training, List(60) { 70.0 })
        val history = openReports()
        val days = history.findViewById<TextView>(R.id.tv_day_count)
        // The counters fill in after the history loads; the day count is polled, then the others
        // are read once it shows 1.
        waitFor { days.text == "1" }
        assertEquals("1", history.findViewById<TextView>(R.id.tv_homework_count).text.toString())
        assertEquals("3", history.findViewById<TextView>(R.id.tv_course_count).text.toString())
        val dayRows = history.dailyPage().findViewById<RecyclerView>(R.id.rv_train_history_list)
        waitFor { dayRows.childCount == 1 }
        assertTrue(dayRows.getChildAt(0).texts().contains("Day1"))
        // the loading dialog shown while the history loaded is gone
        assertTrue(ShadowDialog.getShownDialogs().filterIsInstance<ProgressDialog>().none { it.isShowing })
        // the plan's first calendar day is marked done
        val calendar = history.findViewById<RecyclerView>(R.id.rv_train_calendar)
        assertEquals(View.VISIBLE, calendar.getChildAt(0).findViewById<View>(R.id.iv_finish).visibility)

        // "More": one run of each type, each opening its single report
        history.findViewById<View>(R.id.qb_right_shallow).performClick()
        // Each step may be null until the "More" list exists and its first row is bound, so the
        // wait walks the chain with safe calls.
        waitFor { history.findViewById<RecyclerView>(R.id.rv_train_more)?.getChildAt(0)?.findViewById<TextView>(R.id.tv_record_attention) != null }
        val runs = history.findViewById<RecyclerView>(R.id.rv_train_more)
        // The first run listed is the training, whose mean is 50.
        assertEquals(history.getString(R.string.reports_record_attention, 50), runs.getChildAt(0).findViewById<TextView>(R.id.tv_record_attention).text)
        runs.getChildAt(0).performClick()
        val single = history.openNext() as ChildTrainReportActivity
        // The single report shows the tip for a mean of 50 once its data has loaded.
        waitFor { single.window.decorView.texts().contains(halfFocusedTip) }
    }

    @Test
    fun theDayReportTakesASelfEvaluationAndShowsItAgain() {
        givePlan()
        openTrainTab().finishPlanDay(training, training)
        val day = openReports().openFirstDay() as OneDayTrainReportActivity
        val submit = day.findViewById<View>(R.id.cl_comment_submit)
        // The submit block shows only once the day report has loaded, which gates the steps below.
        waitFor { submit.visibility == View.VISIBLE }
        assertTrue(day.findViewById<View>(R.id.top_summary).texts().contains("Day  1"))
        // an empty evaluation is refused
        day.findViewById<View>(R.id.tv_commit).performClick()
        // The toast appears right after the click, with neither a label chosen nor text typed.
        assertEquals("Choose a label or write a few words first", ShadowToast.getTextOfLatestToast())
        val tags = day.findViewById<RecyclerView>(R.id.rv_self_eva)
        val tag = tags.getChildAt(0).findViewById<TextView>(R.id.tv_comment_tab)
        // The first label is selected, then text is typed, so the evaluation sent holds both.
        tag.performClick()
        day.findViewById<EditText>(R.id.et_feedback_edit).setText("Calm and steady")
        day.findViewById<View>(R.id.tv_commit).performClick()
        // After submitting, the evaluation shows in cl_comment: the typed text, and exactly one
        // tag carrying the chosen label's text.
        waitFor { day.findViewById<View>(R.id.cl_comment).visibility == View.VISIBLE }
        val desc = day.findViewById<TextView>(R.id.tv_comment_desc)
        waitFor { desc.text == "Calm and steady" }
        val shown = day.findViewById<RecyclerView>(R.id.rv_comment_tags)
        waitFor { shown.childCount == 1 }
        assertEquals(tag.text, shown.getChildAt(0).findViewById<TextView>(R.id.tv_report_tag).text)
        // The submit block is hidden once an evaluation exists.
        assertEquals(View.GONE, submit.visibility)
    }

    @Test
    fun aDayTrainedWithAnOlderAppOpensTheOldReport(): Unit = runBlocking {
        givePlan("3.1.0")
        // Refresh first, so that updateCurrentTrainItem picks from the "3.1.0" plan just given and
        // currentTrainItem is set.
        repository.refreshTrainPlan()
        repository.updateCurrentTrainItem()
        val item = repository.currentTrainItem!!
        // the record as that app version uploaded it
        api.addTrainRecord(AppConfig.authorizationHeader, "3.1.0",
            newTrainRecord(item.id, 120, 12, 0, eegOf(List(60) { 90.0 }), false, null, null, 0))
        val old = openReports().openFirstDay() as OldTrainReportActivity
        val average = old.findViewById<TextView>(R.id.tv_average_attention)
        // Sixty samples of 90 average 90.0; the text fills in once the record loads.
        waitFor { average.text == "90.0" }
        assertEquals("${item.name}（2${old.getString(R.string.min)}）", old.findViewById<TextView>(R.id.tv_report_item_title).text.toString())
        // five stars for a mean of 90
        val stars = old.findViewById<android.view.ViewGroup>(R.id.ll_stars_container)
        // Stars count as lit when their views are selected; a mean of 90 lights all five.
        assertEquals(5, (0 until stars.childCount).count { stars.getChildAt(it).isSelected })
        assertEquals("Outstanding attention throughout: try a harder stage next time.", old.findViewById<TextView>(R.id.tv_tip).text)
    }

    @Test
    fun aPlanFromBeforeTheOneDayReportOpensTheDayReportPages() {
        givePlan("3.1.0")
        val home = openTrainTab()
        // On a "3.1.0" plan the items are finished one at a time, training then homework.
        home.finishNextItem(training)
        home.finishNextItem(List(60) { 70.0 })
        val day = openReports().openFirstDay() as FocusDayReportActivity
        val pages = day.findViewById<ViewPager>(R.id.vp_day_report)
        // One page per finished item, so two pages once the adapter is set.
        waitFor { pages.adapter?.count == 2 }
        // one page per item: the training's tip for its mean of 50, the homework's for 70
        waitFor { day.window.decorView.texts().containsAll(listOf(halfFocusedTip, "Attention stayed high most of the session: keep the routine.")) }
    }

    @Test
    fun aPlanReplacedByANewOneShowsItsSummaryWithTheAbilityChart() {
        givePlan()
        // Only the training is finished before a second plan replaces the first, so the summary
        // covers one day with a mean of 50.
        openTrainTab().finishNextItem(training)
        givePlan()
        val history = openReports()
        val summaryRow = history.findViewById<View>(R.id.view_21report)
        // The summary row shows only after the history has loaded a replaced plan.
        waitFor { summaryRow.visibility == View.VISIBLE }
        summaryRow.performClick()
        val summary = history.openNext() as FocusTrainSummeryActivity
        val daysText = summary.findViewById<TextView>(R.id.tv_summary_days)
        waitFor { daysText.text == summary.getString(R.string.reports_summary_days, 1) }
        assertEquals(summary.getString(R.string.reports_summary_attention, 50.0), summary.findViewById<TextView>(R.id.tv_summary_attention).text)
        // six abilities; half the samples above 65
        val slices = summary.findViewById<PieChart>(R.id.pie_ability).data.dataSets[0]
        assertEquals(6, slices.entryCount)
        // Slice 4 is 30 of 60 samples above 65, i.e. 50.
        assertEquals(50f, slices.getEntryForIndex(4).y, 0.01f)
    }
}
