// Stand-in for MPAndroidChart 3.0 (com.github.mikephil.charting) because it is not served here.
// The chart's drawing area.
package com.github.mikephil.charting.utils;

import android.graphics.RectF;

public class ViewPortHandler {
    protected final RectF mContentRect = new RectF();

    public void setChartDimens(float width, float height) { mContentRect.set(0f, 0f, width, height); }

    public RectF getContentRect() { return mContentRect; }
}
