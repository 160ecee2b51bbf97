// Stand-in for MPAndroidChart: base of the chart views (data, description; animations draw the end state at once).
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.data.ChartData;

public abstract class Chart<T extends ChartData<?>> extends View {
    T data;
    private final Description description = new Description();
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextSize(12 * getResources().getDisplayMetrics().density);
    }

    public void setData(T data) {
        this.data = data;
        invalidate();
    }

    public T getData() {
        return data;
    }

    public Description getDescription() {
        return description;
    }

    /**
     * Both durations are ignored here and in animateY: the stub only redraws the finished chart,
     * whereas MPAndroidChart animates it over the given milliseconds.
     */
    public void animateXY(int durationX, int durationY) {
        invalidate();
    }

    public void animateY(int duration) {
        invalidate();
    }

    abstract void drawData(Canvas canvas);

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setColor(Color.BLACK);
        if (data == null) {
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("No chart data available.", getWidth() / 2f, getHeight() / 2f, paint);
            return;
        }
        drawData(canvas);
        if (description.isEnabled() && description.getText() != null) {
            paint.setColor(Color.BLACK);
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(description.getText(), getWidth() - 4, getHeight() - 4, paint);
        }
    }
}
