/*
 * Draws a narrow vertical rounded track: a translucent fill, an opaque fill from the top down to a
 * height set by `progress`, a white outline, and car bitmaps placed along its length.
 * `onSizeChanged` builds the track rectangles, and both it and the `progress` setter refresh the
 * cached opaque rectangle. Each of the three progress values is clamped to 0..1 and triggers a
 * redraw only when the clamped value changes. Paints, car bitmaps and line width are created
 * lazily, when first read.
 */
package tech.velvivan.focusnow.train.game.neuralfeedback.new_race

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import app.android.ui.dpFloat
import app.android.ui.dpInt
import tech.velvivan.focusnow.R
import kotlin.math.roundToInt

class CarsProgressView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {
    private val paintWhite: Paint by lazy(WhitePaintFactory())
    private val paintBlue: Paint by lazy(FillPaintFactory)
    private val leftCarBitmap: Bitmap by lazy(LeftCarBitmapFactory())
    private val rightCarBitmap: Bitmap by lazy(RightCarBitmapFactory())
    private val lineWidth: Float by lazy(LineWidthProvider(context))
    /**
     * Empty space kept above and below the track, counted in both measuring and layout.
     */
    private val verticalPadding = context.dpFloat(15F)

    /**
     * Both are built in onSizeChanged, so updateProgressRectF checks `innerRectF` for
     * initialization before reading it.
     */
    private lateinit var innerRectF: RectF
    private lateinit var outRectF: RectF

    private val progressRectF = RectF()

    var leftCarProgress = 0F
        set(value) {
            // Out-of-range input is pinned, so -0.3 becomes 0 and 1.7 becomes 1.
            val progressValue = when {
                value <= 0 -> 0F
                value >= 1 -> 1F
                else -> value
            }
            if (field != progressValue) {
                field = progressValue
                invalidate()
            }
        }

    /**
     * Drives both the opaque fill and the two optional bitmaps, which share this height.
     */
    var progress = 0.5F
        set(value) {
            val progressValue = when {
                value <= 0 -> 0F
                value >= 1 -> 1F
                else -> value
            }
            if (field != progressValue) {
                field = progressValue
                // The opaque rectangle is cached rather than computed in onDraw, so it must be
                // refreshed here.
                updateProgressRectF()
                invalidate()
            }
        }

    var rightCarProgress = 1F
        set(value) {
            val progressValue = when {
                value <= 0 -> 0F
                value >= 1 -> 1F
                else -> value
            }
            if (field != progressValue) {
                field = progressValue
                invalidate()
            }
        }

    /**
     * Both optional bitmaps are drawn at the same spot, and mainBitmap2 is drawn last, on top.
     */
    var mainBitmap1: Bitmap? = null
        set(value) {
            field = value
            invalidate()
        }

    var mainBitmap2: Bitmap? = null
        set(value) {
            field = value
            invalidate()
        }

    // Centers the bitmap horizontally and places it at the given progress height of the track.
    private fun draw(canvas: Canvas, bitmap: Bitmap, progress: Float) {
        val viewCenterX = canvas.width / 2.0F
        val bitmapCenterX = bitmap.width / 2F
        // Progress 0 puts the bitmap center on the track's bottom edge and 1 on its top edge.
        val centerY = innerRectF.height() * (1 - progress) + innerRectF.top

        canvas.drawBitmap(bitmap, viewCenterX - bitmapCenterX, centerY - bitmap.height / 2F, null)
    }

    override fun onDraw(canvas: Canvas) {
        if (width <= 0 || height <= 0) {
            return
        }
        // Alpha 0x75 makes the full-length background translucent, and the fill below it is
        // opaque. A corner radius of 999 exceeds half the width, so the ends come out fully round.
        paintBlue.color = 0x75666dd8
        canvas.drawRoundRect(innerRectF, 999F, 999F, paintBlue)
        paintBlue.color = 0xff666dd8.toInt()
        canvas.drawRoundRect(progressRectF, 999F, 999F, paintBlue)
        // Drawing order layers the outline over the fills, the cars over the outline, and the
        // optional bitmaps over everything.
        canvas.drawRoundRect(outRectF, 999F, 999F, paintWhite)

        draw(canvas, leftCarBitmap, leftCarProgress)
        draw(canvas, rightCarBitmap, rightCarProgress)

        mainBitmap1?.let {
            draw(canvas, it, progress)
        }

        mainBitmap2?.let {
            draw(canvas, it, progress)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Requests 34dp wide and 402dp plus both paddings tall, and resolveSize lets the parent's
        // constraints override this.
        setMeasuredDimension(
            resolveSize(context.dpInt(34F), widthMeasureSpec),
            resolveSize((context.dpInt(402F) + verticalPadding * 2).roundToInt(), heightMeasureSpec)
        )
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        if (w <= 0 || h <= 0) {
            return
        }
        val centerX = w / 2F
        val outerLeft = centerX + context.dpFloat(5F)
        val outerRight = centerX - context.dpFloat(5F)

        // The track is 10dp wide around the center. The outline path sits half a stroke outside
        // this rectangle, so the stroke's inner edge meets it on every side.
        innerRectF = RectF(
            outerRight,
            verticalPadding + lineWidth,
            outerLeft,
            h - lineWidth - verticalPadding
        )
        outRectF = RectF(
            outerRight - lineWidth / 2F,
            verticalPadding + lineWidth / 2F,
            outerLeft + lineWidth / 2F,
            h - lineWidth / 2F - verticalPadding
        )
        updateProgressRectF()
    }

    private fun updateProgressRectF() {
        if (::innerRectF.isInitialized) {
            progressRectF.left = innerRectF.left
            progressRectF.top = innerRectF.top
            progressRectF.right = innerRectF.right
            // The fill runs from the top down to the bitmap center: with a 397dp inner height, a
            // progress of 0.5 ends it 198.5dp below the top.
            progressRectF.bottom = innerRectF.top + innerRectF.height() * (1 - progress)
        }
    }

    /**
     * Needs nothing from the view, so a single object serves every instance, while the other
     * factories are inner classes that read `lineWidth` or `resources`.
     */
    private object FillPaintFactory : () -> Paint {
        override fun invoke(): Paint {
            return Paint().apply {
                style = Paint.Style.FILL
            }
        }
    }

    private inner class WhitePaintFactory : () -> Paint {
        override fun invoke(): Paint {
            return Paint().apply {
                color = Color.WHITE
                style = Paint.Style.STROKE
                strokeWidth = lineWidth
            }
        }
    }

    private class LineWidthProvider(private val context: Context) : () -> Float {
        override fun invoke(): Float {
            return context.dpFloat(2.5F)
        }
    }

    private inner class LeftCarBitmapFactory : () -> Bitmap {
        override fun invoke(): Bitmap {
            return BitmapFactory.decodeResource(resources, R.drawable.thumbnail_left_car)
        }

    }

    private inner class RightCarBitmapFactory : () -> Bitmap {
        override fun invoke(): Bitmap {
            return BitmapFactory.decodeResource(resources, R.drawable.thumbnail_right_car)
        }
    }
}
