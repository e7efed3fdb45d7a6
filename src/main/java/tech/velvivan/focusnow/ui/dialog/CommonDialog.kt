/*
 * Builds a two-button dialog through chained calls, where each public setter fills a view of the
 * inflated layout and returns the same dialog. The init block gives cancel and both buttons a
 * default handler that dismisses and calls EventTracker.track(2). The button setters replace that
 * handler with a ThrottledClickListener that holds the caller's action. The content and title
 * setters change only text, visibility and, optionally, the content view's click handler.
 */
package tech.velvivan.focusnow.ui.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.text.method.LinkMovementMethod
import android.view.View
import android.widget.TextView
import app.util.EventTracker
import tech.velvivan.focusnow.R

class CommonDialog(context: Context) : Dialog(context, R.style.DialogTheme) {
    init {
        setContentView(R.layout.focus_common_dialog_layout)
        // Cancelling the dialog, for example with back, gets the same tracking call as the default
        // button handlers.
        setOnCancelListener { EventTracker.track(2) }
        findViewById<TextView>(R.id.tv_left).setOnClickListener {
            dismiss()
            EventTracker.track(2)
        }
        findViewById<TextView>(R.id.tv_right).setOnClickListener {
            dismiss()
            EventTracker.track(2)
        }
    }

    fun setContentRes(res: Int, action: (() -> Unit)? = null): CommonDialog {
        findViewById<TextView>(R.id.tv_content).setText(res)
        // Inside run, this is the action itself, so this() invokes it on each tap of the content
        // text. A null action leaves any earlier listener in place.
        action?.run { findViewById<TextView>(R.id.tv_content).setOnClickListener { this() } }
        return this
    }

    fun setContentText(text: CharSequence, action: (() -> Unit)? = null): CommonDialog {
        // LinkMovementMethod lets ClickableSpans inside styled text respond to taps.
        findViewById<TextView>(R.id.tv_content).movementMethod = LinkMovementMethod.getInstance()
        findViewById<TextView>(R.id.tv_content).setHintTextColor(Color.TRANSPARENT)
        findViewById<TextView>(R.id.tv_content).text = text
        action?.run { findViewById<TextView>(R.id.tv_content).setOnClickListener { this() } }
        return this
    }

    fun setLeftButtonRes(res: Int, dismiss: Boolean = true, action: () -> Unit): CommonDialog =
        setLeftButtonVisible(true).run {
            setButtonRes(findViewById(R.id.tv_left), res, dismiss, action)
        }

    fun setLeftButtonText(text: CharSequence, dismiss: Boolean = true, action: () -> Unit): CommonDialog =
        setLeftButtonVisible(true).run {
            setButtonText(findViewById(R.id.tv_left), text, dismiss, action)
        }

    private fun setLeftButtonVisible(visible: Boolean) {
        findViewById<TextView>(R.id.tv_left).visibility = if (visible) View.VISIBLE else View.GONE
        findViewById<View>(R.id.divider).visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun setRightButtonRes(res: Int, dismiss: Boolean = true, action: () -> Unit): CommonDialog =
        setButtonRes(findViewById(R.id.tv_right), res, dismiss, action)

    fun setRightButtonText(text: CharSequence, dismiss: Boolean = true, action: () -> Unit): CommonDialog =
        setButtonText(findViewById(R.id.tv_right), text, dismiss, action)

    private fun setButtonRes(view: TextView, res: Int, dismiss: Boolean = true, action: () -> Unit) =
        setButtonText(view, context.getString(res), dismiss, action)

    private fun setButtonText(view: TextView, text: CharSequence, dismiss: Boolean = true, action: () -> Unit): CommonDialog {
        view.text = text
        // Replaces the default dismiss handler: taps 1000 ms or less after the last handled one
        // are dropped, and the dialog stays open when dismiss is false.
        view.setOnClickListener(ThrottledClickListener(1000, action, dismiss, this))
        return this
    }

    fun setTitleRes(res: Int): CommonDialog {
        findViewById<TextView>(R.id.tv_title).visibility = View.VISIBLE
        findViewById<TextView>(R.id.tv_title).setText(res)
        return this
    }

    fun setTitleText(text: CharSequence): CommonDialog {
        findViewById<TextView>(R.id.tv_title).visibility = View.VISIBLE
        findViewById<TextView>(R.id.tv_title).text = text
        return this
    }
}
