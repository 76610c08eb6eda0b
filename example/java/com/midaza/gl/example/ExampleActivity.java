/*
 * Runs a scripted demo in a fixed chain of callbacks, logging each step. Map ready loads the
 * building, and each finished floor change calls onFloorLoaded. The first load switches to another
 * floor, and the next load starts a POI search. The search picks the route's two ends, a
 * successful route logs its parts and starts a mock walk, and reaching the last part's end node
 * ends the run. secondFloorId and from mark which steps are done. Every outcome that ends the run
 * sets done, and log keeps every line under this activity's lock.
 */
package com.midaza.gl.example;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.midaza.gl.MapEngine;
import com.midaza.gl.data.CallBack;
import com.midaza.gl.data.impl.OkHttpPoiSearcher;
import com.midaza.gl.data.model.FloorDataModel;
import com.midaza.gl.maps.Midaza;
import com.midaza.gl.maps.listener.OnMapReadyListener;
import com.midaza.gl.maps.listener.OnMidazaErrorListener;
import com.midaza.gl.maps.listener.OnRouteRequestListener;
import com.midaza.gl.model.Feature;
import com.midaza.gl.navigation.entity.NaviInfo;
import com.midaza.gl.navigation.entity.NodeInfo;
import com.midaza.gl.navigation.entity.PartInfo;
import com.midaza.gl.navigation.exception.NavigateException;
import com.midaza.gl.navigation.listener.OnNavigateUpdateListener;
import com.midaza.gl.view.MapView;
import com.midaza.gl.view.event.OnFloorChangeListener;
import com.vividsolutions.jts.geom.Point;

import java.util.ArrayList;
import java.util.List;

/**
 * Example app: shows a Midaza map, loads a building when the map is ready, then switches floor,
 * searches a POI by keyword, requests a route across floors and walks it with the mock
 * navigation, logging each result.
 * Intent extras: {@link #EXTRA_APP_KEY}, {@link #EXTRA_SERVICE_HOST} (the map service's scheme and host).
 */
public class ExampleActivity extends Activity {

    /**
     * Intent extra keys, read in onCreate before the map view is built.
     */
    public static final String EXTRA_APP_KEY = "appKey";
    public static final String EXTRA_SERVICE_HOST = "serviceHost";
    /**
     * Building both loaded on map ready and searched by keyword.
     */
    private static final String BUILDING_ID = "B00001";
    private static final String KEYWORD = "Cafe";

    /**
     * Every logged line, in order; touched only through the synchronized log and getLog.
     */
    private final List<String> log = new ArrayList<>();
    private Midaza midaza;
    /**
     * Set on the first floor load; once non-null, later loads skip the floor switch.
     */
    private String secondFloorId;
    /**
     * Non-null once the POI search has answered, so no later floor load starts a second search or
     * route.
     */
    private Feature from;
    private Feature to;
    /**
     * Set by every outcome that ends the run: data error, failed search, failed route or arrival.
     * Volatile so a reader on another thread sees the write.
     */
    private volatile boolean done = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The engine is started with the app key and given the service host before the Midaza view
        // is created below.
        MapEngine.start(this, getIntent().getStringExtra(EXTRA_APP_KEY));
        MapEngine.setServiceHost(getIntent().getStringExtra(EXTRA_SERVICE_HOST));

        midaza = new Midaza(this);
        setContentView(midaza);
        // A failed map data request ends the run.
        midaza.setOnMidazaErrorListener(new OnMidazaErrorListener() {
            @Override
            public void onRequestMapDataFailure(Exception e) {
                log("error: " + e);
                done = true;
            }
        });
        // The building is loaded only once the map reports ready.
        midaza.setOnMapReadyListener(new OnMapReadyListener() {
            @Override
            public void onMapReady(MapView mapView) {
                log("map ready, loading building " + BUILDING_ID);
                midaza.loadMap(BUILDING_ID);
            }
        });
        // Only the end of a floor change drives the chain; the begin event is only logged.
        midaza.getMapView().addOnFloorChangeListener(new OnFloorChangeListener() {
            @Override
            public void onFloorChangedBegin(String floorId) {
                log("floor shown: " + floorId);
            }

            @Override
            public void onFloorChangedEnd(String floorId) {
                onFloorLoaded(floorId);
            }
        });
    }

    private void onFloorLoaded(String floorId) {
        // Matches features on the shown floor by the categoryid attribute; names() turns a null
        // result into an empty list.
        List<Feature> rooms = midaza.getMapView().searchFeature("categoryid", "13001000");
        log("floor loaded: " + floorId + ", cafes on it: " + names(rooms)
                + ", route lines drawn: " + midaza.getMapView().getNavigationLineSize());
        // First load: the loop keeps the last non-default floor in list order, e.g. [F1 default,
        // F2, F3] gives F3.
        if (secondFloorId == null) {
            List<String> floors = new ArrayList<>();
            for (FloorDataModel model : midaza.getFloorDataModels()) {
                floors.add(model.getFloorId() + " " + model.getName() + (model.isDefaultFloor() ? " (default)" : ""));
                if (!model.isDefaultFloor()) secondFloorId = model.getFloorId();
            }
            log("floors: " + floors);
            log("switching to " + secondFloorId);
            midaza.switchFloor(secondFloorId);
        } else if (from == null) {
            searchPoi();
        }
    }

    private void searchPoi() {
        new OkHttpPoiSearcher().searchPoi(BUILDING_ID, KEYWORD, new CallBack<List<Feature>>() {
            @Override
            public void onFailure(Exception e) {
                log("poi search failed: " + e);
                done = true;
            }

            @Override
            public void onResponse(List<Feature> features) {
                log("poi '" + KEYWORD + "': " + features.size() + " found");
                for (Feature feature : features) {
                    log("  " + feature.getStringProperty("display") + " on " + feature.getStringProperty("flId"));
                }
                // First and last results become the route ends; with one result both ends are the
                // same feature.
                from = features.get(0);
                to = features.get(features.size() - 1);
                requestRoute();
            }
        });
    }

    private void requestRoute() {
        // Each end is the centroid of the feature's geometry, on the floor named by its "flId"
        // property.
        Point start = from.getGeometry().getCentroid();
        Point end = to.getGeometry().getCentroid();
        log("route from " + from.getStringProperty("display") + " to " + to.getStringProperty("display"));
        // Installed before requestRoute below is issued, so the request's answer has a listener.
        midaza.setOnRouteRequestListener(new OnRouteRequestListener() {
            @Override
            public void onRequestSucceed() {
                log("route floors: " + midaza.getNavigateManager().getAllFloorId());
                // One line per route part: index, floor, length to one decimal, heading and next
                // action.
                for (PartInfo part : midaza.getNavigateManager().getAllPartInfo()) {
                    log(String.format("  part %d on %s: %.1f m, heading %.0f, then %s",
                            part.getIndex(), part.getFloorId(), part.getLength(), part.getAngle(), part.getNextAction()));
                }
                walk();
            }

            @Override
            public void onRequestFailed(NavigateException error) {
                log("route failed: " + error);
                done = true;
            }
        });
        midaza.requestRoute(start.getX(), start.getY(), from.getStringProperty("flId"),
                end.getX(), end.getY(), to.getStringProperty("flId"));
    }

    private void walk() {
        List<PartInfo> parts = midaza.getNavigateManager().getAllPartInfo();
        // The last part's end node is the arrival point that onMockPosition compares against.
        final NodeInfo end = parts.get(parts.size() - 1).getEndNode();
        midaza.getNavigateManager().addNavigateUpdateListener(new OnNavigateUpdateListener() {
            // Only a tip that differs from the previous one is logged, so repeated updates with
            // the same tip add no lines.
            private String lastTip;

            @Override
            public void onNavigateUpdate(NaviInfo info) {
                if (!info.getNaviTip().equals(lastTip)) {
                    lastTip = info.getNaviTip();
                    log(String.format("  tip on %s: %s (%.1f m left)", info.getFloorId(), lastTip, info.getTotalRemainLength()));
                }
            }

            @Override
            public void onMockPosition(NodeInfo node) {
                log(String.format("  marker at %s (%.1f, %.1f)", node.getFloorId(), node.getX(), node.getY()));
                // Arrival needs an exact match of x, y and floor id with the route's end node.
                if (node.getX() == end.getX() && node.getY() == end.getY() && node.getFloorId().equals(end.getFloorId())) {
                    log("arrived, floor shown: " + midaza.getCurrentFloorId() + ", route lines drawn: " + midaza.getMapView().getNavigationLineSize());
                    done = true;
                }
            }

            // Pause and resume need no action here.
            @Override
            public void onPauseNavi() {
            }

            @Override
            public void onResumeNavi() {
            }
        });
        log("mock walk, a point every 5 m");
        // Starts the mock walk; progress comes back through the update and mock-position callbacks
        // above.
        midaza.getNavigateManager().start(true, 5, 50);
    }

    /**
     * Display names in list order; a null list gives an empty list.
     */
    private static List<String> names(List<Feature> features) {
        List<String> names = new ArrayList<>();
        if (features != null) {
            for (Feature feature : features) names.add(feature.getStringProperty("display"));
        }
        return names;
    }

    /**
     * Writes to logcat under the tag "Example" and keeps the line for getLog.
     */
    private synchronized void log(String line) {
        Log.i("Example", line);
        log.add(line);
    }

    /**
     * The copy is made under the lock, so the caller can iterate it while callbacks keep logging.
     */
    public synchronized List<String> getLog() {
        return new ArrayList<>(log);
    }

    public boolean isDone() {
        return done;
    }

    /**
     * Lets a host reach the MapView and its surface.
     */
    public Midaza getMidaza() {
        return midaza;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resume is forwarded after super; pause and destroy below are forwarded before super.
        midaza.onResume();
    }

    @Override
    protected void onPause() {
        midaza.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        midaza.onDestroy();
        super.onDestroy();
    }
}
