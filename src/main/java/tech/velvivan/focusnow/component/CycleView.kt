package tech.velvivan.focusnow.component

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import app.android.ui.DensityUtils

class CycleView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    android.view.View(context, attrs, defStyleAttr) {

    private val cyclePaint: Paint = Paint()

    init {
        cyclePaint.color = Color.WHITE
        cyclePaint.isAntiAlias = true
        cyclePaint.style = Paint.Style.STROKE
        cyclePaint.strokeWidth = DensityUtils.toPixel(2f)
        // Alpha is set after color because setting color replaces alpha. 33/255 gives about 0.13
        // opacity.
        cyclePaint.alpha = 33 //0.13 不透明
    }

    private fun drawCycle(canvas: Canvas?) {
        // The radius is a fixed 75dp whatever the view's size, so a view smaller than about 150dp
        // clips the circle.
        canvas?.drawCircle(width / 2f, height / 2f, DensityUtils.toPixel( 75f), cyclePaint)
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        drawCycle(canvas)
    }
}
