/*
 * Guides the user through headband connection and wear checks before a task, mapping the
 * headband's flags onto a Status whose progress fraction the circular bar animates towards.
 * onCreate reads the current state and runs a two-second fill from zero. When that fill ends, the
 * bar either animates straight to completion or subscribes to headband state changes that
 * re-derive the status and re-animate. A once-a-second coroutine watches how long the status has
 * stayed unchanged, and setStatus is where that clock is reset. A bar value of exactly 1f waits a
 * second, runs the pending callback and closes the screen.
 */
package tech.velvivan.focusnow.core.pretask

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.Button
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.lifecycleScope
import app.android.ui.DensityUtils
import app.common2.AppConfig
import app.common2.getString as getString2
import app.headband.HeadbandBridge
import app.headband.isContacted
import app.headband.isWearing
import app.pretask.ui.HeadbandRebootDialog
import app.pretask.ui.pendingCallback
import app.pretask.ui.showTip
import app.reward.analytics.trackAction
import app.rxlife.subscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.ui.widget.CircleProgressBar
import timber.log.Timber

class HeadbandDetectionActivity : PreTaskActivity() {
    private lateinit var animator: ValueAnimator

    /**
     * Starts as CONTACTING, so the first checkHeadbandStatus in onCreate counts as a change, and
     * resets the clock, only when the headband is not merely being worn.
     */
    private var status: Status = Status.CONTACTING

    /**
     * Each flag keeps its prompt to one showing until the reboot dialog's confirm callback clears
     * both.
     */
    private var popupHandled = false
    private var rebootDialogHandled = false

    // 状态超过该时长未变化则进入超时处理
    private val threshold = 30 * 1000L
    /**
     * Time of the last status change; the timeout loop measures both the 30-second threshold and
     * its double from here.
     */
    private var statusFlagTimeMill = System.currentTimeMillis()

    companion object {

        // Key passed to getCourseUrl to look up this screen's tutorial video.
        const val TUTORIAL_TAG = "tutorial-detect"

        suspend fun loadVideoPath(): String = PreTaskActivity.getCourseUrl(TUTORIAL_TAG)
    }

    /**
     * Playback end needs no action here, since progress is driven by headband state.
     */
    override fun onPlaybackDone() = Unit

    override suspend fun getVideoUri(): Uri = AppConfig.toProxyUri(loadVideoPath())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Timber.d("HeadbandDetectionActivity, onCreate")

        findViewById<Button>(R.id.btn_next).visibility = View.GONE
        // Lifts the tip 55 dp upward, converted to pixels for the screen density.
        findViewById<AppCompatTextView>(R.id.tv_tip).translationY = -DensityUtils.dp2px(this, 55f).toFloat()
        showTip(status.description)
        findViewById<AppCompatTextView>(R.id.tv_train_tips).text = status.title


        // The status must be read before the first animation, whose end value is that status's
        // progress.
        checkHeadbandStatus()
        showProgressWithInitStatus()
        initTimeoutHandler()
    }

    private fun showProgressWithInitStatus() {
        findViewById<CircleProgressBar>(R.id.progressbar).visibility = View.VISIBLE
        findViewById<AppCompatTextView>(R.id.tv_train_tips).visibility = View.VISIBLE
        findViewById<AppCompatTextView>(R.id.tv_train_progress).visibility = View.GONE

        // This first fill uses onProgressAnimUpdate, which never navigates, so reaching 1f here
        // does not leave the screen by itself.
        animator = ValueAnimator.ofFloat(0f, status.progress).apply {
            interpolator = LinearInterpolator()
            duration = 2000L
            addUpdateListener(::onProgressAnimUpdate)
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    // Re-reads state after the two seconds; if contacted, showProgressAnim runs
                    // even from 1f to 1f, and its update is what triggers navigation.
                    checkHeadbandStatus()
                    if (HeadbandBridge.isContacted) {
                        showProgressAnim()
                    } else {
                        // 监听头环状态变化，据此刷新状态与进度
                        HeadbandBridge.onStateChange()
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(this@HeadbandDetectionActivity) { status ->
                                Timber.d("GlobalHeadband.onStateChange, status = $status")
                                // Any headband event also turns DISCONTACTED back into CONTACTING,
                                // because the headband flags never map to DISCONTACTED.
                                checkHeadbandStatus()
                                // A new animation starts only when the bar is off its status
                                // target and no animation is running, so a running animation is
                                // never cut short unless the headband is now contacted.
                                if (findViewById<CircleProgressBar>(R.id.progressbar).progress != this@HeadbandDetectionActivity.status.progress) {
                                    if (!animator.isRunning || this@HeadbandDetectionActivity.status == Status.COMPLETED) {
                                        showProgressAnim()
                                    }
                                }
                            }
                    }
                }
            })
            start()
        }
    }

    private val compositeDisposable = CompositeDisposable()

    private fun onProgressAnimUpdate(animator: ValueAnimator) {
        val progress = animator.animatedValue as Float
        val progressbar = findViewById<CircleProgressBar>(R.id.progressbar)
        progressbar.progress = progress
    }

    private fun showProgressAnim() {
        // Cancelling first stops the old animator writing to the bar while the new one runs from
        // the bar's current value, e.g. 0.8 to 1f over one second.
        animator.cancel()
        animator = ValueAnimator.ofFloat(findViewById<CircleProgressBar>(R.id.progressbar).progress, status.progress).apply {
            interpolator = LinearInterpolator()
            duration = 1000L
            addUpdateListener(::onAnimatorProgress)
            start()
        }
    }

    private fun onAnimatorProgress(animator: ValueAnimator) {
        val progress = animator.animatedValue as Float
        val progressbar = findViewById<CircleProgressBar>(R.id.progressbar)
        progressbar.progress = progress


        Timber.d("HeadbandDetectionActivity,  progressbar.progress = ${findViewById<CircleProgressBar>(R.id.progressbar).progress}")
        // Exact float equality: only a frame that sets the bar to exactly 1f leads on.
        if (findViewById<CircleProgressBar>(R.id.progressbar).progress == 1f) {
            navigateToNextCourse()
        }
    }

    /**
     * Contact outranks wearing, and anything else counts as still connecting.
     */
    private fun checkHeadbandStatus() {
        setStatus(
            when {
                HeadbandBridge.isContacted -> Status.COMPLETED
                HeadbandBridge.isWearing -> Status.CONTACTING
                else -> Status.CONNECTING
            },
        )
    }

    private fun initTimeoutHandler() {
        lifecycleScope.launch {
            while (isActive) {
                // The status is refreshed before a branch is chosen, so each branch acts on the
                // current headband state.
                if (System.currentTimeMillis() - statusFlagTimeMill > threshold) {
                    checkHeadbandStatus()
                    if (status == Status.CONNECTING) {
                        setStatus(Status.DISCONNECTED)
                        // Overrides the title setStatus just wrote; the delay suspends the loop
                        // for three seconds before the screen closes.
                        findViewById<AppCompatTextView>(R.id.tv_train_tips).text = "连接超时，即将进入头环连接页面"
                        delay(3000L)
                        this@HeadbandDetectionActivity.finish()
                    } else if (status == Status.CONTACTING && !popupHandled) {
                        popupHandled = true
                        // Setting DISCONTACTED resets the clock. Trace: CONTACTING from 0 s,
                        // DISCONTACTED near 31 s, back to CONTACTING near 62 s on the next
                        // refresh, and with popupHandled still true the reboot dialog comes once
                        // 60 more seconds pass, near 123 s.
                        setStatus(Status.DISCONTACTED)
                        findViewById<AppCompatTextView>(R.id.tv_train_tips).text = "头环未正确佩戴，调整一下？"
                    }
                }

                // 超过两倍阈值仍在佩戴检测中，则弹出重启头环的提示
                if (System.currentTimeMillis() - statusFlagTimeMill > threshold * 2) {
                    // Only CONTACTING qualifies, so a DISCONTACTED status shows no dialog until it
                    // reverts.
                    if (status == Status.CONTACTING && !rebootDialogHandled) {
                        rebootDialogHandled = true
                        // Confirming clears both flags and restarts the clock, so the whole
                        // timeout sequence can run again.
                        HeadbandRebootDialog(this@HeadbandDetectionActivity) {
                            popupHandled = false
                            rebootDialogHandled = false
                            statusFlagTimeMill = System.currentTimeMillis()
                            trackAction(this@HeadbandDetectionActivity, "dialog_headbandReset_ok")
                        }.apply {
                            setOnShowListener {
                                trackAction(this@HeadbandDetectionActivity, "dialog_headbandReset_show")
                            }
                        }.show()
                    }
                }

                // Polls once a second until lifecycleScope is cancelled when the activity is
                // destroyed.
                delay(1000L)
            }
        }
    }

    private fun navigateToNextCourse() {
        Timber.d("HeadbandDetectionActivity, navigateToNextCourse")
        lifecycleScope.launch {
            // Leaves the full bar on screen for a second, then hands this activity to the pending
            // callback's second element, if any, before finishing.
            delay(1_000)
            pendingCallback?.second?.invoke(this@HeadbandDetectionActivity)
            finish()
        }
    }

    private fun setStatus(newStatus: Status) {
        // Same-status calls are ignored, so repeated refreshes do not reset the timeout clock.
        if (status != newStatus) {
            Timber.d("checkHeadbandStatus status changed")
            status = newStatus
            statusFlagTimeMill = System.currentTimeMillis()
            showTip(status.description)
            findViewById<AppCompatTextView>(R.id.tv_train_tips).text = status.title
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // animator is lateinit, so it is touched only if it was ever assigned.
        if (::animator.isInitialized) {
            animator.cancel()
        }
        compositeDisposable.dispose()
    }

    /**
     * progress is the bar target: 0.6 while connecting, 0.8 while checking wear, 1 when contacted;
     * paired states share a title, so only their tip text differs.
     */
    enum class Status(val progress: Float, val title: String, val description: String) {
        DISCONNECTED(0.6f, description = "头环连接失败\n请先确认头环电量充足且在工作状态 (指示灯12345-12345)，不是则重启头环(关机之后再开机)。3秒后将进入我的头环页面开始配网。", title = "头环连接中..."),
        CONNECTING(0.6f, description = "请确保你的头环已经开机，并保证你的手机与头环在同一网络下，再进行连接。", title = "头环连接中..."),
        DISCONTACTED(0.8f, description = getString2(R.string.headband_contact_new_hint), title = "佩戴检测中..."),
        CONTACTING(0.8f, description = "按一按电极。检查一下前额电极是否紧贴皮肤，耳后电极紧贴皮肤，电极与皮肤之间没有头发。", title = "佩戴检测中..."),
        COMPLETED(1f, description = "佩戴检测通过。", title = "头环佩戴成功"),
    }
}
