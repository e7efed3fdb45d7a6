/*
 * Chainable extensions for UserPrivacyDialog that replace the click listeners on its cancel and
 * content views, so a replaced cancel button no longer dismisses the dialog or runs its
 * cancelAction.
 */
package app.reward.dialog

import android.view.View
import kotlinx.android.synthetic.main.focus_dialog_common_double_bt_green_dialog.*

/**
 *  Use these special function for init dialog view
 *
 **/

fun UserPrivacyDialog.setCancelAction(cancelAction: (View) -> Unit): UserPrivacyDialog =
    apply {
        tv_cancel.setOnClickListener {
            cancelAction(it)
        }
    }

fun UserPrivacyDialog.setContentAction(contentAction: (View) -> Unit): UserPrivacyDialog =
    apply {
        tv_content_common.setOnClickListener {
            contentAction(it)
        }
    }
