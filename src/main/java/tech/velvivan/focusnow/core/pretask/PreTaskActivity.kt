/*
 * Base screen shown before a training task. In onCreate it picks a portrait or landscape layout,
 * pins the video view to its first laid-out size, fades in a tip, and wires the close, replay and
 * settings buttons. The settings button opens a popup whose three switches read and write
 * properties delegated to SwitchController keys. The companion looks up wear courses and the
 * current item through a TrainPlanRepository resolved from Koin's global context. Subclasses
 * supply getVideoUri and may override the playback hooks.
 */
package tech.velvivan.focusnow.core.pretask

import android.annotation.SuppressLint
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.PopupWindow
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.view.ViewCompat
import androidx.lifecycle.lifecycleScope

import io.reactivex.subjects.PublishSubject

import kotlinx.coroutines.launch

import me.jessyan.autosize.internal.CancelAdapt

import org.koin.core.context.GlobalContext

import app.android.ui.DensityUtils
import app.common2.shouldShowGuide
import app.domain.repository.TrainPlanRepository
import app.util.EventTracker

import app.log.LogUtil

import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.base.BaseActivity
import tech.velvivan.focusnow.component.SwitchToggle
import tech.velvivan.focusnow.train.model.SwitchController
import tech.velvivan.focusnow.train.model.TrainItem
import tech.velvivan.focusnow.train.model.WearCourse
import tech.velvivan.focusnow.ui.dialog.CommonDialog

abstract class PreTaskActivity : BaseActivity(), CancelAdapt {

    companion object {

        /**
         * Resolves the repository from Koin on every call, so Koin must already be started;
         * suspends while the list loads.
         */
        private suspend fun fetchWearCourses(): List<WearCourse> {
            return GlobalContext.get().get<TrainPlanRepository>().wearCourseList()
        }

        /**
         * Scans in order and returns the first course whose localIndex equals the argument. It
         * gives null for an empty list or no match, and it refetches the list on each call.
         */
        internal suspend fun findWearCourse(localIndex: String): WearCourse? {
            for (wearCourse in fetchWearCourses()) {
                if (wearCourse.localIndex == localIndex) return wearCourse
            }
            return null
        }

        fun getCurrentTrainItem(): TrainItem? {
            return GlobalContext.get().get<TrainPlanRepository>().currentTrainItem
        }

        /**
         * Takes the first resource of the first chapter. Any missing step (no course, null or
         * empty chapters or resources) yields an empty string, e.g. a course with zero chapters
         * gives getOrNull(0) == null and so "".
         */
        internal suspend fun getCourseUrl(typeIndex: String): String {
            return findWearCourse(typeIndex)?.chapters?.getOrNull(0)?.resources?.getOrNull(0)?.url ?: ""
        }
    }

    /**
     * At most one popup is kept here. It is replaced on each show and dismissed in onDestroy.
     */
    private var popupWindow: PopupWindow? = null
    /**
     * onCreate reads this to choose layout and orientation, so a subclass must set it before that
     * check runs.
     */
    protected var shouldLand = false
    private var playReady = false
    /**
     * The offlinePaused delegate's callback forwards each value it receives into this subject.
     */
    private var onOfflinePaused: PublishSubject<Boolean> = PublishSubject.create<Boolean>()
    private var voiceEnable by SwitchController("meditation_voice_enable")
    private var musicBraveEnable by SwitchController("meditation_music_brave_enable")
    private var offlinePaused by SwitchController("meditation_off_line_paused") {
        onOfflinePaused.onNext(it)
    }

    abstract suspend fun getVideoUri(): Uri

    /** Called when the tutorial video has played to its end. */
    protected open fun onPlaybackDone() {}
    protected open fun isReplayAllowed() = true

    /**
     * Any open popup is dismissed first, which also runs that popup's own onDismiss callback. A
     * fresh 120x229 dp popup is then inflated and anchored below iv_check.
     */
    private fun showPopupWindow(onDismiss: () -> Unit) {
        if (popupWindow?.isShowing == true) {
            popupWindow?.dismiss()
        }

        val root =
            LayoutInflater.from(this@PreTaskActivity)
                .inflate(R.layout.focus_meiditation_setting_popupwindow, null)
        if (root != null) {
            popupWindow = PopupWindow(
                root,
                DensityUtils.dp2px(this@PreTaskActivity, 120f),
                DensityUtils.dp2px(this@PreTaskActivity, 229f)
            ).apply {
                // The popup is focusable so it takes key input such as back. The transparent
                // background leaves only the inflated layout visible.
                isFocusable = true
                setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                setOnDismissListener {
                    onDismiss()
                }
            }

            // Initial states are set before the listeners are attached, so seeding the switches
            // does not write the values back.
            root.findViewById<SwitchToggle>(R.id.swt_voice).apply {
                isChecked = voiceEnable
            }
            root.findViewById<SwitchToggle>(R.id.swt_music).apply {
                isChecked = musicBraveEnable
            }
            root.findViewById<SwitchToggle>(R.id.swt_meditation).apply {
                isChecked = offlinePaused
            }
            root.findViewById<SwitchToggle>(R.id.swt_voice).setOnCheckedChangeListener {
                voiceEnable = it
            }
            root.findViewById<SwitchToggle>(R.id.swt_music).setOnCheckedChangeListener {
                musicBraveEnable = it
            }
            root.findViewById<SwitchToggle>(R.id.swt_meditation).setOnCheckedChangeListener {
                offlinePaused = it
            }
            popupWindow?.showAsDropDown(this@PreTaskActivity.findViewById<AppCompatImageView>(R.id.iv_check), 0, 0, Gravity.BOTTOM)
        } else {
            popupWindow = null
        }
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * Dismisses the popup before the activity goes away, so no window stays attached to a
     * destroyed activity.
     */
    override fun onDestroy() {
        popupWindow?.dismiss()
        super.onDestroy()
    }

    /**
     * Back never exits directly. Only the left button runs the default back behaviour, and the
     * right button just closes the dialog. The close icon routes here too.
     */
    override fun onBackPressed() {
        val dialog = CommonDialog(this)
            .setContentRes(R.string.train_exit_hint)
            .setLeftButtonRes(R.string.exit) { super.onBackPressed() }
            .setRightButtonRes(R.string.continue_) {}
        if (shouldShowGuide) {
            dialog.findViewById<TextView>(R.id.tv_right).setTextColor(resources.getColor(R.color.colorPrimaryGreen))
        }
        dialog.show()
    }

    @SuppressLint("SourceLockedOrientationActivity")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LogUtil.debug("PreTaskActivity, onCreate")

        // Orientation is requested to match the chosen layout.
        if (shouldLand) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            setContentView(R.layout.focus_activity_pretask_land)
        } else {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            setContentView(R.layout.focus_activity_pretask)
        }

        val videoView = findViewById<View>(R.id.video_view)

        // Pin the video view to its first laid-out size
        if (ViewCompat.isLaidOut(videoView) && !videoView.isLayoutRequested) {
            // Turns the measured size into fixed layout params, so later layouts keep this size.
            videoView.layoutParams.width = videoView.width
            videoView.layoutParams.height = videoView.height
        } else {
            // Before the first layout the size is still unknown. This one-shot listener removes
            // itself on its first call, so only that first size is pinned.
            videoView.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(
                    v: View,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int
                ) {
                    v.removeOnLayoutChangeListener(this)
                    v.layoutParams.width = v.width
                    v.layoutParams.height = v.height
                }
            })
        }
        findViewById<AppCompatImageView>(R.id.iv_close).setOnClickListener {
            onBackPressed()
        }
        // The tip starts fully transparent and fades linearly to opaque over 300 ms.
        findViewById<AppCompatTextView>(R.id.tv_tip).alpha = 0f
        findViewById<AppCompatTextView>(R.id.tv_tip).animate().alpha(1f).apply {
            interpolator = LinearInterpolator()
        }.duration = 300
        // getVideoUri suspends, so it runs in lifecycleScope and is cancelled with the activity.
        lifecycleScope.launch {
            getVideoUri()
        }
        isReplayAllowed()
        // Tapping replay only hides the replay button.
        findViewById<AppCompatImageView>(R.id.iv_replay).setOnClickListener {
            findViewById<AppCompatImageView>(R.id.iv_replay).visibility = View.GONE
        }
        // Event 1 is tracked when the popup opens, and event 2 when it is dismissed.
        findViewById<AppCompatImageView>(R.id.iv_check).setOnClickListener {
            EventTracker.track(1)
            showPopupWindow { EventTracker.track(2) }
        }
    }
}
