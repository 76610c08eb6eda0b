/*
 * Wraps a MapRenderer in a GLSurfaceView and exposes map operations to the UI side. Almost every
 * mutating call is wrapped in a Runnable passed to queueEvent so that it runs on the GL thread.
 * Because the render mode is when-dirty, the task then calls requestRender. Camera and animation
 * results return to the main thread through View.post or mainHandler. Two shared flags gate the
 * work: destroyed, once set by onDestroy, makes queueEvent, requestRender and postToMain drop
 * their input; dirty blocks updateGraph between a successful graph draw and the renderer's
 * first-frame callback. Getters such as getCenter, getLayer and the pick methods read renderer
 * state directly on the caller's thread.
 */
package com.midaza.gl.view;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;
import android.support.annotation.UiThread;
import android.util.AttributeSet;

import com.midaza.gl.MapEngine;
import com.midaza.gl.camera.CameraAnimCallback;
import com.midaza.gl.camera.CameraBounds;
import com.midaza.gl.camera.CameraController;
import com.midaza.gl.camera.CameraUpdate;
import com.midaza.gl.data.model.PlanarGraph;
import com.midaza.gl.geometry.Coordinate;
import com.midaza.gl.layer.Layer;
import com.midaza.gl.layer2.FeatureLayer;
import com.midaza.gl.layer2.NavigationLineLayer;
import com.midaza.gl.model.Feature;
import com.midaza.gl.model.FeatureCollection;
import com.midaza.gl.util.Logger;
import com.midaza.gl.util.DeviceUtils;
import com.midaza.gl.util.StringUtils;
import com.midaza.gl.view.event.OnInitEvent;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.operation.linemerge.LineMerger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * GLSurfaceView that forwards map operations to the renderer on the GL thread
 */
class MapSurfaceView extends GLSurfaceView {
    /**
     * Set on the GL thread after drawPlanarGraph succeeds and cleared by onRenderDone; while it is
     * true, updateGraph drops new graphs.
     */
    protected final AtomicBoolean dirty = new AtomicBoolean(false);
    /**
     * Set once in onDestroy and never reset, so the view cannot be reused after destruction.
     */
    protected final AtomicBoolean destroyed = new AtomicBoolean(false);

    //style file identifier
    private final String styleId;
    /**
     * Passed to drawPlanarGraph on every graph update, so a change takes effect at the next
     * updateGraph.
     */
    protected float limitRatio = MapEngine.DEFAULT_MAP_LIMIT_RATIO; // default limit ratio
    /**
     * Like limitRatio, this is only read when a graph is drawn.
     */
    protected float defaultPitch = 0f;

    /**
     * The callback returns false, so posted Runnables run normally on the main thread; onDestroy
     * clears anything still pending.
     */
    protected Handler mainHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // ignore result, process as UI task
            return false;
        }
    });

    /**
     * Every GL-side operation goes through this renderer, and its listener, surface callbacks and
     * camera hook are all wired in the constructor.
     */
    private MapRenderer renderer;

    /**
     * One instance is reused for every camera change, so repeated changes post the same Runnable
     * object.
     */
    private MapSurfaceView.WeakTask refreshTask;
    // posted to the main thread when the camera changes
    private static class WeakTask implements Runnable {
        /**
         * A weak reference keeps a task that is still queued on the UI thread from holding the
         * view in memory.
         */
        private WeakReference<MapSurfaceView> viewRef = null;
        private WeakTask(MapSurfaceView view) {
            this.viewRef = new WeakReference<>(view);
        }

        @Override
        public void run() {
            // ignore stale task
            if (viewRef != null && viewRef.get() != null) {
                viewRef.get().onCameraChanged();
            }
        }
    }

    public MapSurfaceView(String styleId, Context context) {
        this(styleId, context, null);
    }

    /**
     * The EGL version and config chooser are set before setRenderer, as GLSurfaceView requires,
     * and setRenderMode comes after it for the same reason.
     */
    public MapSurfaceView(String styleId, Context context, AttributeSet attrs) {
        super(context, attrs);
        setEGLContextClientVersion(2);
        if (DeviceUtils.isLowEndDevice()) {
            // Low-end devices get a plain RGBA8888 config with a 16-bit depth buffer and no
            // stencil; other devices use Rgba8ConfigChooser, which asks for 4x multisampling and
            // falls back to none.
            setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        } else {
            setEGLConfigChooser(new Rgba8ConfigChooser());
        }

        this.styleId = styleId;

        refreshTask = new MapSurfaceView.WeakTask(this);

        // An anonymous subclass is used so that camera changes on the GL thread are forwarded to
        // this view.
        this.renderer = new MapRenderer(this,
                MapEngine.getStyleManager(this.styleId), context) {

            @Override
            public void onCameraChanged(CameraController camera) {
                // View.post runs refreshTask on the UI thread, so onCameraChanged never runs on the
                // GL thread.
                MapSurfaceView.this.post(refreshTask);
            }

        };
        setRenderer(renderer);

        // The first-frame callback is what clears dirty and so allows the next updateGraph.
        renderer.listener = new MapRenderer.RendererListener() {
            @Override
            public void onFirstFrame() {
                MapSurfaceView.this.onRenderDone();
            }

            @Override
            public void onLayerLoaded(String layerName) {
                // Layer names reported by the renderer are passed on to the view's onLayerLoaded.
                MapSurfaceView.this.onLayerLoaded(layerName);
            }
        };

        // The engine and layers are built for one EGL context, so it is kept while paused.
        setPreserveEGLContextOnPause(true);
        // Frames are drawn only on request, which is why each queued task below ends with
        // requestRender when something changed.
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

        // the renderer also receives the surface holder callbacks
        getHolder().addCallback(renderer);
    }

    /**
     * Hook for subclasses, called with each layer name the renderer reports as loaded.
     */
    protected void onLayerLoaded(String layerName) {
        // callback with the name of a layer the renderer has loaded
    }

    /**
     * 将任务抛到主线程执行
     */
    protected void postToMain(Runnable task) {

        // After onDestroy, tasks are silently discarded instead of being posted.
        if (destroyed.get()) {
            return;
        }

        mainHandler.post(task);
    }

    /**
     * 请求重新绘制，将绘制指令提交到渲染队列中
     */
    @Override
    public void requestRender() {
        // No frame is requested once destroyed, so tasks queued before destruction that call this
        // are harmless.
        if (destroyed.get()) {
            return;
        }

        super.requestRender();
    }

    /**
     * 将任务抛到渲染线程执行
     */
    @Override
    public void queueEvent(final Runnable task) {
        // Every queued operation below goes through this override, so none of them reach the GL
        // thread after onDestroy.
        if (destroyed.get()) {
            return;
        }

        super.queueEvent(task);
    }

    /**
     * Runs on the UI thread via refreshTask, once for each camera change the renderer reports.
     */
    protected void onCameraChanged() {
        // callback when the camera changes
    }

    /**
     * compareAndSet only clears a set flag; after this, updateGraph accepts a new graph again.
     */
    protected void onRenderDone() {
        // callback from the renderer listener
        dirty.compareAndSet(true, false);
    }

    /**
     * Read directly on the caller's thread from the renderer's glContext translation.
     */
    protected Coordinate getCenter() {
        return new Coordinate(renderer.glContext.getTranslateX(), renderer.glContext.getTranslateY());
    }

    protected String getFloorId() {
        // Null until the renderer holds a graph.
        return renderer.planarGraph == null ? null : renderer.planarGraph.getFloorId();
    }

    /**
     *  Returns the renderer's initialization flag
     */
    protected boolean isInitCompleted(){
        return renderer.initCompleted.get();
    }

    /**
     * 发送绘制任务，在QueueEvent的Runnable中，在Runnable内调用renderer
     * @param current 当前楼层数据
     * @param baseGraph 楼栋底图数据，与当前楼层数据合并，可为null
     * @param resetTranslation 是否以新数据的中心重新居中并重建相机
     */
    protected void updateGraph(final PlanarGraph current, final PlanarGraph baseGraph, final boolean resetTranslation) {

        // A null current floor is ignored; baseGraph may be null.
        if (current == null) {
            return;
        }

        // A request that arrives while the previous graph still waits for its first frame is
        // dropped, not queued; for example, two quick floor switches keep only the first.
        if (dirty.get()) {
            return;
        }

        queueEvent(new Runnable() {
            @Override
            public void run() {
                // invoked on GLThread
                if (renderer.drawPlanarGraph(current, baseGraph, resetTranslation, limitRatio, defaultPitch)) {
                    // dirty is set only when drawPlanarGraph returns true, so a failed draw does
                    // not block later updates.
                    dirty.compareAndSet(false, true); // must mark dirty state after rendering
                }
            }
        });
    }

    //========================= lifecycle =========================

    /**
     * 1、恢复GLSurfaceView的渲染
     */
    public void onResume() {
        super.onResume();
        // The GL thread is resumed by super.onResume before the renderer's own resume.
        renderer.resume();
    }

    /**
     * 暂停GLSurfaceView的渲染
     */
    public void onPause() {
        super.onPause();
        // Pausing mirrors onResume: GLSurfaceView first, then the renderer.
        renderer.pause();
    }

    /**
     * 销毁GLSurfaceView
     */
    public void onDestroy() {
        // The flag is set before the renderer is torn down, so calls made during or after teardown
        // are dropped.
        destroyed.compareAndSet(false, true);

        renderer.destroy();
        // Removing all callbacks and messages drops pending main-thread tasks, including animation
        // callbacks posted by queueCameraAnimation.
        mainHandler.removeCallbacksAndMessages(null); // remove main task
    }

    /** 通知渲染器内存不足 */
    public void onLowMemory() {
        Logger.logInfo("onLowMemory !!!!!");
        renderer.onLowMemory();
    }

    //========================= gesture =========================

    /**
     * Update the pan gesture offset
     */
    protected void panBy(final float x, final float y) {
        // A zero offset queues nothing and triggers no frame.
        if (x == 0 && y == 0) {
            return;
        }

        queueEvent(new Runnable() {
            @Override
            public void run() {
                // Pan is applied on the GL thread and a frame is requested in the same task.
                renderer.pan(x, y);
                requestRender();
            }
        });
    }

    /**
     * Update the pinch gesture offset
     */
    protected void scaleBy(final float zoomDelta) {
        // A zero delta is a no-op; rotateBy and tiltBy below apply the same rule.
        if (zoomDelta == 0) {
            return;
        }

        queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.zoomBy(zoomDelta);
                requestRender();
            }
        });
    }

    protected void rotateBy(final float degrees) {
        if (degrees == 0) {
            return;
        }

        queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.rotateBy(degrees);
                requestRender();
            }
        });
    }

    protected void tiltBy(final float degrees) {
        if (degrees == 0) {
            return;
        }

        queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.tiltBy(degrees);
                requestRender();
            }
        });
    }

    protected CameraController getDefaultCamera() {
        return renderer.glContext.getCamera();
    }

    protected void setFrameListener(GestureHandler handler) {
        renderer.setFrameListener(handler);
    }

    protected void setCameraBounds(final CameraBounds bounds) {
        // Bounds change without requesting a frame, so they show on the next render.
        queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.glContext.setCameraBounds(bounds);
            }
        });
    }

    /**
     * 设置初始化回调
     */
    protected void setOnInitListener(OnInitEvent initListener) {
        // Assigned directly, so it should be set before the renderer finishes initializing for the
        // callback to be seen.
        renderer.initEvent = initListener;
    }

    /**
     * 是否显示某个图层
     * @param layerName   图层名
     * @param visible     是否可见
     */
    protected void setLayerVisible(final String layerName, final boolean visible) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                // A frame is requested only when showLayer reports a change.
                if (renderer.showLayer(layerName, visible)) {
                    requestRender();
                }

            }
        });
    }

    /**
     *  Return the count of navigation features
     */
    protected int getNavigationCount() {
        // Returns 0 when the navigation layer is missing or of another type.
        Layer layer = getLayer("navigationLayer");
        if (layer == null || ! (layer instanceof NavigationLineLayer)) {
            return 0;
        }

        return ((NavigationLineLayer) layer).getFeatures().getFeatures().size();
    }

    /**
     * Get the nth navigation feature
     */
    protected Feature getNavigationFeature(int nth) {
        // Negative or out-of-range indexes return null; for example, with 2 features, nth 2 gives
        // null and nth 1 gives the second one.
        if (nth < 0) {
            return null;
        }

        // avoid NullPointerException

        Layer layer = getLayer("navigationLayer");
        if (layer == null || ! (layer instanceof NavigationLineLayer)) {
            return null;
        }

        NavigationLineLayer navLayer = ((NavigationLineLayer) layer);
        if (navLayer.getFeatures() == null || navLayer.getFeatures().getFeatures() == null
                || navLayer.getFeatures().getFeatures().size() == 0) {
            return null;
        }

        ArrayList<Feature> navigationFeatures = navLayer.getFeatures().getFeatures();

        if (nth >= navigationFeatures.size()) {
            return null;
        }

        return navigationFeatures.get(nth);
    }

    protected void addNavigationRoute(final Feature feature, final String styleName) {
        // Validation runs on the caller's thread and throws before anything is queued: first the
        // marker style, then the LineString type, then the coordinates.
        if (null == renderer.glContext.getStyleManager().getMarkerStyle(styleName)) {
            throw new IllegalArgumentException("Could not load navigation style " + styleName);
        }

        if (null == feature || null == feature.getGeometry() || !(feature.getGeometry() instanceof LineString)) {
            throw new IllegalArgumentException("navigation geometry must lineString");
        }

        if (null == feature.getGeometry().getCoordinates() || feature.getGeometry().getCoordinates().length == 0) {
            throw new NullPointerException("geometry is null or geometry coordinates is null !");
        }

        // The line is passed through LineMerger and the coordinate count of the first merged line
        // decides whether it is accepted.
        LineMerger merger = new LineMerger();
        merger.add(feature.getGeometry());
        int coordinateNum = ((LineString) ((List) merger.getMergedLineStrings()).get(0)).getCoordinates().length;

        if (0 == coordinateNum) {
            throw new IllegalArgumentException("the lineString must above 2 point!");
        }

        queueEvent(new Runnable() {
            @Override
            public void run() {
                // If the navigation layer is not loaded yet, the route is silently dropped on the
                // GL thread.
                Layer layer = getLayer("navigationLayer");
                if (null == layer) {
                    return;
                }

                ((NavigationLineLayer) layer).drawNavigationLine(feature, styleName);

                requestRender();
            }
        });
    }

    protected void clearNavigation() {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                // Clearing also needs the loaded navigation layer, or nothing happens.
                Layer layer = getLayer("navigationLayer");
                if (null == layer) {
                    return;
                }

                ((NavigationLineLayer) layer).clearAll();

                requestRender();
            }
        });
    }

    protected void removeNavigationRoute(final String id) {
        // A null id is ignored without queueing.
        if (null == id) {
            return;
        }

        queueEvent(new Runnable() {
            @Override
            public void run() {
                Layer layer = getLayer("navigationLayer");
                if (null == layer) {
                    return;
                }

                // A frame is requested only if a route with that id was removed.
                if (((NavigationLineLayer) layer).removeById(id)) {
                    requestRender();
                }
            }
        });
    }

    /**
     * 屏幕坐标转地图坐标系
     */
    protected Coordinate screenToCoordinate(float x, float y) {
        // Converted synchronously on the caller's thread using the renderer's current state.
        return renderer.toCoordinate(x, y);
    }

    /**
     * 地图坐标系转屏幕坐标
     */
    protected Coordinate coordinateToScreen(Coordinate coord) {
        return renderer.toScreenPoint(coord);
    }

    protected void setMapBackgroundColor(@ColorInt final int color) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                // A frame is requested only when the renderer reports the color changed;
                // setBackgroundRes below follows the same rule.
                if (renderer.setBackgroundColor(color)) {
                    requestRender();
                }
            }
        });
    }

    protected void setBackgroundRes(@DrawableRes final int resId) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                if (renderer.setBackgroundImage(resId)) {
                    requestRender();
                }
            }
        });
    }

    protected void showBackground() {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.showBackground();
                requestRender();
            }
        });
    }

    protected void hideBackground() {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.hideBackground();
                requestRender();
            }
        });
    }

    /**
     * moves the logo to this pixel position
     */
    protected void moveLogo(final float x, final float y) {
        // The logo position is applied on the GL thread and redrawn at once.
        queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.moveLogo(x, y);
                requestRender();
            }
        });
    }

    protected void addLine(final int id, final Coordinate points[], final @ColorInt int color, final float width) {
        // A null or empty point array queues nothing.
        if (destroyed.get() || points == null || points.length == 0) {
            return;
        }

        queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.drawPolyline(id, points, color, width);
                requestRender();
            }
        });
    }

    protected void addCircle(final int id, final Coordinate center, final double radius,
                             final @ColorInt int strokeColor, final float strokeWidth) {

        // Negative radius or stroke width is ignored; zero values are passed through.
        if (destroyed.get() || center == null || strokeWidth < 0 || radius < 0) {
            return;
        }

        queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.drawCircle(id, center, radius, strokeColor, strokeWidth);
                requestRender();
            }
        });
    }

    protected void clearGeometry() {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                // Redraws only if the renderer actually removed geometry; removeGeometry below
                // does the same per key.
                if (renderer.removeAllGeometry()) {
                    requestRender();
                }
            }
        });
    }

    // 在渲染线程执行
    protected void removeGeometry (final int key) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                if (renderer.removeGeometry(key)) {
                    requestRender();
                }
            }
        });
    }

    /**
     * Wraps the caller's callback so that both events reach it on the main thread via mainHandler.
     * onAnimEnd queues a map refresh on the GL thread even when callback is null.
     */
    @UiThread
    protected final void queueCameraAnimation(final CameraUpdate cameraUpdate, final int duration,
                                              final CameraAnimCallback callback) {

        final CameraAnimCallback wrapped = new CameraAnimCallback() {
            @Override
            public void onAnimStart() {
                if (callback == null) {
                    return;
                }

                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onAnimStart();
                    }
                });
            }

            @Override
            public void onAnimEnd() {
                // The refresh is queued before the end callback is posted, so the map is redrawn
                // after the animation whether or not anyone listens.
                refreshMap();

                if (callback == null) {
                    return;
                }

                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onAnimEnd();
                    }
                });
            }
        };

        queueEvent(new Runnable() {
            @Override
            public void run() {
                // The camera is animated on the GL thread with the wrapped callback.
                renderer.glContext.getCamera().animate(cameraUpdate, duration, wrapped);
            }
        });
    }

    /**
     * 功能描述:获取图层
     * @param layerName 图层名
     * */
    protected Layer getLayer(String layerName) {

        // Null or empty names return null without asking the layer manager.
        if (StringUtils.isEmpty(layerName)) {
            return null;
        }

        return renderer.layerManager.findLayer(layerName);
    }

    protected FeatureLayer getAreaLayer() {
        Layer layer = getLayer("area");

        if (layer == null) {
            return null;
        }

        // The cast assumes the layer named "area" is a FeatureLayer.
        return (FeatureLayer) layer;
    }

    protected double getZoom() {
        // The value comes from the glContext camera distance, read on the caller's thread.
        return renderer.glContext.getCameraDistanceSq();
    }

    protected void refreshMap() {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                // The renderer refresh and the frame request run together on the GL thread.
                renderer.refreshMap();

                requestRender();
            }
        });
    }

    //========================= Features =========================
    protected void addFeatures(final FeatureCollection collection, final int strokeColor, final float width) {
        // Dropped early once destroyed; otherwise drawn on the GL thread with the given stroke
        // color and width.
        if (destroyed.get()) {
            return;
        }

        queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.drawFeatures(collection, strokeColor, width);
                requestRender();
            }
        });
    }

    protected void clearFeatures() {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                // A frame is requested only if the renderer cleared something.
                if (renderer.clearFeatures()) {
                    requestRender();
                }

            }
        });
    }

    protected void setFeatureColor(final String key, final Object value, final int color) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                // Features matching key and value are recolored, with a frame only when the
                // renderer reports a match.
                if (renderer.updateFeatureColor(key, value, color)) {
                    requestRender();
                }

            }
        });
    }

    protected Feature pickPoint(Coordinate point, double threshold) {

        // Any exception while building the point or picking, such as a null point, becomes a null
        // result.
        try {
            if (renderer.roadNetLayer == null) {
                return null;
            }

            // Returns null when the road network layer is not loaded.
            return renderer.roadNetLayer.pickPoint(MapEngine.GEOMETRY_FACTORY.createPoint(point.toJTSCoordinate()), threshold).getFeature();
        } catch (Exception e) {
            return null;
        }
    }

    protected Feature pickLine(Coordinate point, double threshold) {

        try {
            if (renderer.roadNetLayer == null) {
                return null;
            }

            return renderer.roadNetLayer.pickLine(MapEngine.GEOMETRY_FACTORY.createPoint(point.toJTSCoordinate()), threshold).getFeature();
        } catch (Exception e) {
            return null;
        }
    }

    protected void flyTo(final Coordinate from, final Coordinate to,
        final int time, final double zoom, final CameraAnimCallback animCallback) {

        // Both ends are required; unlike queueCameraAnimation, animCallback is handed to the
        // renderer unwrapped.
        if (null == from || null == to) {
            return;
        }

        queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.animateCamera(from, to, time, zoom, animCallback);
            }
        });
    }

    protected Coordinate getCameraTarget() {
        // Read directly from the camera on the caller's thread.
        return renderer.glContext.getCamera().getTargetCoordinate();
    }
}
