// Stand-in for MPAndroidChart: data of a bar chart.
package com.github.mikephil.charting.data;

public class BarData extends ChartData<BarDataSet> {
    public BarData(BarDataSet... sets) {
        super(sets);
    }
}
