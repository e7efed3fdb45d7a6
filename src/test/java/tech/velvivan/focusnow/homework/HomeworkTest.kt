/*
 * End-to-end tests of the homework screens under Robolectric, against StandInServer and a headband
 * connected through testsupport. Helpers drive the real UI. openSettings and startSession go from
 * the Homework tab through subject and content choice, and through any PreTaskDurationActivity
 * screens, to BrisaNoWorkActivity. upload, summary, liveRoom and storedTasks seed or read state
 * through HomeworkApi, the server's HTTP endpoint and Room. tearDown closes activities kept in
 * opened before it releases the headband and resets the app. musicActions consumes the
 * application's queue of started services.
 */
package tech.velvivan.focusnow.homework

import android.app.Activity
import android.app.Dialog
import android.content.ContextWrapper
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.cache.entity.HomeworkTaskRecord
import app.common2.AppConfig
import app.focus.attention.HeadbandSession
import app.headband.HeadbandManager
import app.homework.viewmodel.HomeworkViewModel
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.koin.androidx.viewmodel.ext.android.getViewModel
import java.net.URL
import com.danikula.videocache.HttpProxyCacheServer
import tech.velvivan.focusnow.train.activity.PreTaskDurationActivity
import app.domain.repository.TrainPlanRepository
import app.homework.main.HomeWorkMainFragment
import app.network.api.HomeworkApi
import app.network.api.UserAuthApi
import app.network.client.ApiClientHolder
import app.track.tag.TrackTagHelper
import app.track.tag.UserDbProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import app.context.NamedPreferences
import app.di.UserSession
import app.recycler.ItemAdapter
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.component.chart.DrawLineChart
import tech.velvivan.focusnow.core.service.FocusMusicService
import tech.velvivan.focusnow.data.entity.UserInfoReqBody
import tech.velvivan.focusnow.domain.model.course.EEGData
import tech.velvivan.focusnow.homework.activity.BrisaNoWorkActivity
import tech.velvivan.focusnow.homework.activity.HomeWorkOldReportActivity
import tech.velvivan.focusnow.homework.activity.HomeWorkRankingListActivity
import tech.velvivan.focusnow.homework.config.themeIdKey
import tech.velvivan.focusnow.train.model.EEG
import tech.velvivan.focusnow.train.model.HomeworkRecord
import tech.velvivan.focusnow.train.model.ThemeInfo
import tech.velvivan.focusnow.ui.dialog.AddSubjectDialog
import tech.velvivan.focusnow.ui.dialog.RestTimeCountDialog
import timber.log.Timber
import testsupport.StandInServer
import testsupport.connectHeadband
import testsupport.openHome
import testsupport.openNext
import testsupport.releaseHeadband
import testsupport.resetApp
import testsupport.signInNewUser
import testsupport.standInHeadband
import testsupport.texts
import testsupport.waitUntil
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class HomeworkTest {
    private val server = StandInServer.server
    private val app get() = RuntimeEnvironment.getApplication()
    private val sounds = mutableListOf<String>()
    /**
     * Keeps only Timber messages that begin with "sound effect". Only the reminder test plants it.
     */
    private val soundTree = object : Timber.Tree() {
        override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
            if (message.startsWith("sound effect")) sounds.add(message)
        }
    }

    /** The activities a test opened: a session left running would go on hearing the headband in later tests. */
    private val opened = mutableListOf<ActivityController<*>>()

    @After
    fun tearDown() {
        // Uproots only when planted, since Timber.uproot rejects a tree that is not in the forest.
        if (soundTree in Timber.forest()) Timber.uproot(soundTree)
        // Each lifecycle step has its own runCatching, so an activity already stopped or destroyed
        // does not stop the rest from being torn down.
        opened.forEach { runCatching { it.pause() }; runCatching { it.stop() }; runCatching { it.destroy() } }
        releaseHeadband()
        resetApp()
    }

    private fun text(id: Int) = app.getString(id)

    private val homeworkApi get() = ApiClientHolder.getInstance().createService(HomeworkApi::class.java)

    /**
     * Sets the signed-in user's nickname through UserAuthApi; the rest of the request body is
     * fixed.
     */
    private fun nickname(name: String) = runBlocking {
        ApiClientHolder.getInstance().createService(UserAuthApi::class.java)
            .updateUserInfo(AppConfig.authorizationHeader, UserInfoReqBody(name, 2010, 1, 1, 7, 0))
    }

    /** Uploads a finished homework of the signed-in user, as an app of version [version] does at the end of a session. */
    private fun upload(subject: String, seconds: Int, attention: List<Double>, version: String = "3.9.0") = runBlocking {
        val now = System.currentTimeMillis()
        // One timestamp per attention value (now + index), and an end time seconds × 1000 ms after
        // now.
        val eeg = EEG("rec", now, now, null, null, attention, attention.indices.map { now + it }, now, now + seconds * 1000L)
        // The version argument travels with the request, so a test can upload as an older app
        // version.
        homeworkApi.addHomeworkRecord(AppConfig.authorizationHeader, version,
            HomeworkRecord("rec-$now", now, now, subject, "Review", 1, seconds, 0, eeg, 0), "0", "0")
    }

    private fun summary() = runBlocking { homeworkApi.getHomeworkSummary(AppConfig.authorizationHeader) }

    private fun storedTasks() = runBlocking(Dispatchers.IO) { UserDbProvider.getDatabase().homeworkTaskDao().getAll() }

    private fun homeworkTab(home: Activity): View {
        // the user taps the Homework tab
        home.findViewById<View>(R.id.tv_homework).performClick()
        // A lambda, so each call reads the fragment list again while the tab's fragment is being
        // attached.
        val fragments = { (home as androidx.fragment.app.FragmentActivity).supportFragmentManager.fragments }
        // The fragment counts as ready only once it has a view; requireView would throw before
        // that.
        waitUntil { fragments().any { it is HomeWorkMainFragment && it.view != null } }
        return fragments().first { it is HomeWorkMainFragment }.requireView()
    }

    private fun RecyclerView.item(text: String): View =
        (0 until childCount).map { getChildAt(it) }.first { text in it.texts() }

    private fun Dialog.shownBy(activity: Activity) =
        isShowing && generateSequence(context) { (it as? ContextWrapper)?.baseContext }.any { it === activity }

    private fun shownDialog(text: String): Dialog? =
        ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && it.window?.decorView?.texts()?.contains(text) == true }

    /** Waits for the activity that [activity] starts, and builds it as the system would. */
    @Suppress("UNCHECKED_CAST")
    private fun <T : Activity> next(activity: Activity): ActivityController<T> {
        // peek leaves the recorded intent queued until nextStartedActivity takes it on the next
        // line.
        waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        val intent = shadowOf(activity).nextStartedActivity
        // Added to opened so tearDown closes it and the session stops hearing the headband.
        return Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<T>, intent).setup().also { opened.add(it) }
    }

    /**
     * A fresh install: the homework video that a session's pre-check fetches before it starts is not
     * in the video cache (which lives as long as the test JVM), so the app fetches it from the server.
     */
    private fun homeworkVideoNotCached() {
        // Reflection calls HttpProxyCacheServer's non-public cacheFile for the pre-task video URL
        // to find where that video would be cached.
        val file = HttpProxyCacheServer::class.java.getDeclaredMethod("cacheFile", String::class.java)
            .apply { isAccessible = true }.invoke(AppConfig.proxyServer, PreTaskDurationActivity.getVideoUrl()) as java.io.File
        file.delete()
    }

    /** Homework tab → "Start homework" → the settings screen. */
    private fun openSettings(): Activity {
        val home = openHome(1)
        homeworkTab(home).findViewById<View>(R.id.tv_start_play).performClick()
        return home.openNext()
    }

    /** Starts a session of [subject] from the Homework tab, as the user does. */
    private fun startSession(subject: String = "Math"): ActivityController<BrisaNoWorkActivity> {
        homeworkVideoNotCached()
        val settings = openSettings()
        val subjects = settings.findViewById<RecyclerView>(R.id.rv_subjects)
        val contents = settings.findViewById<RecyclerView>(R.id.rv_contents)
        // Both lists fill asynchronously, so the taps wait until the subject and the Review
        // content are shown.
        waitUntil { subject in subjects.texts() && "Review" in contents.texts() }
        subjects.item(subject).performClick()
        contents.item("Review").performClick()
        settings.findViewById<View>(R.id.tv_next_step).performClick()
        // The screen that launcherOfSession returns still holds the session's intent, which next
        // then builds.
        return next(launcherOfSession(settings))
    }

    /** Goes through the screens the app shows before a session (its guide video); the screen that starts the session. */
    private fun launcherOfSession(screen: Activity): Activity {
        var current = screen
        while (true) {
            waitUntil { shadowOf(current).peekNextStartedActivity() != null }
            // Stops at the first screen whose pending intent is not PreTaskDurationActivity and
            // leaves that intent queued for the caller.
            if (shadowOf(current).peekNextStartedActivity().component!!.className != PreTaskDurationActivity::class.java.name) return current
            // Opens the video screen and taps btn_next so it starts its successor; the loop then
            // waits on that screen.
            current = current.openNext().also { it.findViewById<View>(R.id.btn_next).performClick() }
        }
    }

    /** The live room of that name as the stand-in server lists it. */
    private fun liveRoom(name: String): JsonObject = runBlocking(Dispatchers.IO) {
        // Goes straight to the server's liveroom/list with the user's Authorization header, on
        // Dispatchers.IO, outside the app's client.
        val request = URL(server.baseUrl() + "liveroom/list?name=" + name).openConnection()
        request.setRequestProperty("Authorization", AppConfig.authorizationHeader)
        // Takes the first room in the returned array, so the name query must list that room first.
        JsonParser().parse(request.getInputStream().reader().readText()).asJsonArray[0].asJsonObject
    }

    private fun editSubjects(settings: Activity) {
        val subjects = settings.findViewById<RecyclerView>(R.id.rv_subjects)
        val before = subjects.adapter
        settings.findViewById<View>(R.id.iv_subject_edit).performClick()
        // Switching the edit mode replaces the adapter, so a new adapter with rows shows the
        // switch is done.
        waitUntil { subjects.adapter !== before && subjects.childCount > 0 }
    }

    private fun musicActions(): List<Int> {
        val actions = mutableListOf<Int>()
        while (true) {
            // Reads until the queue is empty. Only FocusMusicService starts are kept, with their
            // action extra, 0 when it is missing. Each call removes what it read, so a later call
            // sees only newer starts.
            val intent = shadowOf(app).nextStartedService ?: return actions
            if (intent.component?.className == FocusMusicService::class.java.name) actions.add(intent.getIntExtra("action", 0))
        }
    }

    @Test
    fun theHomeworkTabRanksTodaysHomeworkAndCountsLikes() {
        signInNewUser()
        nickname("Leader")
        // 90 000 seconds appear in the tab as 1500 min; the 60 000 below appear as 1000 min.
        upload("Math", 90_000, listOf(70.0))
        signInNewUser()
        nickname("Runner-up")
        upload("English", 60_000, listOf(50.0))

        val home = openHome(1)
        val tab = homeworkTab(home)
        val rows = tab.findViewById<RecyclerView>(R.id.rv_data)
        waitUntil { "Runner-up" in rows.texts() }
        val min = text(R.string.min)
        // Each row reads name, minutes and like count, with Leader first for the longer time.
        assertEquals(listOf("Leader", "1500$min", "0", "Runner-up", "1000$min", "0"), rows.texts().take(6))
        // The signed-in user is the runner-up, so the rank title ends in 2.
        assertEquals(text(R.string.homework_tip43) + "2", tab.findViewById<TextView>(R.id.tv_my_rank_title).text.toString())

        rows.item("Leader").findViewById<View>(R.id.ll_praise).performClick()
        // The like shows as a count of 1, and the server stores it as liked by this user.
        waitUntil { rows.texts().take(3) == listOf("Leader", "1500$min", "1") }
        val board = runBlocking { homeworkApi.getLeaderboard(AppConfig.authorizationHeader, 0, "today") }
        assertTrue(board.list.first { it.username == "Leader" }.liked)

        tab.findViewById<View>(R.id.ll_watch_rank).performClick()
        val ranking = home.openNext()
        assertTrue(ranking is HomeWorkRankingListActivity)
        val list = ranking.findViewById<RecyclerView>(R.id.rv_data)
        waitUntil { "Runner-up" in list.texts() }
        // The full ranking keeps the same order and the like.
        assertEquals(listOf("Leader", "1500$min", "1"), list.texts().take(3))
    }

    @Test
    fun homeworkSettingsKeepTheTagsAndHandTheChoiceToTheSession() {
        signInNewUser()
        connectHeadband(attention = 70.0)
        val settings = openSettings()
        val subjects = settings.findViewById<RecyclerView>(R.id.rv_subjects)
        waitUntil { "History" in subjects.texts() }
        // Reads the main tags afresh each time it is called.
        val tags = { runBlocking { TrackTagHelper.getAllMainTag().map { it.mainTag } } }

        // The last cell of the subject list opens AddSubjectDialog.
        subjects.getChildAt(subjects.childCount - 1).performClick()
        val add = ShadowDialog.getLatestDialog() as AddSubjectDialog
        add.findViewById<EditText>(R.id.et_input).setText("Music")
        add.findViewById<View>(R.id.tv_confirm).performClick()
        waitUntil { "Music" in tags() && "Music" in subjects.texts() }

        // in edit mode a tap deletes the tag
        editSubjects(settings)
        subjects.item("History").performClick()
        waitUntil { "History" !in tags() }

        // The second editSubjects switches edit mode off, so the tap on Music selects it instead
        // of deleting it.
        editSubjects(settings)
        subjects.item("Music").performClick()
        val contents = settings.findViewById<RecyclerView>(R.id.rv_contents)
        contents.item("Preview").performClick()
        homeworkVideoNotCached()
        settings.findViewById<View>(R.id.tv_next_step).performClick()
        // The session intent is only read, not launched, so its extras can be checked.
        val session = shadowOf(launcherOfSession(settings)).nextStartedActivity
        assertEquals(BrisaNoWorkActivity::class.java.name, session.component!!.className)
        // The session gets the chosen tag, the content and a duration of 25.
        assertEquals(listOf("Music", "Preview", 25), listOf(session.getStringExtra("subject"), session.getStringExtra("subtag"), session.getIntExtra("duration", 0)))
    }

    @Test
    fun aLiveSessionCurvesTheAttentionAndPostsItToTheLiveRoom() {
        signInNewUser()
        connectHeadband(attention = 70.0)
        val session = startSession("Geography").get()
        // connectHeadband's 70.0 shows with one decimal in the attention field.
        waitUntil { session.findViewById<TextView>(R.id.attention).text.toString() == "70.0" }
        assertEquals("Geography", session.findViewById<TextView>(R.id.tv_title).text.toString())
        // DrawLineChart keeps its points in the non-public attentionValues field. Reading it by
        // reflection shows the reading reached the curve as 70f.
        val values = DrawLineChart::class.java.getDeclaredField("attentionValues").apply { isAccessible = true }
        waitUntil { (values.get(session.findViewById(R.id.chart)) as List<*>).contains(70f) }
        // the room of the subject hears the session's mean attention
        waitUntil { liveRoom("Geography").let { it["members"].asInt == 1 && it["focus"].asDouble == 70.0 } }
        // The session sent action 1 to FocusMusicService as it started.
        assertTrue(1 in musicActions())
        // the running session is kept in Room until it ends
        waitUntil { storedTasks().map { it.subject } == listOf("Geography") }

        // ending within the first minute keeps no record
        session.findViewById<View>(R.id.tv_pre_stop).performClick()
        // Stopping before a minute shows the too-short dialog. Its tv_left finishes the session
        // and drops the Room task.
        val tooShort = shownDialog(text(R.string.train_duration_too_short_hint))!!
        tooShort.findViewById<View>(R.id.tv_left).performClick()
        waitUntil { session.isFinishing && storedTasks().isEmpty() }
        // The ViewModel ends in Done, and the server has no homework for today.
        assertEquals(HeadbandSession.SessionState.Done, session.getViewModel<HomeworkViewModel>().state)
        assertFalse(summary().completedToday)
    }

    @Test
    fun theThemePickerOffersTheUnlockedThemesAndShowsTheChosenOne() {
        signInNewUser()
        connectHeadband(attention = 70.0)
        val session = startSession().get()
        // the themes are fetched and unzipped as the session opens
        val themes = GlobalContext.get().get<TrainPlanRepository>().themeList
        // Waits until every listed theme has a file on disk.
        waitUntil { themes.getValue()?.list?.all { java.io.File(it.file).isFile } == true }
        session.findViewById<View>(R.id.btn_navbar_back_view).performClick()
        val picker = ShadowDialog.getLatestDialog()
        val pictures = picker.findViewById<RecyclerView>(R.id.pic_picker)
        @Suppress("UNCHECKED_CAST") val offered = pictures.adapter as ItemAdapter<ThemeInfo>
        // The two server themes come first, then the default entry.
        assertEquals(listOf("Forest", "Ocean", text(R.string.setting_title_common_default)),
            (0 until offered.itemCount).map { offered.getItemAt(it).name })

        waitUntil { pictures.childCount > 1 }
        pictures.getChildAt(1).performClick()
        // One second of main-looper time passes after the pick, before confirm is tapped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        picker.findViewById<View>(R.id.tv_confirm).performClick()
        waitUntil { session.findViewById<View>(R.id.iv_theme).visibility == View.VISIBLE }
        // Picking the second entry stores theme id 2 under themeIdKey in the user's
        // NamedPreferences.
        assertEquals(2, NamedPreferences.of(UserSession.currentUserId()).getInt(themeIdKey, -1))
    }

    @Test
    fun comingBackToALeftSessionRestsTwoMinutesBeforeItGoesOn() {
        signInNewUser()
        connectHeadband(attention = 70.0)
        val controller = startSession()
        val session = controller.get()
        waitUntil { session.findViewById<TextView>(R.id.attention).text.toString() == "70.0" }
        val state = { session.getViewModel<HomeworkViewModel>().state }

        controller.pause().stop()
        assertEquals(HeadbandSession.SessionState.Paused, state())
        // Drains the starts sent so far, so the checks below see only the ones sent on return.
        musicActions()
        controller.start().resume()
        val rest = { ShadowDialog.getShownDialogs().any { it is RestTimeCountDialog && it.shownBy(session) } }
        waitUntil { rest() }
        assertEquals(HeadbandSession.SessionState.Paused, state())
        // On return the service gets action 4, and the session stays Paused while the rest dialog
        // shows.
        assertEquals(4, musicActions().last())
        // Two minutes of looper time run the rest out. The dialog closes, the session is Started
        // again and action 1 is sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2))
        waitUntil { !rest() && state() == HeadbandSession.SessionState.Started }
        assertEquals(1, musicActions().last())
    }

    @Test
    fun eachDropIntoLowAttentionSoundsTheReminder() {
        Timber.plant(soundTree)
        signInNewUser()
        connectHeadband(attention = 70.0)
        val session = startSession().get()
        waitUntil { session.findViewById<TextView>(R.id.attention).text.toString() == "70.0" }
        // the session counts drops once it has started and heard a normal reading
        waitUntil { session.getViewModel<HomeworkViewModel>().state == HeadbandSession.SessionState.Started }
        // One value from attentionFlow shows that readings are flowing before the drops begin.
        val heard = HeadbandManager.attentionFlow.take(1).test()
        waitUntil { heard.valueCount() > 0 }
        // Each drop to 10.0 and return to 70.0 waits for the screen to show it, so the session
        // sees two separate drops.
        repeat(2) {
            standInHeadband.setAttention(10.0)
            waitUntil { session.findViewById<TextView>(R.id.attention).text.toString() == "10.0" }
            standInHeadband.setAttention(70.0)
            waitUntil { session.findViewById<TextView>(R.id.attention).text.toString() == "70.0" }
        }
        // each drop counts towards the record's warnings and sounds the reminder
        assertEquals(2, session.getViewModel<HomeworkViewModel>().getSignalCount())
        // The reminder appears in the Timber log as sound effect 27.
        assertTrue(sounds.any { it.startsWith("sound effect 27 ") })
    }

    @Test
    fun anInterruptedSessionContinuesAndItsRecordIsUploadedAtTheEnd() {
        signInNewUser()
        connectHeadband(attention = 70.0)
        val now = System.currentTimeMillis()
        val eeg = EEGData(now, now, arrayListOf(), arrayListOf(), arrayListOf(60.0), arrayListOf(now))
        // Seeds an unfinished Physics task in Room, so the home screen offers to continue it.
        runBlocking {
            UserDbProvider.getDatabase().homeworkTaskDao()
                .insertOrReplace(HomeworkTaskRecord(0, "task-1", now, now, "Physics", "Review", 1, false, 25, 2_000L, eeg))
        }
        homeworkVideoNotCached()
        val home = openHome(0)
        waitUntil { shownDialog(text(R.string.continue_homework)) != null }
        // tv_right on the continue dialog resumes the stored task.
        shownDialog(text(R.string.continue_homework))!!.findViewById<View>(R.id.tv_right).performClick()
        // The session goes through the same pre-task screens as a new one.
        next<BrisaNoWorkActivity>(launcherOfSession(home))

        // its rest time runs out: time is up, and the user finishes
        waitUntil { shownDialog(text(R.string.focus_homework_tip18)) != null }
        // tv_left on the time-up dialog finishes the session.
        shownDialog(text(R.string.focus_homework_tip18))!!.findViewById<View>(R.id.tv_left).performClick()
        waitUntil { ShadowDialog.getShownDialogs().any { it.javaClass.simpleName == "RewardDialog2" } }
        // RewardDialog2 is found by its simple class name.
        val reward = ShadowDialog.getShownDialogs().first { it.javaClass.simpleName == "RewardDialog2" }
        // a first homework is day 1 of the streak
        assertEquals("Day 1 of homework in a row", reward.findViewById<TextView>(R.id.tv_title).text.toString())
        assertEquals("Today is day 1 of your homework streak", reward.findViewById<TextView>(R.id.tv_add_up_desc).text.toString())
        assertTrue(summary().completedToday)
        // Finishing clears the Room task and marks today's homework done on the server.
        assertTrue(storedTasks().isEmpty())
        val history = runBlocking {
            homeworkApi.getHomeworkHistory(AppConfig.authorizationHeader, 0, System.currentTimeMillis(), null, 1, 10, 0)
        }
        // The uploaded record keeps the task's subject, with an origin duration of 1500, 60 times
        // the task's 25.
        assertEquals(listOf("Physics" to 1500), history.list.map { it.subject to it.originDuration })
    }

    @Test
    fun theHistoryListsTheHomeworkAndOpensAnOldReport() {
        signInNewUser()
        // Uploaded with app version 3.0.0; its row opens HomeWorkOldReportActivity.
        upload("Chemistry", 1200, listOf(40.0, 60.0), version = "3.0.0")
        val home = openHome(1)
        val tab = homeworkTab(home)
        // The day count starting with 1 shows the summary has loaded.
        waitUntil { tab.findViewById<TextView>(R.id.tv_day_num).text.startsWith("1") }
        tab.findViewById<View>(R.id.iv_train_list).performClick()
        val history = home.openNext()
        val rows = history.findViewById<RecyclerView>(R.id.rv_data)
        waitUntil { "Chemistry" in rows.texts() }
        // One record; 1200 s is 20 minutes; the mean of 40.0 and 60.0 is 50.0.
        assertEquals(listOf("1", "20", "50.0"), listOf(R.id.tv_total_count, R.id.tv_total_time, R.id.tv_average_attention)
            .map { history.findViewById<TextView>(it).text.toString() })
        waitUntil { history.findViewById<TextView>(R.id.tv_summary_info).text.isNotEmpty() }
        // The summary text is focus_homework_record_tip9 formatted with 1, 0 and 0.
        assertEquals(app.getString(R.string.focus_homework_record_tip9, 1, 0, 0), history.findViewById<TextView>(R.id.tv_summary_info).text.toString())

        rows.item("Chemistry").performClick()
        val report = next<Activity>(history).get()
        assertTrue(report is HomeWorkOldReportActivity)
        waitUntil { report.findViewById<TextView>(R.id.tv_subject).text.toString() == "Chemistry" }
        // The report shows the same 1200 seconds as 20 minutes.
        assertEquals("20 minutes", report.findViewById<TextView>(R.id.tv_duration).text.toString())
    }
}
