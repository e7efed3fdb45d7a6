// Stand-in for MPAndroidChart 3.0 (com.github.mikephil.charting) because it is not served here.
// Legend settings; the stand-in keeps them but draws no legend.
package com.github.mikephil.charting.components;

/**
 * Holds legend layout and text settings as plain values; unlike MPAndroidChart, entry spacings and
 * offsets start at zero and the text colour at 0, fully transparent, rather than black.
 */
public class Legend {
    public enum LegendOrientation { HORIZONTAL, VERTICAL }
    public enum LegendVerticalAlignment { TOP, CENTER, BOTTOM }
    public enum LegendHorizontalAlignment { LEFT, CENTER, RIGHT }

    private boolean enabled = true;
    private LegendOrientation orientation = LegendOrientation.HORIZONTAL;
    private LegendVerticalAlignment verticalAlignment = LegendVerticalAlignment.BOTTOM;
    private LegendHorizontalAlignment horizontalAlignment = LegendHorizontalAlignment.LEFT;
    private float xEntrySpace, yEntrySpace, xOffset, yOffset;
    private int textColor;
    private float textSize = 10f;

    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public LegendOrientation getOrientation() { return orientation; }
    public void setOrientation(LegendOrientation o) { orientation = o; }
    public LegendVerticalAlignment getVerticalAlignment() { return verticalAlignment; }
    public void setVerticalAlignment(LegendVerticalAlignment a) { verticalAlignment = a; }
    public LegendHorizontalAlignment getHorizontalAlignment() { return horizontalAlignment; }
    public void setHorizontalAlignment(LegendHorizontalAlignment a) { horizontalAlignment = a; }
    public float getXEntrySpace() { return xEntrySpace; }
    public void setXEntrySpace(float v) { xEntrySpace = v; }
    public float getYEntrySpace() { return yEntrySpace; }
    public void setYEntrySpace(float v) { yEntrySpace = v; }
    public float getXOffset() { return xOffset; }
    public void setXOffset(float v) { xOffset = v; }
    public float getYOffset() { return yOffset; }
    public void setYOffset(float v) { yOffset = v; }
    public int getTextColor() { return textColor; }
    public void setTextColor(int color) { textColor = color; }
    public float getTextSize() { return textSize; }
    public void setTextSize(float size) { textSize = size; }
}
