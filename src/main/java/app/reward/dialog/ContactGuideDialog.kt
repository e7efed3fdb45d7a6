/*
 * Guides the user through wearing a headband with a progress bar whose target depends on headband
 * state, and runs continueAction and closes itself once the bar is full. onCreate resolves the
 * state and starts a 2-second fill from zero. When that fill ends, the state is checked again:
 * either the bar animates to full, or a subscription to HeadbandManager.statusFlow takes over and
 * re-checks and re-animates on each event. The status field, the current animator and the bar's
 * progress are shared by these steps, and all of them are stopped when the dialog leaves the
 * window.
 */
package app.reward.dialog

import android.animation.Animator
import android.animation.ValueAnimator
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import app.android.ui.addTo
import app.common2.AppConfig
import app.headband.HeadbandManager
import app.headband.isContacted
import app.headband.isWearing
import app.domain.repository.TrainPlanRepository
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import kotlinx.android.synthetic.main.focus_contact_guide_dialog.*
import kotlinx.coroutines.launch
import org.koin.core.context.GlobalContext
import tech.velvivan.focusnow.FocusApp
import tech.velvivan.focusnow.R
import tech.velvivan.fusi.sdk.ktx.HeadbandStatus
import timber.log.Timber

class ContactGuideDialog(
    context: Context,
    private val continueAction: () -> Unit = {},
) : Dialog(context, R.style.DialogTheme) {
    // Each state pairs the fraction the bar fills to with its hint text; only COMPLETED reaches 1,
    // the value that ends the dialog.
    private enum class HeadbandState(val fraction: Float, val hintRes: Int) {
        CONNECTING(0.6f, R.string.headband_connect_new_hint),
        CONTACTING(0.8f, R.string.headband_contact_new_hint),
        COMPLETED(1f, R.string.headband_contact_new_hint),
    }

    private val compositeDisposable = CompositeDisposable()

    private val repository: TrainPlanRepository by lazy { GlobalContext.get().get<TrainPlanRepository>() }

    init {
        setContentView(R.layout.focus_contact_guide_dialog)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        (context as? AppCompatActivity)?.lifecycleScope?.launch {
            // Resolve the first resource of the detection tutorial course
            repository.wearCourseList().firstOrNull { it.localIndex == "tutorial-detect" }?.let { wearCourse ->
                wearCourse.chapters?.getOrNull(0)?.resources?.getOrNull(0)?.let { AppConfig.toProxyUri(it.url) }
            }
        }

        findViewById<ImageView>(R.id.iv_close).setOnClickListener {
            dismiss()
        }
        findViewById<AppCompatButton>(R.id.btn_connect_headband).setOnClickListener { FocusApp.appContext.startFusiService() }

        // Back presses do not close the dialog, so only the close icon or a completed bar does.
        setCancelable(false)

        checkHeadbandStatus()
        showProgressWithInitStatus()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Listeners are removed before cancel because cancelling still delivers onAnimationEnd,
        // which would otherwise re-check status and subscribe to the status flow after the
        // disposables were cleared.
        compositeDisposable.dispose()
        // Stop the progress animation so it cannot reach completion after the dialog is closed.
        animator.removeAllListeners()
        animator.cancel()
    }

    // Starting value only; checkHeadbandStatus overwrites it from the headband before any
    // animation reads its fraction.
    private var status = HeadbandState.CONTACTING

    // Contact takes precedence over wearing, so a headband reporting both maps to COMPLETED. The
    // connect button shows only in CONNECTING, and the hint follows the resolved state.
    private fun checkHeadbandStatus() {
        val newStatus = when {
            HeadbandManager.isContacted -> HeadbandState.COMPLETED
            HeadbandManager.isWearing -> HeadbandState.CONTACTING
            else -> HeadbandState.CONNECTING
        }
        if (status != newStatus) {
            Timber.d("checkHeadbandStatus status changed")
            status = newStatus
        }
        findViewById<AppCompatButton>(R.id.btn_connect_headband).isVisible = status == HeadbandState.CONNECTING
        findViewById<AppCompatTextView>(R.id.tv_headband_hint).setText(status.hintRes)
    }

    // Starts from the bar's current value rather than zero, so the bar continues (or moves back)
    // smoothly to the new target in 1 second; cancelling first keeps a single animator driving the
    // bar.
    private fun showProgressAnim() {
        animator.cancel()
        animator = ValueAnimator.ofFloat(pb.progress, status.fraction).apply {
            interpolator = LinearInterpolator()
            duration = 1000
            addUpdateListener {
                pb.progress = it.animatedValue as Float
                Timber.d("HeadbandDetectionActivity,  pb.progress = ${pb.progress}")
                // The last frame yields exactly the end value, so this fires only when the target
                // was 1, that is, in COMPLETED.
                if (pb.progress == 1f) {
                    continueAction.invoke()
                    dismiss()
                }
            }
            start()
        }
    }

    private lateinit var animator: ValueAnimator

    // First fill goes from 0 to the state's fraction over 2 seconds, for example to 0.6 if not yet
    // connected; the end listener decides what follows.
    private fun showProgressWithInitStatus() {
        pb.isVisible = true
        animator = ValueAnimator.ofFloat(0f, status.fraction).apply {
            interpolator = LinearInterpolator()
            duration = 2000
            addUpdateListener {
                pb.progress = it.animatedValue as Float
            }
        }
        animator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationEnd(p0: Animator) {
                checkHeadbandStatus()
                // Already in contact: finish straight to 1; otherwise wait for status events.
                if (HeadbandManager.isContacted) {
                    showProgressAnim()
                } else {
                    // React to headband state changes on the main thread
                    HeadbandManager.statusFlow
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(HeadbandStateSubscriber(this@ContactGuideDialog))
                        .addTo(compositeDisposable)
                }
            }

            override fun onAnimationRepeat(p0: Animator) {
            }

            override fun onAnimationCancel(p0: Animator) {
            }

            override fun onAnimationStart(p0: Animator) {
            }
        })
        animator.start()
    }

    // Handles each status event on the main thread through the dialog it was built with.
    private class HeadbandStateSubscriber(
        private val dialog: ContactGuideDialog,
    ) : Consumer<HeadbandStatus> {
        override fun accept(t: HeadbandStatus?) {
            Timber.d("GlobalHeadband.onStateChange, status = $t")

            dialog.checkHeadbandStatus()
            // Animate only when the bar is short of the target and idle, so repeated status events
            // never restart a running animation, unless the headband is now contacted.
            if (dialog.pb.progress != dialog.status.fraction) {
                // Example: the bar rests at 0.8 while CONTACTING and contact arrives, so status
                // becomes COMPLETED, 0.8 differs from 1, and the bar animates to 1 even if another
                // animation is running. A repeated event for an unchanged state is skipped while
                // an animation runs.
                if (dialog.animator.isRunning.not() || dialog.status == HeadbandState.COMPLETED) {
                    dialog.showProgressAnim()
                }
            }
        }
    }
}
