package com.midaza.gl.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;

//  Text bitmap builder.
public class TextBitmapBuilder {
  private Paint paint;           //  Text paint.
  private String text = null;    //  Content.
  private int backgroundColor = 0;

  //  Styles.
  private int textColor = 0xFF000000;    //  Default black color.
  private int strokeColor = 0xFFFFFFFF;  //  Default fill white color to stroke area.
  private float textSize = 20.0f;        //  Default text size.
  private boolean hasStroke;
  private float strokeWidth = 1.0f;
  /**
   * Drawn to the left of the text, vertically centered.
   */
  private Bitmap icon;

  //  Construct a text bitmap builder.
  public TextBitmapBuilder(String text) {
    this.text = text;
    paint = new Paint();
  }
  
  /**
   * Set the text size for bitmap.
   */
  public TextBitmapBuilder setTextSize(float size) {
    this.textSize = size;
    return this;
  }

  /**
   * Set the text color for letters in bitmap.
   */
  public TextBitmapBuilder setTextColor(int color) {
    this.textColor = color;
    return this;
  }

  /**
   * Set the background color of the bitmap.
   */
  public TextBitmapBuilder setBackgroundColor(int color) {
    this.backgroundColor = color;
    return this;
  }


  /**
   * Enable stroke for text.
   */
  public TextBitmapBuilder enableStroke() {
    this.hasStroke = true;
    return this;
  }

  /**
   * Set the stroke color for letters in bitmap.
   */
  public TextBitmapBuilder setStrokeColor(int color) {
    this.strokeColor = color;
    return this;
  }

  /**
   * Set the stroke width for letters in bitmap.
   */
  public TextBitmapBuilder setStrokeWidth(float width) {
    // Applied to the paint at once; the stroke is drawn only after enableStroke.
    this.strokeWidth = width;
    this.paint.setStrokeWidth(width);
    return this;
  }

  /**
   * Set icon for text, drawn left of the text and centered vertically.
   */
  public TextBitmapBuilder setIcon(Bitmap icon) {
    // Null or recycled icons are ignored and any earlier icon is kept. The builder keeps the
    // reference, so the icon must not be recycled before build.
    if (icon == null || icon.isRecycled()) return this;
    this.icon = icon;
    return this;
  }

  /**
   * Build a text bitmap from this builder setting.
   *
   * @return Built Bitmap result.
   */
  public Bitmap build() {
    // Null or empty text throws. With an icon, the text bitmap is only an intermediate: it is
    // recycled after composing, while the icon is left alone.
    if (TextUtils.isEmpty(text)) {
      throw new IllegalArgumentException("Could not build a bitmap , text is null!");
    }

    if (this.icon == null) {
      return renderText();
    } else {
      Bitmap textBitmap = renderText();
      int offset = 0;
      int width = textBitmap.getWidth() + icon.getWidth() + offset;
      // For example, a 32 px icon and 20 px text give height 32, with the text drawn at top 6.
      int height = textBitmap.getHeight() > icon.getHeight() ? textBitmap.getHeight() : icon.getHeight();

      Paint paint = new Paint();
      // ARGB_4444 keeps 4 bits per channel.
      Bitmap target = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
      Canvas canvas = new Canvas(target);
      int top = (height - icon.getHeight()) / 2;
      int topText = (height - textBitmap.getHeight()) / 2;
      canvas.drawBitmap(icon, 0, top, paint);
      canvas.drawBitmap(textBitmap, icon.getWidth() + offset, topText, paint);

      textBitmap.recycle();
      return target;
    }
  }

  /**
   * getTextBounds is relative to the baseline origin, with top negative above it. Shifting by
   * -left and -top puts the glyphs at the corner, inside a 1 px margin.
   */
  private Bitmap renderText() {
    //  Compute the text bounds.
    paint.setTextSize(textSize);
    Rect temp = new Rect();
    paint.getTextBounds(this.text, 0, text.length(), temp);

    //  Prepared all params for draw.
    int textX = -temp.left + 1;
    int textY = -temp.top + 1;
    int textW = temp.width() + 2;
    int textH = temp.height() + 2;

    if (hasStroke) {
      // The stroke reaches half its width outside the glyph outline; width 3 gives ceil(1.5) = 2
      // px per side.
      int strokeW = (int) Math.ceil(paint.getStrokeWidth() * 0.5f);
      textX += strokeW;
      textY += strokeW;
      textW += strokeW * 2;
      textH += strokeW * 2;
    }

    Bitmap bitmap = Bitmap.createBitmap(textW, textH, Bitmap.Config.ARGB_4444);
    Canvas canvas = new Canvas(bitmap);
    canvas.drawColor(backgroundColor);

    // The stroke pass goes first and the fill covers it, so the outline shows only outside the
    // glyphs. The shared paint is left in FILL with textColor.
    if (hasStroke) {
      paint.setStyle(Paint.Style.FILL_AND_STROKE);
      paint.setColor(strokeColor);
      canvas.drawText(text, 0, text.length(), textX, textY, paint);
    }

    paint.setStyle(Paint.Style.FILL);
    paint.setColor(textColor);
    canvas.drawText(text, 0, text.length(), textX, textY, paint);
    return bitmap;
  }
}
