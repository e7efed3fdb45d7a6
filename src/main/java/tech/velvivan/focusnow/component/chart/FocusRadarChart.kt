/*
 * Draws each data set as a filled, outlined polygon around the view's centre and reveals the sets
 * one after another. setDataSet stores the sets, fixes the angle step from count and starts an
 * animator that grows radioTemp from zero to radius over 400 ms, redrawing on every frame. When
 * that animation ends and more sets remain, a task posted 50 ms later moves currentRegion on and
 * starts the next animation. onDraw draws sets before currentRegion at full radius and the current
 * one at the animated radius, while onSizeChanged supplies the radius and the centre.
 */
package tech.velvivan.focusnow.component.chart

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View

import androidx.core.content.ContextCompat

import app.util.ScreenUtils

import kotlin.jvm.JvmOverloads
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

import tech.velvivan.focusnow.R

class FocusRadarChart @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : View(context, attrs, defStyleAttr) {

    private var radarDataSet: List<RadarDataSet>? = null
    private var radarEntries: List<RadarEntry>? = null

    private var currentRegion = 0
    private var angle = 0f
    private var radius = 0f

    private var mWidth = 0
    private var mHeight = 0

    // Animated radius of the region currently being revealed
    private var radioTemp: Float = 0f

    /**
     * Number of polygon vertices; drawRegion reads entries 0 until count from every data set, and
     * the angle step is derived from it.
     */
    private var count: Int = 5
    /**
     * A value of 100 reaches the full radius, so a value of 50 places its vertex halfway out.
     */
    private val maxValue: Float = 100f
    private val valuePaint = Paint()
    private val valueStrokePaint = Paint()
    private val valueColor = ContextCompat.getColor(context, R.color.colorRedDark)
    private val valueLineWidth = 1f

    init {
        valuePaint.apply {
            isAntiAlias = true
            color = valueColor
            style = Paint.Style.FILL
        }
        valueStrokePaint.apply {
            isAntiAlias = true
            color = valueColor
            style = Paint.Style.STROKE
        }
    }

    /**
     * Builds one closed polygon for the data set at regionId, scaled by radioTemp while it
     * animates and by radius once revealed.
     */
    private fun drawRegion(canvas: Canvas, regionId: Int, isAnim: Boolean) {

        val path = Path()
        valuePaint.alpha = 255
        path.reset()

        val count = this.count
        val radarDataSet = radarDataSet!![regionId]
        for (i in 0 until count) {
            val value = radarDataSet.radarEntries[i].value
            val percent = value / maxValue
            val x: Float
            val y: Float
            if (isAnim) {
                // Vertex i sits at angle/2 + angle*i, with sin giving x and cos giving y; with
                // count 5 the first vertex lies 36° from the downward y axis of the canvas.
                x = (percent * radioTemp * sin((angle / 2 + angle * i).toDouble())).toFloat()
                y = (percent * radioTemp * cos((angle / 2 + angle * i).toDouble())).toFloat()
            } else {
                x = (percent * radius * sin((angle / 2 + angle * i).toDouble())).toFloat()
                y = (percent * radius * cos((angle / 2 + angle * i).toDouble())).toFloat()
            }
            if (i == 0) {
                path.moveTo(x, y)
            } else {
                path.lineTo(x, y)
            }
        }
        path.close()
        valuePaint.style = Paint.Style.FILL
        valuePaint.color = radarDataSet.color
        // Alpha is set after color because setting a colour also replaces the alpha; 128 gives a
        // half-transparent fill under the opaque outline.
        valuePaint.alpha = 128
        canvas.drawPath(path, valuePaint)

        valueStrokePaint.alpha = 255
        valueStrokePaint.style = Paint.Style.STROKE
        valueStrokePaint.strokeWidth = ScreenUtils.dpToPx(context, valueLineWidth).toFloat()
        valueStrokePaint.color = radarDataSet.color
        canvas.drawPath(path, valueStrokePaint)

        path.reset()
    }

    private fun isDataListValid(): Boolean {
        // radarEntries holds the first data set's list, so that list is compared with count; it
        // stays null until setDataSet runs, and nothing is drawn before then.
        return radarEntries != null && radarEntries!!.size >= count
    }

    fun startAnim() {
        // A share of the radius, read on each frame: data set before the first layout still grows
        // to the laid-out radius.
        val valueAnimator = ValueAnimator.ofFloat(0f, 1f)
        valueAnimator.duration = 400L
        valueAnimator.repeatCount = 0
        valueAnimator.addUpdateListener {
            radioTemp = it.animatedValue as Float * radius
            invalidate()
        }
        valueAnimator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animator: Animator) {}

            override fun onAnimationEnd(animator: Animator) {
                // Chains the animations: with three sets, regions 0 and 1 each schedule the next,
                // and the end of region 2 stops the sequence.
                if (currentRegion + 1 < radarDataSet!!.size) {
                    this@FocusRadarChart.postDelayed(NextRegionTask(this@FocusRadarChart), 50)
                }
            }

            override fun onAnimationCancel(animator: Animator) {}

            override fun onAnimationStart(animator: Animator) {}
        })
        valueAnimator.start()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        val min = h.coerceAtMost(w)
        // Integer division runs before the conversion, so a shorter side of 301 px gives a radius
        // of 150.
        radius = min / 2 * 1f
        mWidth = w
        mHeight = h
        postInvalidate()
        super.onSizeChanged(w, h, oldw, oldh)
    }

    override fun onDraw(canvas: Canvas) {
        // Moves the origin to the centre, so the vertex coordinates in drawRegion are offsets from
        // it.
        canvas.translate((mWidth / 2).toFloat(), (mHeight / 2).toFloat())
        if (isDataListValid()) {
            // Sets past currentRegion are skipped until their turn comes.
            for (index in 0..(radarDataSet!!.size - 1)) {
                if (index == currentRegion) {
                    drawRegion(canvas, index, true)
                } else if (index < currentRegion) {
                    drawRegion(canvas, index, false)
                }
            }
        }
    }

    /**
     * Posted with postDelayed, so the region counter advances and the next animation starts on the
     * view's UI thread.
     */
    private class NextRegionTask(private val radarChart: FocusRadarChart) : Runnable {
        override fun run() {
            radarChart.currentRegion++
            radarChart.startAnim()
        }
    }

    fun setDataSet(radarDataSet: List<RadarDataSet>?) {
        if (radarDataSet == null || radarDataSet.isEmpty()) {
            // A null or empty list throws before any field changes.
            throw RuntimeException("The number of data set no be less than 1")
        }
        this.radarDataSet = radarDataSet
        radarEntries = radarDataSet[0].radarEntries
        // With count 5 this is 2π/5 ≈ 1.257 rad, which is 72° between vertices.
        angle = (2 * PI / count).toFloat()
        startAnim()
        invalidate()
    }

    class RadarEntry(val title: String, val value: Double)

    class RadarDataSet(val radarEntries: List<RadarEntry>, val color: Int)
}
