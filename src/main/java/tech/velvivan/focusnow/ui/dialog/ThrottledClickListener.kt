/*
 * Each click that passes the time check runs the action, dismisses the dialog when dismissOnClick
 * is set, and calls EventTracker.track(2).
 */
package tech.velvivan.focusnow.ui.dialog

import android.app.Dialog
import android.view.View
import app.util.EventTracker

// Ignores clicks that come within [delay] ms of the last handled one.
class ThrottledClickListener(private val delay: Long, private val action: () -> Unit, private val dismissOnClick: Boolean, private val dialog: Dialog) : View.OnClickListener {

    private var lastClickTime: Long = 0

    override fun onClick(v: View?) {
        val currentTime = System.currentTimeMillis()
        // The comparison is strictly greater: with delay 1000, a click exactly 1000 ms after the
        // last handled one is dropped. Since lastClickTime starts at 0, the first click passes.
        if (currentTime - lastClickTime > delay) {
            lastClickTime = currentTime
            action()
            if (dismissOnClick) dialog.dismiss()
            EventTracker.track(2)
        }
    }
}
