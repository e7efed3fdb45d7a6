/*
 * Plays a frame range of a Lottie animation, either looping forever or once followed by a
 * callback. Versions exist for a LottieAnimationView and for a bare LottieDrawable. Each one
 * narrows playback with setMinAndMaxFrame, seeks to the first frame, and sets the repeat count
 * before starting. The play-once helpers remove all animator listeners before adding theirs and
 * again when the animation ends. As a result, only the latest callback runs, it runs just once,
 * and any listener added elsewhere, including by addAnimationEndListener, is dropped.
 */
package app.common2

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import app.log.LogUtil
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieDrawable

fun playLoop(view: LottieAnimationView, start: Int, end: Int) {
    LogUtil.log("play loop $start $end")
    view.setMinAndMaxFrame(start, end)
    view.frame = start
    view.setRepeatCount(ValueAnimator.INFINITE)
    view.playAnimation()
}

fun playLoopDrawable(drawable: LottieDrawable, start: Int, end: Int, resume: Boolean = true) {
    LogUtil.log("play loop $start $end")
    drawable.setMinAndMaxFrame(start, end)
    drawable.setFrame(start)
    drawable.setRepeatCount(ValueAnimator.INFINITE)
    // With resume false, the range and frame are set but playback is left to the caller.
    // resumeAnimation continues from the current frame, which was just moved to start.
    if (resume) {
        drawable.resumeAnimation()
    }

}

fun playOnce(view: LottieAnimationView, start: Int, end: Int, nextAction: () -> Unit) {
    LogUtil.log("play once $start $end")
    view.setMinAndMaxFrame(start, end)
    view.frame = start
    view.setRepeatCount(0)
    view.removeAllAnimatorListeners()
    view.addAnimatorListener(object : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator?) {
            view.removeAllAnimatorListeners()
            nextAction()
        }
    })
    view.playAnimation()
}

fun playOnceDrawable(drawable: LottieDrawable, start: Int, end: Int, speed: Float? = null, nextAction: () -> Unit) {
    LogUtil.log("play once $start $end")
    if (speed != null) {
        // The speed stays set on the drawable afterwards, because the loop helper and the
        // null-speed call below never reset it.
        drawable.setSpeed(speed)
    }

    drawable.setMinAndMaxFrame(start, end)
    // A negative speed plays backwards, so playback must begin at the top of the range. For
    // example, speed -1 over 10..30 starts at frame 30 and ends at 10.
    drawable.setFrame(if (speed != null && speed < 0) end else start)
    drawable.setRepeatCount(0)
    drawable.removeAllAnimatorListeners()
    drawable.addAnimatorListener(object : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator?) {
            drawable.removeAllAnimatorListeners()
            nextAction()
        }
    })
    drawable.resumeAnimation()
}

/**
 * This listener is added alongside existing ones and never removed here. It fires on every end
 * until a playOnce call clears all listeners.
 */
fun addAnimationEndListener(view: LottieAnimationView, action: (Animator?) -> Unit) {
    view.addAnimatorListener(object : Animator.AnimatorListener {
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

/** Extension forms of the helpers above, as the views call them. */
@JvmName("playLoopOn")
fun LottieAnimationView.playLoop(start: Int, end: Int) = playLoop(this, start, end)

/**
 * Without the JvmName, this extension would compile to the same static signature as the top-level
 * playOnce taking the view as its first argument.
 */
@JvmName("playOnceOn")
fun LottieAnimationView.playOnce(start: Int, end: Int, nextAction: () -> Unit) =
    playOnce(this, start, end, nextAction)

/** Plays the frames start..end once, then runs action. */
fun LottieAnimationView.playSegment(start: Int, end: Int, action: () -> Unit) =
    playOnce(this, start, end, action)

/** Drawable forms of playLoop and playOnce, for views that draw a LottieDrawable themselves. */
fun LottieDrawable.playLoop(start: Int, end: Int) = playLoopDrawable(this, start, end)

/**
 * Passing null speed keeps whatever speed the drawable already has.
 */
fun LottieDrawable.playOnce(start: Int, end: Int, nextAction: () -> Unit) =
    playOnceDrawable(this, start, end, null, nextAction)
