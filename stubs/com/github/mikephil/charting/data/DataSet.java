// Stand-in for MPAndroidChart: entries with a label and colours, used in turn.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

public class DataSet<T extends Entry> {
    private final List<T> values;
    private final String label;
    private int[] colors = {0xFF8CEAFF};
    private boolean drawValues = true;

    public DataSet(List<T> values, String label) {
        // Copies the list; MPAndroidChart keeps the caller's own list, so its later edits show.
        this.values = new ArrayList<>(values);
        this.label = label;
    }

    public List<T> getValues() {
        return values;
    }

    public String getLabel() {
        return label;
    }

    public void setColors(int... colors) {
        this.colors = colors;
    }

    public int getColor(int index) {
        return colors[index % colors.length];
    }

    public void setDrawValues(boolean enabled) {
        drawValues = enabled;
    }

    public boolean isDrawValuesEnabled() {
        return drawValues;
    }
}
