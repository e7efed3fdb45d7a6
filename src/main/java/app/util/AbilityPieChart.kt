/*
 * Wraps an MPAndroidChart PieChart to show six ability rates as percentage slices with labels
 * outside the ring. The constructor fixes the chart's look and installs a custom value renderer.
 * bindAbility turns a ComprehensiveAbility into six entries with matching colors and passes them
 * to applyChartData, which builds the data set and hands it to the chart. When the chart draws,
 * PieValueRenderer places each percentage at the end of a short horizontal line just outside the
 * pie's rim.
 */
package app.util

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import app.common2.getString as getString2
import com.github.mikephil.charting.charts.PieChart
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.data.PieData
import com.github.mikephil.charting.data.PieDataSet
import com.github.mikephil.charting.data.PieEntry
import com.github.mikephil.charting.formatter.PercentFormatter
import com.github.mikephil.charting.renderer.PieChartRenderer
import com.github.mikephil.charting.utils.MPPointF
import com.github.mikephil.charting.utils.Utils
import java.text.DecimalFormat
import tech.velvivan.focusnow.FocusApp
import tech.velvivan.focusnow.R
import tech.velvivan.focusnow.train.model.ComprehensiveAbility

class AbilityPieChart(private val chart: PieChart) {

    init {
        // The hole starts disabled with radius 70, but applyChartData later turns it on at 85, so
        // these values only hold until data is bound.
        chart.setDrawHoleEnabled(false)
        chart.setHoleRadius(70f)
        chart.setTransparentCircleRadius(30f)
        chart.setTransparentCircleColor(Color.WHITE)
        chart.setTransparentCircleAlpha(125)
        chart.setDrawCenterText(false)
        chart.centerText = ""
        chart.setCenterTextColor(Color.parseColor("#a1a1a1"))
        chart.setCenterTextSizePixels(36f)
        chart.setCenterTextRadiusPercent(1f)
        chart.setCenterTextTypeface(Typeface.DEFAULT)
        chart.setCenterTextOffset(0F, 0F)
        chart.rotationAngle = 0f
        chart.isRotationEnabled = true
        // With percent values on, the custom renderer turns each slice's y into its share of the
        // data's yValueSum before formatting.
        chart.setUsePercentValues(true)
        chart.setDescription("")
        chart.setDrawEntryLabels(false)
        chart.setEntryLabelColor(Color.RED)
        chart.setEntryLabelTextSize(14f)
        chart.setEntryLabelTypeface(Typeface.DEFAULT_BOLD)
        chart.setBackgroundColor(Color.TRANSPARENT)
        chart.setDragDecelerationEnabled(false)
        // Touch is off, so the chart does not respond to gestures.
        chart.setTouchEnabled(false)
        chart.setDragDecelerationFrictionCoef(0.75f)
        chart.legend.run {
            isEnabled = false
            orientation = Legend.LegendOrientation.VERTICAL
            verticalAlignment = Legend.LegendVerticalAlignment.TOP
            horizontalAlignment = Legend.LegendHorizontalAlignment.RIGHT
            xEntrySpace = 7f
            yEntrySpace = 10f
            yOffset = 10f
            xOffset = 10f
            setTextColor(Color.parseColor("#a1a1a1"))
            textSize = 13f
        }

        // The renderer is swapped here, before any data arrives, so every later draw of values
        // goes through PieValueRenderer.drawValues.
        chart.renderer = PieValueRenderer()

    }

    /**
     * Builds one entry per rate, each taking its label from a string resource, then passes all six
     * entries to applyChartData with a fixed palette.
     */
    fun bindAbility(comprehensiveAbility: ComprehensiveAbility) {

        // create pie data set
        val yVals = ArrayList<PieEntry>()
        yVals.add(
            PieEntry(
                comprehensiveAbility.antiInterferenceRate.toFloat(),
                getString2(R.string.antijam)
            )
        )
        yVals.add(
            PieEntry(
                comprehensiveAbility.accuracyRate.toFloat(),
                getString2(R.string.real_time_process)
            )
        )
        yVals.add(
            PieEntry(
                comprehensiveAbility.deepRelaxRate.toFloat(),
                getString2(R.string.deep_relax)
            )
        )
        yVals.add(
            PieEntry(
                comprehensiveAbility.highStabilityRate.toFloat(),
                getString2(R.string.attention_stability)
            )
        )
        yVals.add(
            PieEntry(
                comprehensiveAbility.concentratedRate.toFloat(),
                getString2(R.string.highly_concentrated)
            )
        )
        yVals.add(
            PieEntry(
                comprehensiveAbility.immersionFastRate.toFloat(),
                getString2(R.string.into_situation_qucikly)
            )
        )

        // Colors are listed in the same order as the entries, so the first color goes to the
        // anti-interference slice and the last to the immersion slice.
        val colors = ArrayList<Int>()
        colors.add(Color.parseColor("#ACA1F8"))
        colors.add(Color.parseColor("#FFBA80"))
        colors.add(Color.parseColor("#98E0D0"))
        colors.add(Color.parseColor("#7CA4FF"))
        colors.add(Color.parseColor("#F48484"))
        colors.add(Color.parseColor("#FF90BA"))
        applyChartData(yVals, colors)
    }

    /**
     * Turns on the hole, styles a single data set so its values sit outside the slices, and
     * installs it as the chart's data; it can also be called directly with any entries and colors.
     */
    fun applyChartData(yvals: List<PieEntry>, colors: List<Int>) {

        chart.setDrawHoleEnabled(true)
        chart.holeRadius = 85f
        chart.setExtraBottomOffset(5f)
        chart.setExtraTopOffset(5f)

        val dataSet = PieDataSet(yvals, "")
        dataSet.colors = colors
        dataSet.setDrawValues(true)
        dataSet.valueTextSize = 14f
        dataSet.valueTextColor = Color.parseColor("#A1A1A1")
        dataSet.valueTypeface = Typeface.DEFAULT
        // Part 1 has length 0 and offset 100%, so the renderer's line begins right at its outer
        // point; only the horizontal part 2, 0.7 of the label radius, is drawn.
        dataSet.valueLinePart1Length = 0f
        dataSet.valueLinePart2Length = 0.7f
        dataSet.valueLinePart1OffsetPercentage = 100f
        dataSet.valueLineColor = Color.parseColor("#A1A1A1")
        dataSet.yValuePosition = PieDataSet.ValuePosition.OUTSIDE_SLICE
        dataSet.sliceSpace = 0f
        dataSet.selectionShift = 0f

        val data = PieData(dataSet)
        // The pattern has no fraction digits, so a share of 33.3 is shown as 33 before the percent
        // sign is added.
        data.setValueFormatter(PercentFormatter(DecimalFormat("###,###,##0")))

        chart.data = data
    }

    /**
     * An inner class, so it can read the enclosing chart's angles, radius and data while drawing.
     */
    inner class PieValueRenderer :
            PieChartRenderer(chart, chart.animator, chart.viewPortHandler) {

        /**
         * Positions and draws the value text and entry label of each slice on the canvas,
         * replacing the renderer's default layout of value lines.
         */
        override fun drawValues(c: Canvas?) {
            val center = chart.centerCircleBox

            // get whole the radius
            val radius = chart.radius
            val rotationAngle = chart.rotationAngle
            val drawAngles = chart.drawAngles
            val absoluteAngles = chart.absoluteAngles
            val phaseX = mAnimator.phaseX
            val phaseY = mAnimator.phaseY

            val roundedRadius = (radius -
                    radius * chart.holeRadius / 100f) / 2f
            // Labels are anchored 2dp beyond the pie's outer radius. For example, with a radius of
            // 100px and 2dp equal to 6px, the radius used here is 106px.
            val roundedRadius2 = radius + ScreenUtils.dp2px(FocusApp.appContext, 2f)

            val data = chart.data
            val dataSets = data.dataSets

            val yValueSum = data.yValueSum

            val drawEntryLabels = chart.isDrawEntryLabelsEnabled

            var angle: Float
            // xIndex counts slices across all data sets, so it stays aligned with the chart's
            // drawAngles and absoluteAngles arrays, which cover every slice.
            var xIndex = 0

            // The canvas state is saved here and restored after the loop, so changes made while
            // drawing do not leak into later drawing.
            c!!.save()

            for (i in 0 until dataSets.size) {

                val dataSet = dataSets[i]

                val drawValues = dataSet.isDrawValuesEnabled

                if (!drawValues && !drawEntryLabels)
                    continue

                val xValuePosition = dataSet.xValuePosition
                val yValuePosition = dataSet.yValuePosition

                // This sets mValuePaint's size and typeface from the data set. It must run before
                // lineHeight is measured with that paint.
                applyValueTextStyle(dataSet)

                // lineHeight is the height of a tall glyph plus 4dp. It is used to stack the label
                // one line below the value, or to shift a single text down by half a line.
                val lineHeight = (Utils
                    .calcTextHeight(mValuePaint, "Q")
                        + Utils.convertDpToPixel(4f))

                val formatter = dataSet.valueFormatter

                val entryCount = dataSet.entryCount

                mValueLinePaint.color = dataSet.valueLineColor
                mValueLinePaint.strokeWidth = Utils.convertDpToPixel(dataSet.valueLineWidth)

                // gap between the end of the value line and the text
                val textOffset = Utils.convertDpToPixel(5f)

                val sliceSpace = getSliceSpace(dataSet)

                for (j in 0 until entryCount) {

                    val pe = dataSet.getEntryForIndex(j)

                    // A slice starts at the sum of the angles of all earlier slices. During
                    // animation, phaseX scales that start.
                    angle = if (xIndex == 0)
                        0f
                    else
                        absoluteAngles[xIndex - 1] * phaseX

                    val sliceAngle = drawAngles[xIndex]
                    // This converts the gap between slices, an arc length in pixels, into degrees
                    // at the label radius. With sliceSpace 0, as set here, it is 0.
                    val sliceSpaceMiddleAngle = sliceSpace /
                            (roundedRadius2 * 0.017453292f)

                    // offset needed to center the drawn text in the slice
                    val angleOffset = (sliceAngle - sliceSpaceMiddleAngle / 2f) / 2f

                    angle += angleOffset

                    // phaseY scales the angle during the animation. The chart's rotation then
                    // moves every label by the same amount.
                    val transformedAngle = rotationAngle + angle * phaseY

                    val value = if (chart.isUsePercentValuesEnabled)
                        // For example, a rate of 30 out of a total of 120 gives 25.
                        pe.y / yValueSum * 100f
                    else
                        pe.y

                    val angleRad = (transformedAngle * 0.017453292f).toDouble()
                    val sliceXBase = Math.cos(angleRad).toFloat()
                    val sliceYBase = Math.sin(angleRad).toFloat()

                    val drawXOutside = drawEntryLabels &&
                            xValuePosition == PieDataSet.ValuePosition.OUTSIDE_SLICE
                    val drawYOutside = drawValues &&
                            yValuePosition == PieDataSet.ValuePosition.OUTSIDE_SLICE
                    val drawXInside = drawEntryLabels &&
                            xValuePosition == PieDataSet.ValuePosition.INSIDE_SLICE
                    val drawYInside = drawValues &&
                            yValuePosition == PieDataSet.ValuePosition.INSIDE_SLICE

                    if (drawXOutside || drawYOutside) {

                        val valueLineLength1 = dataSet.valueLinePart1Length
                        val valueLineLength2 = dataSet.valueLinePart2Length
                        val valueLinePart1OffsetPercentage = dataSet.valueLinePart1OffsetPercentage
                        val drawHole = chart.isDrawHoleEnabled

                        // A variable-length line is scaled by |sin|, so it shrinks to nothing for
                        // a label at 0° or 180° and reaches full length straight above or below
                        // the center.
                        val line2Length: Float = if (dataSet.isValueLineVariableLength) {
                            valueLineLength2 * roundedRadius2 *
                                    Math.abs(Math.sin(angleRad)).toFloat()
                        } else
                            valueLineLength2 * roundedRadius2

                        // With part 1 at 0, line1Length equals the label radius, so pt2 lies 2dp
                        // outside the rim in the direction of the slice's middle.
                        val line1Length = (1 + valueLineLength1) * roundedRadius2
                        val pt2x = line1Length * sliceXBase + center.x
                        val pt2y = line1Length * sliceYBase + center.y

                        val labelPtx: Float
                        val textX: Float

                        // The remainder keeps the angle under 360 for positive rotations, so the
                        // left and right halves can be told apart.
                        val finalAngle = transformedAngle % 360.0

                        // value line runs horizontally towards the outer side of the slice
                        if (finalAngle >= 90.0 && finalAngle <= 270.0) {
                            labelPtx = pt2x - line2Length
                            mValuePaint.textAlign = Paint.Align.RIGHT
                            textX = labelPtx - textOffset

                        } else {
                            labelPtx = pt2x + line2Length
                            mValuePaint.textAlign = Paint.Align.LEFT
                            textX = labelPtx + textOffset

                        }

                        if (dataSet.valueLineColor != 1122867) {
                            c.drawLine(pt2x, pt2y, labelPtx, pt2y, mValueLinePaint)
                        }

                        // init turns entry labels off, so with this chart's settings only the
                        // value-only branch below is reached.
                        if (drawXOutside && drawYOutside) {

                            drawValue(c, formatter, value, pe, 0,
                                    textX, pt2y,
                                    dataSet.getValueTextColor(j))

                            if (j < data.entryCount && pe.label != null) {
                                drawEntryLabel(c, pe.label, textX,
                                        pt2y + lineHeight)
                            }

                        } else if (drawXOutside) {

                            if (j < data.entryCount && pe.label != null) {
                                drawEntryLabel(c, pe.label, textX,
                                        pt2y + lineHeight / 2f)
                            }

                        } else if (drawYOutside) {

                            // The baseline is moved half a line down so the single value sits
                            // roughly centered on its horizontal line.
                            drawValue(c, formatter, value, pe, 0,
                                    textX, pt2y + lineHeight / 2f,
                                    dataSet.getValueTextColor(j))
                        }
                    }

                    if (drawXInside || drawYInside) {
                        // calculate the text position
                        val x = (center.x +
                                roundedRadius2 * sliceXBase)
                        val y = (center.y +
                                roundedRadius2 * sliceYBase)

                        mValuePaint.textAlign = Paint.Align.CENTER

                        // draw everything, depending on settings
                        if (drawXInside && drawYInside) {

                            drawValue(c, formatter, value, pe, 0, x, y,
                                    dataSet.getValueTextColor(j))

                            if (j < data.entryCount && pe.label != null) {
                                drawEntryLabel(c, pe.label, x, y + lineHeight)
                            }

                        } else if (drawXInside) {

                            if (j < data.entryCount && pe.label != null) {
                                drawEntryLabel(c, pe.label, x, y + lineHeight / 2f)
                            }

                        } else if (drawYInside) {

                            drawValue(c, formatter, value, pe, 0, x, y + lineHeight / 2f,
                                    dataSet.getValueTextColor(j))
                        }
                    }
                    xIndex++
                }
            }
            // centerCircleBox hands out a pooled MPPointF, which is returned to the pool here once
            // the loop is done with it.
            MPPointF.recycleInstance(center)
            c.restore()
        }
    }
}
