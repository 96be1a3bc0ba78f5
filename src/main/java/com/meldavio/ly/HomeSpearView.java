/*
 * Paints a spear with canvas calls only. The shaft is three stacked lines, there is a filled
 * triangular tip at the top and a short diagonal stroke lower down, and all of it is tilted 6
 * degrees counter-clockwise about the view's center. Offsets are in dp, so the tip and stroke keep
 * fixed positions from the top while the shaft stretches with the view's height.
 */
package com.meldavio.ly;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

final class HomeSpearView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Path tip = new Path();

    HomeSpearView(Context context) {
        super(context);
        setLayerType(LAYER_TYPE_HARDWARE, null);
    }

    /**
     * Converts dp to pixels through the display density; at density 3, dp(8) is 24 px.
     */
    private float dp(int value) {
        return value * getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float centerX = getWidth() / 2f;
        float height = getHeight();
        canvas.save();
        canvas.rotate(-6f, centerX, height / 2f);

        // The lines are drawn widest first, so each narrower one sits on top. The thin highlight
        // is shifted 1dp left of center.
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(Color.rgb(16, 7, 12));
        paint.setStrokeWidth(dp(8));
        canvas.drawLine(centerX, dp(28), centerX, height - dp(16), paint);
        paint.setColor(Color.rgb(121, 126, 137));
        paint.setStrokeWidth(dp(5));
        canvas.drawLine(centerX, dp(27), centerX, height - dp(16), paint);
        paint.setColor(Color.rgb(238, 241, 248));
        paint.setStrokeWidth(dp(1));
        canvas.drawLine(centerX - dp(1), dp(29), centerX - dp(1), height - dp(17), paint);

        tip.reset();
        tip.moveTo(centerX, dp(2));
        tip.lineTo(centerX - dp(14), dp(37));
        tip.lineTo(centerX + dp(14), dp(37));
        tip.close();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.rgb(181, 19, 37));
        canvas.drawPath(tip, paint);
        // paint is shared, so its style is switched back to STROKE for the final line after the
        // FILL used for the tip.
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.rgb(239, 50, 71));
        paint.setStrokeWidth(dp(3));
        // This stroke sits at fixed positions from 104dp to 114dp from the top, whatever the view
        // height.
        canvas.drawLine(centerX - dp(7), dp(104), centerX + dp(7), dp(114), paint);

        canvas.restore();
    }
}
