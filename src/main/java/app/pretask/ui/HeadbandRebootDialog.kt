/*
 * A dialog that the user cannot cancel and that shows the headband reboot layout. Its OK button
 * runs the onConfirm callback passed to the constructor and then closes the dialog.
 */
package app.pretask.ui

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import tech.velvivan.focusnow.R

class HeadbandRebootDialog(context: Context, private val onConfirm: () -> Unit) :
    AlertDialog(context, R.style.custom_dialog2) {

    init {
        // With back press and outside taps turned off, the user can leave the dialog only through
        // the OK button.
        setCancelable(false)
    }

    internal fun onOkClicked(view: View) {
        onConfirm.invoke()
        dismiss()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_headband_reboot_dialog)

        findViewById<AppCompatButton>(R.id.btn_ok)!!.setOnClickListener(::onOkClicked)
    }

}
