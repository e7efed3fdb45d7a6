/*
 * Small UI helpers that show toasts through ToastUtils, switch several views between VISIBLE and
 * GONE at once, and close the soft keyboard. The top-level functions forward to the object, so
 * Kotlin callers can use them as Context or Activity extensions.
 */
package app.android.ui

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import app.util.ToastUtils

object AndroidUtils {

    /**
     * shortDuration true maps to Toast.LENGTH_SHORT and false to Toast.LENGTH_LONG.
     */
    fun showToast(mContext: Context, message: String, shortDuration: Boolean = true) {
        ToastUtils.showToast(
            mContext,
            message,
            if (shortDuration) Toast.LENGTH_SHORT else Toast.LENGTH_LONG
        )
    }

    /**
     * Null views are skipped. Hidden views are GONE.
     */
    fun setViewsVisible(visible: Boolean, vararg views: View?) {
        views.forEach { it?.visibility = if (visible) View.VISIBLE else View.GONE }
    }

    fun hideKeyboard(activity: Activity) {
        // Takes the window token from the focused view, or from the decor view when nothing has
        // focus. With neither, the method returns and nothing is hidden.
        val view = activity.currentFocus ?: activity.window?.decorView ?: return
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.hideSoftInputFromWindow(view.windowToken, 0)
    }
}

fun Context.showToast(message: String) = AndroidUtils.showToast(this, message)

fun Context.toast(message: String) = AndroidUtils.showToast(this, message)

fun Activity.hideKeyboard() = AndroidUtils.hideKeyboard(this)

fun setViewsVisible(visible: Boolean, vararg views: View?) = AndroidUtils.setViewsVisible(visible, *views)
