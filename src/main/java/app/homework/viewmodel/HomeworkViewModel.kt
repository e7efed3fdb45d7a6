/*
 * Runs one timed homework session and the network calls around it. Calling start() reads the
 * single saved row of a local homework task table, or inserts one, then rewrites that row every 30
 * seconds with the timer's remaining time and the collected EEG data until the session state is
 * Done; release() stops that writer and empties the table. The countdown is a RestTimer whose
 * length comes from elapsedMillis when the timer is first read, so elapsedMillis must be set
 * before then. Summary, records, history, clock-in and leaderboard requests each run in
 * viewModelScope and write to a ValueHolder. buildRecord turns the points and a reward transaction
 * into the finished HomeworkRecord.
 */
package app.homework.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.android.ui.AndroidUtils
import app.android.ui.RxUtils
import app.track.tag.UserDbProvider
import app.cache.entity.HomeworkTaskRecord
import app.common2.AppConfig
import app.common2.formatTime
import app.context.AppUtils2
import app.di.RewardHelper
import app.domain.repository.LiveRoomRepository
import app.domain.repository.TrainPlanRepository
import app.focus.attention.AttentionMonitor
import app.focus.attention.HeadbandCallbacks
import app.focus.attention.HeadbandSession
import app.focus.attention.RestTimer
import app.focus.attention.TrainTaskViewModel
import app.focus.attention.bindTimerToState
import app.log.LogUtil
import app.media.player.ErrorHandler
import app.observable.ValueHolder
import io.reactivex.Observable
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.data.entity.LiveRoom
import tech.velvivan.focusnow.data.entity.RoomFocus
import tech.velvivan.focusnow.data.entity.TransactionResponse
import tech.velvivan.focusnow.domain.model.course.EEGData
import tech.velvivan.focusnow.train.model.ClockInInfo
import tech.velvivan.focusnow.train.model.HomeworkHistoryList
import tech.velvivan.focusnow.train.model.HomeworkRecord
import tech.velvivan.focusnow.train.model.HomeworkRecordList
import tech.velvivan.focusnow.train.model.Ranking
import tech.velvivan.focusnow.train.model.SummaryInfo
import tech.velvivan.focusnow.train.model.ThemeData
import tech.velvivan.focusnow.train.model.newHomeworkRecord
import java.util.UUID

/**
 * The HeadbandCallbacks methods below hand signal counting, state listeners and the done action to
 * timerHelper; the timer and the record-building methods override the TrainTaskViewModel base.
 */
class HomeworkViewModel(private val trainPlanRepository: TrainPlanRepository,
                        private val liveRoomRepository: LiveRoomRepository)
    : TrainTaskViewModel(trainPlanRepository), HeadbandCallbacks {

    /**
     * Also serves as roundDuration, the base length of homeworkTimer, so its value when the timer
     * is first read fixes the starting countdown; resetTask applies it again later.
     */
    var elapsedMillis: Long = 0 // homework duration, unit: millisecond

    var sessionCount: Int = 0 // homework sess. count

    var homeworkScore: Int = 0 // homework finished score

    private val timerHelper: AttentionMonitor = AttentionMonitor()

    /**
     * First holds the coroutine that restores or inserts the row, then the periodic writer it
     * starts; it is never set back to null, so start() sets up the writer at most once per view
     * model.
     */
    private var taskDatabaseJob: Job? = null // insert or update the homework table coroutine job

    init {
        // every change of the session's state reaches onStateChanged
        onStateChange().subscribe { onStateChanged() }
    }

    override val roundDuration: Long
        get() = elapsedMillis

    override fun getSignalCount(): Int = timerHelper.getSignalCount()

    override fun addStateListener(headband: HeadbandSession) {
        timerHelper.addStateListener(headband)
    }

    override fun setOnDoneAction(action: () -> Unit) {
        timerHelper.setOnDoneAction(action)
    }

    /**
     * Cancelling the writer before deleting keeps a write that is still due from putting the row
     * back after deleteAll.
     */
    override fun release() {
        super.release()
        LogUtil.debug("HomeworkViewModel, task done & clear homework task table")

        //stop insert or update task task DB first;
        taskDatabaseJob?.cancel()

        //clear the table;
        clearHomeworkTaskRecord()
    }

    var taskName: String = ""
    var taskType: String = ""

    /**
     * Each fetch replaces the held list with the latest response rather than appending to it.
     */
    val homeworkRecords = ValueHolder<HomeworkRecordList>()
    val homeworkHistory = ValueHolder<HomeworkHistoryList>()

    val attentionData = MutableLiveData<List<Double>>()

    val summaryInfo: ValueHolder<SummaryInfo>
        get() = trainPlanRepository.summaryInfoLiveData

    val themeList: ValueHolder<ThemeData>
        get() = trainPlanRepository.themeList

    /**
     * Fire-and-forget: the response is ignored, and any failure goes only to ErrorHandler.
     */
    fun postLiveRoomFocus(roomName: String, focus: Double) {

        viewModelScope.launch {
            try {
                liveRoomRepository.postRoomFocus(RoomFocus(roomName, focus))
            } catch (t: Throwable) {
                ErrorHandler.handleError(t)
            }
        }
    }

    private fun initTaskDatabaseJob() {

        // held at once, so a second start() before the row is read starts no second writer
        taskDatabaseJob = viewModelScope.launch {

            // A read failure also yields null, so a database error is handled like "no saved task"
            // and a fresh row is inserted.
            var taskRecord = getLatestHomeworkTaskRecord()

            if (taskRecord != null) {
                // restore task from db,  including eeg src data & rest time
                attentionCollector.applyServerData(taskRecord.eegData)
                timer.restTime = taskRecord.restTime
                attentionData.value = taskRecord.eegData.attentionData
            } else {
                // insert a new task;
                UserDbProvider.getDatabase().homeworkTaskDao()
                        .insertOrReplace(buildTaskRecord())
                // The row is read back after inserting, so later writes replace the stored record
                // rather than the object built in memory; if this read fails, taskRecord stays
                // null.
                taskRecord = getLatestHomeworkTaskRecord()
            }

            // Launched inside the outer coroutine, so it is its child; the first write happens at
            // once. For example, if the state turns Done at 45 s, writes happen at 0 s and 30 s,
            // and the check after the delay ends the loop at 60 s.
            taskDatabaseJob = launch {
                //update homework table with interval seconds
                while (isActive && state != HeadbandSession.SessionState.Done) {
                    try {
                        // A null record means the loop only sleeps and writes nothing.
                        taskRecord?.apply {
                            restTime = timer.restTime
                            eegData = attentionCollector.buildEEGData()
                            LogUtil.debug("HomeworkViewModel, insertOrUpdate homework task table $this")
                            UserDbProvider.getDatabase().homeworkTaskDao().insertOrReplace(this)
                        }
                    } catch (e: Exception) {
                        // Each failed write is only logged, so the next pass still tries. The
                        // delay sits outside the try, so cancellation ends the loop there.
                        LogUtil.error(e, "HomeworkViewModel, homeworkTaskDao.insertOrUpdate")
                    }
                    delay(30_000L)
                }
            }
        }
    }

    /**
     * The start and update timestamps are both the current time. The fields follow the
     * constructor's positional order, and the EEG snapshot is taken when the record is built.
     */
    private fun buildTaskRecord(): HomeworkTaskRecord {

        val taskID = UUID.randomUUID().toString()
        val start = System.currentTimeMillis()
        val updateTimestamp = System.currentTimeMillis()

        return HomeworkTaskRecord(0,
                taskID,
                start,
                updateTimestamp,
                taskName,
                taskType,
                sessionCount,
                AppConfig.isSimulated(),
                homeworkScore,
                elapsedMillis,
                attentionCollector.buildEEGData()
        )
    }

    private suspend fun getLatestHomeworkTaskRecord(): HomeworkTaskRecord? {

        return try {
            // Only the first row of getAll() is used, so the table is treated as holding one task.
            UserDbProvider.getDatabase().homeworkTaskDao().getAll().firstOrNull()
        } catch (t: Throwable) {
            null
        }
    }

    suspend fun queryLiveRooms(type: String): List<LiveRoom>? {
        return liveRoomRepository.getLiveRooms(type)
    }

    override val inProgressState: String
        get() = "HOMEWORK_ST_IN_PROG"

    /**
     * fetchSummaryInfo launches its own coroutine and is not awaited, so on the pass that starts
     * the fetch the check below still sees the old, null summary.
     */
    fun onStateChanged() {
        viewModelScope.launch {
            if (summaryInfo.getValue() == null) {
                fetchSummaryInfo({}, {})
            }
            // The item counts as finished only when today's plan is done or the summary says today
            // is already completed; a null summary counts as not completed.
            if (isTrainingActive || (!isTrainingActive && summaryInfo.getValue()?.completedToday == true)) {
                finishItem()
            }
        }
    }

    /**
     * Uses the current train item's name when there is one, else the localized default label.
     */
    override val tag: String
        get() = trainPlanRepository.currentTrainItem?.name
                ?: AppUtils2.app.getString(R.string.efficient_homework)

    /**
     * The same pattern is used by every fetch below: on success the holder is set before the
     * callback runs; on failure the error is logged, the error callback runs, and a toast appears
     * only when ErrorHandler.handleError returns false.
     */
    fun fetchSummaryInfo(
            onError: () -> Unit,
            onSuccess: () -> Unit) {

        viewModelScope.launch {
            try {
                summaryInfo.setValue(trainPlanRepository.homeworkService.getHomeworkSummary(AppConfig.authorizationHeader))
                onSuccess()
            } catch (t: Throwable) {
                LogUtil.error(t, "getSummaryInfo")
                onError()
                if (!ErrorHandler.handleError(t)) {
                    AndroidUtils.showToast(AppUtils2.app, AppUtils2.app.getString(R.string.fetch_data_error), false)
                }
            }
        }
    }

    fun fetchThemeList(
            onError: (Throwable) -> Unit,
            onSuccess: () -> Unit) {
        viewModelScope.launch {
            // The result lands in the repository's own themeList holder, which this view model
            // exposes directly.
            trainPlanRepository.getThemeList(onError, onSuccess)
        }
    }

    /**
     * Puts the timer back to elapsedMillis, then registers this object through timerHelper so
     * state events reach it again.
     */
    fun reset() {
        resetTask()
        addStateListener(this)
    }

    /** Puts the timer back to the full duration for a new run. */
    private fun resetTask() {
        // The running countdown is cancelled before its remaining time is overwritten.
        homeworkTimer.cancel()
        homeworkTimer.restTime = elapsedMillis
    }

    fun getTimerFlow(): Observable<Any> {
        return timer.doneObservable
    }

    var clockInInfos: ValueHolder<List<ClockInInfo>> = ValueHolder()

    /**
     * The timer in memory changes at once, while the stored row is updated in a separate coroutine
     * that cancelling taskDatabaseJob does not stop.
     */
    fun addTime(t: Long) {
        timer.addTime(t)

        viewModelScope.launch {
            getLatestHomeworkTaskRecord()?.apply {
                restTime = timer.restTime
                // Only whole minutes are added: t = 90_000 adds 1 (the 30 s are dropped) and t =
                // 30_000 adds 0.
                originDuration += ((t / 60 / 1000)).toInt()
                UserDbProvider.getDatabase().homeworkTaskDao().insertOrReplace(this)
            }
        }
    }

    /**
     * Deletion errors are only logged; the writer is cancelled first so it cannot add the row
     * again.
     */
    fun clearHomeworkTaskRecord() {
        //stop insert or update task task DB;
        taskDatabaseJob?.cancel()

        viewModelScope.launch {
            try {
                UserDbProvider.getDatabase().homeworkTaskDao().deleteAll()
            } catch (e: Exception) {
                LogUtil.error(e, "HomeworkViewModel, clearHomeworkTaskRecord")
            }
        }
    }

    /**
     * Has no success callback; callers learn of success only through homeworkRecords.
     */
    fun downloadRecordList(onError: () -> Unit) {

        viewModelScope.launch {

            try {
                val list = trainPlanRepository.homeworkService.getHomeworkRecord(AppConfig.authorizationHeader)

                homeworkRecords.setValue(list)

            } catch (t: Throwable) {
                LogUtil.error(t, "downloadRecordList")
                onError()
                if (!ErrorHandler.handleError(t)) {
                    AndroidUtils.showToast(AppUtils2.app, AppUtils2.app.getString(R.string.fetch_data_error), false)
                }
            }
        }
    }

    fun fetchClockIn(
            onError: () -> Unit,
            onSuccess: () -> Unit,
            date_range_left: Long,
            date_range_rights: Long
    ) {

        viewModelScope.launch {

            try {
                // Both range bounds are sent to the service unchanged.
                val list = trainPlanRepository.homeworkService
                        .getClockInTrace(
                                AppConfig.authorizationHeader, date_range_left, date_range_rights)
                clockInInfos.setValue(list)
                onSuccess()
            } catch (t: Throwable) {
                LogUtil.error(t, "getClockIn")
                onError()
                if (!ErrorHandler.handleError(t)) {
                    AndroidUtils.showToast(AppUtils2.app, AppUtils2.app.getString(R.string.fetch_data_error), false)
                }
            }
        }
    }

    // 作业历史记录
    fun fetchHomeworkRecordList(
            onError: () -> Unit,
            onSuccess: () -> Unit,
            date_range_start: Long,
            date_range_right: Long,
            theme: String?,
            page: Int,
            pageSize: Int,
            type: Int
    ) {
        // theme may be null and is sent as it is; page and pageSize pass straight through, and
        // each response replaces homeworkHistory.
        viewModelScope.launch {
            try {
                val list = trainPlanRepository.homeworkService
                        .getHomeworkHistory(
                                AppConfig.authorizationHeader,
                                date_range_start,
                                date_range_right,
                                theme,
                                page,
                                pageSize,
                                type
                        )
                homeworkHistory.setValue(list)
                onSuccess()
            } catch (t: Throwable) {
                LogUtil.error(t, "getHomeWorkRecordList")
                onError()
                if (!ErrorHandler.handleError(t)) {
                    AndroidUtils.showToast(AppUtils2.app, AppUtils2.app.getString(R.string.fetch_data_error), false)
                }
            }
        }
    }

    fun praise(
            error: () -> Unit,
            success: () -> Unit,
            userId: String,
            date: String
    ) {
        viewModelScope.launch {
            try {
                // The service's return value is not kept; only the callbacks report the outcome.
                trainPlanRepository.homeworkService
                        .likeLeaderboardEntry(AppConfig.authorizationHeader,
                                userId,
                                date
                        )
                success()
            } catch (t: Throwable) {
                LogUtil.error(t, "praise")
                error()
                if (!ErrorHandler.handleError(t)) {
                    AndroidUtils.showToast(AppUtils2.app, AppUtils2.app.getString(R.string.fetch_data_error), false)
                }
            }
        }
    }

    /**
     * Updated on every timer tick from observeTimer, together with timeText.
     */
    val restTime: ValueHolder<Long> by lazy {
        ValueHolder<Long>()
    }

    /**
     * Built on first access from roundDuration, i.e. from elapsedMillis at that moment.
     */
    val homeworkTimer: RestTimer by lazy {
        RestTimer(roundDuration)
    }

    override val timer: RestTimer
        get() = homeworkTimer

    override fun observeTimer() {
        val t = timer
        // Shows the current remaining time straight away, so the text is set before the first tick
        // arrives.
        timeText.setValue(formatTime(t.restTime))
        t.restTimeObservable
                .subscribe {
                    timeText.setValue(formatTime(it))
                    restTime.setValue(it)
                }
                .also { RxUtils.addTo(it, disposables) }
        bindTimerToState(t)
    }

    val rankingData = ValueHolder<Ranking>()
    fun fetchRankingList(
            error: () -> Unit,
            success: () -> Unit,
            range: Int,
            date: String)
    {
        viewModelScope.launch {
            try {
                val ranking = trainPlanRepository.homeworkService.getLeaderboard(
                        AppConfig.authorizationHeader, range, date
                )
                // Set before success() runs, so the callback can read the new ranking.
                rankingData.setValue(ranking)

                success()
            } catch (t: Throwable) {
                LogUtil.error(t, "getRankingList")
                error()
                if (!ErrorHandler.handleError(t)) {
                    AndroidUtils.showToast(AppUtils2.app, AppUtils2.app.getString(R.string.fetch_data_error), false)
                }
            }
        }
    }

    override fun start() {
        // The base start comes first; the database job is set up only if no job has been created
        // yet.
        super.start()
        if (taskDatabaseJob == null) {
            initTaskDatabaseJob()
        }
    }

    override suspend fun buildRecord(): Pair<EEGData, HomeworkRecord> {
        val reward = try {
            RewardHelper.transaction(sessionKey())
        } catch (t: Throwable) {
            LogUtil.error(t, "reward error")
            // A failed reward call falls back to a locally built response, so buildRecord still
            // returns a record.
            TransactionResponse("mock", 0, System.currentTimeMillis(), sessionKey())
        }
        // The timer's base time (elapsedMillis) is in milliseconds, e.g. 1_500_000 gives 1500
        // seconds; the remainder is dropped.
        val durationSecond = (elapsedMillis / 1000).toInt()
        // The score is the points truncated to an integer plus the reward value; for example,
        // points of 72.9 give 72, and a reward value of 10 makes 82.
        val earnedScore = points.requireValue().toInt() + reward.value
        // Built once, so the returned EEG data and the one inside the record are the same
        // snapshot.
        val eegData = attentionCollector.buildEEGData()

        return Pair(
                eegData,
                newHomeworkRecord(
                        durationSecond,
                        earnedScore,
                        taskName,
                        taskType,
                        sessionCount,
                        eegData,
                        getSignalCount()
                )
        )
    }
}
