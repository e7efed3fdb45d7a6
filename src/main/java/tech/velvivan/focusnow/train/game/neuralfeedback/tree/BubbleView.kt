/*
 * Shows a Lottie bubble as the view's background that grows, holds and bursts on request. One
 * composition is loaded synchronously for the whole class and shared by every instance. The
 * growDone flag gates bursting: it is set only in the callback passed with the grow range, and
 * burst clears it so a second tap does nothing.
 */
package tech.velvivan.focusnow.train.game.neuralfeedback.tree

import android.content.Context
import android.util.AttributeSet
import android.view.View
import app.common2.playOnceDrawable
import app.android.ui.DensityUtils
import app.context.AppUtils2
import com.airbnb.lottie.LottieCompositionFactory
import com.airbnb.lottie.LottieDrawable
import tech.velvivan.focusnow.R

class BubbleView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val bw: Int by lazy {
        DensityUtils.dpToPxInt(context, 83.5f)
    }
    private val bh: Int by lazy {
        DensityUtils.dpToPxInt(context, 83.5f)
    }
    private val bubbleLottie: LottieDrawable by lazy {
        LottieDrawable().apply {
            setComposition(BubbleView.composition)
            // Scales the animation to the view width; for a 167px view and a 200px-wide
            // composition the scale is 0.835.
            scale = bw * 1.0f / composition.bounds.width()
            speed = 1.5f
        }
    }

    companion object {
        /**
         * The !! throws if the raw resource cannot be parsed, which fails the first use of
         * BubbleView.
         */
        private val composition = LottieCompositionFactory
            .fromRawResSync(AppUtils2.application, R.raw.bubble)
            .value!!
    }

    private var growDone: Boolean = false

    init {
        background = bubbleLottie
        setOnClickListener {
            // Taps during the grow phase are ignored; only a fully grown bubble can be burst.
            if (growDone) {
                animate().cancel()
                burst()
            }
        }
    }


    // Frames 0..49 grow the bubble, frame 50 holds it, 51..71 burst it
    fun show() {
        // Reset before replaying so a tap while the bubble is growing cannot start the burst
        // frames.
        growDone = false
        playOnceDrawable(
            bubbleLottie,
            0,
            49
        ) {
            growDone = true
            playOnceDrawable(
                bubbleLottie,
                50,
                50
            ) {

            }
        }
    }

    fun burst() {
        if (growDone) {
            growDone = false
            playOnceDrawable(
                bubbleLottie,
                51,
                71
            ) {

            }
        }
    }

    fun pause() {
        bubbleLottie.pauseAnimation()
    }

    fun resume() {
        bubbleLottie.resumeAnimation()
    }


    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(
            resolveSize(bw, widthMeasureSpec),
            resolveSize(bh, heightMeasureSpec)
        )
    }
}
