package app.common2

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import app.log.LogUtil
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieDrawable

fun playLoop(view: LottieAnimationView, start: Int, end: Int) {
    LogUtil.log("play loop $start $end")
    view.H(start, end)
    view.frame = start
    // Repeats without end; nothing in this function stops it.
    view.setRepeatCount(ValueAnimator.INFINITE)
    view.v()
}

fun playLoopDrawable(drawable: LottieDrawable, start: Int, end: Int, resume: Boolean = true) {
    LogUtil.log("play loop $start $end")
    drawable.d0(start, end)
    drawable.X(start)
    drawable.l0(ValueAnimator.INFINITE)
    // With resume false, the range, frame and repeat count are set, but the last call is skipped.
    if (resume) {
        drawable.N()
    }

}

fun playOnce(view: LottieAnimationView, start: Int, end: Int, nextAction: () -> Unit) {
    LogUtil.log("play once $start $end")
    view.H(start, end)
    view.frame = start
    view.setRepeatCount(0)
    view.w()
    view.e(object : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator?) {
            view.w()
            nextAction()
        }
    })
    view.v()
}

fun playOnceDrawable(drawable: LottieDrawable, start: Int, end: Int, speed: Float? = null, nextAction: () -> Unit) {
    LogUtil.log("play once $start $end")
    // A null speed leaves the drawable's current speed untouched.
    if (speed != null) {
        drawable.o0(speed)
    }

    drawable.d0(start, end)
    // Only a negative speed passes end here; a null or positive speed passes start.
    drawable.X(if (speed != null && speed < 0) end else start)
    drawable.l0(0)
    drawable.O()
    drawable.e(object : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator?) {
            drawable.O()
            nextAction()
        }
    })
    drawable.N()
}

fun addAnimationEndListener(view: LottieAnimationView, action: (Animator?) -> Unit) {
    // Only the end callback reaches action; start, cancel and repeat are ignored.
    view.e(object : Animator.AnimatorListener {
        override fun onAnimationStart(animation: Animator?) {

        }

        override fun onAnimationEnd(animation: Animator?) {
            action(animation)
        }

        override fun onAnimationCancel(animation: Animator?) {

        }

        override fun onAnimationRepeat(animation: Animator?) {

        }
    })
}

fun LottieAnimationView.playLoopThen(startFrame: Int, endFrame: Int, nextAction: () -> Unit) =
    playOnce(this, startFrame, endFrame, nextAction)
