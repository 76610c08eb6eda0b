/*
 * Connects touch input, camera state and layer data for an OpenGL map view, and forwards most
 * public calls to methods inherited from MapSurfaceView. Every touch event goes to five gesture
 * detectors at once; their listeners call panBy, tiltBy, rotateBy or scaleBy and share the
 * skewing, rotating and scaling flags so that gestures hold each other back. After each camera
 * change, onCameraChanged compares rotation, zoom level and skew with cached values and notifies
 * listeners and the optional UI controller. A floor change is reported as begun when a render
 * finishes with a floor id and as ended when the "area" layer loads. Color, text and symbol
 * updates are queued as tasks that look up the area layer or a text layer when they run, and every
 * render request also schedules an overlay refresh.
 */
package com.midaza.gl.view;

import android.content.Context;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewGroup;

import com.midaza.gl.MapEngine;
import com.midaza.gl.camera.CameraAnimCallback;
import com.midaza.gl.camera.CameraBounds;
import com.midaza.gl.camera.CameraUpdate;
import com.midaza.gl.camera.CameraUpdateFactory;
import com.midaza.gl.data.model.PlanarGraph;
import com.midaza.gl.geometry.Coordinate;
import com.midaza.gl.gestures.MoveGestureDetector;
import com.midaza.gl.gestures.RotateGestureDetector;
import com.midaza.gl.gestures.SkewGestureDetector;
import com.midaza.gl.gestures.event.OnDoubleTapListener;
import com.midaza.gl.gestures.event.OnLongPressListener;
import com.midaza.gl.gestures.event.OnMapMoveListener;
import com.midaza.gl.gestures.event.OnSingleTapListener;
import com.midaza.gl.layer.Layer;
import com.midaza.gl.layer2.FeatureLayer;
import com.midaza.gl.layer2.TextLayer;
import com.midaza.gl.render.feature.TextLabel;
import com.midaza.gl.model.Feature;
import com.midaza.gl.model.FeatureCollection;
import com.midaza.gl.option.SymbolRenderRule;
import com.midaza.gl.overlay.OverlayCell;
import com.midaza.gl.overlay.OverlayController;
import com.midaza.gl.overlay.OverlayHost;
import com.midaza.gl.util.StringUtils;
import com.midaza.gl.view.event.OnFloorChangeListener;
import com.midaza.gl.view.event.OnInitEvent;
import com.midaza.gl.view.event.OnMapRotateChangedListener;
import com.midaza.gl.view.event.OnMapScaleChangedListener;
import com.midaza.gl.view.event.OnMapSkewChangedListener;
import com.midaza.gl.widget.IMapUIController;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 地图显示控件，使用OpenGL ES渲染地图
 */
public final class MapView extends MapSurfaceView {

    /**
     * Built in initGestureDetectors, and onTouchEvent passes every event to all five.
     */
    private ScaleGestureDetector scaleDetector;
    private RotateGestureDetector rotateDetector;
    private SkewGestureDetector skewDetector;
    private MoveGestureDetector panDetector;
    private GestureDetector gestureDetector;

    // map view option
    private MapViewOption mapViewOption = new MapViewOption();

    // listener
    private OnSingleTapListener singleTapListener = OnSingleTapListener.DEFAULT;
    private OnDoubleTapListener doubleTapListener = OnDoubleTapListener.DEFAULT;
    private OnLongPressListener longPressListener = OnLongPressListener.DEFAULT;
    private OnMapMoveListener mapMoveListener = OnMapMoveListener.DEFAULT;
    private OnMapScaleChangedListener scaleChangedListener = OnMapScaleChangedListener.DEFAULT;
    private OnMapRotateChangedListener rotateChangedListener = OnMapRotateChangedListener.DEFAULT;
    private OnMapSkewChangedListener skewChangedListener = OnMapSkewChangedListener.DEFAULT;
    private List<OnFloorChangeListener> floorChangeListeners = new ArrayList<OnFloorChangeListener>();

    /**
     * Values last reported by onCameraChanged. They start at 0, so a first camera value of exactly
     * 0 fires no callback.
     */
    private double rotate = 0;
    private double zoomLevel = 0;
    private float skewAngle = 0;

    private OverlayHost overlayManager = null;

    private IMapUIController uiController = null;

    /**
     * Set while a rotate, skew or scale gesture runs. Pan refuses moves while any of them is true,
     * and rotate and scale refuse while skewing is true. Each flag is cleared 30 ms after its
     * gesture ends.
     */
    private boolean rotating = false, skewing = false, scaling = false;

    public MapView(Context context) {
        this("default", context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        this("default", context, attrs);
    }

    public MapView(String tag, Context context) {
        this(tag, context, null);
    }

    public MapView(String tag, Context context, AttributeSet attrs) {
        // The superclass constructor must run first, because initGestureDetectors calls
        // getContext() and OverlayController is handed this view.
        super(tag, context, attrs);
        initGestureDetectors();
        overlayManager = new OverlayController(this);
    }

    @Override
    public void onDestroy() {
        // The superclass teardown runs before the overlay controller is released.
        super.onDestroy();
        overlayManager.release();
    }

    /**
     * Runs after each camera change. Each listener fires only when the value differs from the one
     * cached at the last call. The cache is updated after the callback, so the new value reaches
     * listeners only as the argument.
     */
    @Override
    protected void onCameraChanged() {
        double temp = getRotate();
        if (rotate != temp) {
            rotateChangedListener.onMapRotateChanged(temp);
            if (null != uiController) {
                uiController.updateRotate(temp);
            }
            rotate = temp;
        }
        // Zoom is compared without rounding, unlike rotation and skew, so any change in
        // getZoomLevel fires the scale listener.
        temp = getZoomLevel();
        if (zoomLevel != temp) {
            scaleChangedListener.onMapScaleChanged(temp);
            if (null != uiController) {
                uiController.updateScale(temp);
            }
            zoomLevel = temp;
        }
        // Skew changes reach only the skew listener; the UI controller is told only about rotation
        // and scale.
        float temp2 = getSkewAngle();
        if (skewAngle != temp2) {
            skewChangedListener.onMapSkewChanged(temp2);
            skewAngle = temp2;
        }
    }

    @Override
    protected void onRenderDone() {
        super.onRenderDone();
        // Nothing is reported while StringUtils.isEmpty holds for the floor id. Otherwise every
        // floor listener gets onFloorChangedBegin, and the UI controller is brought up to date
        // with zoom, rotation and floor. The matching end event comes from onLayerLoaded.
        if (!StringUtils.isEmpty(getFloorId())) {
            String id = getFloorId();
            for (OnFloorChangeListener listener : floorChangeListeners) {
                listener.onFloorChangedBegin(id);
            }
            if (null != uiController) {
                uiController.updateScale(getZoomLevel());
                uiController.updateRotate(getRotate());
                uiController.updateCurrentFloor(id);
            }
        }
    }

    @Override
    protected void onLayerLoaded(String layerName) {
        super.onLayerLoaded(layerName);
        // Only the layer "area" ends a floor change. Every other layer is ignored here.
        if (StringUtils.isSameString("area", layerName)) {
            for (OnFloorChangeListener listener : floorChangeListeners) {
                listener.onFloorChangedEnd(getFloorId());
            }
        }
    }

    private void initGestureDetectors() {
        scaleDetector = new ScaleGestureDetector(getContext(), new ScaleGestureListener());
        skewDetector = new SkewGestureDetector(getContext(), new SkewGestureListener());
        rotateDetector = new RotateGestureDetector(getContext(), new RotateGestureListener());
        panDetector = new MoveGestureDetector(getContext(), new PanGestureListener());
        // A long press goes to the current longPressListener with the touch position in view
        // pixels.
        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent e) {
                longPressListener.onLongPress(MapView.this, e.getX(), e.getY());
            }
        });
        gestureDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Fires only after the detector has ruled out a double tap. Returning false leaves
                // the event unconsumed.
                singleTapListener.onSingleTap(MapView.this, e.getX(), e.getY());
                return false;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // When the listener returns false, the view calls zoomIn, which lowers the zoom
                // level by one step.
                if (!doubleTapListener.onDoubleTap(MapView.this, e.getX(), e.getY())) {
                    zoomIn();
                }
                return false;
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                return false;
            }
        });
    }

    // -------------------------------------------------------------------------------------------------------
    // 公共前缀方法
    // -------------------------------------------------------------------------------------------------------

    public MapViewOption getMapViewOption() {
        return mapViewOption;
    }

    public void setMapViewOption(@NonNull MapViewOption mapViewOption) {
        this.mapViewOption = mapViewOption;
    }

    // -------------------------------------------------------------------------------------------------------
    // 搜索几何可视化方法
    // -------------------------------------------------------------------------------------------------------
    public Feature searchFeatureById(@NonNull String featureID) {
        // The feature searches all go through the area layer; with no area layer, the id search
        // returns null.
        FeatureLayer areaLayer = getAreaLayer();
        if (null == areaLayer) {
            return null;
        }
        return areaLayer.getFeatureById(featureID);
    }

    public List<Feature> searchFeature(@NonNull String propName, @NonNull String propKey) {
        FeatureLayer areaLayer = getAreaLayer();
        if (null == areaLayer) {
            // A missing area layer gives an empty list here, not null.
            return Collections.emptyList();
        }
        return areaLayer.findFeaturesByProperty(propName, propKey);
    }

    public List<Feature> searchFeaturesByWorldCoordinate(Coordinate coord) {
        // A null coordinate gives an empty list but a missing area layer gives null, so callers
        // must handle both.
        if (null == coord) {
            return Collections.emptyList();
        }
        FeatureLayer areaLayer = getAreaLayer();
        if (null == areaLayer) {
            return null;
        }
        return areaLayer.findFeaturesAt(coord);
    }

    // -------------------------------------------------------------------------------------------------------
    // Map属性方法
    // -------------------------------------------------------------------------------------------------------

    /** 地图当前旋转角度 */
    public double getRotate() {
        // Rounded to 4 decimal places, half up, so float jitter in the camera does not count as a
        // change in onCameraChanged. For example, 12.34567 becomes 12.3457. new BigDecimal(double)
        // starts from the exact binary value of the double.
        return new BigDecimal(getDefaultCamera().getBearing())
                .setScale(4, BigDecimal.ROUND_HALF_UP)
                .doubleValue();
    }

    /** 地图当前倾斜角度 */
    public float getSkewAngle() {
        // Rounded the same way as getRotate and then narrowed to float; a pitch of 30.00004 reads
        // as 30.0.
        return new BigDecimal(getDefaultCamera().getPitch())
                .setScale(4, BigDecimal.ROUND_HALF_UP)
                .floatValue();
    }

    /** 获取地图中心位置 */
    public Coordinate getMapCenter() {
        return getCenter();
    }

    /** 获取地图中心位置 */
    public Coordinate getMapCenterPoint() {
        return getCameraTarget();
    }

    /** 地图当前缩放等级 */
    public double getZoomLevel() {
        // The zoom level is the square root of the camera zoom, so a camera zoom of 16 reads as 4
        // and 2.25 reads as 1.5.
        return Math.sqrt(getZoom());
    }

    /** 获取地图当前显示楼层Id */
    public String getCurrentFloorId() {
        return getFloorId();
    }

    // -------------------------------------------------------------------------------------------------------
    // 基本地图操作方法
    // -------------------------------------------------------------------------------------------------------

    /**
     * 检查MapView是否初始化完毕
     *
     * @return boolean true初始化完毕，false未完成
     */
    public boolean checkInitCompleted() {
        return isInitCompleted();
    }

    public void setInitEvent(OnInitEvent event) {
        setOnInitListener(event);
    }

    /**
     * 设置默认倾斜角度
     *
     * @param skewAngle float 目标倾斜角度
     */
    public void setDefaultSkewAngle(float skewAngle) {
        // Only stores defaultPitch; this method does not move the current camera.
        defaultPitch = skewAngle;
    }

    /**
     * 设置地图矩形区域范围
     *
     * @param northeast Coordinate 矩形区域东北角坐标
     * @param southwest Coordinate 矩形区域西南角坐标
     */
    public void setMapBounds(Coordinate northeast, Coordinate southwest) {
        // CameraBounds takes the top-left (west, north) and bottom-right (east, south) corners.
        setCameraBounds(new CameraBounds(new Coordinate(southwest.x, northeast.y),
                new Coordinate(northeast.x, southwest.y)));
    }

    /**
     * 设置图层是否可见
     */
    public void setLayerVisibility(@NonNull String index, @NonNull boolean visibility) {
        setLayerVisible(index, visibility);
    }

    /**
     * 调整地图Limit比例
     *
     * @param ratio float 小于等于0时按默认0.667处理
     */
    public void setLimitRatio(float ratio) {
        limitRatio = ratio <= 0 ? MapEngine.DEFAULT_MAP_LIMIT_RATIO : ratio;
    }

    /**
     * 屏幕坐标转换世界坐标
     *
     * @param x float x坐标
     * @param y float y坐标
     * @return Coordinate 转换后的世界坐标
     */
    public Coordinate screenCoordinate2WorldCoordinate(float x, float y) {
        return screenToCoordinate(x, y);
    }

    /**
     * 世界坐标转换屏幕坐标
     *
     * @param position Coordinate 要转换的世界坐标
     * @return Coordinate 转换后的屏幕坐标
     */
    public Coordinate worldCoordinate2ScreenCoordinate(Coordinate position) {
        return coordinateToScreen(position);
    }

    // -------------------------------------------------------------------------------------------------------
    // 导航线渲染方法
    // -------------------------------------------------------------------------------------------------------

    /** 获取已经定义的导航线数量，类型：Int */
    public int getNavigationLineSize() {
        return getNavigationCount();
    }

    public Feature getNavigationLineFeature(int index) {
        return getNavigationFeature(index);
    }

    public void addNavigationLineFeature(FeatureCollection navigationLine) {
        // Passes a null graphicId for every feature of the collection.
        addNavigationLineFeature(navigationLine, null);
    }

    /**
     * 增加导航线几何
     *
     * @param navigationFeature
     * @param graphicId
     */
    public void addNavigationLineFeature(FeatureCollection navigationFeature, String graphicId) {
        // Null or empty collections are ignored. Otherwise each feature becomes its own route, and
        // all of them get the same graphicId.
        if (navigationFeature == null || navigationFeature.getFeatures() == null || navigationFeature.getFeatures().size() == 0) {
            return;
        }
        for (Feature feature : navigationFeature.getFeatures()) {
            addNavigationRoute(feature, graphicId);
        }
    }

    /** 通过graphicId,删除一条navigationLine**/
    public void removeNavigationLineById(String graphicId) {
        removeNavigationRoute(graphicId);
    }

    /** 清除所有导航线渲染去*/
    public void clearAllNavigationLineFeature() {
        clearNavigation();
    }

    // -------------------------------------------------------------------------------------------------------
    // 地图交互操作方法
    // -------------------------------------------------------------------------------------------------------

    /** 缩放等级减一，最小0.3 */
    public void zoomIn() {
        // The target is computed in getZoomLevel units and clamped from below, so at level 4 this
        // animates to 3 with the default duration.
        animateCamera(CameraUpdateFactory.zoom(Math.max(getZoomLevel() - 1, MapEngine.MINIMUM_ZOOM_LEVEL)));
    }

    /** 缩放等级加一，最大12 */
    public void zoomOut() {
        // At level 4 this animates to 5, unless MapEngine.MAXIMUM_ZOOM_LEVEL is lower.
        animateCamera(CameraUpdateFactory.zoom(Math.min(getZoomLevel() + 1, MapEngine.MAXIMUM_ZOOM_LEVEL)));
    }

    /**
     * 指定显示地理位置
     */
    public void moveToRect(Coordinate northeast, Coordinate southwest) {
        // Uses no delay, a targetZoom of -1 and no callback, all passed unchanged to flyTo.
        moveToRect(northeast, southwest, 0, -1, null);
    }

    /**
     * 指定显示地理位置
     *
     * @param delayTime
     */
    public void moveToRect(Coordinate northeast, Coordinate southwest, int delayTime) {
        moveToRect(northeast, southwest, delayTime, -1, null);
    }

    /**
     * 指定显示地理位置
     *
     * @param delayTime 飞行时间：ms
     * @param targetZoom 目标缩放等级
     */
    public void moveToRect(Coordinate northeast, Coordinate southwest, int delayTime, double targetZoom,
                           CameraAnimCallback callback) {
        flyTo(northeast, southwest, delayTime, targetZoom, callback);
    }

    /**
     * 移动相机动画
     *
     * @param cameraUpdate
     */
    @UiThread
    public final void animateCamera(final CameraUpdate cameraUpdate) {
        animateCamera(cameraUpdate, MapEngine.ANIMATION_DURATION, null);
    }

    /**
     * 移动相机动画
     *
     * @param cameraUpdate
     * @param animationCallback 回调
     */
    @UiThread
    public final void animateCamera(final CameraUpdate cameraUpdate, CameraAnimCallback animationCallback) {
        animateCamera(cameraUpdate, MapEngine.ANIMATION_DURATION, animationCallback);
    }

    /**
     * 移动相机动画
     *
     * @param cameraUpdate
     * @param delayTime 飞行时间：ms 默认300ms
     * @param animationCallback 回调
     */
    @UiThread
    public final void animateCamera(final CameraUpdate cameraUpdate, int delayTime, CameraAnimCallback animationCallback) {
        // A null update throws on the calling thread before anything is queued. The two shorter
        // overloads arrive here with MapEngine.ANIMATION_DURATION.
        if (null == cameraUpdate) {
            throw new NullPointerException("CameraUpdate is not null.");
        }
        queueCameraAnimation(cameraUpdate, delayTime, animationCallback);
    }

    /**
     * 地图刷帧监听
     *
     * @param callback
     */
    public void setFPSEvent(final GestureHandler callback) {
        setFrameListener(callback);
    }

    // -------------------------------------------------------------------------------------------------------
    // 交互事件回调订阅方法
    // -------------------------------------------------------------------------------------------------------
    public void setOnDoubleTapListener(OnDoubleTapListener listener) {
        // Each listener setter replaces null with the DEFAULT instance, so these fields are never
        // null and the gesture code calls them without checks.
        doubleTapListener = null == listener ? OnDoubleTapListener.DEFAULT : listener;
    }

    public void setOnLongPressListener(OnLongPressListener listener) {
        longPressListener = null == listener ? OnLongPressListener.DEFAULT : listener;
    }

    public void setOnMapScaleChangedListener(OnMapScaleChangedListener listener) {
        scaleChangedListener = null == listener ? OnMapScaleChangedListener.DEFAULT : listener;
    }

    public void setOnMapRotateChangedListener(OnMapRotateChangedListener listener) {
        rotateChangedListener = null == listener ? OnMapRotateChangedListener.DEFAULT : listener;
    }

    public void setOnMapSkewChangedListener(OnMapSkewChangedListener listener) {
        skewChangedListener = null == listener ? OnMapSkewChangedListener.DEFAULT : listener;
    }

    public void addOnFloorChangeListener(OnFloorChangeListener listener) {
        if (null != listener) {
            // Null is skipped but duplicates are not, so a listener added twice is notified twice;
            // each removal takes out one occurrence.
            floorChangeListeners.add(listener);
        }
    }

    public void removeOnFloorChangeListener(OnFloorChangeListener listener) {
        floorChangeListeners.remove(listener);
    }

    public void setOnSingleTapListener(OnSingleTapListener listener) {
        singleTapListener = null == listener ? OnSingleTapListener.DEFAULT : listener;
    }

    public void setOnMapMoveListener(OnMapMoveListener listener) {
        mapMoveListener = null == listener ? OnMapMoveListener.DEFAULT : listener;
    }

    // -------------------------------------------------------------------------------------------------------
    // Overlay显示方法
    // -------------------------------------------------------------------------------------------------------

    /**
     * 设置悬浮View父容器，所有添加的悬浮View都将添加到这个容器上面。<br/>
     *
     * @param container 悬浮View父容器
     */
    public void setOverlayContainer(ViewGroup container) {
        // Null throws a NullPointerException instead of reaching the overlay controller.
        if (null != container) {
            overlayManager.setContainer(container);
        } else {
            throw new NullPointerException("container is null.");
        }
    }

    /**
     * 添加Overlay视图
     *
     * @param <T>
     * @param overlayCell Overlay视图
     * @return 被添加的Overlay
     */
    public <T extends OverlayCell> T addOverlay(T overlayCell) {
        // The same cell comes back so the call can be chained; a null argument returns null
        // without touching the controller.
        if (null != overlayCell) {
            overlayManager.addCell(overlayCell);
        } else {
            return null;
        }
        return overlayCell;
    }

    /**
     * 设置Logo偏移位置
     *
     * @param xOffDp Logo横坐标偏移dp
     * @param yOffDp Logo竖坐标偏移dp
     */
    public void setLogoPosition(float xOffDp, float yOffDp) {
        moveLogo(xOffDp, yOffDp);
    }

    public void removeAllOverlay() {
        overlayManager.clearCells();
    }

    public void removeOverlay(OverlayCell overlayCell) {
        overlayManager.removeCell(overlayCell);
    }

    public void refreshOverlay() {
        // requestRender calls this, so every render request also schedules an overlay update.
        overlayManager.scheduleUpdate();
    }

    // -------------------------------------------------------------------------------------------------------
    // 图层函数
    // -------------------------------------------------------------------------------------------------------

    /**
     * 通过PlanarGraph绘制地图
     */
    public void drawPlanarGraph(PlanarGraph graph) {
        drawPlanarGraph(graph, null, false);
    }

    /**
     * 通过PlanarGraph绘制地图
     */
    public void drawPlanarGraph(PlanarGraph outerGraph, PlanarGraph innerGraph) {
        drawPlanarGraph(outerGraph, innerGraph, false);
    }

    /**
     * 通过PlanarGraph绘制地图
     */
    public void drawPlanarGraph(PlanarGraph outerGraph, PlanarGraph innerGraph, boolean immediate) {
        updateGraph(outerGraph, innerGraph, immediate);
    }

    @Override
    public void requestRender() {
        // Overlays are scheduled first, so each frame requested this way includes an overlay
        // refresh. That covers the frames requested by the queued color and text tasks.
        refreshOverlay();
        super.requestRender();
    }

    // -------------------------------------------------------------------------------------------------------
    // 渲染管理-背景渲染设置方法
    // -------------------------------------------------------------------------------------------------------

    /**
     * 更换背景颜色
     *
     * @param color @ColorInt int 背景色
     */
    public void changeBackgroundColor(@ColorInt int color) {
        setMapBackgroundColor(color);
    }

    /**
     * 设置背景图片
     *
     * @param resId 欲设置的背景图片资源id
     */
    public void changeBackgroundImage(@DrawableRes int resId) {
        setBackgroundRes(resId);
    }

    public void enableBackgroundImage() {
        showBackground();
    }

    public void disableBackgroundImage() {
        hideBackground();
    }

    // -------------------------------------------------------------------------------------------------------
    // 渲染管理-自定义几何渲染方法
    // -------------------------------------------------------------------------------------------------------

    /**
     * 提交一个线几何数据进行渲染
     */
    public void submitPolygonRenderer(int layerId, Coordinate[] points, @ColorInt int color, float lineWidth) {
        addLine(layerId, points, color, lineWidth);
    }

    /**
     * 提交一个圆形几何数据进行渲染
     */
    public void submitCircleRenderer(int layerId, Coordinate center, double radius, @ColorInt int color, float lineWidth) {
        addCircle(layerId, center, radius, color, lineWidth);
    }

    /**
     * 移除所有渲染的自定义几何
     */
    public void removeAllGeometryRenderer() {
        clearGeometry();
    }

    /**
     * 清除指定图层 id 渲染几何
     *
     * @param layerId int 图层id
     */
    public void removeGeometryRenderer(int layerId) {
        removeGeometry(layerId);
    }

    // -------------------------------------------------------------------------------------------------------
    // 渲染管理-自定义需求渲染方法
    // -------------------------------------------------------------------------------------------------------

    /**
     * 更新featureId对应几何对象的渲染颜色，每次更新一个几何对象，
     * 如果更新多个几何对象请使用{@link #updateRendererColor(HashMap)}或者{@link #updateRendererColor(int, String...)}方法
     *
     * @param tag String 需要更新的几何featureId
     * @param color @ColorInt int 已经指定featureId将要更新的颜色值
     */
    public void updateRendererColor(@NonNull final String tag, @ColorInt final int color) {
        // Deferred through queueEvent, so the area layer is looked up when the task runs, not when
        // this is called. A render is requested only if setFeatureColor reports a change.
        queueEvent(new Runnable() {
            @Override
            public void run() {
                FeatureLayer areaLayer = getAreaLayer();
                if (null == areaLayer) {
                    return;
                }
                if (areaLayer.setFeatureColor(tag, color)) {
                    requestRender();
                }
            }
        });
    }

    /**
     * 批量更新多个几何对象的渲染颜色，给定的几何的Id对应将使用传递color设置颜色
     *
     * @param color @ColorInt int 已经指定featureIds将要更新的颜色值
     * @param ids String... 几何Id
     */
    public void updateRendererColor(@ColorInt final int color, @NonNull final String... ids) {
        // An empty id list queues no task at all.
        if (ids.length == 0) {
            return;
        }
        queueEvent(new Runnable() {
            @Override
            public void run() {
                FeatureLayer areaLayer = getAreaLayer();
                if (null == areaLayer) {
                    return;
                }
                if (areaLayer.setColorByIds(color, ids)) {
                    requestRender();
                }
            }
        });
    }

    /**
     * 批量更新多个几何对象的渲染颜色，给定的HashMap中key:几何Id,value:对应颜色值。
     *
     * @param colors HashMap&lt;String, Integer&gt; 需要更新的HashMap
     */
    public void updateRendererColor(final HashMap<String, Integer> colors) {
        // A null or empty map queues nothing. Otherwise the task hands the caller's map to
        // setColorsByMap and renders only on a reported change.
        if (null == colors || colors.size() == 0) {
            return;
        }
        queueEvent(new Runnable() {
            @Override
            public void run() {
                FeatureLayer areaLayer = getAreaLayer();
                if (null == areaLayer) {
                    return;
                }
                if (areaLayer.setColorsByMap(colors)) {
                    requestRender();
                }
            }
        });
    }

    /**
     * 恢复featureIds对应的几何对象的默认显示颜色,Id可变参数列表
     *
     * @param ids String... 需要恢复的几何Id
     */
    public void resetRendererColor(@NonNull final String... ids) {
        if (ids.length == 0) {
            return;
        }
        queueEvent(new Runnable() {
            @Override
            public void run() {
                FeatureLayer areaLayer = getAreaLayer();
                if (null == areaLayer) {
                    return;
                }
                boolean resetFlag = false;
                for (String id : ids) {
                    // resetFeatureColor sits first in the condition, so every id is reset even
                    // after the flag is set. The flag only records whether any reset succeeded,
                    // and it leads to a single render at the end.
                    if (areaLayer.resetFeatureColor(id) && !resetFlag) {
                        resetFlag = true;
                    }
                }
                if (resetFlag) {
                    requestRender();
                }
            }
        });
    }

    /** 恢复全部面原来的显示颜色。 */
    public void resetAllRendererColor() {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                FeatureLayer areaLayer = getAreaLayer();
                if (null == areaLayer) {
                    return;
                }
                if (areaLayer.resetAllFeatureColors()) {
                    requestRender();
                }
            }
        });
    }

    // -------------------------------------------------------------------------------------------------------
    // 渲染管理-文字渲染方法
    // -------------------------------------------------------------------------------------------------------

    /**
     * 更新文字显示内容
     *
     * @param layerName String 文字图层名称
     * @param key String 指定Feature属性对应的Key，来查找对应的Value。
     * @param value String 需要显示的文字
     */
    public void updateRendererText(final String layerName, final String key, final String value) {
        // An empty key queues nothing. A missing layer, or one that is not a TextLayer, is skipped
        // silently when the task runs.
        if (StringUtils.isEmpty(key)) {
            return;
        }
        queueEvent(new Runnable() {
            @Override
            public void run() {
                Layer layer = getLayer(layerName);
                if (null == layer || (!(layer instanceof TextLayer))) {
                    return;
                }
                if (((TextLayer)layer).updateProperty(key, value)) {
                    requestRender();
                }
            }
        });
    }

    /**
     * 通过{@link Map}更新文字显示内容
     *
     * @param layerName String 文字图层名称
     * @param properties Map&lt;String, String&gt; map Key:显示文字对应的属性Key，Value:显示的文字。
     */
    public void updateRendererText(final String layerName, final Map<String, String> properties) {
        if (null == properties || properties.size() == 0) {
            return;
        }
        queueEvent(new Runnable() {
            @Override
            public void run() {
                Layer layer = getLayer(layerName);
                if (null == layer || (!(layer instanceof TextLayer))) {
                    return;
                }
                boolean updated = false;
                TextLayer text = (TextLayer)layer;
                for (Map.Entry<String, String> entry : properties.entrySet()) {
                    // The update sits on the left of the ||, so it runs for every entry; with
                    // updated first, every entry after the first change would be skipped.
                    updated = text.updateProperty(entry.getKey(), entry.getValue()) || updated;
                }
                if (updated) {
                    requestRender();
                }
            }
        });
    }

    /**
     * 通过SymbolRenderRule更新文字显示控制
     *
     * @param rule
     */
    public void submitSymbolRenderRule(final SymbolRenderRule rule) {
        // All three checks throw on the calling thread before any task is queued.
        if (null == rule) {
            throw new NullPointerException("SymbolRenderRule is NonNull");
        }
        if (StringUtils.isEmpty(rule.getLayerName())) {
            throw new NullPointerException("SymbolRenderRule.LayerName is NonNull");
        }
        if (null == rule.getPropertyName() || 0 == rule.getPropertyName().length) {
            throw new NullPointerException("SymbolRenderRule.PropertyName is NonNull");
        }
        queueEvent(new Runnable() {
            @Override
            public void run() {
                Layer layer = getLayer(rule.getLayerName());
                if (null == layer || (!(layer instanceof TextLayer))) {
                    return;
                }
                List<TextLabel> labels = ((TextLayer)layer).getItems();
                if (null == labels || 0 == labels.size()) {
                    return;
                }
                String[] propertyNames = rule.getPropertyName();
                int size = propertyNames.length;
                // Values are read in propertyNames order, so rule.visibility gets the value of
                // propertyNames[i] at index i; names {"a","b"} give {value of a, value of b}.
                for (TextLabel label : labels) {
                    Feature feature = label.getFeature();
                    String[] propertyValues = new String[size];
                    for (int i = 0; i < size; i++) {
                        propertyValues[i] = feature.getStringProperty(propertyNames[i]);
                    }
                    label.setReady(rule.visibility(propertyValues));
                }
                // A render is requested for any non-empty label list, whether or not a label's
                // ready state changed.
                requestRender();
            }
        });
    }

    /**
     * 设置地图UI控制器
     *
     * @param controller 地图UI控制器
     */
    public void setMapUIController(IMapUIController controller) {
        this.uiController = controller;
        // The controller must not be null, because bindMapView is called on it at once. After
        // that, onCameraChanged and onRenderDone push rotation, scale and floor to it.
        this.uiController.bindMapView(this);
    }

    // -------------------------------------------------------------------------------------------------------
    // 触屏事件处理
    // -------------------------------------------------------------------------------------------------------

    @Override public boolean onTouchEvent(MotionEvent event) {
        // Every detector sees every event, so gestures can overlap; the flags set by their
        // listeners decide which ones act.
        gestureDetector.onTouchEvent(event);
        panDetector.onTouchEvent(event);
        rotateDetector.onTouchEvent(event);
        skewDetector.onTouchEvent(event);
        scaleDetector.onTouchEvent(event);
        // refreshMap runs on ACTION_UP only. That is the lift of the last pointer; lifting other
        // fingers arrives as ACTION_POINTER_UP.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            refreshMap();
        }
        // Returning true consumes the whole stream, so the view keeps getting the move and up
        // events that follow ACTION_DOWN.
        return true;
    }

    /**
     * Pans by the change in focus point between move events, measured from lastX and lastY, which
     * are set on begin and after each applied move.
     */
    private class PanGestureListener implements MoveGestureDetector.OnMoveListener {
        private float lastX;
        private float lastY;

        @Override
        public boolean onMove(MoveGestureDetector detector) {
            if (!mapViewOption.enableMove || skewing || rotating || scaling) {
                return false;
            }
            float dx = detector.getFocusX() - lastX;
            float dy = detector.getFocusY() - lastY;
            // A jump of more than 300 pixels on either axis is dropped, and lastX and lastY stay
            // unchanged. For example, a focus going from x 100 to 450 pans nothing, and the next
            // move is measured from 100 again.
            if (Math.abs(dx) > 300 || Math.abs(dy) > 300) {
                return false;
            }
            panBy(dx, dy);
            lastX = detector.getFocusX();
            lastY = detector.getFocusY();
            return true;
        }

        @Override
        public boolean onMoveBegin(MoveGestureDetector detector) {
            if (!mapViewOption.enableMove || skewing || rotating || scaling) {
                return false;
            }
            // The baseline is the focus at the start, so the first move pans only by the distance
            // travelled since then.
            lastX = detector.getFocusX();
            lastY = detector.getFocusY();
            mapMoveListener.onMoveBegin();
            return true;
        }

        @Override
        public void onMoveEnd(MoveGestureDetector detector) {
            // Move-end reaches the listener whenever moving is enabled, even when onMoveBegin
            // declined because another gesture was running.
            if (mapViewOption.enableMove) {
                mapMoveListener.onMoveEnd();
            }
        }
    }

    private class SkewGestureListener implements SkewGestureDetector.OnSkewListener {
        @Override public boolean onSkew(SkewGestureDetector detector) {
            if (!mapViewOption.enableSkew) {
                return false;
            }
            // The delta is scaled by -0.3 with its sign reversed, so a skew delta of 10 tilts by
            // -3.
            double angle = detector.getSkewDelta() * -0.3f;
            tiltBy((float) angle);
            skewing = true;
            return true;
        }

        @Override public boolean onSkewBegin(SkewGestureDetector detector) {
            if (!mapViewOption.enableSkew) {
                return false;
            }
            skewing = true;
            // Always true at this point, since the disabled case has already returned.
            return mapViewOption.enableSkew;
        }

        @Override public void onSkewEnd(SkewGestureDetector detector) {
            // skewing stays true for 30 ms after the gesture ends, so pan, rotate and scale keep
            // refusing during that time.
            postDelayed(new Runnable() {
                @Override public void run() {
                    skewing = false;
                }
            }, 30);

        }
    }

    private class RotateGestureListener implements RotateGestureDetector.OnRotateListener {
        @Override public boolean onRotate(RotateGestureDetector detector) {
            if (!mapViewOption.enableRotate) {
                return false;
            }
            // Rotation steps are dropped while skewing is true, which includes the 30 ms after a
            // skew ends.
            if (skewing) {
                return false;
            }
            float angle = detector.getRotationDelta();
            // The rotation is applied with its sign reversed. Unlike scaling, rotating is set
            // again on every applied step.
            rotateBy(-angle);
            rotating = true;
            return true;
        }

        @Override public boolean onRotateBegin(RotateGestureDetector detector) {
            if (!mapViewOption.enableRotate) {
                return false;
            }
            if (skewing) {
                return false;
            }
            rotating = true;
            return mapViewOption.enableRotate;
        }

        @Override public void onRotateEnd(RotateGestureDetector detector) {
            postDelayed(new Runnable() {
                @Override public void run() {
                    rotating = false;
                }
            }, 30);

        }
    }

    private class ScaleGestureListener implements ScaleGestureDetector.OnScaleGestureListener {
        @Override public boolean onScale(ScaleGestureDetector detector) {
            if (!mapViewOption.enableScale) {
                return false;
            }
            if (skewing) {
                return false;
            }
            // Turns the pinch factor into a zoom step as ln(factor) / ln(pi/2) × 1.3. A factor of
            // 1 gives 0, pi/2 gives 1.3 and 1.1 gives about 0.274, while factors below 1 give
            // negative steps.
            float scale = (float) (Math.log(detector.getScaleFactor()) / Math.log(Math.PI / 2)) * 1.3f;
            scaleBy(scale);
            return true;
        }

        @Override public boolean onScaleBegin(ScaleGestureDetector detector) {
            if (!mapViewOption.enableScale) {
                return false;
            }
            if (skewing) {
                return false;
            }
            // scaling is set only here; onScale neither sets nor checks it, and it serves to block
            // panning.
            scaling = true;
            return true;
        }

        @Override public void onScaleEnd(ScaleGestureDetector detector) {
            // scaling stays true for 30 ms after the pinch ends, keeping pan blocked that long.
            postDelayed(new Runnable() {
                @Override public void run() {
                    scaling = false;
                }
            }, 30);

        }
    }

    // -------------------------------------------------------------------------------------------------------
    // 路网相关接口
    // -------------------------------------------------------------------------------------------------------

    /**
     * 通过世界坐标搜索路网几何（节点）
     *
     * @param coord 待输入世界坐标: Coordinate
     * @param radius
     * @return
     */
    public Feature searchRoadNetPointFeatureByWorldCoordinate(Coordinate coord, double radius) {
        // A null coordinate returns null before any pick. The radius is passed to pickPoint
        // unchanged, as it is to pickLine below.
        if (null == coord) {
            return null;
        }
        return pickPoint(coord, radius);
    }

    /**
     * 通过世界坐标搜索路网几何(线)
     *
     * @param coord 待输入世界坐标: Coordinate
     * @param radius
     * @return
     */
    public Feature searchRoadNetLineFeatureByWorldCoordinate(Coordinate coord, double radius) {
        if (null == coord) {
            return null;
        }
        return pickLine(coord, radius);
    }

    /**
     * 添加路网几何
     *
     * @param featureCollection
     * @param id                渲染唯一id
     * @param weight            线条宽度
     */
    public void submitRoadNetRenderer(FeatureCollection featureCollection, int id, float weight) {
        // addFeatures is not called for null or empty collections, so nothing is registered under
        // the id.
        if (featureCollection == null || featureCollection.getFeatures() == null || featureCollection.getFeatures().size() == 0) {
            return;
        }
        addFeatures(featureCollection, id, weight);
    }

    /**
     * 设置路网几何的值
     *
     * @param property
     * @param value
     * @param id
     */
    public void updateRoadNetRendererColor(String property, Object value, int id) {
        setFeatureColor(property, value, id);
    }

    /** 移除所有路网几何 */
    public void removeAllRoadNetRenderer() {
        clearFeatures();
    }
}
