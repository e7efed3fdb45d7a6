// Stand-in for MPAndroidChart 3.0 (com.github.mikephil.charting) because it is not served here.
// The data of a pie chart: one data set.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.formatter.IValueFormatter;
import java.util.ArrayList;
import java.util.List;

public class PieData {
    private final List<PieDataSet> dataSets = new ArrayList<>();

    public PieData(PieDataSet dataSet) { dataSets.add(dataSet); }

    public List<PieDataSet> getDataSets() { return dataSets; }

    public void setValueFormatter(IValueFormatter f) {
        for (PieDataSet set : dataSets) set.setValueFormatter(f);
    }

    public float getYValueSum() {
        float sum = 0f;
        for (PieDataSet set : dataSets) sum += set.getYValueSum();
        return sum;
    }

    public int getEntryCount() {
        int count = 0;
        for (PieDataSet set : dataSets) count += set.getEntryCount();
        return count;
    }
}
