/*
 * Drives a training-plan home screen: onViewCreated registers with EventBus, fills the header,
 * starts view model preloads and wires click handlers, and onResume refreshes plan data and
 * redraws plan state, progress and banner. Starting training, the task action and the quit
 * dialog's confirm button all run one shared ChainCaseManager through ChainCaseUtils.runChain.
 * EventBus subscriptions reload the exp card or show a finish prompt. Registration in
 * onViewCreated is paired with unregistration in onDestroyView, and views are looked up by id on
 * each use instead of being cached.
 */
package app.train.chain

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatImageView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import app.base.BaseFragment
import app.common2.AppConfig
import app.common2.setThrottledClick
import app.di.LocalRecordManager
import app.domain.repository.ActiveEventRepository
import app.domain.repository.TrainPlanRepository
import app.event.ui.applyState
import app.brisano.BrisaNoViewModel
import app.brisano.TrainShareViewModel
import app.headband.HeadbandManager
import app.media.player.ErrorHandler
import tech.velvivan.focusnow.domain.model.event.ActiveEventCreatedEvent as CodeInputEvent
import app.model.holder.PlaceholderB as TrainingFinishedEvent
import app.reward.analytics.trackAction
import app.reward.dialog.FinishFindMoreDialog
import com.qmuiteam.qmui.widget.roundwidget.QMUIRoundButton
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.koin.android.ext.android.getKoin
import org.koin.androidx.viewmodel.ext.android.viewModel
import timber.log.Timber
import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.evaluation.activity.FocusEvaluationActivity
import tech.velvivan.focusnow.planet.activity.FocusPlanetMailActivity
import tech.velvivan.focusnow.planet.activity.PlanetEnergyActivity
import tech.velvivan.focusnow.train.activity.FocusTrainAllCourseActivity
import tech.velvivan.focusnow.train.activity.FocusTrainHistoryActivity
import tech.velvivan.focusnow.ui.dialog.CommonDialog
import tech.velvivan.focusnow.ui.widget.DailyTrainProgressView
import tech.velvivan.focusnow.ui.widget.HomeExpView
import tech.velvivan.focusnow.ui.widget.HomeTrainConstraintLayout
import tech.velvivan.focusnow.ui.widget.TrainProgressView
import tech.velvivan.focusnow.ui.widget.TrainTaskView
import tech.velvivan.fusi.sdk.ktx.HeadbandStatus

class TrainTaskPlanFragment : BaseFragment() {

    /**
     * Despite its name, this is a TrainPlanRepository taken from Koin. LazyThreadSafetyMode.NONE
     * drops locking, so first access has to stay on one thread; fragment callbacks and the
     * main-dispatched lifecycleScope satisfy that.
     */
    private val planViewModel by lazy(LazyThreadSafetyMode.NONE) {
        getKoin().get<TrainPlanRepository>()
    }
    private val trainDataService by lazy(LazyThreadSafetyMode.NONE) {
        getKoin().get<ActiveEventRepository>()
    }

    private val progressViewModel: TrainShareViewModel by viewModel()
    /**
     * Only loadTaskProgress writes this, setting it to true when plan status is 1; nothing here
     * sets it back to false.
     */
    var planActivated = false
    /**
     * Called at the start of every onResume, before plan state is read again.
     */
    private fun refreshPlan() {
        planViewModel.clearLastEegData()
    }

    private val taskViewModel: BrisaNoViewModel by viewModel()

    private fun bindViewModels() {
        taskViewModel.preLoadVideo()
        progressViewModel.updateAttenScores()
    }

    override fun onFirstLaunch() {

    }

    override fun getLayoutId() = R.layout.focus_fragment_train_plan_layout

    private fun loadExpCard() {
        // Tied to the view lifecycle, so the coroutine is cancelled when the view is destroyed. A
        // null stage returns early and leaves the card's visibility as it was.
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val data = trainDataService.getStage() ?: return@launch
                if (!data.expired) {
                    requireView().findViewById<HomeExpView>(R.id.homeExp).visibility = View.VISIBLE
                    requireView().findViewById<HomeExpView>(R.id.homeExp).showView(data)
                } else {
                    requireView().findViewById<HomeExpView>(R.id.homeExp).visibility = View.GONE
                }
            } catch (e: Exception) {
                val info = ErrorHandler.toErrorInfo(e)
                Timber.d("ExpCode:${info.exceptionCode}")
                // Only a 500 whose message contains this code hides the card. Any other failure is
                // logged and leaves visibility untouched.
                if (info.exceptionCode == 500 && info.errorMessage.contains("70010005")) {
                    //该错误码时隐藏
                    requireView().findViewById<HomeExpView>(R.id.homeExp).visibility = View.GONE
                }
            }
        }
    }

    /**
     * Built once on first use, with the cases added in this order. The same instance is reused by
     * startTraining, onTaskAction and the quit dialog.
     */
    private val actionRegistry by lazy {
        ChainCaseManager().apply {
            addCase(TaskDoneToastCase())
            addCase(PlanUploadChain())
            addCase(HomeworkOrTrainCase())
        }
    }

    private fun loadTaskProgress() {
        // UNDISPATCHED runs the body at once up to the first suspension, so if shouldEvaluation
        // does not suspend, the state is applied before onResume continues.
        viewLifecycleOwner.lifecycleScope.launch(start = CoroutineStart.UNDISPATCHED) {
            val shouldEvaluate = planViewModel.shouldEvaluation()
            requireView().findViewById<HomeTrainConstraintLayout>(R.id.container).apply {
                // Maps to a state: evaluation needed gives 3; otherwise plan status 1 gives 1,
                // status 2 gives 2. A null plan or any other status applies nothing, so the
                // previous state stays shown.
                if (shouldEvaluate) {
                    applyState(3, this)
                } else {
                    if (planViewModel.trainPlan?.status == 1) {
                        planActivated = true
                        applyState(1, this)
                        return@launch
                    }
                    if (planViewModel.trainPlan?.status == 2) {
                        applyState(2, this)
                    }
                }
            }
        }
    }

    private fun bindHeader() {
        requireView().findViewById<TextView>(R.id.tv_nickname).text = buildGreeting()
        requireView().findViewById<TextView>(R.id.tv_name).text = buildGreeting()

        if (AppConfig.isOverseas()) {
            requireView().findViewById<TextView>(R.id.tv_obtain_plan_title).textSize = 16f
        }
        requireView().findViewById<TextView>(R.id.tv_obtain_plan_tip)
            .text = getTrainTip()
        (activity as? ViewSource)?.getView()?.apply {
            visibility = View.VISIBLE
        }
        requireView().findViewById<View>(R.id.nav_bar).visibility = View.GONE
        loadExpCard()
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
        // EventBus throws if the same subscriber registers twice, so this must stay paired with
        // the unregister in onDestroyView.
        EventBus.getDefault().register(this)
        bindHeader()
        bindViewModels()

        requireView().findViewById<TextView>(R.id.tv_get_plan).setOnClickListener {
            openEvaluation(it)
        }
        val anotherTask = requireView().findViewById<View>(R.id.tv_other_task)
        anotherTask.setThrottledClick {
            requireContext().trackAction("fn2.5_index_moreCourse")
            context?.startActivity(Intent(context, FocusTrainAllCourseActivity::class.java))
        }
        requireView().findViewById<DailyTrainProgressView>(R.id.tv_training_ent)
            .setOnClickListener { startTraining(it) }
        requireView().findViewById<AppCompatImageView>(R.id.iv_banner)
            .setOnClickListener { onBannerClick(it) }
        requireView().findViewById<TrainTaskView>(R.id.train_task)
            .setAction { onTaskAction() }

        requireView().findViewById<QMUIRoundButton>(R.id.tv_report_his)
            .setOnClickListener {
                openReportHistory(it)
            }
        // The headband status icon shows only when the user's hardware has a non-blank deviceId; a
        // null hardware counts as blank.
        taskViewModel.userInfoData.observe(viewLifecycleOwner, Observer {
            requireView().findViewById<HomeTrainConstraintLayout>(R.id.container)
                .findViewById<View>(R.id.iv_headband_status).visibility = if (it.hardware?.deviceId.isNullOrBlank()) View.GONE else View.VISIBLE
        })
        requireView().findViewById<HomeTrainConstraintLayout>(R.id.container)
            .onHeadbandIconClick = {

                val status = HeadbandManager.connectedStatus
                var bluetoothTips: CharSequence
                var navigateToMyHeadband = false
                when (status) {
                    // An empty tip means no toast for NO_CONTACT.
                    HeadbandStatus.NO_CONTACT -> bluetoothTips = ""
                    // Only these two states set the navigate flag.
                    HeadbandStatus.DISCONNECTED, HeadbandStatus.CONNECTING -> {
                        bluetoothTips = getString(R.string.headband_disconnected_status_hint)
                        navigateToMyHeadband = true
                    }
                    else -> {
                        // Any other status picks a tip by streaming state: streaming shows the
                        // low-power hint, not streaming shows the contacted hint.
                        bluetoothTips = if (HeadbandManager.isStreaming) {
                            getString(R.string.headband_low_power_status_hint)
                        } else {
                            getString(R.string.headband_contacted_status_hint)
                        }
                    }
                }
                if (bluetoothTips.isNotEmpty()) {
                    Toast.makeText(requireContext(), bluetoothTips, Toast.LENGTH_SHORT).show()
                }
                if (navigateToMyHeadband) {
                    // Uses the fragment's lifecycleScope rather than the view's, so the delay
                    // outlives a destroyed view until the fragment itself is destroyed.
                    lifecycleScope.launch {
                        //仅延时，之后无其它操作
                        delay(2000)
                    }
                }
            }
    }

    private fun openEvaluation(view: View) {
        requireContext().let {
            it.startActivity(Intent(it, FocusEvaluationActivity::class.java))
        }


    }

    private fun startTraining(view: View) {
        context?.trackAction("fn2.5_index_starTraining")
        ChainCaseUtils.runChain(actionRegistry, this.requireActivity())
    }


    private fun onBannerClick(view: View) {
        // The stored flag decides the route: a user who has entered before goes straight to the
        // energy screen.
        val hasEnterPlanetBefore = getUserPrefs().getBoolean("planet_has_entered", false)
        if (hasEnterPlanetBefore) {
            context?.startActivity(Intent(context, PlanetEnergyActivity::class.java))
        } else if (!hasEnterPlanetBefore) {
            planViewModel.planInstance?.let {
                // A plan instance with status 0 shows the quit dialog and returns, so the mail
                // activity is not opened. A null instance falls through to it.
                if (it.status == 0) return showQuitDialog()
            }
            context?.startActivity(Intent(context, FocusPlanetMailActivity::class.java))
        }
    }

    private fun openReportHistory(view: View) {
        // Uploads local records before the history screen opens.
        LocalRecordManager.uploadRecord()
        context?.trackAction("fn2.5_index_reportRecord")
        context?.startActivity(Intent(context, FocusTrainHistoryActivity::class.java))
    }

    private fun onTaskAction() {
        ChainCaseUtils.runChain(actionRegistry, this.requireActivity())
    }

    private fun showHeadbandPrompt() {
        // Shows the dialog only once progress is complete. Its first callback clicks
        // tv_other_task, reusing that view's throttled handler to open the course list; the second
        // callback does nothing.
        if (progressViewModel.isComplete)
            FinishFindMoreDialog(requireContext(), {
                requireView().findViewById<TextView>(R.id.tv_other_task).performClick()
            }, {

            }).show()
    }

    private fun showQuitDialog() {
        val commonDialog: CommonDialog = CommonDialog(this.requireContext())
        commonDialog.setContentRes(R.string.focus_train_report_tip72)
        // Confirming runs the same action chain as starting training.
        commonDialog.setLeftButtonRes(R.string.confirm) {
            ChainCaseUtils.runChain(actionRegistry, requireActivity())
        }
        commonDialog.setRightButtonRes(R.string.train_dialog_cancel_quit) { commonDialog.dismiss() }
        commonDialog.show()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Balances the registration in onViewCreated and releases the task model's plan resources
        // together with the view.
        EventBus.getDefault().unregister(this)
        taskViewModel.planModel.release()
    }

    override fun onResume() {
        super.onResume()
        refreshPlan()
        loadTaskProgress()
        // The training entry is selected only while no plan update is in progress.
        requireView().findViewById<DailyTrainProgressView>(R.id.tv_training_ent).isSelected = planViewModel.updateInProgress.not()
        // Progress is drawn only when a train plan exists; otherwise the view keeps what it last
        // showed.
        planViewModel.trainPlan?.let {
            requireView().findViewById<TrainProgressView>(R.id.trainProgressView).setProgressFacade(it)
        }
        requireView().findViewById<TrainTaskView>(R.id.train_task)
            .setProgress(progressViewModel.countCompletedItems())
        // Inside the coroutine, the banner load comes before the unlock animation dialog, so the
        // dialog is shown only after loadBanner returns.
        viewLifecycleOwner.lifecycleScope.launch {
            loadBanner(getBannerUrl(), requireView().findViewById(R.id.iv_banner))
            this@TrainTaskPlanFragment.showUnlockAnimDialog()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onCodeInputed(activeEvent: CodeInputEvent) {
        // EventBus delivers on the main thread here. The check skips work once the fragment's
        // lifecycle has reached DESTROYED.
        if (lifecycle.currentState != Lifecycle.State.DESTROYED) {
            loadExpCard()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onTodayTrainingFinished(ignoreEvent: TrainingFinishedEvent) {
        // Same guard as above: the finish prompt is skipped once the fragment's lifecycle is
        // DESTROYED.
        if (lifecycle.currentState != Lifecycle.State.DESTROYED) {
            showHeadbandPrompt()
        }
    }
}
