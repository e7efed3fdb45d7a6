/*
 * Runs the end of a training item: uploadReport saves the session record locally, uploads it with
 * up to three tries, and by default then shows the reward dialog, whose button opens a report
 * screen through openTrainReport. While the upload runs, a progress overlay is attached to the
 * window's decor view after two seconds. If every try fails, an error overlay replaces it, showing
 * the attention chart, level durations and a continue button, and a background job keeps
 * refreshing the training plan. The view model's position field is shared state: uploadReport sets
 * it to 1 when it starts and to 2 when the upload finally fails, and finishIfRequired reads it.
 * onContinueClicked moves the view model to its next item and picks the screen to open for it.
 */
package app.focus.attention

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.os.bundleOf
import app.common2.AppConfig
import app.di.LocalRecordManager
import app.model.holder.PlaceholderB as TrainFinishedEvent
import app.domain.repository.TrainPlanRepository
import app.focus.util.isCancellation
import app.domain.event.train.TaskDoneEvent
import app.log.LogUtil
import app.reward.analytics.trackAction
import app.reward.dialog.showTrainResultDialog as showRewardDialog
import app.train.chain.countAttentionLevels
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.koin.core.context.GlobalContext
import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.component.FocusNavigationBar
import tech.velvivan.focusnow.component.chart.CurveChart
import tech.velvivan.focusnow.domain.model.course.attentionValuesForChart
import tech.velvivan.focusnow.homework.activity.HomeWorkSettingActivity
import tech.velvivan.focusnow.train.activity.ChildTrainReportActivity
import tech.velvivan.focusnow.train.activity.OneDayTrainReportActivity
import tech.velvivan.focusnow.train.meditation.FocusTrainCourseActivity
import tech.velvivan.focusnow.train.meditation.TrainBridgeTempActivity
import tech.velvivan.focusnow.train.model.HomeworkRecord
import tech.velvivan.focusnow.train.model.TrainRecord
import tech.velvivan.focusnow.train.model.TrainResult
import tech.velvivan.focusnow.ui.dialog.TrainResultActivity

/**
 * Maps a homework record onto a train record so it can be saved under a plan item. Ids and
 * timestamps come from the homework record and itemId from the caller; user and plan are null,
 * finishRate and isSynced are 0, and duration is taken from originDuration.
 */
internal fun convertHomeworkRecord(record: HomeworkRecord, itemId: Int) =
    TrainRecord(
        id = record.localId,
        localCreated = record.localCreated,
        localUpdated = record.localUpdated,
        itemId = itemId,
        userId = null,
        duration = record.originDuration,
        award = record.award,
        planId = null,
        eeg = record.eeg,
        finishRate = 0.0f,
        isSynced = 0,
        lowerAttentionWarnNum = record.lowerAttentionWarnNum
    )

// 结束训练
fun TrainTaskViewModel.finishIfRequired(activity: Activity): Boolean {
    // Reports whether position marks a report flow. A value of 1, set by uploadReport while it
    // uploads, returns true and leaves the activity open. A value of 2, set after the upload
    // finally failed, finishes the activity and returns true. Any other value returns false.
    when(position){
        1 ->{
            return true
        }
        2 ->{
            activity.finish()
            return true
        }
        else ->{
        }
    }
    return false
}

fun Context.openTrainReport(
    viewModel: TrainTaskViewModel,
    reportId: Int?
) {
    // Sends a tracking event chosen by the current item's type before opening the screen. Nothing
    // is tracked when there is no current item or the type is outside 1 to 4, and type 4 is
    // tracked only in daily mode once today's plan is complete.
    viewModel.currentItem?.let {
        var trackingName: String? = null
        when {
            it.type == 1 -> {
                trackingName = "fn2.5_train_brainRelax_checkreport"
            }
            it.type == 2 -> {
                trackingName = "fn2.5_train_nerve_checkreport"
            }
            it.type == 3 -> {
                trackingName = "fn2.5_train_dimension_checkreport"
            }
            (it.type == 4) -> {
                if (viewModel.isDailyMode && viewModel.isPlanCompletedToday){
                    trackingName = "fn2.5_train_task_check"
                }
            }
        }
        if (trackingName != null){
            trackAction(trackingName)
        }
    }

    // Picks the report screen: daily mode with today's plan complete opens the one-day report, and
    // every other case opens the child report. reportId may be null and is put in the bundle as
    // such; only the non-daily branch also passes isFromTrain = false.
    if (viewModel.isDailyMode) {
        if (viewModel.isPlanCompletedToday){
            startActivity(
                Intent(this, OneDayTrainReportActivity::class.java).apply {
                    putExtras(
                        bundleOf(
                            "reportId" to reportId
                        )
                    )
                }
            )
        }else {
            startActivity(
                Intent(this, ChildTrainReportActivity::class.java).apply {
                    putExtras(
                        bundleOf(
                            "reportId" to reportId
                        )
                    )
                }
            )
        }
    }else {
        startActivity(
            Intent(this, ChildTrainReportActivity::class.java).apply {
                putExtras(
                    bundleOf(
                        "reportId" to reportId,
                        "isFromTrain" to false
                    )
                )
            }
        )
    }
}

//上传报告
@SuppressLint("SetTextI18n")
fun Context.uploadReport(
    scope: CoroutineScope,
    viewModel: TrainTaskViewModel,
    onUploadDone: suspend (Activity, result: TrainResult) -> Unit = { activity, result ->
        if (viewModel.isDailyMode && result.entityType == 4) {
            // Daily-mode homework result: announces that training finished, then opens the result
            // screen only when some of today's plan items are done (finish rate above 0, e.g. 1 of
            // 4 gives 0.25). It waits 20 ms before showing the reward dialog over it.
            EventBus.getDefault().post(TrainFinishedEvent())
            if (GlobalContext.get().get<TrainPlanRepository>().getFinishRate() > 0f) {
                activity.startActivity(Intent(activity, TrainResultActivity::class.java))
            }
            delay(20)
            // The dialog's confirm callback opens the day report id when today's plan is complete
            // in daily mode, and the result's own id otherwise; it then dismisses the dialog and
            // finishes the activity.
            activity.showRewardDialog(viewModel, result, result.level, viewModel.basePoints().value, AppConfig.fetchRewardCount() ?: 0) { dialog ->
                activity.openTrainReport(viewModel, if (viewModel.isDailyMode && viewModel.isPlanCompletedToday) result.dayReportId else result.id)
                dialog.dismiss()
                activity.finish()
            }
        } else {
            // Reward count: homework results get the configured count only when the view model
            // reports a homework reward, while other results always get it. A null count becomes
            // 0, so homework without a reward shows 0.
            val count = if (result.entityType == 4) {
                if (viewModel.hasHomeworkReward()) AppConfig.fetchRewardCount() else 0
            } else {
                AppConfig.fetchRewardCount()
            } ?: 0
            activity.showRewardDialog(viewModel, result, result.level, viewModel.basePoints().value, count) { dialog ->
                activity.openTrainReport(viewModel, if (viewModel.isDailyMode && viewModel.isPlanCompletedToday) result.dayReportId else result.id)
                dialog.dismiss()
                activity.finish()
            }
        }
    }
){
    // All work happens only when the receiver is an Activity; with any other Context the launched
    // coroutine does nothing.
    scope.launch {
        when (val context = this@uploadReport){
            is Activity -> {
                // Marks the upload as in progress for finishIfRequired.
                viewModel.position = 1
                var waitingViewRef: View? = null
                val root = context.window.decorView as FrameLayout
                var uploadView: View
                // Both overlays are inflated against the decor view for layout params but are not
                // attached yet. waitingViewRef holds whichever one was last attached, so later
                // code can remove it.
                uploadView = LayoutInflater.from(context).inflate(
                    R.layout.uploading_report, root, false)
                var waitingView = LayoutInflater.from(context).inflate(
                    R.layout.upload_report_error_waiting, root, false)

                // Shows the progress overlay only if the upload is still running after 2000 ms; a
                // fast upload cancels this child before it attaches anything.
                val task = launch {
                    delay(2000)
                    waitingViewRef = uploadView
                    root.addView(uploadView)
                }

                // buildRecord yields the EEG data plus the record to save and upload, which is
                // handled below as either a TrainRecord or a HomeworkRecord.
                var (eegData, resultRecord) = viewModel.buildRecord()
                LogUtil.debug("TrainTaskViewModel, uploadRecord eegData = $eegData")
                LogUtil.debug("TrainTaskViewModel, uploadRecord record = $resultRecord")
                var attention = eegData.attentionValuesForChart()
                waitingView.findViewById<CurveChart>(R.id.chartOnError).setValue(
                    attention
                )
                // Chart duration in whole seconds: the timestamps are in milliseconds, so 90500 ms
                // becomes 90.5 and roundToInt gives 91.
                waitingView.findViewById<CurveChart>(R.id.chartOnError).setDuration(
                    (((eegData.endTimestamp - eegData.startTimestamp).toFloat() / 1000).roundToInt()))
                waitingView.findViewById<CurveChart>(R.id.chartOnError).invalidate()

                // 统计专注等级
                var result = countAttentionLevels(attention)
                // Type 1 items use a different set of labels for the three attention levels; the
                // colors for low, mid and high are the same in both branches.
                if (viewModel.currentItem?.type == 1){
                    waitingView.findViewById<TextView>(R.id.tv_low_dur).text = context.getString(R.string.deep_relax_time) + result.lowDuration
                    waitingView.findViewById<TextView>(R.id.tv_mid_dur).text = context.getString(R.string.general_relax_time) +  result.midDuration
                    waitingView.findViewById<TextView>(R.id.tv_high_dur).text = context.getString(R.string.light_relax_time) +  result.highDuration
                    (waitingView.findViewById<View>(R.id.low_label).background as GradientDrawable).setColor(Color.parseColor("#297DFC"))
                    (waitingView.findViewById<View>(R.id.mid_label).background as GradientDrawable).setColor(Color.parseColor("#FF9D4B"))
                    (waitingView.findViewById<View>(R.id.high_label).background as GradientDrawable).setColor(Color.parseColor("#FA3A00"))
                    waitingView.findViewById<TextView>(R.id.tv_low_dur).setTextColor(Color.parseColor("#297DFC"))
                    waitingView.findViewById<TextView>(R.id.tv_mid_dur).setTextColor(Color.parseColor("#FF9D4B"))
                    waitingView.findViewById<TextView>(R.id.tv_high_dur).setTextColor(Color.parseColor("#FA3A00"))
                }else{
                    waitingView.findViewById<TextView>(R.id.tv_high_dur).text =  context.getString(R.string.selfless_time) + result.highDuration
                    waitingView.findViewById<TextView>(R.id.tv_mid_dur).text =  context.getString(R.string.general_time) + result.midDuration
                    waitingView.findViewById<TextView>(R.id.tv_low_dur).text =  context.getString(R.string.wander_time) + result.lowDuration
                    (waitingView.findViewById<View>(R.id.high_label).background as GradientDrawable).setColor(Color.parseColor("#FA3A00"))
                    (waitingView.findViewById<View>(R.id.mid_label).background as GradientDrawable).setColor(Color.parseColor("#FF9D4B"))
                    (waitingView.findViewById<View>(R.id.low_label).background as GradientDrawable).setColor(Color.parseColor("#297DFC"))
                    waitingView.findViewById<TextView>(R.id.tv_high_dur).setTextColor(Color.parseColor("#FA3A00"))
                    waitingView.findViewById<TextView>(R.id.tv_mid_dur).setTextColor(Color.parseColor("#FF9D4B"))
                    waitingView.findViewById<TextView>(R.id.tv_low_dur).setTextColor(Color.parseColor("#297DFC"))
                }
                val btnContinue = waitingView.findViewById<TextView>(R.id.tv_continue_training)
                val naviBar = waitingView.findViewById<FocusNavigationBar>(R.id.nav_bar)
                // Outside daily mode the nav bar shows a tinted back icon and the continue button
                // is hidden. In daily mode the button reads as finished or continue depending on
                // today's plan, and the left icon is the home one. Both left buttons just finish
                // the activity.
                if (!viewModel.isDailyMode) {
                    naviBar.setLeftButtonColorFilter(Color.WHITE)
                    naviBar.replaceLeftButton(R.drawable.focus_ic_back) { view ->
                        context.finish()
                    }
                    btnContinue.visibility = View.GONE
                }else{
                    btnContinue.text = if (viewModel.isPlanCompletedToday) context.getString(R.string.trian_finished) else context.getString(R.string.continiue_train)
                    naviBar.replaceLeftButton(R.drawable.focus_ic_home_page) { view ->
                        context.finish()
                    }
                }

                // Alpha 0 leaves the white background fully transparent.
                naviBar.background = ColorDrawable(Color.WHITE)
                naviBar.background.alpha = 0
                // Title: homework items get the homework string, and others get their name or the
                // record fallback. The block below sets it again whenever the item has a non-empty
                // name, and its last call decides the text shown.
                if (viewModel.currentItem?.type == 4) {
                    naviBar.setCenterContentWithColor(waitingView.resources.getString(R.string.homework), Color.WHITE)
                } else {
                    val name = viewModel.currentItem?.name ?: waitingView.resources.getString(
                        R.string.train_record)
                    naviBar.setCenterContentWithColor(name, Color.WHITE)
                }

                viewModel.currentItem?.let {
                    if (!TextUtils.isEmpty(it.name)) {
                        val tipText = if (AppConfig.isChineseLanguage())
                            it.name
                        else
                            waitingView.resources.getString(R.string.focus_train_report_tip35)
                        naviBar.setCenterContentWithColor(tipText, Color.WHITE)
                        if (it.type == 4) {
                            naviBar.setCenterContentWithColor(waitingView.resources.getString(R.string.homework), Color.WHITE)
                        } else {
                            naviBar.setCenterContentWithColor(it.name, Color.WHITE)
                        }
                    }
                }

                // Continue exists only on the error overlay, since that view holds this button.
                btnContinue.setOnClickListener {
                    onContinueClicked(viewModel, context, scope)
                }

                // Saves the record locally before any upload attempt, so it is kept even if all
                // three tries fail. The second argument is whether award does not exceed
                // basePoints.
                when(resultRecord){
                    is TrainRecord -> {
                        LocalRecordManager.saveTrainRecord(resultRecord, resultRecord.award <= viewModel.basePoints().value)
                    }
                    is HomeworkRecord -> {
                        // Daily-mode homework is stored as a train record under the current item's
                        // id, and with no current item nothing is saved. Outside daily mode it is
                        // stored as homework.
                        if (viewModel.isDailyMode) {
                            viewModel.currentItem?.let {
                                LocalRecordManager.saveTrainRecord(convertHomeworkRecord(resultRecord, it.id), resultRecord.award <= viewModel.basePoints().value)
                            }
                        } else {
                            LocalRecordManager.saveHomeworkRecord(resultRecord, resultRecord.award <= viewModel.basePoints().value)
                        }
                    }
                }

                // Uploads the record, removes the overlay and hands the result on
                suspend fun waitReport() {
                    // Any exception here, including one thrown by onUploadDone, fails the current
                    // attempt and leads to a retry of the whole sequence.
                    val trainResult = viewModel.uploadResult(eegData, resultRecord)
                    LogUtil.debug("TrainTaskViewModel, train result $trainResult")
                    task.cancel()
                    // Removes whichever overlay was attached; if the 2-second task never ran,
                    // nothing was attached and the ref is still null.
                    root.removeView(waitingViewRef)
                    onUploadDone(context, trainResult)
                    LogUtil.debug("TrainTaskViewModel, onUploadDone")
                }

                // Up to three upload attempts whose starts are at least 2000 ms apart: an attempt
                // failing after 500 ms waits another 1500 ms, while one failing after 3000 ms
                // retries at once. The third failure is rethrown to the outer catch.
                val tryTime = 3
                val minInterval = 2000
                try {
                    repeat(tryTime) { index ->
                        val time = System.currentTimeMillis()
                        try {
                            waitReport()
                            task.cancel()
                            // Leaves the whole launched coroutine once an attempt succeeds.
                            return@launch
                        } catch (e: Exception) {
                            LogUtil.error(e)
                            if (index + 1 >= tryTime) {
                                LogUtil.debug("Local Record: $resultRecord")
                                throw e
                            }
                            val elapsed = System.currentTimeMillis() - time
                            if (elapsed < minInterval) {
                                delay(minInterval - elapsed)
                            }
                        }
                    }
                } catch (e: Throwable) {
                    // Catches the final failure and also cancellation of the scope. Both log,
                    // track and set position to 2, but only a real failure shows the error
                    // overlay.
                    LogUtil.debug("ReUpload ex: $e")
                    context.trackAction("training_upload_report_error")
                    viewModel.position = 2
                    if (!isCancellation(e)) {
                        task.cancel()
                        root.removeView(waitingViewRef)
                        // The error overlay is shown in portrait and replaces the progress overlay
                        // if that had been attached.
                        context.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                        waitingViewRef = waitingView
                        root.addView(waitingView)
                        // Keeps syncing the train plan in the background after the upload failed
                        GlobalScope.launch(Dispatchers.IO) {
                            // Up to 30 rounds, each 2000 ms apart: each round waits for any
                            // running local-record upload, refreshes the plan and, in daily mode,
                            // announces completion when all items are done. After a successful
                            // round it cancels its own job, so the next delay throws a
                            // cancellation that is caught without logging and the remaining rounds
                            // end at once. A round that fails otherwise is logged and retried.
                            repeat(30) {
                                try {
                                    delay(2000)
                                    val uploadJob = LocalRecordManager.uploadJob
                                    if (uploadJob != null && uploadJob.isActive) {
                                        uploadJob.join()
                                    }
                                    val trainPlan = GlobalContext.get().get<TrainPlanRepository>()
                                    trainPlan.refreshTrainPlan()
                                    if (viewModel.isDailyMode && trainPlan.isPlanFinished()) {
                                        trainPlan.completePlan()
                                    }
                                    if (isActive) {
                                        cancel()
                                    }
                                } catch (ex: Exception) {
                                    if (!isCancellation(ex)) {
                                        LogUtil.debug(" $ex")
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

private fun onContinueClicked(
    viewModel: TrainTaskViewModel,
    context: Context,
    lifecycleScope: CoroutineScope
) {
    // When today's plan is already complete, continuing just closes the screen.
    if (viewModel.isPlanCompletedToday) {
        (context as Activity).finish()
    } else {
        var trackingName: String? = null
        // Tracks types 1 to 3 only; homework and unknown types send nothing.
        when (viewModel.currentItem?.type) {
            2 -> {
                trackingName = "fn2.5_train_nerve_report_keep"
            }
            1 -> {
                trackingName = "fn2.5_train_brainRelax_report_keep"
            }
            3 -> {
                trackingName = "fn2.5_train_dimension_report_keep"
            }
        }
        if (trackingName != null){
            context.trackAction(trackingName)
        }
        // 切换到下一环节
        viewModel.startNextItem()
        // A homework next item turns on mock attention and opens homework settings. Any other item
        // opens the course screen. When the current context already is that screen, it goes
        // through the bridge activity and finishes itself 500 ms later in the given scope, so a
        // cancelled scope skips that finish.
        if (viewModel.nextItem?.type == 4) {
            AppConfig.setMockAttention(true)
            context.startActivity(Intent(context, HomeWorkSettingActivity::class.java))
            (context as Activity).finish()
        } else {
            if (context !is FocusTrainCourseActivity){
                context.startActivity(Intent(context, FocusTrainCourseActivity::class.java))
                (context as Activity).finish()
            }else {
                context.startActivity(Intent(context, TrainBridgeTempActivity::class.java))
                lifecycleScope.launch {
                    delay(500)
                    (context as Activity).finish()
                }
            }
        }
    }
}

/** The share of today's plan items that are done (status 2): 1 of 4 gives 0.25, no items give 0. */
private fun TrainPlanRepository.getFinishRate(): Float {
    val items = trainPlan?.items
    if (items.isNullOrEmpty()) return 0f
    // Multiplying by 1f makes the division floating point, so 3 of 4 gives 0.75 rather than 0.
    return items.count { it.status == 2 } * 1f / items.size
}

/** True once today's plan has items and all of them are done. */
private fun TrainPlanRepository.isPlanFinished(): Boolean =
    trainPlan?.items?.let { it.isNotEmpty() && it.all { item -> item.status == 2 } } == true

/** Tells the screens that today's tasks are all done. */
private fun TrainPlanRepository.completePlan() {
    EventBus.getDefault().post(TaskDoneEvent())
}
