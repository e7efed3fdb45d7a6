/*
 * Returns the string itself, or, if null or empty, a default tip that is empty for English.
 */
package app.ui.util

import android.text.TextUtils
import app.common2.isLangEng
import tech.velvivan.focusnow.FocusApp
import tech.velvivan.focusnow.R

internal fun String?.orDefaultTip(): String {
    val tip = if (TextUtils.isEmpty(this)) {
        if (isLangEng) "" else FocusApp.instance.getString(R.string.homework_tip54)
    } else {
        this!!
    }
    return tip
}
