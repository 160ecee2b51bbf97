// Stand-in for MPAndroidChart's PieChart: slices sized by value around a hole with the centre text.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;

public class PieChart extends Chart<PieData> {
    private boolean drawCenterText = true;
    private CharSequence centerText = "";

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDrawCenterText(boolean enabled) {
        drawCenterText = enabled;
    }

    public void setCenterText(CharSequence text) {
        centerText = text == null ? "" : text;
    }

    @Override
    void drawData(Canvas canvas) {
        // Only the slice arcs, the hole and the centre text are drawn, and isDrawValuesEnabled is
        // never read; MPAndroidChart also draws each slice's value and entry label by default.
        float r = Math.min(getWidth(), getHeight()) / 2f - 8, cx = getWidth() / 2f, cy = getHeight() / 2f;
        RectF box = new RectF(cx - r, cy - r, cx + r, cy + r);
        PieDataSet set = data.getDataSets().get(0);
        float total = 0, angle = 270;
        for (PieEntry e : set.getValues()) total += e.getY();
        for (int i = 0; i < set.getValues().size() && total > 0; i++) {
            float sweep = 360 * set.getValues().get(i).getY() / total;
            paint.setColor(set.getColor(i));
            canvas.drawArc(box, angle, sweep, true, paint);
            angle += sweep;
        }
        paint.setColor(Color.WHITE);
        canvas.drawCircle(cx, cy, r / 2, paint);
        if (drawCenterText) {
            paint.setColor(Color.BLACK);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(centerText.toString(), cx, cy, paint);
        }
    }
}
