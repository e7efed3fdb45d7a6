// Stand-in for MPAndroidChart 3.0 (com.github.mikephil.charting) because it is not served here.
package com.github.mikephil.charting.data;

public class Entry {
    private float y;

    public Entry(float y) { this.y = y; }

    public float getY() { return y; }

    public void setY(float y) { this.y = y; }
}
