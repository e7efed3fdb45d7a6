/*
 * Gives the two rival cars a looping shake. LeftCarView and RightCarView differ from SideCarView
 * only in their image, and callers drive the shake with start and pause.
 */
package tech.velvivan.focusnow.train.game.neuralfeedback.new_race

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import tech.velvivan.focusnow.R

/**
 * A rival car beside the player's. While the race runs it shakes a little, like an engine running;
 * paused, it stands still.
 */
open class SideCarView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : AppCompatImageView(context, attrs, defStyleAttr) {

    /**
     * Created on the first start or pause; it rotates between -1.5 and 1.5 degrees in 120 ms
     * sweeps, reversing without end.
     */
    private val shake: ObjectAnimator by lazy {
        ObjectAnimator.ofFloat(this, "rotation", -1.5f, 1.5f).apply {
            duration = 120
            repeatMode = ValueAnimator.REVERSE
            repeatCount = ValueAnimator.INFINITE
        }
    }

    fun start() {
        // Resumes a paused shake and starts it only if it was never started, so repeated calls
        // don't restart it.
        if (shake.isPaused) shake.resume() else if (!shake.isStarted) shake.start()
    }

    fun pause() {
        shake.pause()
    }

    override fun onDetachedFromWindow() {
        // The infinite animator is cancelled when the view leaves the window.
        shake.cancel()
        super.onDetachedFromWindow()
    }
}

class LeftCarView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    SideCarView(context, attrs, defStyleAttr) {
    init {
        setImageResource(R.drawable.new_car_left)
    }
}

class RightCarView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    SideCarView(context, attrs, defStyleAttr) {
    init {
        setImageResource(R.drawable.new_car_right)
    }
}
