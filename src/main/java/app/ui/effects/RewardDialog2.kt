/*
 * Shows a full-screen, non-cancelable reward dialog whose images and texts are chosen by type in
 * the constructor. While attached to a window it spins a light image endlessly. The add-up button
 * runs a caller-supplied callback and then closes the dialog only while the ready flag is true,
 * which init sets and setReady can clear.
 */
package app.ui.effects

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.app.Dialog
import android.content.Context
import android.view.View
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.animation.LinearInterpolator
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import app.di.ViewProvider
import tech.velvivan.focusnow.FocusApp
import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.utility.SpanUtils

internal class RewardDialog2 constructor(
    context: Context,
    type: Int,
    count: Int
) : Dialog(context, R.style.DialogTheme), ViewProvider {

    /**
     * This getter looks up the add-up button on each access, so it is only valid after
     * setContentView in init.
     */
    override val view: View get() = findViewById<Button>(R.id.btn_add_up)

    var type: Int = 0
    val isReady: Boolean
        get() = ready

    private var ready = false

    /**
     * The animator is lazy so the image lookup happens after the layout is set. It makes one full
     * turn every 8 seconds, at constant speed, repeating forever.
     */
    private val rotateAnimator by lazy {
        ObjectAnimator.ofFloat(findViewById<ImageView>(R.id.iv_light), "rotation", 0f, 359f).apply {
            repeatCount = ValueAnimator.INFINITE
            duration = 8000
            interpolator = LinearInterpolator()
        }
    }

    init {
        this.type = type
        // The layout must be set before any findViewById below, or the lookups find nothing.
        setContentView(R.layout.home_work_dialog_reward)
        window?.setLayout(MATCH_PARENT, MATCH_PARENT)
        setCancelable(false)

        // Type values other than these two leave the layout's default images and texts.
        when (type) {
            RewardDialog2.TYPE_SCORE -> {
                findViewById<ImageView>(R.id.iv_top_pic_first).visibility = VISIBLE
                findViewById<ImageView>(R.id.iv_top_pic_second).visibility = INVISIBLE
                // The title is the count wrapped between two localised fragments, each styled at
                // font size 20.
                findViewById<TextView>(R.id.tv_title).text = SpanUtils()
                    .append(FocusApp.instance.getString(R.string.homework_tip50))
                    .setFontSize(20, true)
                    .append("$count")
                    .append(FocusApp.instance.getString(R.string.homework_tip51))
                    .setFontSize(20, true)
                    .create()
                findViewById<TextView>(R.id.tv_add_up_desc).text = String.format(FocusApp.instance.getString(R.string.homework_tip48), count)
            }
            RewardDialog2.TYPE_ACHIEVEMENT -> {
                findViewById<ImageView>(R.id.iv_top_pic_first).visibility = INVISIBLE
                findViewById<ImageView>(R.id.iv_top_pic_second).visibility = VISIBLE
                findViewById<TextView>(R.id.tv_title).text = ""
                findViewById<TextView>(R.id.tv_add_up_desc).text = FocusApp.instance.getString(R.string.homework_tip49)
            }
        }
        // ready is true by default once construction ends; a caller can clear it with setReady to
        // keep the dialog open after a click.
        ready = true
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Starting here and cancelling on detach ties the endless rotation to the dialog's time on
        // screen.
        rotateAnimator.start()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        rotateAnimator.cancel()
    }

    fun setReady(ready: Boolean) {
        this.ready = ready
    }

    fun setRewardText(text: CharSequence) {
        findViewById<TextView>(R.id.reward1).text = "+$text"
    }

    fun setAddUpClickListener(onClickListener: (Dialog) -> Unit) {
        findViewById<Button>(R.id.btn_add_up).let {
            // Any earlier listener is replaced. The callback runs before the ready check, so it
            // can call setReady(false) to veto the dismiss.
            it.setOnClickListener {
                onClickListener.invoke(this@RewardDialog2)
                if (isReady) dismiss()
            }
        }
    }

    companion object {
        const val TYPE_SCORE = 1
        const val TYPE_ACHIEVEMENT = 2
    }

}
