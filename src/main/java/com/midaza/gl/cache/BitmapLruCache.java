package com.midaza.gl.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.midaza.gl.plugin.glide.transform.TextBitmapTransformation;
import com.midaza.gl.util.Logger;

/**
 * Text bitmaps keyed by CacheKey, counted per entry. A miss builds the bitmap, so callers only
 * call get. Evicted bitmaps are not recycled: a GL upload may still read them.
 */
public class BitmapLruCache extends LruCache<CacheKey, Bitmap> {

    public BitmapLruCache(Context context, int maxSize) {
        super(maxSize);
    }

    /**
     * Built as Glide's text transformation builds it. Gives null when there is nothing to build
     * (empty text).
     */
    @Override
    protected Bitmap create(CacheKey key) {
        if (key.option == null) {
            return null;
        }
        try {
            return TextBitmapTransformation.textBuilder(key.option).build();
        } catch (IllegalArgumentException e) {
            Logger.log("Could not build text bitmap: " + e.getMessage());
            return null;
        }
    }
}
