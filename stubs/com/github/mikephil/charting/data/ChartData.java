// Stand-in for MPAndroidChart: the data sets a chart shows.
package com.github.mikephil.charting.data;

import java.util.Arrays;
import java.util.List;

public class ChartData<S extends DataSet<?>> {
    private final List<S> sets;

    @SafeVarargs
    ChartData(S... sets) {
        this.sets = Arrays.asList(sets);
    }

    public List<S> getDataSets() {
        return sets;
    }
}
