/*
 * Today's focus target screen shows yesterday's attention score and the historical best, both read
 * from the train plan repository. Yesterday's score is shown with a rolling digit animation. The
 * shared step card is filled with homework content, and its extra group is hidden. The start
 * button moves on to homework settings only when the view model reports a training in progress
 * with exactly three items done. Back presses are caught and answered with a confirmation dialog
 * instead of closing the screen.
 */
package tech.velvivan.focusnow.train.process

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group

import tech.velvivan.focusnow.component.rolingtextview.strategy.Strategy

import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel

import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.base.BaseActivity
import tech.velvivan.focusnow.component.FocusNavigationBar
import tech.velvivan.focusnow.component.rolingtextview.RollingTextView
import app.domain.repository.TrainPlanRepository
import tech.velvivan.focusnow.homework.activity.HomeWorkSettingActivity
import tech.velvivan.focusnow.main.MainActivity
import app.brisano.TrainShareViewModel as FocusTrainReportViewModel
import app.train.chain.formatOneDecimal
import tech.velvivan.focusnow.ui.dialog.CommonDialog
import tech.velvivan.focusnow.ui.widget.TekoTextView
import app.android.ui.DensityUtils

/**
 * 今日专注目标
 */
class FocusTrainTodayTargetActivity : BaseActivity() {

    private val mViewModel: FocusTrainReportViewModel by viewModel()

    private val trainPlanRepository: TrainPlanRepository by inject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.focus_train_today_target)
        findViewById<FocusNavigationBar>(R.id.nav_bar).replaceLeftButton(R.drawable.ic_back_home_black, ::onBackNavClick)
        val tvYesterday = findViewById<RollingTextView>(R.id.tv_yesterday_focus)
        tvYesterday.animationDuration = 1000
        tvYesterday.addCharOrder("0123456789")
        tvYesterday.charStrategy = Strategy.NormalAnimation()
        // A missing plan or score falls back to 0, which shows as 0.0.
        val lastAttention: Float = trainPlanRepository.trainPlan?.lastAttention ?: 0f
        tvYesterday.text = String.format("%.1f", lastAttention)

        val params =
            findViewById<View>(R.id.cs_container).layoutParams as ConstraintLayout.LayoutParams
        // The margin is given in dp and converted to pixels for this device.
        params.rightMargin = DensityUtils.dpToPx(this, 15f).toInt()
        findViewById<TekoTextView>(R.id.tv_index).text = "04"
        findViewById<TextView>(R.id.tv_title).text = getString(R.string.focus_effic_homework)
        findViewById<TextView>(R.id.tv_minutes).text = getString(R.string.focus_homework_tip26)
        findViewById<ImageView>(R.id.iv_guide).setBackgroundResource(R.drawable.bg_guide_homework)
        // The best-score line is only set when a plan with a best score exists; otherwise the
        // layout's own text stays.
        trainPlanRepository.trainPlan?.bestAttention?.let {
            findViewById<TextView>(R.id.tv_his_best).text =
                getString(R.string.focus_train_evaluate_tip4, it.formatOneDecimal())
        }
        val group = findViewById<Group>(R.id.group)
        group.visibility = View.GONE
        findViewById<TextView>(R.id.btn_start).setOnClickListener(::onStartClick)
    }

    private fun onBackNavClick(v: View) {
        finish()
    }

    private fun onStartClick(v: View) {
        // If either check fails, the tap does nothing and the user stays here.
        if (mViewModel.isTrainInProgress() && mViewModel.countCompletedItems() == 3) {
            // The repository's current train item is updated before the homework settings screen
            // starts.
            trainPlanRepository.updateCurrentTrainItem()
            startActivity(
                Intent(
                    this,
                    HomeWorkSettingActivity::class.java
                )
            )
            // Finishing removes this screen from the back stack, so Back from homework settings
            // won't return here.
            finish()
        }
    }

    /**
     * Super is not called, so Back never closes the screen directly; only the dialog's confirm
     * button leaves, by starting the main screen.
     */
    override fun onBackPressed() {

        CommonDialog(this).apply {
            setContentRes(R.string.train_dialog_self_evaluate_tips2)
            setLeftButtonRes(R.string.confirm) {
                startActivity(Intent(this@FocusTrainTodayTargetActivity, MainActivity::class.java))
            }
            setRightButtonRes(R.string.train_dialog_cancel_quit) {
                dismiss()
            }
        }.run {
            // This skips showing the dialog when the activity is already finishing, so no window
            // is attached to a closing screen.
            if (!isFinishing) {
                show()
            }
        }
    }

    /**
     * Everything is set up in onCreate, so there is nothing extra to load here.
     */
    override fun onInitData() {
    }
}
