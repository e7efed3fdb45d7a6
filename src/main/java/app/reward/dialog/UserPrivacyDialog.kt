/*
 * Two-button consent dialog filled with the title, content and button labels from a
 * UserPrivacyBean. Confirm runs nextConfirmAction and cancel runs the optional cancelAction, each
 * before dismissing. Every dismissal records a tracking event through the dismiss listener,
 * whichever path closed the dialog.
 */
package app.reward.dialog

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.view.View
import app.util.EventTracker
import kotlinx.android.synthetic.main.focus_dialog_common_double_bt_green_dialog.*
import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.data.entity.UserPrivacyBean

/**
 * 授权弹窗
 */
class UserPrivacyDialog(
    userPrivacyBean: UserPrivacyBean,
    context: Context,
    private val cancelAction: (() -> Unit)? = null,
    private val nextConfirmAction: () -> Unit
) : Dialog(context, R.style.DialogTheme) {

    init {
        setContentView(R.layout.focus_dialog_common_double_bt_green_dialog)
        tv_cancel.text = userPrivacyBean.cancelStr
        tv_confirm.text = userPrivacyBean.confirm
        tv_title.text = userPrivacyBean.title
        tv_content_common.text = userPrivacyBean.content
        setOnDismissListener(this::onDismiss)
        tv_confirm.setOnClickListener(this::onConfirmClick)
        tv_cancel.setOnClickListener(this::onCancelClick)
    }

    /**
     * This is tied to dismissal rather than to the buttons, so closing through back or an outside
     * tap is tracked too.
     */
    private fun onDismiss(di: DialogInterface) = EventTracker.track(2)

    private fun onConfirmClick(v: View) {
        nextConfirmAction()
        dismiss()
    }

    private fun onCancelClick(v: View) {
        // When cancelAction is null, the button only dismisses.
        cancelAction?.invoke()
        dismiss()
    }
}
