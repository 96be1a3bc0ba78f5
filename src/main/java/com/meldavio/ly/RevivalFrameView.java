package com.meldavio.ly;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * Draws the revival avatar frame as a plain ring in code, so AvatarView needs no frame image for
 * it. The ring sits on the avatar's edge and leaves the face uncovered.
 */
final class RevivalFrameView extends View {
    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);

    RevivalFrameView(Context context) {
        super(context);
        ring.setStyle(Paint.Style.STROKE);
        ring.setColor(Color.rgb(244, 194, 82));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = Math.min(getWidth(), getHeight());
        if (size <= 0f) return;
        // About 7% of the side, never thinner than 2 px; a 64 px avatar gets a 4.5 px ring.
        float stroke = Math.max(2f, size * .07f);
        ring.setStrokeWidth(stroke);
        // Inset by half the stroke so the whole ring stays inside the view's bounds.
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, size / 2f - stroke / 2f, ring);
    }
}
