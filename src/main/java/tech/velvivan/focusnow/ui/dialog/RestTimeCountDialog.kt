/*
 * Shows a full-screen countdown of TOTAL_TIME ms that updates tv_time once a second as mm:ss. When
 * the timer ends, the caller's action runs and the dialog dismisses. Tapping tv_skip does the same
 * earlier, cancelling the timer first, but it responds only after setSkipAction has been called.
 */
package tech.velvivan.focusnow.ui.dialog

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.os.CountDownTimer
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
import java.util.concurrent.TimeUnit
import tech.velvivan.focusnow.R

class RestTimeCountDialog(context: Context) : Dialog(context, R.style.DialogTheme) {

    private var countDownTimer: CountDownTimer? = null

    init {
        setContentView(R.layout.focus_dialog_home_work_rest_layou)
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        window?.setGravity(Gravity.CENTER)
    }

    fun setSkipAction(action: () -> Unit) {
        findViewById<TextView>(R.id.tv_skip).setOnClickListener {
            countDownTimer?.cancel()
            action()
            dismiss()
        }
    }

    fun starTimeCount(action: () -> Unit) {
        countDownTimer = object : CountDownTimer(TOTAL_TIME.toLong(), 1000) {
            @SuppressLint("DefaultLocale")
            override fun onTick(millisUntilFinished: Long) {
                // Seconds are the total seconds minus whole minutes: with 95000 ms left, minutes
                // are 1 and seconds are 95 - 60 = 35, shown as 01:35.
                findViewById<TextView>(R.id.tv_time).text = String.format(
                    "%02d:%02d",
                    TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished),
                    TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished))
                )
            }

            override fun onFinish() {
                action()
                dismiss()
            }
        }
        countDownTimer?.start()
    }

    companion object {
        /**
         * Two minutes, 120000 ms.
         */
        const val TOTAL_TIME = 2 * 60 * 1000
    }
}
