// Stand-in for MPAndroidChart 3.0 (com.github.mikephil.charting) because it is not served here.
// Animation phases of a chart; the stand-in does not animate, so both stay at 1 (fully drawn).
package com.github.mikephil.charting.animation;

public class ChartAnimator {
    protected float mPhaseX = 1f;
    protected float mPhaseY = 1f;

    public float getPhaseX() { return mPhaseX; }

    public float getPhaseY() { return mPhaseY; }
}
