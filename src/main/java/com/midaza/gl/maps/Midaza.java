/*
 * Builds an indoor map widget that stacks a map view, an overlay layer and a control layer of
 * compass, floor, scale and zoom widgets, then drives floor loading, a location marker and route
 * navigation on top of them. After the map view reports its renderer ready, loadMap fetches the
 * building's floor list, binds it to the floor picker and loads one floor through loadFloor and
 * drawFloor, which fetch planar graphs from the data source and hand them to the map view. The
 * last reported position, azimuth and follow flag are shared by the location, floor-change and
 * navigation callbacks, so a floor change redraws the route part and puts the marker back at the
 * recorded position. The navigation manager and the location marker are created lazily on first
 * use.
 */
package com.midaza.gl.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.midaza.gl.MapEngine;
import com.midaza.gl.camera.CameraUpdateFactory;
import com.midaza.gl.data.CallBack;
import com.midaza.gl.data.IDataSource;
import com.midaza.gl.data.model.FloorDataModel;
import com.midaza.gl.data.model.PlanarGraph;
import com.midaza.gl.util.StringUtils;
import com.midaza.gl.geometry.Coordinate;
import com.midaza.gl.maps.listener.OnMapReadyListener;
import com.midaza.gl.maps.listener.OnMidazaErrorListener;
import com.midaza.gl.maps.listener.OnRouteRequestListener;
import com.midaza.gl.maps.marker.SimpleLocationMarker;
import com.midaza.gl.model.FeatureCollection;
import com.midaza.gl.navigation.INavigateManager;
import com.midaza.gl.navigation.NavigateFactory;
import com.midaza.gl.navigation.entity.NaviInfo;
import com.midaza.gl.navigation.entity.NodeInfo;
import com.midaza.gl.navigation.exception.NavigateException;
import com.midaza.gl.navigation.listener.OnNavigateRequestListener;
import com.midaza.gl.navigation.listener.OnNavigateUpdateListener;
import com.midaza.gl.view.MapView;
import com.midaza.gl.view.event.OnFloorChangeListener;
import com.midaza.gl.view.event.OnInitEvent;
import com.midaza.gl.widget.ICompassView;
import com.midaza.gl.widget.IFloorView;
import com.midaza.gl.widget.IMapUIController;
import com.midaza.gl.widget.IScaleView;
import com.midaza.gl.widget.IZoomView;
import com.midaza.gl.widget.impl.CompassView;
import com.midaza.gl.widget.impl.FloorView;
import com.midaza.gl.widget.impl.MapUIController;
import com.midaza.gl.widget.impl.ScaleView;
import com.midaza.gl.widget.impl.ZoomView;

import java.util.Collections;
import java.util.List;

import static com.midaza.gl.util.DisplayUtils.dpToPx;

/**
 * FrameLayout draws children in the order they are added, so the map sits at the bottom, overlays
 * above it and the control widgets on top.
 */
public class Midaza extends FrameLayout {
    private MapView mapView;
    private RelativeLayout controlLayer;
    private RelativeLayout overlayLayer;
    private IDataSource dataSource;
    /**
     * 控制组件
     */
    private ICompassView compassView;
    private IFloorView floorView;
    private IScaleView scaleView;
    private IZoomView zoomView;
    private MapUIController mapUIController;
    /**
     * 建筑物楼层数据
     */
    private List<FloorDataModel> floorModels = Collections.emptyList();
    /**
     * Marker
     */
    private Position position = null;
    /**
     * Last heading from updatemAzimuth, passed on with every position sent to the navigation
     * manager.
     */
    private float azimuth = 0f;
    private SimpleLocationMarker locationMarker;
    /**
     * Gates both the marker animation in updateLocation and re-adding the marker overlay in
     * getLocationMarker.
     */
    private boolean followLocation = true;
    /**
     * Navigate
     */
    private double navigateZoomLevel = 2;
    /**
     * When false, navigation updates no longer move the camera; route drawing is unaffected.
     */
    private boolean dynamicNavigate = true;
    private INavigateManager navigateManager;
    /**
     * listeners
     */
    private OnFloorChangeListener floorChangeListener;
    private OnRouteRequestListener routeRequestListener;
    private OnNavigateRequestListener navigateRequestListener;
    private OnNavigateUpdateListener navigateUpdateListener;
    private OnMapReadyListener mapReadyListener = null;
    private OnMidazaErrorListener errorListener = OnMidazaErrorListener.DEFAULT;

    public Midaza(@NonNull Context context) {
        this(context, null);
    }

    public Midaza(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // Created before the views, because the floor callbacks read it as soon as loading starts.
        dataSource = MapEngine.createDataSource();
        // initChildViews needs mapView, since the overlay layer and UI controller are attached to
        // it.
        initMapView();
        initChildViews();
    }

    /*==initContent==*/
    private void initMapView() {
        mapView = new MapView(getContext());
        mapView.setLimitRatio(0.8f);
        // Registered before any floor loads, so every floor change redraws the route part and the
        // marker.
        mapView.addOnFloorChangeListener(getOnFloorChangeListener());
        mapView.setInitEvent(new OnInitEvent() {
            @Override
            public void onInitializeCompleted() {
                // Places the logo 80dp from the right edge and 25dp from the bottom once the view
                // has its real size.
                mapView.setLogoPosition(mapView.getWidth() - dpToPx(getContext(), 80), mapView.getHeight() - dpToPx(getContext(), 25));
                // loadMap refuses to run until initialization completes, so callers should load
                // from this callback; the listener is read only at this moment, so it must be set
                // before initialization ends.
                if (null != mapReadyListener) mapReadyListener.onMapReady(mapView);
            }
        });
        addView(mapView);
    }

    private void initChildViews() {
        initOverlayLayer();
        initControlLayer();
        initUIController();
    }

    private void initOverlayLayer() {
        overlayLayer = new RelativeLayout(getContext());
        mapView.setOverlayContainer(overlayLayer);
        addView(overlayLayer);
    }

    private void initControlLayer() {
        // The 56dp left margin of the scale bar puts it to the right of the floor picker, which is
        // also bottom-aligned.
        int offset12 = dpToPx(getContext(), 12);
        int offset56 = dpToPx(getContext(), 56);

        compassView = new CompassView(getContext());
        floorView = new FloorView(getContext());
        scaleView = new ScaleView(getContext());
        zoomView = new ZoomView(getContext());

        // The widget interfaces are cast to View, so every implementation used here has to be a
        // View.
        View compass = (View) compassView;
        RelativeLayout.LayoutParams compassParams = new RelativeLayout.LayoutParams(dpToPx(getContext(), 36), dpToPx(getContext(), 36));
        compassParams.setMargins(offset12, offset12, 0, 0);

        View floorBuilding = (View) floorView;
        RelativeLayout.LayoutParams floorBuildingParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        floorBuildingParams.setMargins(offset12, 0, 0, offset12);
        floorBuildingParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        floorBuildingParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

        View scale = (View) scaleView;
        RelativeLayout.LayoutParams scaleParams = new RelativeLayout.LayoutParams(dpToPx(getContext(), 80), dpToPx(getContext(), 30));
        scaleParams.setMargins(offset56, 0, 0, offset12);
        scaleParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        View zoom = (View) zoomView;
        RelativeLayout.LayoutParams zoomViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        zoomViewParams.setMargins(0, 0, offset12, offset12);
        zoomViewParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        zoomViewParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        controlLayer = new RelativeLayout(getContext());
        controlLayer.addView(compass, compassParams);
        controlLayer.addView(floorBuilding, floorBuildingParams);
        controlLayer.addView(scale, scaleParams);
        controlLayer.addView(zoom, zoomViewParams);
        addView(controlLayer);
    }

    private void initUIController() {
        mapUIController = new MapUIController();
        mapView.setMapUIController(mapUIController);
        mapUIController.setCompassView(compassView);
        mapUIController.setFloorView(floorView);
        mapUIController.setScaleView(scaleView);
        mapUIController.setZoomView(zoomView);
    }

    /*==LifeCycle==*/
    public void onResume() {
        if (mapView != null) {
            mapView.onResume();
        }
    }

    public void onPause() {
        if (mapView != null) mapView.onPause();
    }

    public void onLowMemory() {
        if (mapView != null) mapView.onLowMemory();
    }

    /**
     * Besides the map view, pending data requests are cancelled, and the navigation manager is
     * destroyed only if it was ever created.
     */
    public void onDestroy() {
        if (null != mapView) mapView.onDestroy();
        if (null != dataSource) dataSource.cancelAll();
        if (null != navigateManager) navigateManager.destroy();
    }

    public void clearCache() {
        if (null != dataSource) dataSource.clearCache();
    }

    /*==GetContent==*/
    public MapView getMapView() {
        return mapView;
    }

    public IMapUIController getMapUIController() {
        return mapUIController;
    }

    public String getCurrentFloorId() {
        // Returns an empty string rather than null when there is no map view.
        return mapView != null ? mapView.getCurrentFloorId() : "";
    }

    /**
     * 是否绘制底层线图
     */
    private boolean planarGraphEnabled = true;

    public void enableF0PlanarGraph() {
        planarGraphEnabled = true;
    }

    public void disableF0PlanarGraph() {
        planarGraphEnabled = false;
    }

    public List<FloorDataModel> getFloorDataModels() {
        return floorModels;
    }

    /**
     * 加载指定建筑ID的建筑物楼层线图
     *
     * @param buildingId 建筑物ID
     */
    public void loadMap(String buildingId) {
        loadMap(buildingId, null);
    }

    /**
     * 加载指定建筑ID的建筑物楼层线图
     *
     * @param buildingId 建筑物ID
     * @param floorId    显示楼层的ID
     */
    public void loadMap(String buildingId, final String floorId) {
        // Before renderer initialization the call only logs an error; nothing is queued for later.
        if (mapView != null && mapView.checkInitCompleted()) {
            dataSource.requestFloorWithBuilding(buildingId, new CallBack<List<FloorDataModel>>() {
                @Override
                public void onFailure(Exception e) {
                    errorListener.onRequestMapDataFailure(e);
                }

                @Override
                public void onResponse(final List<FloorDataModel> floorDataModels) {
                    // Stored before the floor is drawn so switchFloor can check floor IDs against
                    // this building.
                    floorModels = floorDataModels;
                    bindFloorModels(floorDataModels);

                    //load floor when callback
                    String loadFloorId = floorId;
                    // Floor choice falls through three steps: the requested ID, then the first
                    // model marked as default, then the first model in the list.
                    if (StringUtils.isEmpty(loadFloorId)) {
                        //find default floor
                        for (FloorDataModel model : floorDataModels) {
                            if (model.isDefaultFloor()) {
                                loadFloorId = model.getFloorId();
                                break;
                            }
                        }
                        //if default floor is null, get first
                        if (StringUtils.isEmpty(loadFloorId)) loadFloorId = floorDataModels.get(0).getFloorId();
                    }
                    loadFloor(loadFloorId);
                }
            });
        } else {
            Log.e("Midaza", "loadMap: MapView initialize Renderer Context is no Completed.Place Try Call setOnMapReadyListener.");
        }
    }

    /**
     * 切换楼层
     *
     * @param floorId 楼层编号
     */
    public void switchFloor(String floorId) {
        // An empty or null ID throws right away, while an unknown ID only reaches the error
        // listener.
        if (StringUtils.isEmpty(floorId)) throw new NullPointerException("Could't not switchFloor: null.");

        // Before any loadMap response the list is empty, so switching is reported as a failure.
        if (null == floorModels || floorModels.size() == 0) {
            errorListener.onRequestMapDataFailure(new IllegalArgumentException("FloorData is null."));
            return;
        }

        for (FloorDataModel model : floorModels) {
            // Loads only IDs found among the current building's floors; the ID is passed to
            // loadFloor unchanged.
            if (StringUtils.isSameString(model.getFloorId(), floorId)) {
                loadFloor(floorId);
                return;
            }
        }
        errorListener.onRequestMapDataFailure(new IllegalArgumentException("Could't not switchFlor :" + floorId + " ,current building No the floor"));
    }

    /**
     * The position is always recorded, even when nothing is drawn, so a later floor change can
     * place the marker there. A position on another floor loads that floor only when needSwitch is
     * true; otherwise the marker moves there and shows when that floor is shown.
     */
    public void updateLocation(String floorId, boolean needSwitch, double x, double y) {
        position = new Position(floorId, x, y);

        // A position on a floor other than the displayed one never animates; the marker either
        // follows a floor load or is moved directly.
        if (!StringUtils.isSameString(mapView.getCurrentFloorId(), floorId)) {
            if (needSwitch) {
                loadFloor(floorId);
            } else {
                getLocationMarker().update(floorId, new Coordinate(x, y));
                mapView.refreshOverlay();
            }
        } else {
            // The marker is already on this floor, so it can glide; while navigating the glide
            // uses the manager's time duration, otherwise 1000 milliseconds.
            if (StringUtils.isSameString(getLocationMarker().getFloorId(), floorId)) {
                if (followLocation)
                    getLocationMarker().animTo(new Coordinate(x, y), getNavigateManager().isNavigating() ? getNavigateManager().getTimeDuration() : 1000L);
            } else {
                // The marker was on another floor, so it jumps here without animation and the
                // navigation manager gets the new position with the stored azimuth.
                getLocationMarker().update(floorId, new Coordinate(x, y));
                if (getNavigateManager().isNavigating())
                    getNavigateManager().updatePosition(floorId, x, y, azimuth);
                mapView.refreshOverlay();
            }
        }
    }

    public void updatemAzimuth(float azimuth) {
        // The azimuth is stored even when the marker is hidden, so later navigation updates still
        // carry the latest heading.
        this.azimuth = azimuth;
        if (getLocationMarker().getVisibility() == View.VISIBLE) {
            getLocationMarker().setRotation(this.azimuth);
        }
    }

    public void enableLocationMarker(boolean enable) {
        // Only removal happens here. While enabled, the marker is added back the next time it is
        // fetched.
        followLocation = enable;
        if (null != locationMarker && !enable) {
            mapView.removeOverlay(locationMarker);
        }
    }

    public void setLocationMarkerImage(Bitmap bitmap) {
        // Null and recycled bitmaps are ignored, leaving the current marker image.
        if (null == bitmap || bitmap.isRecycled()) return;

        getLocationMarker().setImageBitmap(bitmap);
    }

    public void setNavigateZoomLevel(double level) {
        navigateZoomLevel = level;
    }

    public void enableDynamicNavigate(boolean enable) {
        dynamicNavigate = enable;
    }

    public void setOnRouteRequestListener(OnRouteRequestListener listener) {
        routeRequestListener = listener;
    }

    public void setOnMapReadyListener(OnMapReadyListener listener) {
        mapReadyListener = listener;
    }

    public void setOnMidazaErrorListener(OnMidazaErrorListener listener) {
        // Falling back to DEFAULT keeps errorListener non-null, which lets every failure path call
        // it without a check.
        errorListener = listener != null ? listener : OnMidazaErrorListener.DEFAULT;
    }

    /**
     * 设置导航路径
     *
     * @param startX      起点x坐标
     * @param startY      起点y坐标
     * @param startFloorId 起点楼层ID
     * @param endX        终点x坐标
     * @param endY        终点y坐标
     * @param endFloorId  终点楼层ID
     */
    public void requestRoute(double startX, double startY, String startFloorId, double endX, double endY, String endFloorId) {
        getNavigateManager().requestRoute(startX, startY, startFloorId, endX, endY, endFloorId);
    }

    /**
     * 设置是否显示导航路径
     *
     * @param visibility 是否显示
     */
    public void setNavigateLayerVisible(boolean visibility) {
        if (null == mapView) return;

        mapView.setLayerVisibility("navigationLayer", visibility);
    }

    /**
     * 清除导航路径
     */
    public void clearNavigateRoute() {
        if (null == mapView) return;

        mapView.clearAllNavigationLineFeature();
    }

    /**
     * 获取路径导航管理
     *
     * @return NavigateManager
     */
    public INavigateManager getNavigateManager() {
        if (null == navigateManager) {
            // Created on first access from any caller, including updateLocation and the floor
            // callbacks, so location updates alone bring the manager into being.
            navigateManager = NavigateFactory.createNavigateManager(MapEngine.appKey());
            // Both listeners are attached once here, so a manager obtained through this getter
            // always reports back to this view.
            navigateManager.setNavigateRequestListener(getNavigateRequestListener());
            navigateManager.addNavigateUpdateListener(getNavigateUpdateListener());
        }
        return navigateManager;
    }

    /*==private func==*/
    private SimpleLocationMarker getLocationMarker() {
        if (null == locationMarker) {
            // The animation listener is attached only once, when the marker is first created.
            locationMarker = new SimpleLocationMarker(getContext());
            locationMarker.setOnLocationMarkAnimListener(new SimpleLocationMarker.OnLocationMarkAnimListener() {
                @Override
                public void onAnimFrame(Coordinate coordinate) {
                    // Each animation frame reports the interpolated coordinate to navigation,
                    // using the floor of the last recorded position and the stored azimuth.
                    if (null != position && getNavigateManager().isNavigating())
                        getNavigateManager().updatePosition(position.floorId, coordinate.x, coordinate.y, azimuth);
                    mapView.refreshOverlay();
                }
            });
        }
        // Runs on every fetch, so with following enabled any call that touches the marker puts it
        // back on the map after enableLocationMarker(false) removed it.
        if (followLocation) mapView.addOverlay(locationMarker);
        return locationMarker;
    }


    private OnNavigateRequestListener getNavigateRequestListener() {
        if (null == navigateRequestListener) {
            navigateRequestListener = new OnNavigateRequestListener() {
                @Override
                public void onRequestSucceed() {
                    if (null != mapView) {
                        // Only the route part for the displayed floor is drawn; other floors'
                        // parts appear through onFloorChangedBegin when those floors load.
                        FeatureCollection collection = getNavigateManager().getRouteByFloorId(mapView.getCurrentFloorId());
                        mapView.clearAllNavigationLineFeature();
                        if (null != collection) mapView.addNavigationLineFeature(collection);
                    }

                    // The outside listener is told after the route is drawn, so it sees the map
                    // already updated.
                    if (routeRequestListener != null) routeRequestListener.onRequestSucceed();
                }

                @Override
                public void onRequestFailed(NavigateException e) {
                    if (routeRequestListener != null) routeRequestListener.onRequestFailed(e);
                }
            };
        }
        return navigateRequestListener;
    }

    private void loadFloor(final String floorId) {
        if (planarGraphEnabled) {
            // The base graph ID keeps the first six characters and appends F00, so floorId must be
            // at least six characters; for example B00001F03 becomes B00001F00.
            String floor0Id = floorId.substring(0, 6);
            floor0Id += "F00";
            dataSource.requestPlanarGraph(floor0Id, new CallBack<PlanarGraph>() {
                @Override
                public void onFailure(Exception e) {
                    // A missing base graph is not reported; the floor is still drawn, just without
                    // it.
                    drawFloor(null, floorId);
                }

                @Override
                public void onResponse(PlanarGraph planarGraph) {
                    drawFloor(planarGraph, floorId);
                }
            });
        } else {
            // Both paths end in drawFloor, so the floor's own graph is always requested after the
            // optional base graph has settled.
            drawFloor(null, floorId);
        }
    }

    private void drawFloor(final PlanarGraph planarGraph, String floorId) {
        // Second request, for the floor's own graph; only this failure reaches the error listener.
        dataSource.requestPlanarGraph(floorId, new CallBack<PlanarGraph>() {
            @Override
            public void onFailure(Exception e) {
                errorListener.onRequestMapDataFailure(e);
            }

            @Override
            public void onResponse(PlanarGraph graph) {
                // The floor graph and the base graph (null when absent or disabled) are drawn
                // together.
                mapView.drawPlanarGraph(graph, planarGraph);
            }
        });
    }

    private void bindFloorModels(List<FloorDataModel> floorDataModels) {
        // An empty list leaves the floor picker bound to whatever it had before.
        if (null == floorDataModels || floorDataModels.size() == 0) return;

        if (mapUIController.getFloorView() != null) {
            mapUIController.getFloorView().setFloorModels(floorDataModels);
            mapUIController.getFloorView().setOnItemClickListener(new IFloorView.OnItemClickListener() {
                @Override
                public void onItemClick(String preFloorId, String currentFloorId) {

                    // Clicking the floor already shown does nothing, so navigation is not paused
                    // needlessly.
                    if (StringUtils.isSameString(preFloorId, currentFloorId)) return;

                    //暂停导航
                    getNavigateManager().pause(false, 0L);

                    if (mapUIController.getFloorView() != null) {
                        // The picker is refreshed before the load starts, so it shows the new
                        // floor while its data is still being fetched.
                        mapUIController.getFloorView().refresh(currentFloorId);
                    }

                    loadFloor(currentFloorId);
                }
            });
        }
    }

    /**
     * Snapshot of the last reported location; a new instance replaces it on each updateLocation
     * call.
     */
    private class Position {
        String floorId;
        double coordX, coordY;

        public Position() {
        }

        public Position(String floorId, double coordX, double coordY) {
            this.floorId = floorId;
            this.coordX = coordX;
            this.coordY = coordY;
        }
    }

    private OnFloorChangeListener getOnFloorChangeListener() {
        if (null == floorChangeListener) {
            floorChangeListener = new OnFloorChangeListener() {
                @Override
                public void onFloorChangedBegin(String floorId) {
                    if (null == mapView) return;
                    // The route part is looked up by the floor now being loaded, not by the
                    // previous floor.
                    FeatureCollection collection = getNavigateManager().getRouteByFloorId(floorId);
                    // A floor loaded twice (e.g. by two positions on it) draws its route part once.
                    mapView.clearAllNavigationLineFeature();
                    if (null != collection) mapView.addNavigationLineFeature(collection);

                    // Every floor change puts the marker back at the recorded position, even when
                    // that position lies on another floor.
                    if (null != position) {
                        getLocationMarker().update(position.floorId, new Coordinate(position.coordX, position.coordY));
                        mapView.refreshOverlay();
                    }
                }

                @Override
                public void onFloorChangedEnd(String floorId) {

                }
            };
        }
        return floorChangeListener;
    }

    private OnNavigateUpdateListener getNavigateUpdateListener() {
        if (null == navigateUpdateListener) {
            navigateUpdateListener = new OnNavigateUpdateListener() {
                @Override
                public void onNavigateUpdate(NaviInfo naviInfo) {
                    // Null info or a missing map view ends the update without moving the camera.
                    if (null == mapView || null == naviInfo) return;

                    // The camera follows only during active, unpaused navigation whose update
                    // belongs to the floor on screen, so updates from other floors leave the view
                    // alone.
                    if (dynamicNavigate && getNavigateManager().isNavigating()
                            && !getNavigateManager().isPause()
                            && naviInfo.getFloorId().equals(mapView.getCurrentFloorId())) {
                        // The target is the original, not the snapped, coordinate; the rotation is
                        // the snapped segment's angle negated, or 0.0 when no segment is snapped.
                        mapView.animateCamera(CameraUpdateFactory.newTargetZoom(new Coordinate(naviInfo.getOriginalX(), naviInfo.getOriginalY()), navigateZoomLevel, 60.0, naviInfo.getAdsorbPart() != null ? -naviInfo.getAdsorbPart().getAngle() : 0.0), 1000, null);
                    }
                }

                @Override
                public void onPauseNavi() {

                }

                @Override
                public void onResumeNavi() {

                }

                @Override
                public void onMockPosition(NodeInfo node) {

                    // Simulated nodes go through updateLocation with needSwitch true, so a
                    // simulation crossing floors loads each new floor as it arrives.
                    updateLocation(node.getFloorId(), true, node.getX(), node.getY());
                }
            };
        }
        return navigateUpdateListener;
    }
}
