package tech.velvivan.focusnow.component.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * An attention line chart: values 0..100, one a second, over a time axis of {@code duration}
 * seconds. It draws the grid, the axes and their labels, and hands the value points to
 * {@link #drawLine(Canvas)}, which subclasses override to draw the curve.
 */
public class DrawLineChart extends View {

    private static final float MAX_VALUE = 100f;
    private static final int[] Y_LABELS = {0, 50, 100};

    /** The values drawn, in order; one per second of the run. */
    protected List<Float> attentionValues = new ArrayList<>();
    /** Screen points of attentionValues, rebuilt on every draw; null before the first draw. */
    protected Point[] points;

    private long duration;
    private boolean twoLevel;
    private boolean drawProgress;

    private int mYBorderLineColor = Color.parseColor("#D8D8D8");
    private int mXBorderLineColor = Color.parseColor("#D8D8D8");
    private int mNetLineColor = Color.parseColor("#EEEEEE");
    private int borderXTextColor = Color.parseColor("#999999");
    private int mBorderYTextColor = Color.parseColor("#999999");
    private int[] boderColors;
    private float dashLineHeight;

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;

    public DrawLineChart(Context context) {
        this(context, null);
    }

    public DrawLineChart(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        dashLineHeight = density;
        textPaint.setTextSize(10 * density);
    }

    private float leftSpace() {
        return textPaint.measureText("100") + 6 * density;
    }

    private float bottomSpace() {
        return textPaint.getTextSize() + 6 * density;
    }

    /** The top of the drawing area, in pixels. */
    public int getBrokenLineTop() {
        return (int) (textPaint.getTextSize() / 2 + getPaddingTop());
    }

    /** The height of the drawing area, in pixels; the baseline is at getBrokenLineTop() + this. */
    public int getNeedDrawHeight() {
        return Math.max(0, (int) (getHeight() - getPaddingBottom() - bottomSpace()) - getBrokenLineTop());
    }

    private float needDrawWidth() {
        return Math.max(0f, getWidth() - getPaddingRight() - getPaddingLeft() - leftSpace() - 4 * density);
    }

    /** The y of a value; 0 lies on the baseline and 100 at the top. */
    public int valueToY(float value) {
        float v = Math.max(0f, Math.min(MAX_VALUE, value));
        return (int) (getBrokenLineTop() + getNeedDrawHeight() * (1 - v / MAX_VALUE));
    }

    public boolean isTwoLevel() {
        return twoLevel;
    }

    /** Meditation runs are shown in two levels instead of three. */
    public void setMeditation(boolean meditation) {
        twoLevel = meditation;
        invalidate();
    }

    /** The length of the time axis, in seconds. */
    public void setDuration(long seconds) {
        duration = seconds;
        invalidate();
    }

    public void setDuration(int seconds) {
        setDuration((long) seconds);
    }

    /** Replaces the values; the caller invalidates. */
    public void setValue(List<Float> values) {
        attentionValues.clear();
        attentionValues.addAll(values);
    }

    /** Replaces the values and redraws. */
    public void setValues(List<Float> values) {
        setValue(values);
        invalidate();
    }

    public void addValue(float value) {
        attentionValues.add(value);
        invalidate();
    }

    /** Marks the latest value with a dot while a run is in progress. */
    public void setDrawProgress(boolean drawProgress) {
        this.drawProgress = drawProgress;
        invalidate();
    }

    public void release() {
        attentionValues.clear();
        points = null;
    }

    public void setmYBorderLineColor(int color) {
        mYBorderLineColor = color;
    }

    public void setmXBorderLineColor(int color) {
        mXBorderLineColor = color;
    }

    public void setmNetLineColor(int color) {
        mNetLineColor = color;
    }

    public void setDashLineHeight(float height) {
        dashLineHeight = height;
    }

    public void setBorderXTextColor(int color) {
        borderXTextColor = color;
    }

    public void setmBorderYTextColor(int color) {
        mBorderYTextColor = color;
    }

    /** Colours of the grid lines at the Y labels, bottom up; missing ones use the net colour. */
    public void setBoderColors(int[] colors) {
        boderColors = colors;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float left = getPaddingLeft() + leftSpace();
        float right = left + needDrawWidth();
        int bottom = getBrokenLineTop() + getNeedDrawHeight();

        // grid and Y labels
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(dashLineHeight);
        linePaint.setPathEffect(new DashPathEffect(new float[]{4 * density, 4 * density}, 0));
        textPaint.setColor(mBorderYTextColor);
        textPaint.setTextAlign(Paint.Align.RIGHT);
        for (int i = 0; i < Y_LABELS.length; i++) {
            int y = valueToY(Y_LABELS[i]);
            if (i > 0) {
                linePaint.setColor(boderColors != null && i < boderColors.length ? boderColors[i] : mNetLineColor);
                canvas.drawLine(left, y, right, y, linePaint);
            }
            canvas.drawText(String.valueOf(Y_LABELS[i]), left - 4 * density, y + textPaint.getTextSize() / 3, textPaint);
        }

        // axes
        linePaint.setPathEffect(null);
        linePaint.setColor(mXBorderLineColor);
        canvas.drawLine(left, bottom, right, bottom, linePaint);
        linePaint.setColor(mYBorderLineColor);
        canvas.drawLine(left, getBrokenLineTop(), left, bottom, linePaint);

        // X labels: start and end time
        textPaint.setColor(borderXTextColor);
        float textY = bottom + 4 * density + textPaint.getTextSize();
        textPaint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(formatSeconds(0), left, textY, textPaint);
        textPaint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(formatSeconds(duration), right, textY, textPaint);

        // One value a second over the duration; without a duration the values fill the width.
        int count = attentionValues.size();
        long slots = duration > 0 ? Math.max(duration, count - 1) : count - 1;
        float step = slots > 0 ? (right - left) / slots : 0f;
        points = new Point[count];
        for (int i = 0; i < count; i++) {
            points[i] = new Point((int) (left + i * step), valueToY(attentionValues.get(i)));
        }
        if (count > 0) {
            drawLine(canvas);
            if (drawProgress) {
                Point last = points[count - 1];
                linePaint.setStyle(Paint.Style.FILL);
                linePaint.setColor(Color.WHITE);
                canvas.drawCircle(last.x, last.y, 3 * density, linePaint);
            }
        }
    }

    /** Draws the points as a plain polyline; subclasses draw their own curve. */
    public void drawLine(Canvas canvas) {
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setColor(Color.parseColor("#53679E"));
        linePaint.setStrokeWidth(2 * density);
        for (int i = 1; i < points.length; i++) {
            canvas.drawLine(points[i - 1].x, points[i - 1].y, points[i].x, points[i].y, linePaint);
        }
    }

    private static String formatSeconds(long seconds) {
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
