/*
 * Hosts the meditation course navigation graph and, when the launch intent asks for playback, goes
 * straight to the play screen in fullscreen. It also offers a settings popup, anchored under the
 * navigation bar's right icon, with three switches. Each switch reads and writes a
 * SwitchController-backed property keyed by a string. Changes to offlinePaused are pushed through
 * the onOfflinePaused subject for observers elsewhere.
 */
package tech.velvivan.focusnow.train.meditation

import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.WindowManager
import android.widget.PopupWindow
import androidx.navigation.NavController
import app.common2.findNavController
import app.android.ui.DensityUtils
import io.reactivex.subjects.PublishSubject
import app.log.LogUtil
import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.base.BaseActivity
import tech.velvivan.focusnow.component.FocusNavigationBar
import tech.velvivan.focusnow.component.SwitchToggle
import tech.velvivan.focusnow.train.model.SwitchController

class FocusTrainCourseActivity : BaseActivity() {
    override fun statusLightMode(): Boolean = false
    override fun translucent(): Boolean = true

    /**
     * Assigned in onCreate; reading it earlier, such as in onSupportNavigateUp, throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var navController: NavController

    override fun onSupportNavigateUp(): Boolean {
        return navController.navigateUp()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LogUtil.debug("FocusTrainCourseActivity, onCreate")
        setContentView(R.layout.focus_activity_train_course)

        navController = findNavController(R.id.course_nav_host_fragment)
        // The graph has to be set before navigating to playFragment below.
        navController.setGraph(R.navigation.course_nav_graph)

        // Defaults to false when the extra is absent, which leaves the graph on its start
        // destination.
        val isStartPlay = intent.getBooleanExtra("play", false)
        if (isStartPlay) {
            window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            )

            navController.navigate(R.id.playFragment)
        }
    }

    override fun onDestroy() {
        // Dismissing here also runs the caller's onDismiss callback, before the activity is torn
        // down.
        popupWindow?.dismiss()
        popupWindow = null
        super.onDestroy()
        LogUtil.debug("FocusTrainCourseActivity, onDestroy")
    }

    private var popupWindow: PopupWindow? = null

    fun showPopupWindow(onDismiss: () -> Unit) {
        LogUtil.i("FocusTrainCourseActivity, showPopupWindow")
        // Dismissing an open popup also fires that popup's onDismiss callback before the new one
        // replaces it.
        if (popupWindow?.isShowing == true) {
            popupWindow?.dismiss()
        }

        // Inflated with no parent, so the size is given explicitly as 120x229dp when the window is
        // built.
        val contentView = LayoutInflater.from(this).inflate(
            R.layout.focus_meiditation_setting_popupwindow, null
        )
        if (contentView != null) {
            val w = DensityUtils.dpToPx(this, 120f).toInt()
            val h = DensityUtils.dpToPx(this, 229f).toInt()
            val pw = PopupWindow(contentView, w, h)
            // Focusable with a transparent background, so the popup takes input while it is open.
            pw.isFocusable = true
            pw.setBackgroundDrawable(ColorDrawable(0))
            popupWindow = pw

            pw.setOnDismissListener {
                onDismiss()
            }

            // Stored values are applied before any listener is attached, so these calls cannot
            // reach the listeners added below.
            contentView.findViewById<SwitchToggle>(R.id.swt_voice).setChecked(voiceEnable)
            contentView.findViewById<SwitchToggle>(R.id.swt_music).setChecked(musicBraveEnable)
            contentView.findViewById<SwitchToggle>(R.id.swt_meditation).setChecked(offlinePaused)

            contentView.findViewById<SwitchToggle>(R.id.swt_voice).setOnCheckedChangeListener { isChecked ->
                voiceEnable = isChecked
            }
            contentView.findViewById<SwitchToggle>(R.id.swt_music).setOnCheckedChangeListener { isChecked ->
                musicBraveEnable = isChecked
            }
            contentView.findViewById<SwitchToggle>(R.id.swt_meditation).setOnCheckedChangeListener { isChecked ->
                offlinePaused = isChecked
            }

            // Drops down from the navigation bar's right icon with zero offsets.
            popupWindow?.showAsDropDown(findViewById<FocusNavigationBar>(R.id.nav_bar).getRightIconView(), 0, 0, Gravity.BOTTOM)
        } else {
            popupWindow = null
        }
    }

    var voiceEnable: Boolean by SwitchController("meditation_voice_enable")

    var musicBraveEnable: Boolean by SwitchController("meditation_music_brave_enable")

    /**
     * The lambda forwards a Boolean to onOfflinePaused and reads that property when it runs.
     */
    var offlinePaused: Boolean by SwitchController("meditation_off_line_paused", false, { onOfflinePaused.onNext(it) })

    /**
     * A PublishSubject only delivers to current subscribers, so anyone who subscribes later misses
     * earlier values.
     */
    var onOfflinePaused = PublishSubject.create<Boolean>()
}
