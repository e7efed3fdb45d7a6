/*
 * Shows a full-screen dialog in which tapping the card grows it slightly, then shrinks it away and
 * closes the dialog. A listener on the card's Lottie animation reveals the animal and its text
 * once, near the halfway point, by starting cardAplification. The tap chain runs textAnimation,
 * whose end starts cardShrink, whose end dismisses the dialog. isOnAnimation blocks further taps
 * until the chain finishes.
 */
package tech.velvivan.focusnow.ui.dialog

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.WindowManager
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.airbnb.lottie.LottieAnimationView

import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.train.model.Resources

class UnlockAnimalDialog(context: Context) : Dialog(context, R.style.DialogTheme) {
    /**
     * Set on the first tap and cleared only when cardShrink ends, so taps during the chain are
     * ignored.
     */
    private var isOnAnimation = false
    /**
     * Built on the first tap, after setContentView, so the view lookups succeed. It leaves the
     * card at 1.1 scale, where cardShrink begins.
     */
    private val textAnimation by lazy {
        AnimatorSet().apply {
            playTogether(
                ObjectAnimator.ofFloat(findViewById<ConstraintLayout>(R.id.cl_card),
                    "scaleX",
                    1f,
                    1.1f).apply {
                    duration = 240
                    interpolator = DecelerateInterpolator()
                },
                ObjectAnimator.ofFloat(findViewById<ConstraintLayout>(R.id.cl_card),
                    "scaleY",
                    1f,
                    1.1f).apply {
                    duration = 240
                    interpolator = DecelerateInterpolator()
                }

            )
        }
    }

    /**
     * The CardShrinkAnimation instance is the lazy initializer. It is first accessed by
     * addListener in init, after setContentView, so that listener and every later start use the
     * same set.
     */
    private val cardShrink by lazy(CardShrinkAnimation(context, this))

    /**
     * Started only from the reveal listener. It grows rl from zero and slides ll_text up 50 px
     * while fading it in over 800 ms.
     */
    private val cardAplification by lazy {
        AnimatorSet().apply {
            playTogether(
                ObjectAnimator.ofFloat(findViewById<RelativeLayout>(R.id.rl),
                    "scaleX",
                    0f,
                    1f).apply {
                    duration = 800
                    interpolator = DecelerateInterpolator(2f)
                },
                ObjectAnimator.ofFloat(findViewById<RelativeLayout>(R.id.rl),
                    "scaleY",
                    0f,
                    1f).apply {
                    duration = 800
                    interpolator = DecelerateInterpolator(2f)
                },
                ObjectAnimator.ofFloat(findViewById<LinearLayout>(R.id.ll_text),
                    "translationY",
                    50f,
                    0f).apply {
                    duration = 800
                    interpolator = AccelerateDecelerateInterpolator()
                },
                ObjectAnimator.ofFloat(findViewById<LinearLayout>(R.id.ll_text),
                    "alpha",
                    0f,
                    1f).apply {
                    duration = 800
                    interpolator = AccelerateDecelerateInterpolator()
                }
            )
        }
    }

    init {
        setContentView(R.layout.dialog_unlock_animal)
        window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
        setCanceledOnTouchOutside(false)
        // mutate gives this view its own drawable, so setting it to white leaves other views
        // sharing the background unchanged. The cast throws ClassCastException unless the
        // background is a GradientDrawable.
        findViewById<View>(R.id.cycle).background.mutate().apply {
            this as GradientDrawable
            setColor(Color.parseColor("#FFFFFF"))
        }

        // Runs on every frame. The reveal happens only on a frame whose progress lies between 0.49
        // and 0.51, and only once, because it sets rl to VISIBLE.
        findViewById<LottieAnimationView>(R.id.card).addAnimatorUpdateListener {
            // Reveal the animal once the card animation is halfway through
            if (findViewById<RelativeLayout>(R.id.rl).visibility != View.VISIBLE &&
                findViewById<LottieAnimationView>(R.id.card).progress in 0.49..0.51) {
                findViewById<LottieAnimationView>(R.id.animal).playAnimation()
                findViewById<RelativeLayout>(R.id.rl).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.ll_text).visibility = View.VISIBLE
                cardAplification.start()
            }
        }
        // Hidden at start so the listener's visibility test can pass.
        findViewById<RelativeLayout>(R.id.rl).visibility = View.INVISIBLE
        findViewById<LinearLayout>(R.id.ll_text).visibility = View.INVISIBLE
        findViewById<ConstraintLayout>(R.id.cl_card).setOnClickListener {
            if (isOnAnimation) return@setOnClickListener
            isOnAnimation = true
            textAnimation.start()
            textAnimation.addListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animator: Animator) {
                }

                override fun onAnimationEnd(animator: Animator) {
                    cardShrink.start()
                }

                override fun onAnimationCancel(animator: Animator) {
                }

                override fun onAnimationStart(animator: Animator) {
                }
            })
        }
        cardShrink.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animator: Animator) {
            }

            // Dismiss, then reset the flag so a later showing accepts taps again.
            override fun onAnimationEnd(animator: Animator) {
                dismiss()
                isOnAnimation = false
            }

            override fun onAnimationCancel(animator: Animator) {
            }

            override fun onAnimationStart(animator: Animator) {
                // The cycle's alpha animator starts at 0, so it fades in instead of appearing at
                // once.
                findViewById<View>(R.id.cycle).visibility = View.VISIBLE
            }

        })
    }

    /**
     * Bind the resource
     */
    fun bindResource(resourceList: List<Resources>) {
        // Reads only index 1, so the list needs at least two entries or this throws
        // IndexOutOfBoundsException.
        findViewById<TextView>(R.id.tv_title_detail).text =
            context.getString(R.string.focus_planet_train_dialog_tips, resourceList[1].name)
        findViewById<TextView>(R.id.tv_sub_title).text = resourceList[1].name
        findViewById<TextView>(R.id.tv_info).text = resourceList[1].intro
    }

}
