/*
 * Presents a confirm-or-cancel dialog and reports the answer. Confirm tracks an action, dismisses,
 * then runs nextAction. Cancel runs the optional cancelAction, tracks, then dismisses. Any
 * dismissal also tracks event 2 through the dismiss listener.
 */
package app.reward.dialog

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import app.reward.analytics.trackAction
import app.util.EventTracker
import tech.velvivan.focusnow.R

class UpgradeTrainingDialog(
    context: Context,
    val cancelAction: (() -> Unit)? = null,
    val nextAction: () -> Unit
) : Dialog(context, R.style.DialogTheme) {

    init {
        setContentView(R.layout.focus_dialog_upgrade_training)
        // Outside touches cannot close the dialog, so it ends only through a button or a back
        // press.
        setCanceledOnTouchOutside(false)
        setOnDismissListener {
            onDismissed(it)
        }
        findViewById<TextView>(R.id.tv_cancel).setOnClickListener {
            onCancelClicked(this@UpgradeTrainingDialog, context, it)
        }
        findViewById<TextView>(R.id.tv_confirm).setOnClickListener {
            onConfirmClicked(context, this@UpgradeTrainingDialog, it)
        }
    }

    companion object {
        private fun onDismissed(di: DialogInterface) {
            EventTracker.instance.track(2)
        }

        private fun onCancelClicked(dialog: UpgradeTrainingDialog, context: Context, view: View) {
            // cancelAction defaults to null, so without one the cancel button only tracks and
            // dismisses.
            dialog.cancelAction?.invoke()
            trackAction(context, "fn2.5_index_dialog_updateTraining_cancel")
            dialog.dismiss()
        }

        private fun onConfirmClicked(context: Context, dialog: UpgradeTrainingDialog, view: View) {
            trackAction(context, "fn2.5_index_dialog_updateTraining")
            dialog.dismiss()
            dialog.nextAction()
        }
    }
}
