package tech.velvivan.focusnow.ui.dialog

import android.app.Dialog
import android.content.Context
import android.widget.EditText
import android.widget.TextView
import tech.velvivan.focusnow.R

/**
 * Asks for the name of a new homework subject or content tag. Confirm runs the caller's action,
 * which reads the name with getInputText, then closes; cancel only closes.
 */
class AddSubjectDialog(context: Context) : Dialog(context, R.style.DialogTheme) {
    private var onConfirmClick: () -> Unit = {}

    init {
        setContentView(R.layout.dialog_add_subject)
        findViewById<TextView>(R.id.tv_cancel).setOnClickListener { dismiss() }
        findViewById<TextView>(R.id.tv_confirm).setOnClickListener {
            // An empty name adds nothing, so the dialog stays open for the user to type one.
            if (getInputText().isNotEmpty()) {
                onConfirmClick()
                dismiss()
            }
        }
    }

    fun setOnConfirmClick(action: () -> Unit) {
        onConfirmClick = action
    }

    fun setTitleText(title: String) {
        findViewById<TextView>(R.id.tv_title).text = title
    }

    fun getInputText(): String = findViewById<EditText>(R.id.et_input).text.toString().trim()
}
