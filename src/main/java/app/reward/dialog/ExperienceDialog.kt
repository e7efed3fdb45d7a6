/*
 * Shows a titled dialog with one confirm button that only dismisses by default. setConfirmAction
 * swaps that listener for one that runs the caller's action, dismisses, then records a tracking
 * event.
 */
package app.reward.dialog

import android.app.Dialog
import android.content.Context
import android.view.View
import app.util.EventTracker
import kotlinx.android.synthetic.main.focus_common_experience_dialog.*
import tech.velvivan.focusnow.R

class ExperienceDialog(titleName: String, confirmName: String, context: Context)
    : Dialog(context, R.style.DialogTheme) {

    init {
        setContentView(R.layout.focus_common_experience_dialog)
        tv_title.text = titleName
        qbt_confirm.text = confirmName
        qbt_confirm.setOnClickListener(this::onCloseClick)
    }

    private fun onCloseClick(v: View) = dismiss()

    fun setConfirmAction(action: () -> Unit) {
        // This replaces the plain dismiss listener from init, so the caller's action always runs
        // before the dialog closes.
        qbt_confirm.setOnClickListener {
            action()
            dismiss()
            EventTracker.track(2)
        }
    }
}
