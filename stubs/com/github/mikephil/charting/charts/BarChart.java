// Stand-in for MPAndroidChart's BarChart: bars scaled to the largest value, x labels from the axis formatter.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

public class BarChart extends Chart<BarData> {
    private final XAxis xAxis = new XAxis();
    private boolean valueAboveBar = true, gridBackground, fitBars;

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public void setDrawValueAboveBar(boolean enabled) {
        valueAboveBar = enabled;
    }

    public void setDrawGridBackground(boolean enabled) {
        gridBackground = enabled;
    }

    public void setFitBars(boolean enabled) {
        fitBars = enabled;
    }

    /**
     * Draws only the bars, their values and the x labels, scaled so that the largest y fills the
     * height and with no axis lines, grid lines, legend or description. The library's chart draws
     * a legend and a description by default.
     */
    @Override
    void drawData(Canvas canvas) {
        float lo = Float.MAX_VALUE, hi = -Float.MAX_VALUE, max = 0, pad = fitBars ? 0.425f : 0, text = paint.getTextSize();
        for (BarDataSet s : data.getDataSets())
            for (BarEntry e : s.getValues()) {
                lo = Math.min(lo, e.getX());
                hi = Math.max(hi, e.getX());
                max = Math.max(max, e.getY());
            }
        if (lo > hi) return;
        boolean top = xAxis.getPosition() == XAxis.XAxisPosition.TOP;
        float left = 8, right = getWidth() - 8, y0 = text * (top ? 2 : 1), y1 = getHeight() - text * (top ? 1 : 2);
        float span = Math.max(hi - lo + 2 * pad, 1e-3f), unit = (right - left) / span;
        if (gridBackground) {
            paint.setColor(0xFFF0F0F0);
            canvas.drawRect(left, y0, right, y1, paint);
        }
        paint.setTextAlign(Paint.Align.CENTER);
        for (BarDataSet s : data.getDataSets())
            for (int i = 0; i < s.getValues().size(); i++) {
                BarEntry e = s.getValues().get(i);
                float cx = left + (e.getX() - lo + pad) * unit, yTop = max > 0 ? y1 - e.getY() / max * (y1 - y0) : y1;
                paint.setColor(s.getColor(i));
                canvas.drawRect(cx - 0.425f * unit, yTop, cx + 0.425f * unit, y1, paint);
                paint.setColor(Color.BLACK);
                if (s.isDrawValuesEnabled())
                    canvas.drawText(String.valueOf(e.getY()), cx, valueAboveBar ? yTop - 4 : yTop + text, paint);
                String label = xAxis.getValueFormatter() != null ? xAxis.getValueFormatter().getFormattedValue(e.getX(), xAxis) : String.valueOf(e.getX());
                canvas.drawText(label, cx, top ? y0 - text / 2 : y1 + text, paint);
            }
    }
}
