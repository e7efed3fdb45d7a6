/*
 * Full-screen dialog with a message and two buttons, set up through chained setters that each
 * return the dialog. init gives both buttons a default listener that dismisses and tracks event 2.
 * The action setters replace that listener with one that runs the caller's action first. Touching
 * outside does not close it, while a cancel such as back press is tracked through the cancel
 * listener.
 */
package tech.velvivan.focusnow.homework.widget

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.StringRes
import app.util.EventTracker
import kotlinx.android.synthetic.main.home_work_common_dialog.*
import tech.velvivan.focusnow.R

class HomeWorkCommonDialog(context: Context) : Dialog(context, R.style.DialogTheme) {
    init {
        setContentView(R.layout.home_work_common_dialog)
        setCanceledOnTouchOutside(false)

        // Runs after setContentView, and stretches the window to fill the screen with the content
        // centred.
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        window?.setGravity(Gravity.CENTER)

        // Dismissing does not fire the cancel listener, so each button listener records event 2 on
        // its own.
        setOnCancelListener { EventTracker.track(2) }

        tv_left.setOnClickListener {
            dismiss()
            EventTracker.track(2)
        }
        tv_right.setOnClickListener {
            dismiss()
            EventTracker.track(2)
        }
    }

    fun setContentRes(@StringRes res: Int): HomeWorkCommonDialog {
        tv_content.setText(res)
        return this
    }

    fun setContentText(str: CharSequence): HomeWorkCommonDialog {
        tv_content.text = str
        return this
    }

    fun setLeftAction(@StringRes res: Int, action: () -> Unit): HomeWorkCommonDialog {
        return bindButtonRes(tv_left, res, action)
    }

    fun setLeftActionText(str: CharSequence, action: () -> Unit): HomeWorkCommonDialog {
        return bindButtonText(tv_left, str, action)
    }

    fun setRightAction(@StringRes res: Int, action: () -> Unit): HomeWorkCommonDialog {
        return bindButtonRes(tv_right, res, action)
    }

    fun setRightActionText(str: CharSequence, action: () -> Unit): HomeWorkCommonDialog {
        return bindButtonText(tv_right, str, action)
    }

    /**
     * Resolves the string through the dialog's context, then uses the same binding as the text
     * variant.
     */
    private fun bindButtonRes(view: TextView, @StringRes res: Int, action: () -> Unit): HomeWorkCommonDialog {
        val text = context.getString(res)
        return bindButtonText(view, text, action)
    }

    private fun bindButtonText(view: TextView, str: CharSequence, action: () -> Unit): HomeWorkCommonDialog {
        view.text = str
        // Replaces the default listener from init. If action throws, dismiss and tracking are
        // skipped.
        view.setOnClickListener {
            action()
            dismiss()
            EventTracker.track(2)
        }
        return this
    }

}
