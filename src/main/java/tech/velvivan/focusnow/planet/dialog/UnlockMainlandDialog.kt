/*
 * Dialog announcing an unlocked mainland. Call setMainland after construction to put the name into
 * the hint text and wire the share button. The share button runs the caller's action and then
 * dismisses the dialog.
 */
package tech.velvivan.focusnow.planet.dialog

import android.app.Dialog
import android.content.Context
import android.view.View
import android.widget.TextView
import tech.velvivan.focusnow.R

class UnlockMainlandDialog(context: Context) : Dialog(context, R.style.DialogTheme) {


    init {
        setContentView(R.layout.dialog_unlock_mainland)
    }


    fun setMainland(name: String, shareAction: () -> Unit) {
        findViewById<TextView>(R.id.tv_share).setOnClickListener { onShareClick(shareAction, it) }
        // The name fills the format placeholder of the localized hint string.
        findViewById<TextView>(R.id.tv_content).text = String.format(context.getString(R.string.unlock_mainland_hint), name)
    }

    private fun onShareClick(shareAction: () -> Unit, @Suppress("UNUSED_PARAMETER") view: View) {
        shareAction()
        dismiss()
    }

}
