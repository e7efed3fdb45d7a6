/*
 * Shows the result screen after a training session. onCreate reads today's score from the view
 * model's score map and the best and previous scores from the training plan. It ranks today's
 * score into one of three tiers, then initView fills in the views. The attention number rolls in,
 * and when that roll ends, playAnim fades in the tier's message and plays tier-specific Lottie
 * clips. The share button opens the share screen, and the info row opens an explanation dialog.
 * onDestroy stops every animation.
 */
package tech.velvivan.focusnow.ui.dialog

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Dialog
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView

import com.airbnb.lottie.LottieAnimationView

import tech.velvivan.focusnow.component.rolingtextview.strategy.Strategy

import org.koin.androidx.viewmodel.ext.android.viewModel

import tech.velvivan.focusnow.R
import app.common2.playLoop
import app.common2.playOnce
import app.reward.analytics.trackAction
import app.brisano.TrainShareViewModel as FocusTrainReportViewModel
import app.train.chain.formatOneDecimal
import app.util.EventTracker

import tech.velvivan.focusnow.base.BaseActivity
import tech.velvivan.focusnow.component.FocusNavigationBar
import tech.velvivan.focusnow.component.rolingtextview.RollingTextView
import tech.velvivan.focusnow.train.process.FocusTrainShareResultActivity

class TrainResultActivity : BaseActivity() {

    /**
     * The tier values double as indexes into copyList, so their order must match the string list
     * built in onCreate.
     */
    companion object {
        const val TYPE_EXCELLENT = 0
        const val TYPE_GOOD = 1
        const val TYPE_NORMAL = 2
    }

    private var type: Int = TYPE_NORMAL
    private val mViewModel: FocusTrainReportViewModel by viewModel()
    private var bestAttention: Float = 0f
    private var todayAttention: Float = 0f
    private var yesterdayAttention: Float = 0f
    private lateinit var copyList: ArrayList<Int>
    /**
     * Built on first access. Normally that is playAnim, but onDestroy also touches it. It shows
     * the copy text, slides it up 100px and fades it from transparent to opaque, both over one
     * second.
     */
    private val anim by lazy {
        AnimatorSet().apply {
            val tv = findViewById<AppCompatTextView>(R.id.copy)
            tv.visibility = View.VISIBLE
            val anim1 = ObjectAnimator.ofFloat(tv, "translationY", 100f, 0f).apply {
                duration = 1000
                interpolator = LinearInterpolator()
            }
            val anim2 = ObjectAnimator.ofFloat(tv, "alpha", 0f, 1f).apply {
                duration = 1000
                interpolator = LinearInterpolator()
            }
            playTogether(anim1, anim2)
        }
    }

    //全程专注
    //1.历史最佳
    //2.全程专注>历史最佳
    private fun determineType() {
        // Both comparisons are strict, so a tie falls through. For example, today 80, best 80 and
        // yesterday 75 gives TYPE_GOOD. Today equal to both best and yesterday gives TYPE_NORMAL.
        type = if (todayAttention > bestAttention) {
            TYPE_EXCELLENT
        } else if (todayAttention > yesterdayAttention) TYPE_GOOD else TYPE_NORMAL
    }

    private fun initView() {
        //字体
        findViewById<RollingTextView>(R.id.attention).typeface =
            Typeface.createFromAsset(assets, "fonts/Teko.ttf")
        //返回按钮
        findViewById<FocusNavigationBar>(R.id.nav_bar).apply {
            setLeftButtonVisibility(View.GONE)
            replaceRightButton(R.drawable.ic_share_white) { onShareClick(it) }
        }

        findViewById<FocusNavigationBar>(R.id.nav_bar).replaceLeftButton(R.drawable.btn_back) {
            onBackClick(it)
        }


        //全程专注
        val attention = findViewById<RollingTextView>(R.id.attention).apply {
            //设置滚动动画时间
            this.animationDuration = 1000L
            //设置字符滚动策略
            this.charStrategy = Strategy.NormalAnimation()
            //设置滚动字符范围  范围内的字符才会滚动 其余字符会直接显示
            this.addCharOrder("0123456789")

            // The tier animations only start once the number has finished rolling, so the result
            // is on screen before the celebration plays.
            this.addAnimatorListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    playAnim()
                }
            })
        }
        // Rounds to one decimal, so 82.46 shows as "82.5". Only the digits are in the char order,
        // so the decimal point appears without rolling.
        attention.text = String.format("%.1f", todayAttention)

        findViewById<AppCompatTextView>(R.id.copy).apply {
            // The tier picks the message, so TYPE_GOOD (1) shows train_result_tip2.
            this.setText(resources.getString(copyList[type]))
        }

        //历史最佳
        findViewById<TextView>(R.id.tv_best_attention).let {
            // This re-reads the plan instead of using bestAttention. If there is no plan, it shows
            // 0.
            it.text = (mViewModel.getTrainPlan()?.bestAttention ?: 0f).formatOneDecimal()
        }

        //昨日表现
        findViewById<TextView>(R.id.tv_yesterday_attention).let {
            it.text = (mViewModel.getTrainPlan()?.lastAttention ?: 0f).formatOneDecimal()
        }

        //专注度说明弹窗
        findViewById<LinearLayout>(R.id.ll_attention_info).let {
            it.setOnClickListener {
                onAttentionInfoClick(it)
            }
        }
    }

    private fun onShareClick(view: View) {
        trackAction(
            this@TrainResultActivity,
            "fn2.5_train_trainingFinish_socialContactShare"
        )
        startActivity(Intent(this, FocusTrainShareResultActivity::class.java))

    }

    private fun onBackClick(view: View) {
        finish()
    }

    private fun onAttentionInfoClick(view: View) {
        // Outside touches and the back key are both disabled, so only the dialog's button can
        // close it.
        val dialog = Dialog(this, R.style.DialogTheme)
        dialog.setContentView(R.layout.focus_dialog_acttention_introduce)
        dialog.setCanceledOnTouchOutside(false)
        dialog.setCancelable(false)

        val okButton = dialog.findViewById<TextView>(R.id.btn_go)
        okButton.setOnClickListener { onDialogButtonClick(dialog, it) }

        // Event 1 marks the dialog opening, and event 2 in onDialogButtonClick marks it closing.
        EventTracker.track(1)
        dialog.show()
    }

    private fun onDialogButtonClick(dialog: Dialog, view: View) {
        EventTracker.track(2)
        dialog.dismiss()
    }

    /**
     * Each view gets its clip for the current tier before any playback starts. The top confetti
     * clip is the same for all three tiers.
     */
    private fun playAnim() {
        anim.start()
        when (type) {
            TYPE_EXCELLENT -> {
                findViewById<LottieAnimationView>(R.id.light)
                    .apply { setAnimation(R.raw.light_train_excellent_result) }
                findViewById<LottieAnimationView>(R.id.colored_floc_top)
                    .apply { setAnimation(R.raw.colored_floc_top) }
                findViewById<LottieAnimationView>(R.id.cup)
                    .apply { setAnimation(R.raw.cup_excellent) }
            }

            TYPE_GOOD -> {
                findViewById<LottieAnimationView>(R.id.light)
                    .apply { setAnimation(R.raw.light_train_good_result) }
                findViewById<LottieAnimationView>(R.id.colored_floc_top)
                    .apply { setAnimation(R.raw.colored_floc_top) }
                findViewById<LottieAnimationView>(R.id.cup)
                    .apply { setAnimation(R.raw.cup_good) }
            }

            TYPE_NORMAL -> {
                findViewById<LottieAnimationView>(R.id.light)
                    .apply { setAnimation(R.raw.light_normal_train_result) }
                findViewById<LottieAnimationView>(R.id.colored_floc_top)
                    .apply { setAnimation(R.raw.colored_floc_top) }
                findViewById<LottieAnimationView>(R.id.cup)
                    .apply { setAnimation(R.raw.cup_normal) }
            }
        }


        // The light plays frames 0 to 15 once, then loops frames 16 to 125.
        findViewById<LottieAnimationView>(R.id.light).playOnce(0, 15) {
            findViewById<LottieAnimationView>(R.id.light).playLoop(16, 125)
        }

        // The cup waits until the confetti's opening frames 0 to 7 finish. Then the cup plays and
        // the confetti loops frames 8 to 75.
        findViewById<LottieAnimationView>(R.id.colored_floc_top).playOnce(0, 7) {
            findViewById<LottieAnimationView>(R.id.cup).playAnimation()
            findViewById<LottieAnimationView>(R.id.colored_floc_top).playLoop(8, 75)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_train_result)

        // If the map has no entry for today's key, the score becomes 0 and displays as "0.0".
        todayAttention = mViewModel.getAttenScores()[R.string.today_atten] ?: 0f
        bestAttention = mViewModel.getTrainPlan()?.bestAttention ?: 0f
        yesterdayAttention = mViewModel.getTrainPlan()?.lastAttention ?: 0f

        // The entries are in tier order: excellent, good, normal.
        copyList = arrayListOf(
            R.string.train_result_tip1,
            R.string.train_result_tip2,
            R.string.train_result_tip3,
        )

        // determineType must run before initView, because initView indexes copyList by type.
        determineType()
        initView()
    }

    override fun onInitData() {

    }

    /**
     * Cancels the text animator and all four Lottie views, including colored_floc_bot, which
     * playAnim never starts. This stops the looping clips when the screen is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        anim.cancel()
        findViewById<LottieAnimationView>(R.id.light).cancelAnimation()
        findViewById<LottieAnimationView>(R.id.cup).cancelAnimation()
        findViewById<LottieAnimationView>(R.id.colored_floc_top).cancelAnimation()
        findViewById<LottieAnimationView>(R.id.colored_floc_bot).cancelAnimation()
    }
}
