/*
 * Draws a line chart as smooth cubic curves between the inherited `points` and fills the area
 * under each run of same-level points with a vertical gradient. `drawLine` walks the points and
 * puts each into a level band using `valueToY` thresholds. While neighbouring points share a
 * level, it keeps extending `curvePath`. When the level changes or the last point is reached, it
 * closes the path down to the baseline and back to `segmentStart`, then calls `fillGradientArea`.
 * The add methods append to the inherited `attentionValues` and call `invalidate()` to schedule
 * the next draw.
 */
package tech.velvivan.focusnow.component.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.Log;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import timber.log.Timber;

public class CurveChart extends DrawLineChart {

    /**
     * Level codes that `drawLine` assigns and `fillGradientArea` maps to a gradient colour pair.
     */
    public static final int LEVEL_HIGH = 0;
    public static final int LEVEL_MEDIUM = 1;
    public static final int LEVEL_LOW = 2;
    /**
     * Y coordinates collected for the segment being built; its minimum sets where that segment's
     * gradient starts, and it is cleared after each fill.
     */
    public List<Integer> segmentValues = new ArrayList<>();
    public Paint fillPaint;
    //画线条的路径
    public Path curvePath;
    /**
     * Point where the current fill segment begins; the closed path returns to it along the
     * baseline.
     */
    public Point segmentStart;

    public CurveChart(Context context) {
        super(context);
    }

    public CurveChart(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Fills `path` with a top-to-bottom gradient from an opaque colour at `startY` to the same
     * colour with zero alpha at `endY`; `endX` is not used, so the gradient is purely vertical.
     */
    private void fillGradientArea(int level, Path path,
                                  Canvas mCanvas,
                                  float startX, float startY,
                                  float endX, float endY
    ) {
        if (null == fillPaint) {
            fillPaint = new Paint();
        }
        // The blue colour has no visible effect once the shader is set, because the shader
        // supplies the fill.
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Color.BLUE);
        // Any level other than the three constants falls back to this gradient, which is identical
        // to the `LEVEL_LOW` one.
        Shader mShader = new LinearGradient(
                startX, startY,
                startX, endY,
                Color.parseColor("#E56D6D"),
                Color.parseColor("#00E56D6D"),
                Shader.TileMode.CLAMP);
        switch (level) {
            case LEVEL_HIGH:
                mShader = new LinearGradient(
                        startX, startY,
                        startX, endY,
                        Color.parseColor("#53679E"),
                        Color.parseColor("#0053679E"),
                        Shader.TileMode.CLAMP);
                break;
            case LEVEL_MEDIUM:
                mShader = new LinearGradient(
                        startX, startY,
                        startX, endY,
                        Color.parseColor("#F5A623"),
                        Color.parseColor("#00F5A623"),
                        Shader.TileMode.CLAMP);
                break;
            case LEVEL_LOW:
                mShader = new LinearGradient(
                        startX, startY,
                        startX, endY,
                        Color.parseColor("#E56D6D"),
                        Color.parseColor("#00E56D6D"),
                        Shader.TileMode.CLAMP);
                break;
        }
        fillPaint.setShader(mShader);
        mCanvas.drawPath(path, fillPaint);
    }

    /**
     * Only acts when there is at least one point: it clears the values, restarts the path at the
     * first point, seeds two zero values and requests a redraw.
     */
    public void resetCurve() {
        if (null != points) {
            if (points.length > 0) {
                attentionValues.clear();
                curvePath.close();
                curvePath.reset();
                curvePath.moveTo(points[0].x, points[0].y);
                attentionValues.add(0.0f);
                attentionValues.add(0.0f);
                invalidate();
            }
        }
    }

    @Override
    public void drawLine(Canvas mCanvas) {
        // Created lazily on first draw; `resetCurve` depends on this having run.
        if (curvePath == null) {
            curvePath = new Path();
        }

        // 分段画线
        for (int i = 0; i < points.length; i++) {

            Point p1 = points[i];

            int level1;

            // Two-level mode has one threshold at 25; otherwise thresholds 35 and 65 split the
            // bands into high, medium and low by comparing `y` with `valueToY` of each threshold.
            if (isTwoLevel()) {
                if (p1.y <= valueToY(0) && p1.y >= valueToY(25)) {
                    level1 = LEVEL_HIGH;
                } else {
                    level1 = LEVEL_LOW;
                }
            } else {
                if (p1.y <= valueToY(0) && p1.y >= valueToY(35)) {
                    level1 = LEVEL_HIGH;
                } else if (p1.y < valueToY(35) && p1.y >= valueToY(65)) {
                    level1 = LEVEL_MEDIUM;
                } else {
                    level1 = LEVEL_LOW;
                }
            }
            // The first point opens the path, so later `cubicTo`/`lineTo` calls continue from it.
            if (i == 0) {
                curvePath.moveTo(points[i].x, points[i].y);
                segmentStart = points[0];
            }
            // The last point finishes whatever segment is open: it drops a vertical edge to the
            // baseline, runs back to the segment start, closes the path and fills it with the last
            // point's level.
            if (i == points.length - 1) {
                segmentValues.add(p1.y);
                // The baseline is `getNeedDrawHeight() + getBrokenLineTop()`, the bottom edge
                // shared by every filled region.
                curvePath.lineTo(p1.x, this.getNeedDrawHeight() + this.getBrokenLineTop());
                if (null == segmentStart) {
                    curvePath.lineTo(points[0].x, this.getNeedDrawHeight() + this.getBrokenLineTop());
                    curvePath.lineTo(points[0].x, points[0].y);
                    curvePath.close();
                    // The smallest y is the topmost point on the canvas, so the gradient starts at
                    // the segment's peak. For example, ys of 300, 240 and 280 give a start at 240.
                    float minHeight = 1.0f * (Collections.min(segmentValues));
                    fillGradientArea(
                            level1,
                            curvePath, mCanvas,
                            points[0].x,
                            minHeight,
                            p1.x,
                            this.getNeedDrawHeight() + this.getBrokenLineTop());
                } else {
                    curvePath.lineTo(segmentStart.x, this.getNeedDrawHeight() + this.getBrokenLineTop());
                    curvePath.lineTo(segmentStart.x, segmentStart.y);
                    curvePath.close();
                    float minHeight = 1.0f * (Collections.min(segmentValues));
                    fillGradientArea(
                            level1,
                            curvePath, mCanvas,
                            segmentStart.x,
                            minHeight,
                            p1.x,
                            this.getNeedDrawHeight() + this.getBrokenLineTop());
                }
                // Leaves the path and value list empty for the next draw pass.
                curvePath.reset();
                segmentValues.clear();
            } else {
                Point p2 = points[i + 1];
                // Integer midpoint, e.g. x values 101 and 160 give 130.
                int centerX = (p1.x + p2.x) / 2;

                int level2;

                if (isTwoLevel()) {
                    if (p2.y <= valueToY(0) && p2.y >= valueToY(25)) {
                        level2 = LEVEL_HIGH;
                    } else {
                        level2 = LEVEL_LOW;
                    }
                } else {
                    if (p2.y <= valueToY(0) && p2.y >= valueToY(35)) {
                        level2 = LEVEL_HIGH;
                    } else if (p2.y < valueToY(35) && p2.y >= valueToY(65)) {
                        level2 = LEVEL_MEDIUM;
                    } else {
                        level2 = LEVEL_LOW;
                    }
                }

                // Both control points sit at the midpoint x, one at each end's height. This gives
                // flat tangents at `p1` and `p2`, so consecutive segments join smoothly.
                Point p3 = new Point();
                Point p4 = new Point();
                p3.y = p1.y;
                p3.x = centerX;

                p4.y = p2.y;
                p4.x = centerX;
                // 同一等级页面继续前行绘制即可,不用分段染色
                if (level1 == level2) {
                    // Same level: only `p1.y` is recorded here, and `p2.y` is recorded when `p2`
                    // becomes `p1` on the next pass.
                    segmentValues.add(p1.y);
                    curvePath.cubicTo(p3.x, p3.y, p4.x, p4.y, p2.x, p2.y);
                } else {
                    // 不同等级,先绘制完成一段填充
                    segmentValues.add(p1.y);
                    segmentValues.add(p2.y);
                    // At a level change the edge to `p2` is drawn straight rather than curved, so
                    // the segment can be closed at `p2`'s x.
                    curvePath.lineTo(p2.x, p2.y);
                    curvePath.lineTo(p2.x, this.getNeedDrawHeight() + this.getBrokenLineTop());
                    if (null == segmentStart) {
                        Log.i("zxl", "chagePoint=null");
                        curvePath.lineTo(points[0].x, this.getNeedDrawHeight() + this.getBrokenLineTop());
                        curvePath.lineTo(points[0].x, points[0].y);
                        curvePath.close();
                        float minHeight = 1.0f * (Collections.min(segmentValues));
                        // The finished segment is coloured by `level1`, the level of the point
                        // before the change.
                        fillGradientArea(
                                level1,
                                curvePath,
                                mCanvas,
                                points[0].x,
                                minHeight,
                                p2.x,
                                this.getNeedDrawHeight() + this.getBrokenLineTop());
                    } else {
                        curvePath.lineTo(segmentStart.x, this.getNeedDrawHeight() + this.getBrokenLineTop());
                        curvePath.lineTo(segmentStart.x, segmentStart.y);
                        curvePath.close();
                        float minHeight = 1.0f * (Collections.min(segmentValues));
                        fillGradientArea(
                                level1,
                                curvePath,
                                mCanvas,
                                segmentStart.x,
                                minHeight,
                                p2.x,
                                this.getNeedDrawHeight() + this.getBrokenLineTop());
                    }
                    // The new segment starts at `p2`, so the next fill begins where this one ended
                    // and the regions abut without a gap.
                    segmentStart = p2;
                    curvePath.reset();
                    curvePath.moveTo(p2.x, p2.y);
                    segmentValues.clear();
                }
            }
        }
    }

    /**
     * 外部添加集中度
     */
    public void addAttentionValue(Float attentionValue) {
        // Each call triggers a redraw; for batches, `addAttentionValues` appends them all before a
        // single `invalidate()`.
        attentionValues.add(attentionValue);
        Timber.d("attention value size %s", attentionValues.size());
        invalidate();
    }

    public void addAttentionValues(List<Float> newValues) {
        attentionValues.addAll(newValues);
        Timber.d("attention value size %s", attentionValues.size());
        invalidate();
    }
}
