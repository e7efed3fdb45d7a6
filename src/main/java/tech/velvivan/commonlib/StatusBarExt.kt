package tech.velvivan.commonlib

import android.app.Activity
import android.os.Build
import android.view.View

/**
 * Puts the status bar back in light mode (dark icons on a light bar), e.g. after a full-screen
 * landscape video turned back to portrait.
 */
fun Activity.resetStatusBarForceLightMode() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        val decor = window.decorView
        decor.systemUiVisibility = decor.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
    }
}
