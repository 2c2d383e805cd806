/*
 * Picasso transformation that draws the source through a shader as a circle on a new square bitmap
 * as wide as the source's shorter side.
 */
package com.dalvivel.android.transform;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * Crops an image to a circle, inset by the given number of pixels.
 */
public class CircleTransform implements Transformation {
    private final int inset;

    public CircleTransform(int inset) {
        this.inset = inset;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        int size = Math.min(source.getWidth(), source.getHeight());
        Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The shader is anchored at the origin, so the circle shows the source's top-left square.
        // For example, a 200x100 source gives a 100x100 result from its left half.
        paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        float radius = size / 2f;
        // For example, size 100 with inset 4 draws a circle at (50, 50) with radius 46. An inset
        // above 50 gives radius 0 and an empty image.
        new Canvas(result).drawCircle(radius, radius, Math.max(0, radius - inset), paint);
        // Picasso expects the source to be recycled when a different bitmap is returned.
        source.recycle();
        return result;
    }

    @Override
    public String key() {
        // Picasso caches results by this key, so each inset gets its own entry.
        return "circle(" + inset + ")";
    }
}
