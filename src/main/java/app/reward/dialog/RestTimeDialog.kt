/*
 * Builds a RestTimeCountDialog on this context, passing onFinish to starTimeCount and skipClick as
 * its skip action, and returns it.
 */
package app.reward.dialog

import android.app.Dialog
import android.content.Context
import tech.velvivan.focusnow.ui.dialog.RestTimeCountDialog

fun Context.showRestTimeDialog(skipClick: () -> Unit, onFinish: () -> Unit): Dialog {
    return RestTimeCountDialog(this).apply {
        starTimeCount(onFinish)
        setSkipAction(skipClick)
    }
}
