package com.solrafen.snappii.ui.view.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.ui.view.SBaseControlView;
import com.solrafen.snappii.values.SValue;

import java.util.ArrayList;
import java.util.List;

/**
 * A bar chart of the numbers in its value's text (separated by commas or spaces); refresh reads
 * the value again and redraws.
 */
public class SChartsView extends SBaseControlView<SValue> {
    private final List<Float> points = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final View chart;

    public SChartsView(Context context, Control control) {
        super(context, control);
        setOrientation(VERTICAL);
        paint.setColor(0xFF3F51B5);
        chart = new View(context) {
            @Override
            protected void onDraw(Canvas canvas) {
                drawBars(canvas, getWidth(), getHeight());
            }
        };
        addView(chart, new LayoutParams(LayoutParams.MATCH_PARENT,
                (int) (120 * context.getResources().getDisplayMetrics().density)));
    }

    public void refresh() {
        points.clear();
        String text = value == null ? null : value.getTextValue();
        if (text != null) {
            for (String part : text.split("[,\\s]+")) {
                try {
                    points.add(Float.parseFloat(part));
                } catch (NumberFormatException e) {
                    // not a number: no bar
                }
            }
        }
        chart.invalidate();
    }

    private void drawBars(Canvas canvas, int width, int height) {
        float max = 0;
        for (float point : points) {
            max = Math.max(max, point);
        }
        if (points.isEmpty() || max <= 0) {
            return;
        }
        float barWidth = (float) width / points.size();
        for (int i = 0; i < points.size(); i++) {
            float top = height - Math.max(0, points.get(i)) / max * height;
            canvas.drawRect(i * barWidth + barWidth / 8, top, (i + 1) * barWidth - barWidth / 8, height, paint);
        }
    }

    @Override
    protected void showValue(SValue value) {
        refresh();
    }
}
