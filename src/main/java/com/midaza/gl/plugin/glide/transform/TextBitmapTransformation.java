/*
 * Renders a TextOption's label into a new bitmap for Glide, optionally with the loaded image as
 * its icon. transformBitmap sets up a TextBitmapBuilder through textBuilder, adds the source
 * bitmap as the icon only when drawOnBitmap is set, and returns what the builder produces. Without
 * a text option the source bitmap passes through unchanged, so the base class keeps the original
 * resource. textBuilder is public and static, so other code can style text the same way without
 * going through Glide.
 */
package com.midaza.gl.plugin.glide.transform;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.midaza.gl.MapEngine;
import com.midaza.gl.cache.TextOption;
import com.midaza.gl.util.TextBitmapBuilder;

public class TextBitmapTransformation extends AbstractBitmapTransformation {
    private boolean drawOnBitmap = false;
    private TextOption textOption;

    public TextBitmapTransformation(boolean drawOnBitmap, TextOption textOption) {
        this.textOption = textOption;
        this.drawOnBitmap = drawOnBitmap;
    }

    @Override
    public String getCacheKey() {
        // The key covers both drawOnBitmap and the option's string form ("null" without one), so
        // each combination is cached separately.
        return "GlideTextTransitionOptions" + drawOnBitmap + String.valueOf(textOption);
    }

    @Override
    protected Bitmap transformBitmap(@NonNull Context context, @NonNull BitmapPool pool,
                                     @NonNull Bitmap iconBitmap, int viewWidth, int viewHeight) {
        if (textOption == null) {
            // Returning the input unchanged lets the base class hand back the original resource.
            return iconBitmap;
        }
        // The requested view width and height are not used; the output size comes from the
        // builder.
        TextBitmapBuilder builder = textBuilder(textOption);

        if (drawOnBitmap) {
            // When drawOnBitmap is false the loaded image is dropped and the result holds only the
            // text.
            builder.setIcon(iconBitmap);
        }

        return builder.build();
    }

    /**
     * The text drawn at twice the style size and outline width, since text textures are uploaded
     * at scale 0.5.
     */
    public static TextBitmapBuilder textBuilder(TextOption textOption) {
        TextBitmapBuilder builder = new TextBitmapBuilder(textOption.text);
        // Outline color and width take effect only when enableOutLine is set.
        if (textOption.enableOutLine) {
            builder
                    .enableStroke()
                    .setStrokeColor(textOption.outLineColor)
                    .setStrokeWidth(textOption.outLineWidth * MapEngine.DEFAULT_TEXT_SCALE);
        }

        // Text size is multiplied by the same factor as the stroke width, so the outline keeps its
        // proportion to the glyphs.
        builder.setTextSize(textOption.textSize * MapEngine.DEFAULT_TEXT_SCALE);

        builder.setTextColor(textOption.textColor);
        // The background color is set whether or not an outline is enabled.
        builder.setBackgroundColor(textOption.backGroundColor);
        return builder;
    }
}
