/*
 * Shows a record screen whose title depends on a boolean "isVideoPlayRecord" extra, with the list
 * content supplied by PromoteRecordFragment. The extra is written into the shared view model
 * before the navigation bar is built, because the bar's title reads that flag. When the activity
 * receives a new intent, it re-reads the flag and rebuilds the bar. The right bar button toggles
 * the view model's editing flag.
 */
package tech.velvivan.focusnow.promote.activity

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import org.koin.androidx.viewmodel.ext.android.viewModel
import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.base.BaseActivity
import tech.velvivan.focusnow.component.FocusNavigationBar
import app.elvodor.PromoteRecordFragment
import app.promote.viewmodel.PromoteRecordViewModel

class FocusPromoteRecordActivity : BaseActivity() {

    private val mViewModel: PromoteRecordViewModel by viewModel()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.i(TAG, "onCreate")
        setContentView(R.layout.focus_promote_record_layout)
        // Must run before setupNav, which reads isPlayVideoRecordModel through requireValue to
        // pick the title.
        setupViewModel()
        setupNav()
        setupFragment()
    }

    fun onInitView() {

    }

    private fun setupNav() {
        findViewById<FocusNavigationBar>(R.id.nav_bar).apply {
            replaceLeftButton(R.drawable.focus_ic_nav_bar_back) { onBackPressed() }
            replaceRightButton(R.drawable.focus_ic_promote_edit) {
                // Flips the editing flag held in the view model, so each tap alternates between
                // true and false.
                mViewModel.editing.setValue(!mViewModel.editing.requireValue())
            }
            setCenterTextViewMode()
            setCenterVisibility(View.VISIBLE)
            // A true flag gives the play_record title, and false gives collect_record.
            val centerText = if (mViewModel.isPlayVideoRecordModel.requireValue()) {
                context.getString(R.string.play_record)
            } else {
                context.getString(R.string.collect_record)
            }
            setCenterContent(centerText)
        }
    }

    private fun setupFragment() {
        supportFragmentManager.beginTransaction()
            .replace(R.id.fl_container, PromoteRecordFragment())
            .commit()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // A reused instance gets the new flag here, and setupNav is called again so the title
        // matches it.
        mViewModel.isPlayVideoRecordModel.setValue(intent!!.getBooleanExtra("isVideoPlayRecord", false))
        setupNav()
    }

    private fun setupViewModel() {
        // A missing extra defaults to false, which selects the collect_record title.
        mViewModel.isPlayVideoRecordModel.setValue(intent.getBooleanExtra("isVideoPlayRecord", false))
    }

    companion object {
        const val TAG = "PromoteRecordAct"
    }

}
