/*
 * Shows a reward popup whose texts, star row and optional second reward row are set by callers
 * after construction, while a light image spins as long as the dialog is attached to a window.
 */
package tech.velvivan.focusnow.ui.dialog

import android.animation.ObjectAnimator
import android.app.Dialog
import android.content.Context
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import tech.velvivan.focusnow.R

class RewardDialog(context: Context) : Dialog(context, R.style.DialogTheme) {
    /**
     * Read at click time by both listener variants; init leaves it true, so a click dismisses
     * unless the caller sets it false.
     */
    var autoDismiss = false

    /**
     * Built on first attach, after setContentView, so the lookup finds the view; it turns 0 to 359
     * degrees every 8000 ms, endlessly, at constant speed.
     */
    private val rotation by lazy {
        ObjectAnimator
                .ofFloat(findViewById<ImageView>(R.id.iv_light), "rotation", 0f, 359f).apply {
                    repeatCount = ObjectAnimator.INFINITE
                    duration = 8000
                    interpolator = LinearInterpolator()
                }
    }

    init {
        setContentView(R.layout.focus_dialog_reward)
        findViewById<Button>(R.id.btn).setOnClickListener {
            if (autoDismiss) dismiss()
        }
        setCancelable(false)
        autoDismiss = true
    }

    fun buttonStr(str: CharSequence) {
        findViewById<Button>(R.id.btn).text = str
    }

    fun content(str: CharSequence) {
        findViewById<TextView>(R.id.tv_content).text = str
    }

    fun existStar(isExist: Boolean) {
        if (isExist) {
            findViewById<LinearLayout>(R.id.cs_container).visibility = View.VISIBLE
        } else {
            findViewById<LinearLayout>(R.id.cs_container).visibility = View.GONE
        }
    }

    /**
     * Replaces the init listener: the action runs first with this dialog, then dismissal follows
     * only if autoDismiss is still true, so the action can keep the dialog open.
     */
    fun onButtonClick(action: (Dialog) -> Unit) {
        // clear old click listener
        findViewById<Button>(R.id.btn).setOnClickListener {
            action(this)
            if (autoDismiss) dismiss()
        }
    }

    fun resetConin1Parms() {
        // The cast requires coin1 to sit directly in a ConstraintLayout; assigning the params back
        // makes the new bias take effect.
        val layoutParams = findViewById<ImageView>(R.id.coin1).layoutParams
        (layoutParams as ConstraintLayout.LayoutParams).horizontalBias = 0.459F
        findViewById<ImageView>(R.id.coin1).layoutParams = layoutParams
    }

    fun rewardStr1(str: CharSequence) {
        findViewById<TextView>(R.id.reward1).text = str
    }

    fun rewardStr2(str: CharSequence) {
        findViewById<TextView>(R.id.reward2).text = str
        findViewById<TextView>(R.id.reward2).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.coin2).visibility = View.VISIBLE
        findViewById<TextView>(R.id.title1).visibility = View.VISIBLE
        findViewById<TextView>(R.id.title2).visibility = View.VISIBLE
    }


    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        rotation.start()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        rotation.cancel()
    }
}
