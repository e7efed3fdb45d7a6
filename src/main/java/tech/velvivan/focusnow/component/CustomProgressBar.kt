package tech.velvivan.focusnow.component

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import app.android.ui.DensityUtils
import tech.velvivan.focusnow.R

class CustomProgressBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    android.view.View(context, attrs, defStyleAttr) {

    /**
     * These three lists are indexed by the same type, so they must stay the same length. A type
     * outside 0..5 throws in setProgress.
     */
    private val bgColorList =
        arrayListOf("#8866FF", "#36ACFF", "#DD79FF", "#FF7994", "#FF900B", "#FFAF16")
    private val borderColorList = arrayListOf("#6639FF", "#008BEE", "#008BEE", "#FF7994", "#EF7812", "#E09717")
    private val bgShadowColorList =
        arrayListOf("#4d000000", "#4d000000", "#4d000000", "#57000000", "#57000000", "#57000000")
    private val bgPaint: Paint = Paint()
    private val borderPaint: Paint = Paint()
    private val progressPaint: Paint = Paint()
    private var progress = 0.6f
    private var bgColor = Color.parseColor("#8866FF")
    private var borderColor = Color.parseColor("#6639FF")
    private var bgShadowColor = Color.parseColor("#4d000000")

    private val porterDuffXfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)

    private val bgRect = RectF()
    private val borderRect = RectF()
    private val progressRect = RectF()
    private val tempRect = Rect()

    private val bgRadio: Float = DensityUtils.toPixel(context, 15f)
    private val margin: Float = DensityUtils.toPixel(context,2f)
    private val borderRadio: Float = DensityUtils.toPixel(context,4f)
    private var progressBitmap: Bitmap

    init {
        bgPaint.isAntiAlias = true
        bgPaint.color = bgColor
        borderPaint.isAntiAlias = true
        borderPaint.color = borderColor
        borderPaint.setShadowLayer(1f, 0f, -1f, bgShadowColor)
        progressBitmap = BitmapFactory.decodeResource(resources,R.drawable.ic_progress)
        progressPaint.isAntiAlias = true
        // Hardware acceleration renders shadow layers on shapes only from API 28. The software
        // layer keeps the border shadow on earlier versions.
        setLayerType(LAYER_TYPE_SOFTWARE, null)
    }

    /**
     * @param type index of the color scheme in the color lists
     */
    fun setProgress(percent: Float, type: Int) {
        // percent is a fraction from 0 to 1 and is used directly as the width multiplier of the
        // progress rect.
        progress = percent
        bgColor = Color.parseColor(bgColorList[type])
        borderColor = Color.parseColor(borderColorList[type])
        bgShadowColor = Color.parseColor(bgShadowColorList[type])
        bgPaint.color = bgColor
        borderPaint.color = borderColor
        // The shadow layer stores its own copy of the color value, so it is set again here.
        // Reassigning bgShadowColor alone would not change it.
        borderPaint.setShadowLayer(1f, 0f, -1f, bgShadowColor)
        invalidate()
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        val measuredWidth = measuredWidth
        val width = measuredWidth.toFloat()
        val measuredHeight = measuredHeight
        val height = measuredHeight.toFloat()
        if (canvas != null) {
            bgRect[0f ,0f ,width ]= height
            canvas.drawRoundRect(bgRect, bgRadio, bgRadio, bgPaint)
            borderRect[margin ,margin ,width-margin ]= height-margin
            canvas.drawRoundRect(borderRect, borderRadio, borderRadio, borderPaint)
            // The offscreen layer makes SRC_IN composite only against the progress shape and not
            // against the background and border below it.
            val checkpoint = canvas.saveLayer(bgRect, progressPaint)
            // For example, with a width of 200, a margin of 2 and progress 0.6, the right edge is
            // 2 + 196 × 0.6 = 119.6.
            progressRect[margin ,margin ,margin + (width - 2 * margin) * progress ]= height-margin
            canvas.drawRoundRect(progressRect, borderRadio, borderRadio, progressPaint)
            tempRect[0 ,0 ,progressBitmap.width ]= progressBitmap.height
            // SRC_IN keeps the bitmap only where the progress shape was drawn
            progressPaint.xfermode = porterDuffXfermode
            // The bitmap is stretched over the whole track, so its pattern stays fixed and
            // progress only changes how much of it shows.
            canvas.drawBitmap(progressBitmap, tempRect, borderRect, progressPaint)
            // The xfermode is cleared so that the next draw's round rect is painted normally.
            progressPaint.xfermode = null
            canvas.restoreToCount(checkpoint)
        }


    }
}
