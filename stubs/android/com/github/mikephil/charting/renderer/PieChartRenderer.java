// Stand-in for MPAndroidChart 3.0 (com.github.mikephil.charting) because it is not served here.
// Draws the slices (drawData), the value labels inside the slices (drawValues, which subclasses
// replace) and the hole (drawExtras).
package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * Reads data, angles, centre and radius from the chart on every call; slices start at the rotation
 * angle and step by each draw angle times the Y phase.
 */
public class PieChartRenderer {
    protected final PieChart mChart;
    protected final ChartAnimator mAnimator;
    protected final ViewPortHandler mViewPortHandler;
    protected final Paint mRenderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint mValuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint mValueLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint mEntryLabelsPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint mHolePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PieChartRenderer(PieChart chart, ChartAnimator animator, ViewPortHandler viewPortHandler) {
        mChart = chart;
        mAnimator = animator;
        mViewPortHandler = viewPortHandler;
        mRenderPaint.setStyle(Paint.Style.FILL);
        mValueLinePaint.setStyle(Paint.Style.STROKE);
        mValuePaint.setTextAlign(Paint.Align.CENTER);
        mEntryLabelsPaint.setTextAlign(Paint.Align.CENTER);
        mHolePaint.setColor(Color.WHITE);
    }

    public Paint getPaintEntryLabels() { return mEntryLabelsPaint; }

    public void drawData(Canvas c) {
        PieData data = mChart.getData();
        if (data == null) return;
        MPPointF center = mChart.getCenterCircleBox();
        float r = mChart.getRadius();
        RectF box = new RectF(center.x - r, center.y - r, center.x + r, center.y + r);
        float[] drawAngles = mChart.getDrawAngles();
        float angle = mChart.getRotationAngle();
        int xIndex = 0;
        for (PieDataSet set : data.getDataSets()) {
            for (int j = 0; j < set.getEntryCount(); j++) {
                float sweep = drawAngles[xIndex++] * mAnimator.getPhaseY();
                mRenderPaint.setColor(set.getColor(j));
                // Slice space comes off the sweep as degrees, whereas MPAndroidChart leaves a gap
                // of that width in pixels.
                c.drawArc(box, angle, sweep - getSliceSpace(set), true, mRenderPaint);
                angle += sweep;
            }
        }
        MPPointF.recycleInstance(center);
    }

    public void drawValues(Canvas c) {
        PieData data = mChart.getData();
        if (data == null) return;
        MPPointF center = mChart.getCenterCircleBox();
        float r = mChart.getRadius() * (mChart.isDrawHoleEnabled() ? (1f + mChart.getHoleRadius() / 100f) / 2f : 0.6f);
        float[] drawAngles = mChart.getDrawAngles();
        float[] absoluteAngles = mChart.getAbsoluteAngles();
        float sum = data.getYValueSum();
        int xIndex = 0;
        for (PieDataSet set : data.getDataSets()) {
            // Value positions, value lines and entry labels are ignored; each value sits inside
            // its slice, unlike MPAndroidChart.
            if (!set.isDrawValuesEnabled()) { xIndex += set.getEntryCount(); continue; }
            applyValueTextStyle(set);
            for (int j = 0; j < set.getEntryCount(); j++) {
                float start = xIndex == 0 ? 0f : absoluteAngles[xIndex - 1];
                double rad = Math.toRadians(mChart.getRotationAngle() + start + drawAngles[xIndex] / 2f);
                Entry e = set.getEntryForIndex(j);
                float value = mChart.isUsePercentValuesEnabled() ? e.getY() / sum * 100f : e.getY();
                drawValue(c, set.getValueFormatter(), value, e, 0,
                        center.x + r * (float) Math.cos(rad), center.y + r * (float) Math.sin(rad), set.getValueTextColor(j));
                xIndex++;
            }
        }
        MPPointF.recycleInstance(center);
    }

    public void drawExtras(Canvas c) {
        if (!mChart.isDrawHoleEnabled()) return;
        MPPointF center = mChart.getCenterCircleBox();
        // Only the hole; MPAndroidChart also draws the transparent circle and centre text here.
        c.drawCircle(center.x, center.y, mChart.getRadius() * mChart.getHoleRadius() / 100f, mHolePaint);
        MPPointF.recycleInstance(center);
    }

    protected void applyValueTextStyle(PieDataSet set) {
        mValuePaint.setTypeface(set.getValueTypeface());
        mValuePaint.setTextSize(Utils.convertDpToPixel(set.getValueTextSize()));
    }

    protected float getSliceSpace(PieDataSet set) {
        return set.getSliceSpace();
    }

    public void drawValue(Canvas c, IValueFormatter formatter, float value, Entry entry, int dataSetIndex, float x, float y, int color) {
        mValuePaint.setColor(color);
        c.drawText(formatter.getFormattedValue(value, entry, dataSetIndex, mViewPortHandler), x, y, mValuePaint);
    }

    protected void drawEntryLabel(Canvas c, String label, float x, float y) {
        c.drawText(label, x, y, mEntryLabelsPaint);
    }
}
