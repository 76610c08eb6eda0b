package com.midaza.gl.maps;

import static com.midaza.gl.maps.MidazaFixture.F01;
import static com.midaza.gl.maps.MidazaFixture.F02;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.opengl.GLES20;
import android.view.ViewGroup;
import android.widget.ListView;

import com.midaza.gl.geometry.Coordinate;
import com.midaza.gl.maps.listener.OnRouteRequestListener;
import com.midaza.gl.maps.marker.SimpleLocationMarker;
import com.midaza.gl.navigation.INavigateManager;
import com.midaza.gl.navigation.entity.NaviInfo;
import com.midaza.gl.navigation.entity.NodeInfo;
import com.midaza.gl.navigation.exception.NavigateException;
import com.midaza.gl.navigation.listener.OnNavigateUpdateListener;
import com.midaza.gl.stub.ShadowGLSurfaceView;
import com.midaza.gl.view.event.OnFloorChangeListener;
import com.midaza.gl.widget.impl.FloorView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Routes through the Midaza widget as an app uses it: requested and drawn floor by floor, walked
 * by the mock navigation and guided live from updateLocation. Room centres (offsets from X0, Y0):
 * Cafe Aroma (10,31) and City Pharmacy (50,31) on F1, Tea Cafe (10,31) on F2; the route leaves a
 * room at its door (x,22) and changes floor at the stairs (48,9).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowGLSurfaceView.class, MidazaRouteTest.FanGLES20.class})
public class MidazaRouteTest {
    private static final double X0 = 12956000, Y0 = 4852000;

    /** Counts the triangle fans of the last frame: only the route line (its round bends) draws them. */
    @Implements(GLES20.class)
    public static class FanGLES20 extends ShadowGLES20 {
        static volatile int fans;

        @Implementation
        protected static void glClear(int mask) {
            fans = 0;
        }

        @Implementation
        protected static void glDrawArrays(int mode, int first, int count) {
            if (mode == GLES20.GL_TRIANGLE_FAN) fans++;
        }
    }

    private MidazaFixture f;
    private INavigateManager manager;
    /** Route answers ("ok" or the failure code), mock points and guidance, in arrival order. */
    private final List<Object> answers = Collections.synchronizedList(new ArrayList<>());
    private final List<NodeInfo> mockPoints = Collections.synchronizedList(new ArrayList<>());
    private final List<NaviInfo> updates = Collections.synchronizedList(new ArrayList<>());
    private final List<String> floorsShown = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() throws Exception {
        f = new MidazaFixture().start();
        // Added after Midaza's own listener, so it hears a floor begin once Midaza has drawn its
        // route part there; the floor has ended once its rooms are loaded and the GL thread is quiet.
        f.mapView.addOnFloorChangeListener(new OnFloorChangeListener() {
            @Override public void onFloorChangedBegin(String floorId) { floorsShown.add("begin " + floorId); }
            @Override public void onFloorChangedEnd(String floorId) { floorsShown.add("end " + floorId); }
        });
        f.midaza.loadMap(MidazaFixture.BUILDING);
        until(() -> floorsShown.containsAll(Arrays.asList("begin " + F01, "end " + F01)));
        f.midaza.setOnRouteRequestListener(new OnRouteRequestListener() {
            @Override public void onRequestSucceed() { answers.add("ok"); }
            @Override public void onRequestFailed(NavigateException e) { answers.add(e.getCode()); }
        });
        manager = f.midaza.getNavigateManager();
        manager.addNavigateUpdateListener(new OnNavigateUpdateListener() {
            @Override public void onNavigateUpdate(NaviInfo info) { updates.add(info); }
            @Override public void onMockPosition(NodeInfo node) { mockPoints.add(node); }
            @Override public void onPauseNavi() { }
            @Override public void onResumeNavi() { }
        });
    }

    @After
    public void tearDown() {
        f.stop();
    }

    /** Requests a route between offsets from (X0, Y0) and waits for its answer. */
    private void route(double sx, double sy, String sFloor, double ex, double ey, String eFloor) throws Exception {
        answers.clear();
        f.midaza.requestRoute(X0 + sx, Y0 + sy, sFloor, X0 + ex, Y0 + ey, eFloor);
        until(() -> !answers.isEmpty());
    }

    /**
     * Lets clock time pass, and real time for HTTP answers, until the condition holds; then runs
     * what that queued on the GL thread. Fails after 10 s.
     */
    private void until(BooleanSupplier condition) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); ) {
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in time");
            f.advance(50);
            Thread.sleep(20);
        }
        f.gl().flush();
    }

    /** Runs what is due everywhere, including what the main looper queued on the GL thread last. */
    private void quiet() throws Exception {
        f.settle();
        f.gl().flush();
    }

    private void showFloor(String floor) throws Exception {
        floorsShown.clear();
        f.midaza.switchFloor(floor);
        until(() -> floorsShown.containsAll(Arrays.asList("begin " + floor, "end " + floor)));
    }

    /** First and last point of the drawn route line, as offsets from (X0, Y0). */
    private List<Double> drawnEnds() {
        f.gl().flush();
        assertEquals(1, f.mapView.getNavigationLineSize());
        com.vividsolutions.jts.geom.Coordinate[] c = f.mapView.getNavigationLineFeature(0).getGeometry().getCoordinates();
        return Arrays.asList(c[0].x - X0, c[0].y - Y0, c[c.length - 1].x - X0, c[c.length - 1].y - Y0);
    }

    private SimpleLocationMarker marker() {
        ViewGroup overlay = (ViewGroup) f.midaza.getChildAt(1);
        for (int i = 0; i < overlay.getChildCount(); i++) {
            if (overlay.getChildAt(i) instanceof SimpleLocationMarker) return (SimpleLocationMarker) overlay.getChildAt(i);
        }
        throw new AssertionError("no location marker in the overlay layer");
    }

    private static void assertAt(double x, double y, Coordinate c) {
        assertEquals(X0 + x, c.x, 1e-3);
        assertEquals(Y0 + y, c.y, 1e-3);
    }

    /** Walks the mock points until the last one has been reached and the marker has settled. */
    private void walk(int points) throws Exception {
        until(() -> mockPoints.size() == points);
        f.advance(1500);
    }

    @Test
    public void requestRouteDrawsTheShownFloorsPartAndEachFloorOnSwitch() throws Exception {
        route(10, 31, F01, 10, 31, F02);
        assertEquals(Collections.singletonList("ok"), answers);
        // From Cafe Aroma's door to the stairs on F1, from the stairs to Tea Cafe's door on F2.
        assertEquals(Arrays.asList(10.0, 22.0, 48.0, 9.0), drawnEnds());
        showFloor(F02);
        assertEquals(Arrays.asList(48.0, 9.0, 10.0, 22.0), drawnEnds());
        showFloor(F01);
        assertEquals(Arrays.asList(10.0, 22.0, 48.0, 9.0), drawnEnds());
        // A new route replaces the drawn one.
        route(10, 31, F01, 50, 31, F01);
        assertEquals(Arrays.asList(10.0, 22.0, 50.0, 22.0), drawnEnds());
        assertTrue(f.errors.isEmpty());
    }

    @Test
    public void navigateLayerHidesShowsAndClearsTheRoute() throws Exception {
        route(10, 31, F01, 50, 31, F01);
        quiet();
        int shown = FanGLES20.fans;
        assertTrue("route drawn with round bends, fans " + shown, shown > 0);
        f.midaza.setNavigateLayerVisible(false);
        quiet();
        assertEquals(0, FanGLES20.fans);
        f.midaza.setNavigateLayerVisible(true);
        quiet();
        assertEquals(shown, FanGLES20.fans);

        f.midaza.clearNavigateRoute();
        quiet();
        assertEquals(0, f.mapView.getNavigationLineSize());
        assertEquals(0, FanGLES20.fans);
        // The route itself is kept: a floor shown again draws its part again.
        showFloor(F02);
        showFloor(F01);
        assertEquals(1, f.mapView.getNavigationLineSize());
    }

    @Test
    public void failedRequestsReachTheRouteListenerAndDrawNothing() throws Exception {
        // No start floor (code 1, answered at once), then a floor the server does not know (4).
        f.midaza.requestRoute(X0 + 10, Y0 + 31, "", X0 + 50, Y0 + 31, F01);
        assertEquals(Collections.singletonList(1), answers);
        f.midaza.requestRoute(X0 + 10, Y0 + 31, F01, X0 + 10, Y0 + 31, "B00001F09");
        until(() -> answers.size() == 2);
        assertEquals(Arrays.asList(1, 4), answers);
        quiet();
        assertEquals(0, f.mapView.getNavigationLineSize());
        assertEquals(0, manager.getAllPartInfo().size());
    }

    @Test
    public void mockWalkMovesTheMarkerAlongTheRouteAcrossFloors() throws Exception {
        route(10, 31, F01, 10, 31, F02);
        manager.start(true, 5, 100);
        walk(23);

        // Mock points every 5 m from the door on F1 to the door on F2; the stairs end F1 and start F2.
        assertEquals(F01, mockPoints.get(0).getFloorId());
        int firstOnF2 = 0;
        while (!F02.equals(mockPoints.get(firstOnF2).getFloorId())) firstOnF2++;
        assertEquals(Arrays.asList(48.0, 9.0), Arrays.asList(mockPoints.get(firstOnF2).getX() - X0, mockPoints.get(firstOnF2).getY() - Y0));
        assertEquals(Arrays.asList(48.0, 9.0), Arrays.asList(mockPoints.get(firstOnF2 - 1).getX() - X0, mockPoints.get(firstOnF2 - 1).getY() - Y0));

        // The marker glided forward along the route, part by part, changing floor once, and
        // stopped at the end, on F2, which the walk has switched to; F2's part of the route is drawn.
        int floorChanges = 0;
        for (int i = 1; i < updates.size(); i++) {
            assertTrue(updates.get(i).getAdsorbPart().getIndex() >= updates.get(i - 1).getAdsorbPart().getIndex());
            if (!updates.get(i).getFloorId().equals(updates.get(i - 1).getFloorId())) floorChanges++;
        }
        assertEquals(1, floorChanges);
        // Tips count down to each turn, to the stairs and to the end.
        boolean upstairs = false;
        for (NaviInfo info : updates) upstairs |= F01.equals(info.getFloorId()) && info.getNaviTip().endsWith("米后上楼");
        assertTrue(upstairs);
        assertEquals("直行2米后左转", updates.get(0).getNaviTip());
        assertEquals(102, updates.get(0).getTotalRemainLength(), 1e-6);
        NaviInfo last = updates.get(updates.size() - 1);
        assertEquals("直行0米后到达终点", last.getNaviTip());
        assertEquals(0, last.getTotalRemainLength(), 1e-6);
        assertEquals(F02, f.midaza.getCurrentFloorId());
        assertEquals(F02, marker().getFloorId());
        assertAt(10, 22, marker().getGeoCoordinate());
        assertEquals(Arrays.asList(48.0, 9.0, 10.0, 22.0), drawnEnds());
        assertTrue(f.errors.isEmpty());
    }

    @Test
    public void cameraFollowsTheWalkOnlyWithDynamicNavigation() throws Exception {
        route(10, 31, F01, 50, 31, F01);
        // Dynamic navigation is on by default: the first point places the marker and the camera
        // moves there in 1 s at the navigation zoom, before the next point comes 5 s later (well
        // after the clock time that waiting for the first update may take).
        manager.start(true, 5, 5000);
        until(() -> !updates.isEmpty());
        f.advance(1200);
        assertAt(10, 22, f.mapView.getMapCenterPoint());
        assertEquals(2, f.mapView.getZoomLevel(), 1e-3);

        // Off, the camera stays there while the marker walks on to the end.
        f.midaza.enableDynamicNavigate(false);
        mockPoints.clear();
        manager.start(true, 5, 100);
        walk(12);
        assertAt(50, 22, marker().getGeoCoordinate());
        assertAt(10, 22, f.mapView.getMapCenterPoint());
    }

    @Test
    public void floorTapPausesTheWalkResumeGoesOnStopEndsIt() throws Exception {
        route(10, 31, F01, 50, 31, F01);
        manager.start(true, 5, 100);
        until(() -> mockPoints.size() == 3);

        // Tapping the F2 row pauses the walk and shows F2; no point comes while paused.
        f.layout();
        ListView rows = (ListView) ((FloorView) ((ViewGroup) f.midaza.getChildAt(2)).getChildAt(1)).getChildAt(0);
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        until(() -> F02.equals(f.midaza.getCurrentFloorId()));
        assertTrue(manager.isPause());
        int walked = mockPoints.size();
        f.advance(500);
        assertEquals(walked, mockPoints.size());

        // Resumed, the next point on F1 brings F1 back.
        manager.resume();
        until(() -> F01.equals(f.midaza.getCurrentFloorId()) && mockPoints.size() > walked + 1);
        manager.stop();
        assertFalse(manager.isNavigating());
        int stopped = mockPoints.size();
        f.advance(500);
        assertEquals(stopped, mockPoints.size());
    }

    @Test
    public void liveGuidanceFollowsTheMarkerFromUpdateLocation() throws Exception {
        route(10, 31, F01, 50, 31, F01);
        manager.start(false, 0, 0);
        f.midaza.updatemAzimuth(90);
        // Positions without a floor or with a zero coordinate are ignored.
        manager.updatePosition("", X0 + 20, Y0 + 20, 90);
        manager.updatePosition(F01, 0, Y0 + 20, 90);

        // The first position places the marker and is matched at once: part 2 (the corridor),
        // 1.5 m off the route, 10 m to go on the part, 32 m in all, 3 of the 8 nodes passed.
        f.midaza.updateLocation(F01, false, X0 + 20, Y0 + 21.5);
        until(() -> updates.size() == 1);
        NaviInfo first = updates.get(0);
        assertEquals(2, first.getAdsorbPart().getIndex());
        assertEquals(Arrays.asList(20.0, 20.0, 1.5, 10.0, 32.0), Arrays.asList(first.getOnLineX() - X0,
                first.getOnLineY() - Y0, first.getDistance(), first.getRemainLength(), first.getTotalRemainLength()));
        assertEquals(Arrays.asList(3, 5), Arrays.asList(first.getPassedNodes().size(), first.getUnPassedNodes().size()));

        // The next one is reached by the marker gliding there; each step on the way is matched,
        // the last one at the new position, 1 m before the left turn at the end of the corridor.
        f.midaza.updateLocation(F01, false, X0 + 49, Y0 + 19);
        f.advance(1500);
        assertTrue(updates.size() > 3);
        NaviInfo last = updates.get(updates.size() - 1);
        assertEquals(5, last.getAdsorbPart().getIndex());
        assertEquals(Arrays.asList(49.0, 20.0, 1.0, 1.0, 3.0), Arrays.asList(last.getOnLineX() - X0,
                last.getOnLineY() - Y0, last.getDistance(), last.getRemainLength(), last.getTotalRemainLength()));
        assertEquals("直行1米后左转", last.getNaviTip());
        for (int i = 1; i < updates.size(); i++) {
            assertTrue(updates.get(i).getTotalRemainLength() <= updates.get(i - 1).getTotalRemainLength());
        }

        // Once navigation stops, positions only move the marker.
        manager.stop();
        int matched = updates.size();
        f.midaza.updateLocation(F01, false, X0 + 30, Y0 + 20);
        f.advance(1500);
        assertEquals(matched, updates.size());
        assertAt(30, 20, marker().getGeoCoordinate());

        // On a route across floors, a position on F2 is matched to a part on F2 only: the corridor
        // y = 20, 13 m from the end.
        route(16, 15, F01, 3, 21, F02);
        updates.clear();
        manager.start(false, 0, 0);
        manager.updatePosition(F02, X0 + 15, Y0 + 19, 90);
        until(() -> updates.size() == 1);
        NaviInfo upstairs = updates.get(0);
        assertEquals(F02, upstairs.getFloorId());
        assertEquals(11, upstairs.getAdsorbPart().getIndex());
        assertEquals(Arrays.asList(15.0, 20.0, 1.0, 13.0), Arrays.asList(upstairs.getOnLineX() - X0,
                upstairs.getOnLineY() - Y0, upstairs.getDistance(), upstairs.getTotalRemainLength()));
    }
}
