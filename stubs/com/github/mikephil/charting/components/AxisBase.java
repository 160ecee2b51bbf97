// Stand-in for MPAndroidChart: an axis and the formatter of its labels.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

public class AxisBase {
    private IAxisValueFormatter formatter;

    public void setValueFormatter(IAxisValueFormatter f) {
        formatter = f;
    }

    public IAxisValueFormatter getValueFormatter() {
        return formatter;
    }
}
