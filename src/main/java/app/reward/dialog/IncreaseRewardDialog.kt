/*
 * Shows a full-screen reward dialog with a curve drawn from the given pairs and a line of text
 * that includes the user's nickname. Content is set up in the initializer. When the dialog is
 * attached, the container cl slides up from 400dp below while fading in over 200 ms, and the
 * animation is cancelled on detach. Both the close icon and the start button only dismiss.
 */
package app.reward.dialog

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.WindowManager
import android.view.animation.LinearInterpolator
import app.android.ui.DensityUtils
import app.di.UserSession
import kotlinx.android.synthetic.main.dialog_increas_reward.*
import tech.velvivan.focusnow.R

class IncreaseRewardDialog(
    context: Context,
    list: List<Pair<Int, Double>>,
) : Dialog(context, R.style.DialogTheme) {

    init {
        setContentView(R.layout.dialog_increas_reward)
        window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
        setCanceledOnTouchOutside(false)
        // Requires the button background to be a GradientDrawable; the cast fails for any other
        // drawable type.
        val drawable = btn_start_train.background as GradientDrawable
        drawable.setColor(Color.parseColor("#FF4DC591"))

        curve.setValue(list)
        curve.startAnim()

        iv_close.setOnClickListener {
            dismiss()
        }

        btn_start_train.setOnClickListener {
            dismiss()
        }

        val userInfo = UserSession.getUserInfo()
        val nickname = userInfo?.nickname

        // A missing user or nickname becomes an empty string in the formatted text.
        tv_desc.text = context.getString(R.string.focus_train_daily_process_tip2,nickname ?: "")
    }

    /**
     * Built on first attach; both animators share duration and interpolator, so they play in step.
     */
    private val animatorSet: AnimatorSet by lazy {
        AnimatorSet().apply {
            val animator1 = ObjectAnimator.ofFloat(
                cl, "translationY", DensityUtils.dpToPx(400f), 0f
            ).apply {
                duration = 200
                interpolator = LinearInterpolator()
            }
            val animator2 = ObjectAnimator.ofFloat(
                cl,"alpha",0f, 1f
            ).apply {
                duration = 200
                interpolator = LinearInterpolator()
            }
            playTogether(animator1,animator2)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        animatorSet.start()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        animatorSet.cancel()
    }

}
