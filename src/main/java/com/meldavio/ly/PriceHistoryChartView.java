/*
 * Draws a price line chart for one of two JSON price histories, gold or silver, on a rounded dark
 * card, and a tap swaps which series is shown. onDraw reads the series picked by showingGold. It
 * maps each index to an x position with xFor and each price to a y position with yFor, which
 * scales prices between the series' own minimum and maximum, and joins the points into one stroked
 * path. A null array given to the constructor becomes an empty one, so drawing never meets a null
 * history.
 */
package com.meldavio.ly;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;

final class PriceHistoryChartView extends View {
    private final JSONArray gold;

    private final JSONArray silver;

    private boolean showingGold;

    private final Paint paint;

    private final Path line;

    PriceHistoryChartView(Context context, JSONArray gold, JSONArray silver) {
        super(context);
        this.gold = gold == null ? new JSONArray() : gold;
        this.silver = silver == null ? new JSONArray() : silver;
        showingGold = true;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        line = new Path();
        setClickable(true);
        setLayerType(LAYER_TYPE_HARDWARE, null);
    }

    private float dp(int value) {
        return value * getResources().getDisplayMetrics().density;
    }

    private JSONArray history() {
        return showingGold ? gold : silver;
    }

    /**
     * Reads the "price" of one entry and clamps an index past the end to the last entry. A missing
     * price reads as 1, and a missing entry, empty history or non-positive price falls to the
     * default below.
     */
    private double valueAt(JSONArray history, int index) {
        if (history != null) {
            int count = history.length();
            if (count > 0) {
                JSONObject item = history.optJSONObject(index >= count ? count - 1 : index);
                if (item != null) {
                    double price = item.optDouble("price", 1);
                    if (price > 0) return price;
                }
            }
        }
        // The default follows the series on screen, not the array passed in: 1 while gold is
        // shown, 0.1 while silver is.
        return showingGold ? 1 : 0.1;
    }

    private float xFor(int index, int count, float width) {
        float left = dp(20);
        float right = width - dp(20);
        // Points are spread evenly between 20dp margins; with a width of 400px at density 1 and
        // count 3, x is 20, 200 and 380. The Math.max guard keeps count 1 from dividing by zero.
        return left + (right - left) * index / Math.max(1, count - 1);
    }

    /**
     * Recomputes the series minimum and maximum on each call, then places the price so the minimum
     * sits at bottom and the maximum at top. With prices 10, 20 and 15, the 15 lands halfway
     * between them.
     */
    private float yFor(JSONArray history, int index, float top, float bottom) {
        double min = valueAt(history, 0);
        double max = min;
        int count = Math.max(2, history.length());
        for (int i = 1; i < count; i++) {
            double value = valueAt(history, i);
            min = Math.min(min, value);
            max = Math.max(max, value);
        }
        double range = max - min;
        // A flat series, including an empty one where every value is the default, would divide by
        // zero; a range of 1 puts every point on the bottom edge.
        if (range <= 1.0e-12) range = 1;
        return bottom - (float) ((valueAt(history, index) - min) / range) * (bottom - top);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth();
        float height = getHeight();
        paint.setColor(Color.rgb(21, 22, 31));
        paint.setStyle(Paint.Style.FILL);
        float radius = dp(22);
        canvas.drawRoundRect(new RectF(0, 0, width, height), radius, radius, paint);
        paint.setColor(Color.rgb(230, 232, 238));
        paint.setTextSize(dp(15));
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        String title = showingGold ? "黄金价格走势 · 点击切换白银" : "白银价格走势 · 点击切换黄金";
        canvas.drawText(title, dp(20), dp(34), paint);
        JSONArray history = history();
        // At least two points are drawn, so an empty or one-entry history still gives a visible
        // line.
        int count = Math.max(2, history.length());
        float top = dp(58);
        float bottom = height - dp(28);
        paint.setColor(showingGold ? Color.rgb(241, 197, 117) : Color.rgb(216, 225, 236));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(dp(3));
        line.reset();
        for (int i = 0; i < count; i++) {
            float x = xFor(i, count, width);
            float y = yFor(history, i, top, bottom);
            if (i == 0) line.moveTo(x, y);
            else line.lineTo(x, y);
        }
        canvas.drawPath(line, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The series flips only when the finger lifts, and the view is redrawn with the other
        // history.
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            showingGold = !showingGold;
            invalidate();
            performClick();
        }
        // Every event is consumed, so the view keeps getting the gesture through to ACTION_UP.
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
