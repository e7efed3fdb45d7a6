/*
 * Draws an animated chart that reveals data points one stage at a time, with a three-point trend
 * line, a shaded area beneath it and coloured value circles. setValue stores the points and
 * derives a Y range rounded to tens. Every onMeasure then recomputes pixel geometry and the trend
 * values through calculateAxis, which throws unless at least three points are set and the first
 * three rise. startAnim posts a runnable that starts a one-second animator; each animator advances
 * stage and, on reaching 1, starts the next, so stages run from 1 up to the number of points.
 * onDraw passes the shared stage and process fields to four drawing passes, each drawing finished
 * stages in full and interpolating the current one by process.
 */
package tech.velvivan.focusnow.component

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import app.android.ui.DensityUtils
import app.ui.effects.ColorUtils
import app.util.ScreenUtils
import app.log.LogUtil
import kotlin.math.roundToInt

/**
 *  Animated growth curve: draws the axes, the trend line with its shaded area
 *  and the value circles stage by stage.
 */
class AnimIncreaseCurve @JvmOverloads constructor
    (context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : View(context, attrs, defStyleAttr) {

    // area
    private var xDivideWidth = .0f
    private var yDivideWidth = .0f

    private var viewWidth = 0f
    private var viewHeight = 0f
    private var xStart = 0f
    private var xEnd = 0f
    private var yStart = 0f
    private var yEnd = 0f
    private var xMid = 0f
    private var xLast = 0f

    // trend line values, lower ~ upper
    private var trendLineValues = ArrayList<Double>()
    private var trendLower = .0
    private var trendMid = .0
    private var trendUpper = .0

    // Points as pairs; only the Double of each pair is read by this class.
    private var values = emptyList<Pair<Int, Double>>()
    // Circle and text colour per stage, indexed by stage - 1, so these three entries cover stages
    // 1 to 3.
    private var colors = listOf(
        Color.parseColor("#FF172B88"),
        Color.parseColor("#FFFFC06A"),
        Color.parseColor("#FFFF7747")
    )
    // The flag is checked when the runnable runs, so a stopAnim issued after post but before the
    // queue runs it leaves the chart idle.
    private val mRunnable = Runnable {
        if(mIsStart) createAnimator().start()
    }

    // Y range in chart units; setValue replaces these 0..100 defaults with bounds rounded to tens.
    private var maxYValue = 100.0
    private var minYValue = 0.0

    private val leftOffset = DensityUtils.dpToPx(20f)
    private val bottomOffset = DensityUtils.dpToPx(20f)
    private val topOffset = DensityUtils.dpToPx(5f)

    private var mIsStart = false

    // Count of animators started since startAnim; 0 draws only the axes, and stage k animates from
    // point k - 1 to point k.
    private var stage = 0
    // Animated fraction 0..1 of the current stage, shared by all drawing passes.
    private var process = 0f
    // Latest animator created, kept so stopAnim can cancel the running one.
    private var currentAnim: ValueAnimator? = null

    private var axisPaint = Paint()
    private val cyclePaint = Paint()
    private val cycleCenterBgPaint = Paint()
    private val cycleTextPaint = Paint()
    // Read once from cycleTextPaint at its initial size; later textSize changes do not refresh it,
    // so all value text is centred with these metrics.
    private var fontMetrics: Paint.FontMetrics
    private val shapePaint = Paint()
    private val linePaint = Paint()
    private val path = Path()

    // Each call advances stage before any frame of the new animator runs, so its first update
    // already draws the new stage.
    private fun createAnimator(): ValueAnimator {
        val animator = ValueAnimator.ofFloat(0f, 1f).apply {
            currentAnim = this
            interpolator = AccelerateDecelerateInterpolator()
        }
        stage++
        animator.addUpdateListener {
            val animatedValue = it.animatedValue as Float
            LogUtil.info("AnimIncreaseCurve, animatedValue:$animatedValue")
            process = animatedValue
            invalidate()
            // 开启下一阶段的绘制
            if(process == 1f && stage <= values.size - 1){
                createAnimator().start()
            }
        }
        // One second per stage; the interpolator eases each stage in and out.
        animator.duration = 1000
        return animator
    }

    /**
     *   X Y的范围可以固定, Y轴范围, 安排在 0 ~ 100 的闭区间
     */
    init{
        cyclePaint.isAntiAlias = true
        cycleTextPaint.isAntiAlias = true

        cyclePaint.style = Paint.Style.STROKE

        axisPaint.isAntiAlias = true;
        axisPaint.color = Color.parseColor("#FF9A9A9A")
        axisPaint.strokeWidth = DensityUtils.dpToPx(.5f)
        axisPaint.textAlign = Paint.Align.CENTER
        axisPaint.textSize = ScreenUtils.spToPx(context, 10f);

        linePaint.isAntiAlias = true;
        linePaint.style = Paint.Style.STROKE
        linePaint.strokeWidth = DensityUtils.dpToPx(3f)
        linePaint.color = Color.parseColor("#FF4DC591")

        shapePaint.isAntiAlias = true;
        shapePaint.color = Color.parseColor("#4D4DC591")
        shapePaint.style = Paint.Style.FILL

        cycleCenterBgPaint.isAntiAlias = true;
        cycleCenterBgPaint.color = Color.WHITE
        cycleCenterBgPaint.style = Paint.Style.FILL

        fontMetrics = cycleTextPaint.fontMetrics
    }

    /**
     *  数学计算
     *  >= 3 个点
     */
    private fun calculateAxis(){
        // Runs from onMeasure, so setValue with at least three points must come before the view is
        // measured.
        if(values.size < 3) throw Exception("输入数值不能小于三个")
        viewWidth= measuredWidth *1f
        viewHeight= measuredHeight *1f
        // X轴为 x轴坐标
        xStart = leftOffset
        xEnd = leftOffset + viewWidth
        // Y轴为最大高度 y轴坐标
        yStart = topOffset
        yEnd = viewHeight - bottomOffset

        // offset between two points
        xDivideWidth = (viewWidth - leftOffset) * .6f / (values.size - 1)
        // 三等分
        yDivideWidth = (viewHeight - bottomOffset - topOffset) * 1f / 3
        // x轴第一个点位置, 0.4 起始位置
        xMid = (viewWidth - leftOffset) * (1 - .6f) / 2 + leftOffset
        // Example: width 1000 px, leftOffset 50 px, three points: gap = 950 × 0.6 / 2 = 285, xMid
        // = 950 × 0.4 / 2 + 50 = 240, xLast = 810, leaving a fifth of the plot width empty on each
        // side.
        xLast = xMid + xDivideWidth * (values.size - 1)

        // data
        val midNum = (values[2].second + values[1].second) / 2.0
        // Only the first three values shape the trend, through the averages of the two
        // neighbouring pairs.
        val firstNum = (values[1].second + values[0].second) / 2.0
        // 不是增长的曲线
        if(midNum < firstNum) throw Exception("不是增长的曲线")

        // Example: values 30, 50, 70 give firstNum 40, midNum 60 and variance 10, so lower 30, mid
        // 50 and upper 70, three evenly spaced levels.
        val variance = (midNum - firstNum) / 2

        // 下限 ~ 上限
        trendLower = firstNum - variance
        trendMid = (firstNum + midNum) / 2
        trendUpper = midNum + variance

        // Cleared first because onMeasure can run many times; the list then holds three entries,
        // read for stages 1 to 3.
        trendLineValues.clear()
        trendLineValues.add(trendLower)
        trendLineValues.add(trendMid)
        trendLineValues.add(trendUpper)
    }

    private fun drawAxisLine(canvas: Canvas?){
        // x轴
        canvas?.drawLine(
            xStart, yEnd,
            xEnd, yEnd, axisPaint);
        // y轴
        canvas?.drawLine(
            xStart, yEnd,
            xStart, yStart, axisPaint);


        run loopYAxisText@{
            (0..3).forEach{
                val metrics = axisPaint.fontMetrics
                // Adding (bottom - top) / 2 - bottom to the gridline position shifts the baseline
                // so the label is vertically centred on that gridline.
                val axisTextY = yDivideWidth * it +
                        ((metrics.bottom -
                                metrics.top) / 2f -
                        metrics.bottom) + topOffset
                // Labels run from maxYValue down to minYValue in thirds and are truncated: a range
                // of 20..90 gives 90, 66, 43, 20.
                canvas?.drawText("${(maxYValue - (maxYValue - minYValue) * it / 3).toInt()}",
                    DensityUtils.dpToPx(11.5f),
                    axisTextY, axisPaint)
                if(it > 3){
                    return@loopYAxisText
                }
            }
        }

        // X labels are numbered from 1 and placed under each point's x position, below the x axis.
        values.forEachIndexed { index, _ ->
            val metrics = axisPaint.fontMetrics
            val axisTextY = yEnd + DensityUtils.dpToPx(11f) +
                    ((metrics.bottom -
                            metrics.top) / 2f -
                    metrics.bottom)
            canvas?.drawText("${index + 1}",
                getStageXPosition(index + 1),
                axisTextY, axisPaint)
        }
    }

    private fun yValueToPosition(v: Double): Float{
        // Linear map where minYValue gives yEnd and maxYValue gives yStart. With a range of
        // 30..90, a value of 60 lands half way.
        return ((1 - (v - minYValue) / (maxYValue - minYValue)) * (yEnd - yStart)).toFloat() + topOffset
    }

    // Stages are 1-based: stage 1 sits at xMid and each later stage one xDivideWidth further
    // right.
    private fun getStageXPosition(stage: Int): Float{
        return xMid + (stage - 1) * xDivideWidth
    }

    private fun getStageYPosition(stage: Int): Float{
        return yValueToPosition(values[stage - 1].second)
    }

    // Indexes the three-entry trend list, so it takes stage 1 to 3.
    private fun getTrendLineYPosition(stage: Int): Float{
        return yValueToPosition(trendLineValues[stage - 1])
    }

    /**
     *   绘制曲线阴影
     */
    private fun drawShape(canvas: Canvas?, fraction: Float, stage: Int){
        when(stage){
            0 -> {

            }
            1 -> {
                val mStartX = xMid
                val mStartY = yEnd
                val mEndX = xMid
                // yValueToPosition(minYValue) equals yEnd, so at stage 1 the shaded bar rises from
                // the x axis to the first point as fraction goes from 0 to 1.
                val mEndY = yValueToPosition(minYValue) -
                        (yValueToPosition(minYValue) - getStageYPosition(stage)) * fraction
                shapePaint.strokeWidth = DensityUtils.dpToPx(1f)
                canvas?.drawLine(mStartX, mStartY, mEndX, mEndY, shapePaint)
            }
            else -> {
                // Polygon: start on the x axis under the first point, follow the finished trend
                // points, then the head moving toward the current trend point, then straight down
                // to the axis.
                path.reset()
                path.moveTo(xMid, yEnd)
                // 除底部阴影外其余点位
                (1 until stage).forEach{
                    path.lineTo(getStageXPosition(it), yValueToPosition(trendLineValues[it - 1]))
                }
                // 起点 + 画笔位置 + 终点
                path.lineTo(getStageXPosition(stage - 1) + xDivideWidth * fraction,
                    getTrendLineYPosition(stage - 1) +
                            (getTrendLineYPosition(stage) -
                                    getTrendLineYPosition(stage - 1)) * fraction)
                // 底部
                path.lineTo(getStageXPosition(stage - 1) + xDivideWidth * fraction,  yEnd)
                // Closing returns to the start on the axis, giving a filled area under the growing
                // trend line.
                path.close()
                canvas?.drawPath(path, shapePaint)
            }
        }
    }

    // Line
    private fun drawLine(canvas: Canvas?, fraction: Float, stage: Int){
        when(stage){
            0 -> {
            }
            1 -> {
            }
            else -> {
                // 画 起点 至 上个位置
                (2 until stage).forEach{
                    // Segments between finished trend points; at stage 2 this loop is empty and
                    // only the partial segment below is drawn.
                    canvas?.drawLine(getStageXPosition(it - 1),
                        getTrendLineYPosition(it - 1),
                        getStageXPosition(it),
                        getTrendLineYPosition(it),
                        linePaint)
                }
                // 上个位置 至 当前位置
                canvas?.drawLine(getStageXPosition(stage - 1),
                    getTrendLineYPosition(stage - 1),
                    getStageXPosition(stage - 1) + xDivideWidth * fraction,
                    getTrendLineYPosition(stage - 1) +
                        (getTrendLineYPosition(stage) -
                            getTrendLineYPosition(stage - 1)) * fraction,
                    linePaint)
            }
        }
    }

    /**
     *   过程分阶段绘制
     */
    private fun drawCycle(canvas: Canvas?, fraction: Float, stage: Int){
        when(stage){
            0 -> {

            }
            1 -> {
                // Uses the same rise as the stage-1 shade, so circle, text and shade move
                // together; radius and stroke scale with fraction so the circle grows in.
                val mEndX = xMid
                val mEndY = yValueToPosition(minYValue) -
                        (yValueToPosition(minYValue) - getStageYPosition(stage)) * fraction
                cyclePaint.strokeWidth = DensityUtils.dpToPx(3f) * fraction
                cyclePaint.color = colors[stage - 1]
                canvas?.drawCircle(mEndX, mEndY,
                    DensityUtils.dpToPx(13f) * fraction, cyclePaint)
                // The white disc, drawn after the 13 dp ring, fills its centre so the value text
                // stays readable.
                canvas?.drawCircle(mEndX, mEndY,
                    DensityUtils.dpToPx(11.5f) * fraction, cycleCenterBgPaint)
            }
            else -> {
                // 前面已经完成的点
                (1 until stage).forEach{
                    // Finished points are redrawn at full size on each frame; point stage - 1,
                    // where the moving circle starts, is among them.
                    val mStartX = getStageXPosition(it)
                    val mStartY = getStageYPosition(it)
                    cyclePaint.strokeWidth = DensityUtils.dpToPx(3f)
                    cyclePaint.color = colors[it - 1]
                    canvas?.drawCircle(mStartX, mStartY,
                        DensityUtils.dpToPx(13f), cyclePaint)
                    canvas?.drawCircle(mStartX, mStartY,
                        DensityUtils.dpToPx(11.5f), cycleCenterBgPaint)
                }
                // 当前点的结束位置
                val mEndX = getStageXPosition(stage - 1) + xDivideWidth * fraction
                // Moves from point stage - 1 to point stage; at fraction 0.5 it sits half way in
                // both x and y.
                val mEndY = getStageYPosition(stage - 1) +
                        (getStageYPosition(stage) -
                                getStageYPosition(stage - 1)) * fraction

                cyclePaint.strokeWidth = DensityUtils.dpToPx(3f) * fraction
                // 颜色渐变: 当前坐标
                val endBond = ColorUtils.unpackRgb(colors[stage - 1])
                // 颜色渐变: 上个坐标
                val startBond = ColorUtils.unpackRgb(colors[stage - 2])
                // Each RGB channel of the previous and current stage colours is passed with
                // fraction to lerpChannel, so the moving circle's colour shifts as it travels.
                cyclePaint.color = ColorUtils.packRgbArray(intArrayOf(
                    ColorUtils.lerpChannel(fraction.toDouble(), startBond[0], endBond[0]),
                    ColorUtils.lerpChannel(fraction.toDouble(), startBond[1], endBond[1]),
                    ColorUtils.lerpChannel(fraction.toDouble(), startBond[2], endBond[2])
                ))

                canvas?.drawCircle(mEndX, mEndY,
                    DensityUtils.dpToPx(13f) * fraction, cyclePaint)
                canvas?.drawCircle(mEndX, mEndY,
                    DensityUtils.dpToPx(11.5f) * fraction, cycleCenterBgPaint)
            }
        }
    }

    /**
     *  分阶段绘制数值
     */
    private fun drawCycleText(canvas: Canvas?, fraction: Float, stage: Int){
        when(stage){
            0 -> {
            }
            1 -> {
                val mEndX = xMid
                val mEndY = yValueToPosition(minYValue) -
                        (yValueToPosition(minYValue) - getStageYPosition(stage)) * fraction
                cycleTextPaint.color = colors[stage - 1]
                cycleTextPaint.textAlign = Paint.Align.CENTER
                cycleTextPaint.textSize = ScreenUtils.spToPx(context, 10f) * fraction
                // The value counts up with fraction: 57.0 at fraction 0.5 shows 28.5.
                canvas?.drawText("%.1f".format(values[stage - 1].second * fraction),
                    mEndX, mEndY + ((fontMetrics.bottom - fontMetrics.top) / 2 - fontMetrics.bottom),
                    cycleTextPaint)
            }
            else -> {
                // 前面已经完成的点
                (1 until stage).forEach{
                    val mStartX = getStageXPosition(it)
                    val mStartY = getStageYPosition(it)
                    cycleTextPaint.color = colors[it - 1]
                    cycleTextPaint.textSize = ScreenUtils.spToPx(context, 10f) * 1f
                    // Finished values are drawn at full size and full value in their own stage
                    // colour.
                    canvas?.drawText("%.1f".format(values[it - 1].second),
                        mStartX,
                        mStartY + ((fontMetrics.bottom - fontMetrics.top) / 2 - fontMetrics.bottom),
                        cycleTextPaint)
                }
                // 当前点的结束位置
                val mEndX = getStageXPosition(stage - 1) + xDivideWidth * fraction
                val mEndY = getStageYPosition(stage - 1) +
                        (getStageYPosition(stage) -
                                getStageYPosition(stage - 1)) * fraction
                cycleTextPaint.color = colors[stage - 1]
                cycleTextPaint.textSize = ScreenUtils.spToPx(context, 10f) * fraction
                canvas?.drawText("%.1f".format(values[stage - 1].second * fraction),
                    mEndX, mEndY + ((fontMetrics.bottom - fontMetrics.top) / 2 - fontMetrics.bottom),
                    cycleTextPaint)
            }
        }
    }

    // Order matters: later passes paint over earlier ones, so circles cover the line ends and text
    // sits on the white circle centres.
    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        // 坐标系
        drawAxisLine(canvas)
        drawShape(canvas, process, stage)
        drawLine(canvas, process, stage)
        drawCycle(canvas, process, stage)
        drawCycleText(canvas, process, stage)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Recomputed on every measure pass from the measured size; it throws if values are too few
        // or do not rise.
        calculateAxis()
    }

    fun startAnim(){
        // Dropping a pending start first keeps a repeated call from posting a second runnable.
        removeCallbacks(mRunnable)
        mIsStart = true
        // Reset so the first animator's increment makes it 1; process keeps its last value until
        // that animator's first update.
        stage = 0
        // Posting defers the start to the view's message queue instead of starting inside this
        // call.
        post(mRunnable)
    }

    fun stopAnim(){
        // Drops a start still waiting in the queue and cancels a running animator.
        mIsStart = false
        removeCallbacks(mRunnable)
        currentAnim?.cancel()
    }

    fun setValue(list: List<Pair<Int, Double>>){
        val yValues = list.map { it.second }.toDoubleArray()
        // Lower bound is the minimum rounded down to tens minus ten, at least 0: a minimum of 34
        // gives 20, and an empty list gives 0.
        this.minYValue = (((yValues.minOrNull() ?: 0.0) / 10).toInt() - 1) * 10.0
        this.minYValue = minYValue.coerceAtLeast(0.0)
        // Upper bound is the maximum rounded to the nearest ten plus ten, at most 100: 82 gives
        // 90, 86 gives 100, and an empty list gives 100.
        this.maxYValue = (((yValues.maxOrNull() ?: 100.0) / 10).roundToInt() + 1) * 10.0
        this.maxYValue = maxYValue.coerceAtMost(100.0)
        LogUtil.debug("AnimIncreaseCurve, minYValue = $minYValue & maxYValue = $maxYValue")
        // Geometry and trend values for the new list are only recomputed on the next onMeasure.
        this.values = list.toList()
    }

}
