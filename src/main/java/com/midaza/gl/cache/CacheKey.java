/*
 * Key of the text bitmap cache, compared by value over key, type, extra and option, with two nulls
 * counting as equal.
 */
package com.midaza.gl.cache;

/**
 * 位图缓存的键
 */
public class CacheKey {
    final String key;
    final CacheType type;
    final Object extra;
    /**
     * BitmapLruCache.create builds the bitmap from this; a null option yields no bitmap.
     */
    final TextOption option;

    public CacheKey(String key, CacheType type, Object extra, TextOption option) {
        this.key = key;
        this.type = type;
        this.extra = extra;
        this.option = option;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CacheKey)) return false;

        CacheKey cacheKey = (CacheKey) o;

        if (type != cacheKey.type) return false;
        if (key != null ? !key.equals(cacheKey.key) : cacheKey.key != null) return false;
        if (extra != null ? !extra.equals(cacheKey.extra) : cacheKey.extra != null) return false;
        return option != null ? option.equals(cacheKey.option) : cacheKey.option == null;
    }

    @Override
    public int hashCode() {
        // Combines the same four fields as equals with the usual multiplier of 31, so equal keys
        // land in the same cache slot.
        int result = key != null ? key.hashCode() : 0;
        result = 31 * result + (type != null ? type.hashCode() : 0);
        result = 31 * result + (extra != null ? extra.hashCode() : 0);
        result = 31 * result + (option != null ? option.hashCode() : 0);
        return result;
    }

    public enum CacheType {
        TEXT
    }
}
