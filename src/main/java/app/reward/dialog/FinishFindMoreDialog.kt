/*
 * Shows a two-button dialog that returns the user's choice to the caller through callbacks. Each
 * button handler dismisses the dialog and then runs its own callback. Every dismissal reports
 * event 2 to EventTracker through the dismiss listener.
 */
package app.reward.dialog

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import app.util.EventTracker
import tech.velvivan.focusnow.R

class FinishFindMoreDialog(
    context: Context,
    val nextConfirmAction: () -> Unit,
    val cancelAction: () -> Unit
) : Dialog(context, R.style.DialogTheme) {

    init {
        setContentView(R.layout.focus_dialog_finish_findmore)
        // The listener runs on any dismissal, not only on the two buttons, so tracking does not
        // depend on how the dialog was closed.
        setOnDismissListener {
            onDismissed(it)
        }

        findViewById<TextView>(R.id.tv_cancel).setOnClickListener {
            onCancelClicked(this@FinishFindMoreDialog, it)
        }
        findViewById<TextView>(R.id.tv_find_more).setOnClickListener {
            onFindMoreClicked(this@FinishFindMoreDialog, it)
        }
    }

    companion object {
        private fun onDismissed(di: DialogInterface) {
            EventTracker.instance.track(2)
        }

        private fun onCancelClicked(dialog: FinishFindMoreDialog, view: View) {
            dialog.dismiss()
            dialog.cancelAction()
        }

        private fun onFindMoreClicked(dialog: FinishFindMoreDialog, view: View) {
            dialog.dismiss()
            dialog.nextConfirmAction()
        }
    }
}
