/*
 * Holds the current user's training-plan state in memory and routes calls to the evaluation,
 * training, homework and course APIs. init runs four steps through zip: the evaluation check plus
 * today's plan, the summary record, the wear-course list and the theme list. Assigning trainPlan
 * with status 1 runs updateTaskDone, which can post a TaskDoneEvent and refetch today's plan. The
 * report methods choose a new or legacy response model by comparing the report's appVersion with a
 * fixed local version. Callers set and clear currentTrainItem, trainResult and the EEG fields
 * between training sessions.
 */
package app.domain.repository

import android.util.SparseArray
import app.common2.AppConfig
import app.context.AppUtils2
import app.coroutine.zip
import app.domain.event.train.TaskDoneEvent
import data.mapper.toDailyReport
import data.mapper.toLegacyDailyReport
import q.a.b.i.deviceinfo.DeviceInfo
import app.media.player.ErrorHandler
import app.media.player.LocationUtil
import app.media.player.ZipUtil
import app.media.player.loadCacheFileAsync
import app.media.player.toCacheFileName
import app.network.api.CourseApi
import app.network.api.EvaluationApi
import app.network.api.HomeworkApi
import app.network.api.TrainingApi
import app.observable.ValueHolder
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import app.log.LogUtil
import org.greenrobot.eventbus.EventBus
import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.domain.model.DailyReport
import tech.velvivan.focusnow.domain.model.course.EEGData
import tech.velvivan.focusnow.train.model.CourseListRecord
import tech.velvivan.focusnow.train.model.HomeworkRecord
import tech.velvivan.focusnow.train.model.NewDailyReportResponse
import tech.velvivan.focusnow.train.model.NewSingleReportResponse
import tech.velvivan.focusnow.train.model.OldDailyReportResponse
import tech.velvivan.focusnow.train.model.OldSingleReportResponse
import tech.velvivan.focusnow.train.model.PlanInstance
import tech.velvivan.focusnow.train.model.SelfEvaluateBody
import tech.velvivan.focusnow.train.model.SummaryInfo
import tech.velvivan.focusnow.train.model.SummaryPlanRecord
import tech.velvivan.focusnow.train.model.ThemeData
import tech.velvivan.focusnow.train.model.TrainItem
import tech.velvivan.focusnow.train.model.TrainPlan
import tech.velvivan.focusnow.train.model.TrainRecord
import tech.velvivan.focusnow.train.model.TrainResult
import tech.velvivan.focusnow.train.model.TrainingDaysWeekly
import tech.velvivan.focusnow.train.model.WearCourse
import java.io.EOFException
import java.io.File
import java.net.URL
import java.util.NoSuchElementException

/**
 * 每日训练计划
 */
class TrainPlanRepository(private val evaluationService: EvaluationApi, private val trainPlanService: TrainingApi, val homeworkService: HomeworkApi, private val courseService: CourseApi) {
    /**
     * getTaskDone finds each value's item position through trainTypesLazy, so Meditation reads
     * items[0] and Homework reads items[3].
     */
    enum class TrainType {
        Meditation, NeuralFeedback, Attention, Homework
    }

    /**
     * Keyed by string resource ids, and each entry starts at 0f.
     */
    val attentionByLabel =  SparseArray<Float>(3).also {
        it.put(R.string.today_atten, 0f)
        it.put(R.string.hisbest_atten, 0f)
        it.put(R.string.yestar_atten, 0f)
    }

    // 默认训练流程
    private val trainTypesLazy by lazy{  arrayOf(
        TrainType.Meditation,
        TrainType.NeuralFeedback,
        TrainType.Attention,
        TrainType.Homework
    )}

    /**
     * Copied from the confirmEvaluation response in fetchTrainPlan.
     */
    private var firstEvaluation: Boolean? = null

    // 是否需要开始 approve
    var evaluationPending: Boolean = false

    /**
     * Null until fetchTrainPlan or generateTrainPlan sets it; shouldEvaluation treats null as
     * meaning init has not run yet.
     */
    private val evaluationFlowLazy by lazy {  ValueHolder<Boolean>() }

    // 某一 plan 实例的总计划数
    var totalPlanNum: Int = 0

    // 每日训练计划
    var planInstance: PlanInstance? = null

    // 某一天训练任务
    var trainPlan: TrainPlan? = null
        /**
         * Assigning null, or a plan whose status is not 1, only stores the value and skips the
         * completion check.
         */
        private set(value) {
            field = value

            if (value?.status == 1) {
                updateTaskDone(value)
            }
        }

    val todayTrainPlan: TrainPlan?
        get() = trainPlan

    // 总结页
    var summaryInfoLiveData: ValueHolder<SummaryInfo> = ValueHolder()

    // 总计划
    var summaryPlanRecord: SummaryPlanRecord? = null
        private set

    /**
     * Filled by init or by the first wearCourseList call, and reused after that.
     */
    private var wearCourses: List<WearCourse>? = null

    // 获取主题相关
    val themeList : ValueHolder<ThemeData> = ValueHolder()
    //正念训练
    // true 开始训练 和false 训练指导
    var trainingStarted: Boolean = false

    /**
     * uploadTrainRecord uses !! on this, so it must be set first, normally by
     * updateCurrentTrainItem.
     */
    var currentTrainItem:TrainItem? = null


    // 我的记录中心
    // 保存新的训练结果
    var trainResult: TrainResult? = null
        private set
    // EEG
    // 专注度相关
    var eegData:EEGData? = null
    var lastEegData:EEGData? = null

    /**
     * Local version used only by compareAppVersion; requests send DeviceInfo.appVersion instead.
     */
    private val appVersion = "3.2.5"
    /**
     * The raw JSON object is serialized back to text and parsed into a typed model. A missing or
     * non-string appVersion becomes null, which compareAppVersion treats as old, so the legacy
     * mapper is used.
     */
    suspend fun getDailyReport(traningType: Int, duration: String, startTime: String): DailyReport {
        val response = trainPlanService.getTodayReport(traningType, duration, startTime)!!
        val isNewVersion = compareAppVersion(runCatching { response.get("appVersion").asString }.getOrNull())
        return if (isNewVersion) {
            Gson().fromJson(Gson().toJson(response), NewDailyReportResponse::class.java).toDailyReport()
        } else {
            Gson().fromJson(Gson().toJson(response), OldDailyReportResponse::class.java).toLegacyDailyReport()
        }
    }

    /**
     * Returns either NewSingleReportResponse or OldSingleReportResponse, so callers must check the
     * type.
     */
    suspend fun getSingleReport(traningType: Int, duration: String, startTime: String): Any {
        val response = trainPlanService.getReport(traningType, duration, startTime)!!
        val isNewVersion = compareAppVersion(runCatching { response.get("appVersion").asString }.getOrNull())
        return if(isNewVersion) {
            Gson().fromJson(Gson().toJson(response), NewSingleReportResponse::class.java)
        }else {
            Gson().fromJson(Gson().toJson(response), OldSingleReportResponse::class.java)
        }
    }

    /**
     * Each theme file is cached under externalCacheDir/theme/<id>/ and unzipped, and its file
     * field is replaced with the first extracted path. onSuccess runs once per theme, or once with
     * nothing published when the list is empty. Any failure goes to onError, and themeList is then
     * left unchanged.
     */
    suspend fun getThemeList(
        onError: (Throwable) -> Unit,
        onSuccess: () -> Unit
    ) {
        try {
            val build = homeworkService.getThemeList(AppConfig.authorizationHeader)
            // copy is shallow, so dataCopy.list is the same list, holding the same items, as
            // build.list.
            val dataCopy = build.copy()
            val destP = AppUtils2.application.externalCacheDir!!.path + File.separator  + "theme"
            var index = 0

            if (build.list.isEmpty()) {
                onSuccess()
            }

            val pendingWork = build.list.map {
                it.file.loadCacheFileAsync { name ->
                    val fileName = File(URL(name).file).name
                    File(destP, it.id.toString() + File.separator + fileName.toCacheFileName())
                }
            }
            var p: List<File>
            pendingWork.forEach {
                p = ZipUtil.unZipFile(it, GlobalScope)
                // index follows list order. An empty unzip result makes p[0] throw, and onError
                // reports it.
                dataCopy.list[index++].file = p[0].path

                // Publishes only after the last theme has its extracted path.
                if (index == build.list.size) {
                    themeList.setValue(dataCopy)
                }
                onSuccess()
            }

        } catch (e: Throwable) {
            onError(e)
        }
    }
    suspend fun getCourseList(
        type: Int,
        page: Int = 1,
        size: Int = 8
    ): CourseListRecord {
        return trainPlanService.getTrainCourseList(AppConfig.authorizationHeader, type, page, size)!!
    }
    // 首页获取数据
    suspend fun init()  {
        // The summary and theme steps catch their own errors. Errors from the plan and wear-course
        // steps are not caught here.
        zip(
            ::fetchTrainPlan,
            { fetchTrainSummary() },
            {
                courseService.getWearCourseList().also { wearCourses = it }
            },
            {  getThemeList( { },{}) }
        )
    }

    // 每天任务进度
    val lastAttention: Float
        get() = trainPlan?.lastAttention ?: 0f
    val bestAttention: Float
        get() = trainPlan?.bestAttention ?: 0f
    fun getTaskDone(task: TrainType): Boolean {
        // Returns false when there is no plan or when its items are null or empty. Status 2 means
        // done.
        val items = trainPlan?.items ?: return false
        if (!items.isNullOrEmpty()) {
            return items[trainTypesLazy.indexOf(task)].status == 2
        }
        return false
    }

    private suspend fun getTodayTrainPlan(): TrainPlan {
        val planData = trainPlanService.getTodayPlan(AppConfig.authorizationHeader,  DeviceInfo.appVersion)!!
        // Goes through the trainPlan setter, so a plan with status 1 also runs updateTaskDone.
        trainPlan = planData
        return planData
    }

    private suspend fun fetchTrainSummary() {
        try {
            summaryPlanRecord = trainPlanService.getSummaryPlanRecord(AppConfig.authorizationHeader)
        } catch (e: Throwable) {
            ErrorHandler.handleError(e)
        }
    }

    private suspend fun fetchTrainPlan() {
        val planAction = this::getTodayTrainPlan
        // Default request used when no plan exists yet: a null cycle, onlyTonight false, and 5
        // days.
        val twoDayTrainPlaceholder = TrainingDaysWeekly(null, false, 5)
        val request = with(evaluationService.confirmEvaluation(AppConfig.authorizationHeader)) {
            this@TrainPlanRepository.firstEvaluation = firstEvaluation
            this@TrainPlanRepository.totalPlanNum = totalPlanNum

            // If this is the first evaluation, the plan is not loaded, because the user must be
            // evaluated first.
            evaluationFlowLazy.setValue(firstEvaluation == true)
            firstEvaluation == true
        }

        if (request) return
        runCatching {
            planAction()
        }.recoverCatching {
            // EOFException and NoSuchElementException are treated as meaning no plan exists, so a
            // default plan is generated and the fetch is retried once. A second failure, or any
            // other error, is thrown to the caller.
            when(it) {
                is EOFException ,
                is NoSuchElementException -> {
                    trainPlanService.generatePlan(
                        AppConfig.authorizationHeader,
                        DeviceInfo.appVersion,
                        twoDayTrainPlaceholder
                    )
                    planAction()
                }
                else -> throw it
            }
        }.getOrThrow()
    }

    /**
     * currentTrainItem is taken from trainPlan.items, so changing its status also changes the
     * plan. For example, status 0 becomes 2 and the whole plan is checked again. Status 2 and
     * negative statuses are left unchanged.
     */
    suspend fun uploadTrainRecord(r: TrainRecord): TrainResult {
        val info = currentTrainItem!!

        val res = trainPlanService
            .addTrainRecord(AppConfig.authorizationHeader, DeviceInfo.appVersion, r)!!
            .also { trainResult = it }

        when {
            // 已完成
            info.status == 2 -> {

            }
            info.status < 0 -> {

            }
            else -> {
                info.status = 2
                updateTaskDone(trainPlan)
            }
        }
        return res
    }

    suspend fun uploadHomeworkRecord(r: HomeworkRecord): TrainResult {
        // The coordinates are sent to the server as two strings, first and then second.
        val videoLocation = LocationUtil.getLocationCoordinates()

        return homeworkService.addHomeworkRecord(
            AppConfig.authorizationHeader,
            DeviceInfo.appVersion,
            r,
            videoLocation.first.toString(), videoLocation.second.toString()
        ).also { trainResult = it }
    }

    // 清除当前训练结果快照
    fun clearTrainResult() {
        trainResult = null
        eegData = null
    }

    fun clearLastEegData() {
        lastEegData = null
    }

    // 重置当前训练的进度
    fun updateCurrentTrainItem() {
        // Moves to the first item not yet done. The result is null when every item is done or
        // there is no plan.
        AppConfig.simulated = true
        trainingStarted = false
        val items = trainPlan?.items
        LogUtil.d("TrainPlanItem: $items")
        // 先加个默认值, 以便能获取到 trainItem
        currentTrainItem = items?.firstOrNull{
            it.status != 2
        }
    }

    fun clearPlanInstance() {
        planInstance = null
    }

    suspend fun shouldEvaluation(): Boolean {
        // Runs the full init only when no evaluation result is stored yet.
        if (evaluationFlowLazy.getValue() == null) {
            init()
        }
        return evaluationFlowLazy.requireValue()
    }

    suspend fun getPlanDay(day: Int) {
        // Replaces the plan through its setter, so loading a finished day with status 1 can run
        // the completion check.
        trainPlan = trainPlanService.getPlanByDay(AppConfig.authorizationHeader, day)
    }

    suspend fun cancelPlanDay( d: Int) {
        trainPlanService.getPlanProgress(d, AppConfig.authorizationHeader)
    }

    suspend fun refreshTrainPlan() {
        getTodayTrainPlan()
    }

    suspend fun refreshPlanInstance(): PlanInstance {
        return trainPlanService.getPlanInstance(AppConfig.authorizationHeader)!!
            .also {
                // Cached for screens that read planInstance until clearPlanInstance runs.
                planInstance = it
            }
    }

    suspend fun removeTrainItem(id: Int) {
        trainPlanService.getMockTrace(AppConfig.authorizationHeader, id)
    }

    suspend fun submitSelfEvaluation(r: SelfEvaluateBody) {
        trainPlanService.addSelfEvaluation(AppConfig.authorizationHeader, r)
    }

    // 更新任务状态
    private fun updateTaskDone(trainPlan: TrainPlan?) {
        if (trainPlan == null) return
        val items = trainPlan.items
        if (items.isNullOrEmpty()) return

        // True only if every item has status 2.
        val check = items.all { it.status == 2 }

        when {
            // Example: a plan with status 1 and every item done sets the flag, refetches on Main
            // and posts the event. The refetched plan re-enters through the setter, takes this
            // first branch and keeps the flag true, so there is no second refetch. Refetch
            // failures are only logged.
            updateInProgress -> updateInProgress = check
            trainPlan.status == 1 -> if (check) {
                updateInProgress = check
                GlobalScope.launch(Dispatchers.Main) {
                    runCatching {
                        getTodayTrainPlan()
                    }.onFailure {
                        LogUtil.e(it, "ignore exception")
                    }
                }
            }
            else -> updateInProgress = check
        }

        // Posted whenever the flag is true after the branch, which can happen on consecutive
        // calls.
        if (updateInProgress) {
            EventBus.getDefault().post(TaskDoneEvent())
        }
    }

    var updateInProgress = false
        private set

    suspend fun wearCourseList(): List<WearCourse> {
        // Calls the service only while the cache is null.
        return wearCourses ?: courseService.getWearCourseList().also {
            wearCourses = it
        }
    }

    suspend fun generateTrainPlan(
        d: Int,
        onlyTonight: Boolean,
        cycleDays: Int? = null
    ) {
        trainPlanService.generatePlan(
            AppConfig.authorizationHeader,
            DeviceInfo.appVersion,
            TrainingDaysWeekly(cycleDays, onlyTonight, d))
        // Assigned without !!, so a null response clears trainPlan.
        trainPlan = trainPlanService.getTodayPlan(AppConfig.authorizationHeader, DeviceInfo.appVersion)
        // Marks evaluation as no longer needed once a plan has been generated.
        evaluationFlowLazy.setValue(false)
    }

    // 按段比较报告的版本号与本地版本号, 出错时视为旧版本
    private fun compareAppVersion(version: String?): Boolean = try {
        // Example: 3.3.0 against 3.2.5 gives segment results 0, 1, 0, and the first nonzero is 1,
        // so the result is true. 3.2.4 gives -1 and false, and an equal version gives 0 and true.
        // Fewer than three segments, or a non-numeric segment, throws and returns false.
        if (version.isNullOrBlank()) false else {
            val appVersionList = appVersion.split(".")
            val thisVerionList = version.split(".")
            ((0..2).map { thisVerionList.get(it).toInt().compareTo(appVersionList.get(it).toInt()) }
                .firstOrNull { it != 0 } ?: 0) >= 0
        }
    } catch (e: Exception) {
        false
    }
}
