/*
 * Adapts Glide's Transformation contract to a simpler subclass hook. transform checks the
 * requested size, replaces Target.SIZE_ORIGINAL with the source bitmap's own dimensions, and
 * passes that bitmap and Glide's shared bitmap pool to transformBitmap. The input resource is
 * returned when the subclass hands back the same bitmap; a different bitmap is wrapped in a
 * pool-backed resource. The disk-cache key is the bytes of the subclass's getCacheKey string.
 */
package com.midaza.gl.plugin.glide.transform;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.util.Util;

import java.security.MessageDigest;

public abstract class AbstractBitmapTransformation implements Transformation<Bitmap> {

    protected abstract Bitmap transformBitmap(@NonNull Context context, @NonNull BitmapPool pool,
                                              @NonNull Bitmap iconBitmap, int width, int height);

    public abstract String getCacheKey();

    @Override
    public final Resource<Bitmap> transform(Context context, Resource<Bitmap> resourceBitmap, int width, int height) {
        // Each dimension must be positive or exactly Target.SIZE_ORIGINAL; anything else is
        // rejected before any bitmap is touched.
        if (!Util.isValidDimensions(width, height)) {
            throw new IllegalArgumentException("Cannot apply transformation on iconWidth: " + width
                    + " or iconHeight: " + height + " less than or equal to zero and not Target.SIZE_ORIGINAL");
        }
        BitmapPool pool = Glide.get(context).getBitmapPool();

        Bitmap iconBitmap = resourceBitmap.get();
        // Example: for a 64x32 source loaded with SIZE_ORIGINAL in both dimensions, the subclass
        // receives 64 and 32.
        int newWidth = width == Target.SIZE_ORIGINAL ? iconBitmap.getWidth() : width;
        int newHeight = height == Target.SIZE_ORIGINAL ? iconBitmap.getHeight() : height;
        // The application context is passed on rather than the caller's.
        Bitmap transformedBitmap = transformBitmap(context.getApplicationContext(), pool, iconBitmap, newWidth,
                newHeight);

        final Resource<Bitmap> result;
        // When the subclass returns its input bitmap, the existing resource is reused instead of
        // wrapping that bitmap a second time.
        if (iconBitmap.equals(transformedBitmap)) {
            result = resourceBitmap;
        } else {
            result = BitmapResource.obtain(transformedBitmap, pool);
        }

        return result;
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        // Transformations whose key strings are equal produce the same digest, so they share
        // disk-cache entries.
        messageDigest.update(getCacheKey().getBytes());
    }
}
