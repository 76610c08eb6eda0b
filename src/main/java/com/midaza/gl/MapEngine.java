package com.midaza.gl;

import android.content.Context;
import android.util.Log;

import com.midaza.gl.data.GeoJsonReader;
import com.midaza.gl.data.IDataSource;
import com.midaza.gl.data.IDataSourceCache;
import com.midaza.gl.data.IDataSourceFactory;
import com.midaza.gl.data.impl.MemoryDataSourceCache;
import com.midaza.gl.plugin.IBitmapLoader;
import com.midaza.gl.plugin.IBitmapLoaderProvider;
import com.midaza.gl.plugin.impl.GlideBitmapLoader;
import com.midaza.gl.style.StyleLoader;
import com.midaza.gl.style.StyleProvider;
import com.midaza.gl.util.StringUtils;
import com.vividsolutions.jts.geom.GeometryFactory;

import java.util.HashMap;

/**
 * Static holder for engine-wide state; the private constructor means it is never instantiated.
 */
public final class MapEngine {

    public static final String VERSION = "v4.0.5";
    public static final GeometryFactory GEOMETRY_FACTORY = new GeometryFactory();
    /**
     * 默认的JsonReader
     */
    public static final GeoJsonReader GEO_JSON_READER = new GeoJsonReader();
    /**
     * 最小的缩度
     */
    public static final float MINIMUM_SKEW_ANGLE = 0f;
    /**
     * 最大的缩度
     */
    public static final float MAXIMUM_SKEW_ANGLE = 60f;
    /**
     * 动画的时间
     */
    public static final int ANIMATION_DURATION = 300;
    /**
     * 动画的帧数
     */
    public static final int ANIMATION_FPS = 16;
    /**
     * 最小的缩放等级
     */
    public static final double MINIMUM_ZOOM_LEVEL = 0.3;
    /**
     * 最大的缩放等级
     */
    public static final double MAXIMUM_ZOOM_LEVEL = 12;

    /**
     * 文字缩放
     */
    public static final float DEFAULT_TEXT_SCALE = 2.0f;
    /**
     * 超出屏幕百分比
     */
    public static final float DEFAULT_MAP_LIMIT_RATIO = 0.667f;
    /**
     * 默认的样式
     */
    public static final String DEFAULT_STYLE_NAME = "default";

    /**
     * One cache is shared by every data source from createDataSource, so clearMemoryCache empties
     * it for all of them at once.
     */
    private static final IDataSourceCache dataSourceCache = new MemoryDataSourceCache();
    /**
     * Volatile so that a provider swapped on one thread is seen by createBitmapLoader on another.
     * It defaults to Glide loaders.
     */
    private static volatile IBitmapLoaderProvider bitmapLoaderProvider =
            new IBitmapLoaderProvider() {
                @Override
                public IBitmapLoader createBitmapLoader(Context context) {
                    return new GlideBitmapLoader(context);
                }
            };
    /**
     * Keyed by style name; loading the same name again replaces the earlier provider.
     */
    private static HashMap<String, StyleProvider> styleManagers = new HashMap<>();
    private static volatile String appKey = null;
    /**
     * Scheme and host that replace those of every service URL (map data, POI search, route), such
     * as "http://127.0.0.1:8080". Null keeps the URLs as they are.
     */
    private static volatile String serviceHost = null;

    private MapEngine() {
    }


    /**
     * 读取样式文件
     *
     * @param context   Context
     * @param styleName 指定的样式名称
     * @param fileName  样式的文件名称
     */
    public static void loadStyle(Context context, String styleName, String fileName) {
        // A failed load is only logged, so any provider already stored under styleName stays in
        // place.
        try {
            StyleProvider manager = StyleLoader.load(context, fileName);
            styleManagers.put(styleName, manager);
        } catch (Exception ex) {
            Log.e("MapEngine", "Could not load style " + styleName + ". Checkout the file is exists And available.");
        }
    }

    /**
     * MapEngine Start 后才算是初始化完成
     */
    public static void start(Context context, String appKey) {
        // The key is stored before the style loads, and loadStyle never throws, so
        // createDataSource works even if style.json fails to load.
        MapEngine.appKey = appKey;
        loadStyle(context, MapEngine.DEFAULT_STYLE_NAME, "style.json");
    }

    public static IBitmapLoader createBitmapLoader(Context context) {
        return bitmapLoaderProvider.createBitmapLoader(context);
    }

    /**
     * Puts back the default Glide-based provider after setBitmapLoaderProvider.
     */
    public static void resetBitmapLoader() {
        bitmapLoaderProvider = new IBitmapLoaderProvider() {
            @Override
            public IBitmapLoader createBitmapLoader(Context context) {
                return new GlideBitmapLoader(context);
            }
        };
    }

    public static String appKey() {
        return appKey;
    }

    /**
     * 设置服务地址
     *
     * @param baseUrl scheme and host (with port) of the map and route service, such as
     *                "http://127.0.0.1:8080"; null goes back to the given URLs
     */
    public static void setServiceHost(String baseUrl) {
        serviceHost = baseUrl;
    }

    /**
     * Replaces the scheme and host of a service URL by the set service host, keeping its path and
     * query. With no service host set the URL is returned unchanged.
     */
    public static String serviceUrl(String url) {
        if (StringUtils.isEmpty(serviceHost)) {
            return url;
        }
        int end = url.indexOf("://") + 3;
        while (end < url.length() && url.charAt(end) != '/' && url.charAt(end) != '?') {
            end++;
        }
        return serviceHost + url.substring(end);
    }

    public static void clearMemoryCache() {
        dataSourceCache.clear();
    }

    public static void setBitmapLoaderProvider(IBitmapLoaderProvider iBitmapLoaderProvider) {
        if (iBitmapLoaderProvider == null) {
            throw new NullPointerException("iBitmapLoaderProvider could not null.");
        }
        bitmapLoaderProvider = iBitmapLoaderProvider;
    }

    public static IDataSource createDataSource() {
        // A null or empty key is rejected, so start must have been called with a real key first.
        if (StringUtils.isEmpty(appKey)) {
            throw new IllegalArgumentException("AppKey is null.Please Try call MapEngine.start(context,appKey)");
        }
        return IDataSourceFactory.createDataSource(appKey, dataSourceCache);
    }

    /**
     * Returns null for names never loaded, including the default style before start or after its
     * load failed.
     */
    public static StyleProvider getStyleManager(String name) {
        return styleManagers.get(name);
    }
}
