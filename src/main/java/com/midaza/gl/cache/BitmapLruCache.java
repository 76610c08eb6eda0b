package com.midaza.gl.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.midaza.gl.util.Logger;
import com.midaza.gl.util.TextBitmapBuilder;

/**
 * Text bitmaps keyed by CacheKey, counted per entry. A miss builds the bitmap, so callers only
 * call get. Evicted bitmaps are not recycled: a GL upload may still read them.
 */
public class BitmapLruCache extends LruCache<CacheKey, Bitmap> {

    public BitmapLruCache(Context context, int maxSize) {
        super(maxSize);
    }

    /**
     * Text is drawn at twice the style size, since text textures are uploaded at scale 0.5. Gives
     * null when there is nothing to build (empty text).
     */
    @Override
    protected Bitmap create(CacheKey key) {
        if (key.type != CacheKey.CacheType.TEXT || key.option == null) {
            return null;
        }
        TextOption textOption = key.option;
        TextBitmapBuilder builder = new TextBitmapBuilder(textOption.text);
        if (textOption.enableOutLine) {
            builder
                    .enableStroke()
                    .setStrokeColor(textOption.outLineColor)
                    .setStrokeWidth(textOption.outLineWidth * 2f);
        }
        builder.setTextSize(textOption.textSize * 2f);
        builder.setTextColor(textOption.textColor);
        builder.setBackgroundColor(textOption.backGroundColor);
        try {
            return builder.build();
        } catch (IllegalArgumentException e) {
            Logger.log("Could not build text bitmap: " + e.getMessage());
            return null;
        }
    }
}
