package tech.velvivan.focusnow.component

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.homework.widget.WheelView

/** A dialog at the bottom of the screen with a title, an OK button and a wheel of the given items. */
class FocusBottomWheelViewDialog(context: Context, items: List<String>) : Dialog(context, R.style.DialogTheme) {
    init {
        setContentView(R.layout.focus_dialog_bottom_wheel)
        findViewById<WheelView<String>>(R.id.wv_setting_picker).data = items
        window?.setGravity(Gravity.BOTTOM)
        window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }
}
