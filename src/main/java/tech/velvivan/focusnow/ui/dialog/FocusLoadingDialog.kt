package tech.velvivan.focusnow.ui.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import tech.velvivan.focusnow.R

/**
 * A modal loading spinner (FocusLoadingView) shown while a request runs; the back key does not
 * close it, the caller dismisses it.
 */
class FocusLoadingDialog(context: Context) : Dialog(context, R.style.DialogTheme) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_focus_loading)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        setCancelable(false)
        setCanceledOnTouchOutside(false)
    }
}
