/*
 * Draws the drawable resource named "home_spear", looked up by name when the view is built. It is
 * stretched to fill the view and tilted 4 degrees counter-clockwise around the center. When
 * decoding gives null, onDraw draws nothing.
 */
package com.meldavio.ly;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

final class HomePhotoSpearView extends View {
    private final Bitmap spear;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final RectF dest = new RectF();

    HomePhotoSpearView(Context context) {
        super(context);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        // Alpha 245 out of 255 leaves the image just short of fully opaque.
        paint.setAlpha(245);
        Resources resources = context.getResources();
        spear = BitmapFactory.decodeResource(
                resources, resources.getIdentifier("home_spear", "drawable", context.getPackageName()));
        setLayerType(LAYER_TYPE_HARDWARE, null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (spear == null) return;
        float width = getWidth();
        float height = getHeight();
        // dest is reused on each draw. The null source rect scales the whole bitmap into the view
        // bounds without keeping its aspect ratio.
        dest.set(0, 0, width, height);
        canvas.save();
        canvas.rotate(-4f, width / 2f, height / 2f);
        canvas.drawBitmap(spear, null, dest, paint);
        canvas.restore();
    }
}
