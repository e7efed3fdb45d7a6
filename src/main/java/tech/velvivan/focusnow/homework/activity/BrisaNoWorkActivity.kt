package tech.velvivan.focusnow.homework.activity

import android.view.View
import android.widget.SeekBar
import androidx.lifecycle.lifecycleScope
import app.context.NamedPreferences
import app.di.UserSession
import app.reward.analytics.trackAction
import app.focus.attention.HeadbandSession
import app.focus.feature.common.attention.isTaskStarted
import app.homework.viewmodel.HomeworkViewModel
import app.reward.dialog.ContactGuideDialog
import app.focus.feature.widget.dialog.showRestTimeDialog
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import org.koin.androidx.viewmodel.ext.android.viewModel
import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.component.chart.CurveChart
import tech.velvivan.focusnow.extension.bind
import tech.velvivan.focusnow.extension.onResume

class BrisaNoWorkActivity : FocusBaseActivity() {
    private val viewModel: HomeworkViewModel by viewModel()

    private val preferences by lazy { NamedPreferences.of(UserSession.currentUserId()) }

    private val defaultMinute by lazy { getDefaultMin() }

    private var addTimeCount: Int = 0

    private var duration: Long = 0

    override fun makeContentView(): View {
        val view = View.inflate(this, R.layout.activity_focus_homework, null)
        view.findViewById<View>(R.id.wear_icon).setOnClickListener {
            viewModel.pause()
            ContactGuideDialog(
                    this,
                    {
                        viewModel.start()
                    }
            ).apply {
                setOnDismissListener {
                    // Restarts when the dialog closes without its start callback having run.
                    if (!viewModel.isTaskStarted()) {
                        viewModel.start()
                    }
                }
                setOnShowListener {
                    trackAction("dialog_headbandWearIncorrect_show")
                }
            }.show()
            trackAction("wearError_introVedio")
        }
        view.findViewById<View>(R.id.bluetooth_icon).setOnClickListener {
            viewModel.pause()
            ContactGuideDialog(this, {
                viewModel.start()
            }).apply {
                show()
                setOnDismissListener {
                    if (!viewModel.isTaskStarted()) {
                        viewModel.start()
                    }
                }
            }
            trackAction("connectError_goConnect")
        }
        return view
    }

    override fun enableHeadbandReceiver() {
        // Collection is suspended while the activity is below STARTED.
        lifecycleScope.launchWhenStarted {
            viewModel.uiState.map { it.taskState }
                    .distinctUntilChanged { old, new ->
                        old.state == new.state
                    }
                    .filter { it.state == HeadbandSession.SessionState.Paused }
                    .filter { viewModel.isTaskStarted() }
                    .collect {
                        showPauseDialog()
                    }

        }

        // firstOrError takes only the first reminder that arrives while the task is started. Later
        // reminders are ignored. bind disposes the subscription on destroy.
        TaskNotificationCenter.requestNotification()
                .filter { viewModel.isTaskStarted() }
                .firstOrError()
                .subscribe { _ ->
                    viewModel.pause()
                    trackAction("fn2.5_task_reminderFinishDialog_show")
                    CompleteTaskDialogBuilder(this@BrisaNoWorkActivity)
                            .keepGoing {
                                trackAction("fn2.5_task_reminderFinishDialog_keep")
                                addTimeCount++
                                duration = (viewModel.getHomeworkScore() + addTimeCount * defaultMinute) * 60 * 1000L
                                // The bar is in seconds and covers only the newly added block,
                                // starting again from 0.
                                findViewById<SeekBar>(R.id.progress_bar).max = defaultMinute * 60
                                findViewById<SeekBar>(R.id.progress_bar).progress = 0
                                viewModel.addTime(defaultMinute * 60L * 1000)
                                viewModel.start()
                                findViewById<CurveChart>(R.id.chart).setDuration(duration / 1000)
                            }
                            .finish {
                                trackAction("fn2.5_task_reminderFinishDialog_finished")
                                stopTrainingNow()

                            }
                            .show()
                }
                .bind(this)

    }

    private fun stopTrainingNow() {

        // Unlike stopTraining, this merges the task before releasing the session.
        viewModel.mergeTask()

        viewModel.release()

        finish()
    }

    private fun showPauseDialog() {
        val dialog = showRestTimeDialog(this, {
            viewModel.start()
        }, {
            viewModel.start()
        })

        viewModel.pause()

        dialog.show()
    }

    override fun onStop() {
        super.onStop()
        // Pauses only a running task.
        if (viewModel.isTaskStarted().not()) return
        viewModel.pause()
    }

    override fun startIfNotFinished() {
        // Registers a new observer on each call. Each one restarts the session on every resume
        // until it is Done.
        onResume {
            if (viewModel.getState() != HeadbandSession.SessionState.Done)
                viewModel.start()
        }
    }

    private fun stopTraining() {

        viewModel.release()

        finish()
    }

    override fun onBackPressed() {
        // Back does not finish directly. It is routed through leaveMax.
        leaveMax.onNext(Any())
    }

    override fun exitImmediate() {
        trackAction(EVENT_EXIT_TASK)
        stopTraining()
    }

}
