/*
 * Shows a full-screen reward dialog whose content fades and slides in when it is attached to a
 * window; the animation is cancelled on detach. The store button dismisses in every case. Unless
 * AppConfig.isOverseas() is true, it first records an action and opens FocusMallActivity, while
 * the close icon only dismisses. After its first repeat, a Lottie animation is narrowed to a fixed
 * frame range. The store button's background drawable gets a fixed fill colour at construction.
 */
package tech.velvivan.focusnow.ui.dialog

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.Button
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.airbnb.lottie.LottieAnimationView
import app.common2.AppConfig
import app.reward.analytics.trackAction
import tech.velvivan.focusnow.mall.activity.FocusMallActivity
import tech.velvivan.focusnow.R

class FirstUseRewardDialog constructor(context: Context) : Dialog(context, R.style.DialogTheme) {

    /**
     * This is lazy so that findViewById runs after setContentView has inflated cl_container. Both
     * animators run together for 200 ms, moving the container up 30 px into place while its alpha
     * goes from 0 to 1.
     */
    private val anim: AnimatorSet by lazy {
        AnimatorSet().apply {
            playTogether(*arrayOf(
                ObjectAnimator.ofFloat(findViewById<ConstraintLayout>(R.id.cl_container), "translationY", 30f, 0f).apply {
                    duration = 200
                    interpolator = LinearInterpolator()
                },
                ObjectAnimator.ofFloat(findViewById<ConstraintLayout>(R.id.cl_container), "alpha", 0f, 1f).apply {
                    duration = 200
                    interpolator = LinearInterpolator()
                }
            ))
        }
    }

    init {
        setContentView(R.layout.dialog_first_use_reward_layout)
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        window?.setGravity(Gravity.TOP)
        findViewById<Button>(R.id.bt_go_store).setOnClickListener {
            if (!AppConfig.isOverseas()) {
                context.trackAction("fn2.5_index_dialog_goldCoin_mall")
                // A bare context here is the constructor parameter, which shadows the dialog's
                // own. This line takes Dialog.getContext() to build and start the intent.
                val dialogContext = this@FirstUseRewardDialog.context
                dialogContext.startActivity(Intent(dialogContext, FocusMallActivity::class.java))
            }
            dismiss()
        }

        findViewById<ImageView>(R.id.iv_close).setOnClickListener {
            dismiss()
        }

        findViewById<LottieAnimationView>(R.id.light).addAnimatorListener(object : Animator.AnimatorListener {
            // On the first repeat, the loop is limited to frames 12 to 125. The flag stops that
            // from being set again on later repeats.
            private var firstRepeat = true
            override fun onAnimationRepeat(animation: Animator) {
                if (firstRepeat) {
                    firstRepeat = false
                    findViewById<LottieAnimationView>(R.id.light).setMinFrame(12)
                    findViewById<LottieAnimationView>(R.id.light).setMaxFrame(125)
                }
            }

            override fun onAnimationEnd(animation: Animator) {
            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationStart(animation: Animator) {
            }

        })

        // The cast throws unless the button's background is a GradientDrawable; setColor then
        // replaces its fill.
        val bottomDrawable = findViewById<Button>(R.id.bt_go_store).background as GradientDrawable
        bottomDrawable.setColor(Color.parseColor("#FF4DC591"))
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        anim.start()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        anim.cancel()
    }
}
