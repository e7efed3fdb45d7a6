package tech.velvivan.focusnow.ui.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.widget.TextView
import tech.velvivan.focusnow.R

/** Tells the user that today's training result has been shared; the button closes it. */
class TodayTrainResultDialog(context: Context) : Dialog(context, R.style.DialogTheme) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_reports_today_train_result)
        findViewById<TextView>(R.id.tv_today_result_ok).setOnClickListener { dismiss() }
    }
}
