// Stand-in for MPAndroidChart 3.0 (com.github.mikephil.charting) because it is not served here.
// Formats a value with the given pattern followed by " %".
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.utils.ViewPortHandler;
import java.text.DecimalFormat;

public class PercentFormatter implements IValueFormatter {
    protected final DecimalFormat mFormat;

    public PercentFormatter() { this(new DecimalFormat("###,###,##0.0")); }

    public PercentFormatter(DecimalFormat format) { mFormat = format; }

    @Override
    public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
        return mFormat.format(value) + " %";
    }
}
