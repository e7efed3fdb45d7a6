// Stand-in for MPAndroidChart 3.0 (com.github.mikephil.charting) because it is not served here.
// A pie chart view: slices from PieData drawn by the renderer, with an optional hole. Touch,
// rotation by drag, the legend, the description and the centre text are kept as settings only.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.renderer.PieChartRenderer;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * Keeps slice angles computed from the data and gives the renderer the centre, radius, angles and
 * rotation; onDraw has it draw slices, then the hole, then value labels, and setData recomputes
 * the angles and redraws at once.
 */
public class PieChart extends View {
    private final ChartAnimator animator = new ChartAnimator();
    private final ViewPortHandler viewPortHandler = new ViewPortHandler();
    private final Legend legend = new Legend();
    private PieChartRenderer renderer;
    private PieData data;
    private float[] drawAngles = new float[0];
    private float[] absoluteAngles = new float[0];

    private boolean drawHole = true;
    private float holeRadius = 50f;
    /**
     * The transparent-circle settings are stored only; this stub draws no translucent ring around
     * the hole, unlike MPAndroidChart.
     */
    private float transparentCircleRadius = 55f;
    private int transparentCircleColor;
    private int transparentCircleAlpha = 100;
    private boolean drawCenterText = true;
    private CharSequence centerText = "";
    private int centerTextColor;
    private float centerTextSizePixels;
    private float centerTextRadiusPercent = 100f;
    private Typeface centerTextTypeface;
    private float centerTextOffsetX, centerTextOffsetY;
    private float rotationAngle = 270f;
    private boolean rotationEnabled = true;
    private boolean usePercentValues;
    private String description = "";
    /**
     * No entry labels are drawn here whatever this flag says, whereas MPAndroidChart draws each
     * slice's label when it is set.
     */
    private boolean drawEntryLabels = true;
    private int entryLabelColor;
    private float entryLabelTextSize;
    private Typeface entryLabelTypeface;
    private boolean dragDecelerationEnabled = true;
    private float dragDecelerationFrictionCoef = 0.9f;
    private boolean touchEnabled = true;
    private float extraTopOffset, extraBottomOffset;

    public PieChart(Context context) { this(context, null); }

    public PieChart(Context context, AttributeSet attrs) { this(context, attrs, 0); }

    public PieChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        renderer = new PieChartRenderer(this, animator, viewPortHandler);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewPortHandler.setChartDimens(w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null) return;
        renderer.drawData(canvas);
        renderer.drawExtras(canvas);
        renderer.drawValues(canvas);
    }

    private void calcAngles() {
        int count = data == null ? 0 : data.getEntryCount();
        drawAngles = new float[count];
        absoluteAngles = new float[count];
        if (data == null) return;
        float sum = data.getYValueSum();
        int i = 0;
        for (PieDataSet set : data.getDataSets()) {
            for (int j = 0; j < set.getEntryCount(); j++) {
                drawAngles[i] = sum == 0f ? 0f : set.getEntryForIndex(j).getY() / sum * 360f;
                absoluteAngles[i] = i == 0 ? drawAngles[i] : absoluteAngles[i - 1] + drawAngles[i];
                i++;
            }
        }
    }

    public PieData getData() { return data; }

    public void setData(PieData data) {
        this.data = data;
        calcAngles();
        invalidate();
    }

    public ChartAnimator getAnimator() { return animator; }
    public ViewPortHandler getViewPortHandler() { return viewPortHandler; }
    public Legend getLegend() { return legend; }
    public PieChartRenderer getRenderer() { return renderer; }
    public void setRenderer(PieChartRenderer renderer) { this.renderer = renderer; }
    public float[] getDrawAngles() { return drawAngles; }
    public float[] getAbsoluteAngles() { return absoluteAngles; }

    /** The pie's centre; the point comes from a pool, give it back with MPPointF.recycleInstance. */
    public MPPointF getCenterCircleBox() {
        float top = Utils.convertDpToPixel(extraTopOffset);
        float bottom = getHeight() - Utils.convertDpToPixel(extraBottomOffset);
        return MPPointF.getInstance(getWidth() / 2f, (top + bottom) / 2f);
    }

    /** Leaves a third of the half-size around the pie for labels drawn outside the slices. */
    public float getRadius() {
        float h = getHeight() - Utils.convertDpToPixel(extraTopOffset + extraBottomOffset);
        return Math.max(0f, Math.min(getWidth(), h) / 2f * 0.66f);
    }

    public void setDrawHoleEnabled(boolean enabled) { drawHole = enabled; }
    public boolean isDrawHoleEnabled() { return drawHole; }
    public float getHoleRadius() { return holeRadius; }
    public void setHoleRadius(float percent) { holeRadius = percent; }
    public void setTransparentCircleRadius(float percent) { transparentCircleRadius = percent; }
    public void setTransparentCircleColor(int color) { transparentCircleColor = color; }
    public void setTransparentCircleAlpha(int alpha) { transparentCircleAlpha = alpha; }
    public void setDrawCenterText(boolean enabled) { drawCenterText = enabled; }
    public CharSequence getCenterText() { return centerText; }
    public void setCenterText(CharSequence text) { centerText = text == null ? "" : text; }
    public void setCenterTextColor(int color) { centerTextColor = color; }
    public void setCenterTextSizePixels(float size) { centerTextSizePixels = size; }
    public void setCenterTextRadiusPercent(float percent) { centerTextRadiusPercent = percent; }
    public void setCenterTextTypeface(Typeface t) { centerTextTypeface = t; }
    public void setCenterTextOffset(float x, float y) { centerTextOffsetX = x; centerTextOffsetY = y; }
    public float getRotationAngle() { return rotationAngle; }
    public void setRotationAngle(float angle) { rotationAngle = angle; invalidate(); }
    public boolean isRotationEnabled() { return rotationEnabled; }
    public void setRotationEnabled(boolean enabled) { rotationEnabled = enabled; }
    public void setUsePercentValues(boolean enabled) { usePercentValues = enabled; }
    public boolean isUsePercentValuesEnabled() { return usePercentValues; }
    /** The 2.x form, a plain text; the stand-in draws no description. */
    public void setDescription(String desc) { description = desc; }
    public void setDrawEntryLabels(boolean enabled) { drawEntryLabels = enabled; }
    public boolean isDrawEntryLabelsEnabled() { return drawEntryLabels; }
    public void setEntryLabelColor(int color) { entryLabelColor = color; renderer.getPaintEntryLabels().setColor(color); }
    public void setEntryLabelTextSize(float size) { entryLabelTextSize = size; renderer.getPaintEntryLabels().setTextSize(Utils.convertDpToPixel(size)); }
    public void setEntryLabelTypeface(Typeface tf) { entryLabelTypeface = tf; renderer.getPaintEntryLabels().setTypeface(tf); }
    public void setDragDecelerationEnabled(boolean enabled) { dragDecelerationEnabled = enabled; }
    public void setDragDecelerationFrictionCoef(float coef) { dragDecelerationFrictionCoef = coef; }
    public void setTouchEnabled(boolean enabled) { touchEnabled = enabled; }
    public void setExtraTopOffset(float offset) { extraTopOffset = offset; }
    public void setExtraBottomOffset(float offset) { extraBottomOffset = offset; }
}
