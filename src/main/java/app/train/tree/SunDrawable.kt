/*
 * Draws an animated sun: a filled circle, eight rotating ray strokes and a looping Lottie face
 * drawn on top. start launches a main-thread coroutine that advances a rotation progress about
 * every 20 ms and redraws. stop cancels that coroutine and halts the Lottie animation. The circle
 * and rays share one Paint, whose color color2 reads and sets.
 */
package app.train.tree

import android.animation.ValueAnimator
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import app.android.ui.DensityUtils
import app.context.AppUtils2
import com.airbnb.lottie.LottieCompositionFactory
import com.airbnb.lottie.LottieDrawable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import tech.velvivan.focusnow.R

class SunDrawable: Drawable(), Animatable {

    private val paint by lazy {
        Paint().apply {
            color = 0xFFFFC72F.toInt()
            strokeWidth = DensityUtils.dpToFloat(6f)
            strokeCap = Paint.Cap.ROUND
        }
    }

    var color2: Int
        get() = paint.color
        set(value) {
            paint.color = value
            invalidateSelf()
        }

    private val sunAnim by lazy {
        LottieDrawable().apply {
            // The composition loads synchronously, and the !! throws if loading fails. The scale
            // fits its width to 100 dp, the drawable's intrinsic size.
            setComposition(LottieCompositionFactory.fromRawResSync(AppUtils2.application, R.raw.sun_eye_mouth).value!!)
            repeatCount = ValueAnimator.INFINITE
            scale = DensityUtils.dpToFloat(100f) / composition.bounds.width()
        }
    }

    private var progress = 0F

    override fun draw(canvas: Canvas) {

        // 太阳
        paint.style = Paint.Style.FILL
        // Everything is placed within the 100 dp intrinsic box, not the drawable's bounds. The
        // circle has a 22 dp radius about the box centre at (50 dp, 50 dp).
        canvas.drawCircle(intrinsicWidth / 2f, intrinsicHeight / 2f, DensityUtils.dpToFloat(22f), paint)

        // 光芒
        canvas.save()
        // Progress from 0 to 1 maps to one full turn about the centre.
        canvas.rotate(360 * progress, intrinsicWidth / 2f, intrinsicHeight / 2f)
        paint.style = Paint.Style.STROKE
        val startX = DensityUtils.dpToFloat(50f)
        val startY = DensityUtils.dpToFloat(17f)
        val length = DensityUtils.dpToFloat(6f)
        // Each ray is a 6 dp vertical line from (50 dp, 17 dp), above the circle's top at 28 dp.
        // After each ray the canvas turns 45 degrees, so eight rays cover 360 degrees.
        for (index in 0 until 8) {
            canvas.drawLine(startX, startY, startX, startY + length, paint)
            canvas.rotate(45F, intrinsicWidth / 2f, intrinsicHeight / 2f)
        }
        // Restoring keeps the ray rotation from turning the face drawn next.
        canvas.restore()

        // 眼睛
        sunAnim.draw(canvas)

    }

    override fun getIntrinsicWidth() = DensityUtils.dp2px(100f)

    override fun getIntrinsicHeight() = DensityUtils.dp2px(100f)

    override fun setAlpha(alpha: Int) {
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
    }

    override fun getOpacity() = PixelFormat.TRANSLUCENT

    var animationJob: Job? = null
    /**
     * Running means a job is held. stop clears it.
     */
    override fun isRunning() = animationJob != null

    override fun start() {
        try {
            animationJob = GlobalScope.launch(Dispatchers.Main) {
                sunAnim.playAnimation()

                // Each step adds 0.0025, so a full turn takes about 400 steps of at least 20 ms,
                // roughly 8 seconds, before progress wraps to 0.
                while (true) {
                    setProgress(progress + 0.0025f)
                    if (progress > 1f) {
                        setProgress(0f)
                    }

                    invalidateSelf()
                    delay(20)
                }
            }
        } catch (ignore: Exception) {
        }
    }

    private fun setProgress(value: Float) {
        progress = value
        invalidateSelf()
    }

    /**
     * The job is set to null so that isRunning reports false.
     */
    override fun stop() {
        sunAnim.stop()
        animationJob?.cancel()
        animationJob = null
    }

}
