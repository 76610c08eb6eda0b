/*
 * Immutable style of a text bitmap: text, colours, outline and size, plus an extra value. Two
 * options are equal only when every field matches, and hashCode mixes the same fields. So two
 * labels with the same look share one cache entry, and any change of colour, size or outline gives
 * a new one.
 */
package com.midaza.gl.cache;

/**
 * 文字位图的样式
 */
public class TextOption {
    /**
     * May be null; equals and hashCode treat two null texts as equal.
     */
    public final String text;
    public final int backGroundColor;
    public final int textColor;
    public final boolean enableOutLine;
    public final int outLineColor;
    public final int textSize;
    public final float outLineWidth;
    /**
     * Takes part in equality through its own equals and hashCode, so a type without value equality
     * makes otherwise identical options distinct.
     */
    public final Object extra;

    public TextOption(String text, int backGroundColor, int textColor, boolean enableOutLine,
                      int outLineColor, int textSize, float outLineWidth, Object extra) {
        this.text = text;
        this.backGroundColor = backGroundColor;
        this.textColor = textColor;
        this.enableOutLine = enableOutLine;
        this.outLineColor = outLineColor;
        this.textSize = textSize;
        this.outLineWidth = outLineWidth;
        this.extra = extra;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TextOption)) return false;

        TextOption option = (TextOption) o;

        // Primitive fields are checked first because they are cheap; text and extra follow with
        // null-aware checks.
        if (backGroundColor != option.backGroundColor) return false;
        if (textColor != option.textColor) return false;
        if (enableOutLine != option.enableOutLine) return false;
        if (outLineColor != option.outLineColor) return false;
        if (textSize != option.textSize) return false;
        // Float.compare makes NaN equal to NaN and tells 0.0f from -0.0f, matching the bits used
        // in hashCode.
        if (Float.compare(option.outLineWidth, outLineWidth) != 0) return false;
        if (text != null ? !text.equals(option.text) : option.text != null) return false;
        return extra != null ? extra.equals(option.extra) : option.extra == null;
    }

    @Override
    public int hashCode() {
        int result = text != null ? text.hashCode() : 0;
        result = 31 * result + backGroundColor;
        result = 31 * result + textColor;
        result = 31 * result + (enableOutLine ? 1 : 0);
        result = 31 * result + outLineColor;
        result = 31 * result + textSize;
        // -0.0f == +0.0f holds in Java, so both widths add 0. equals still tells them apart, and
        // unequal objects may share a hash.
        result = 31 * result + (outLineWidth != +0.0f ? Float.floatToIntBits(outLineWidth) : 0);
        result = 31 * result + (extra != null ? extra.hashCode() : 0);
        return result;
    }

    /**
     * Part of Glide's disk-cache key, so it names every field that changes the bitmap.
     */
    @Override
    public String toString() {
        return "TextOption{" +
                "text='" + text + '\'' +
                ", backGroundColor=" + backGroundColor +
                ", textColor=" + textColor +
                ", enableOutLine=" + enableOutLine +
                ", outLineColor=" + outLineColor +
                ", textSize=" + textSize +
                ", outLineWidth=" + outLineWidth +
                ", extra=" + extra +
                '}';
    }
}
