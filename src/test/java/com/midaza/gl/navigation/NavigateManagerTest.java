/*
 * Drives an online route manager from NavigateFactory against a local MapServiceStub server that
 * setUp points MapEngine at, and checks the parsed route parts, the per-floor route lines, the
 * failure codes and a mock walk driven by Robolectric's clock. The manager helper installs
 * listeners that append request results, updates, mock points and pause/resume events to shared
 * synchronized lists. It also feeds every mock point back through updatePosition. Tests call route
 * or manager before touching the manager field, and tearDown destroys the manager before the
 * server stops. Coordinates are written as offsets from X0, Y0 and turned back into offsets for
 * comparison.
 */
package com.midaza.gl.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.HandlerThread;
import android.os.Looper;

import com.midaza.gl.MapEngine;
import com.midaza.gl.model.Feature;
import com.midaza.gl.model.FeatureCollection;
import com.midaza.gl.navigation.entity.ActionState;
import com.midaza.gl.navigation.entity.NaviInfo;
import com.midaza.gl.navigation.entity.NodeInfo;
import com.midaza.gl.navigation.entity.PartInfo;
import com.midaza.gl.navigation.exception.NavigateException;
import com.midaza.gl.navigation.listener.OnNavigateRequestListener;
import com.midaza.gl.navigation.listener.OnNavigateUpdateListener;
import com.midaza.gl.stub.MapServiceStub;
import com.vividsolutions.jts.geom.Coordinate;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Route requests, mock walk and live guidance through NavigateFactory's manager against the route
 * stand-in. Room centres: Cafe Aroma (10,31) and City Pharmacy (50,31) on F1, Tea Cafe (10,31) on
 * F2, as offsets from (12956000, 4852000).
 */
@RunWith(RobolectricTestRunner.class)
public class NavigateManagerTest {

    /**
     * Given both to the stub server and to MapEngine; requestFailuresAnswerOnceWithTheirCode
     * starts a server on another key to get a refused request.
     */
    private static final String KEY = "test-key";
    private static final String F1 = "B00001F01";
    private static final String F2 = "B00001F02";
    /**
     * Origin added to every requested coordinate and subtracted from every returned one, so
     * expected points read as small offsets such as (10,31).
     */
    private static final double X0 = 12956000;
    private static final double Y0 = 4852000;

    private MapServiceStub stub;
    /**
     * Replaced by manager(), which destroys the previous one first, and destroyed again in
     * tearDown.
     */
    private INavigateManager manager;
    /** Request results ("ok" or the failure code), then walk events, in arrival order. */
    private final List<Object> results = Collections.synchronizedList(new ArrayList<>());
    /**
     * Points in the order the mock walk reports them; each is also fed back as the live position.
     */
    private final List<NodeInfo> mockPoints = Collections.synchronizedList(new ArrayList<>());
    private final List<NaviInfo> updates = Collections.synchronizedList(new ArrayList<>());
    /**
     * Holds "pause" and "resume" entries, so the order of the callbacks can be compared as one
     * list.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() throws Exception {
        // The server must be started before its base URL is read and handed to setServiceHost.
        stub = new MapServiceStub(KEY).start();
        MapEngine.start(RuntimeEnvironment.getApplication(), KEY);
        MapEngine.setServiceHost(stub.getBaseUrl());
    }

    @After
    public void tearDown() {
        if (manager != null) manager.destroy();
        // The host is reset before the server it names is stopped.
        MapEngine.setServiceHost(null);
        stub.stop();
    }

    /** A manager of the given type whose request results land in results. */
    private INavigateManager manager(INavigateManager.Type type) {
        // Destroying the old manager first keeps one manager and one set of listeners alive when a
        // test builds several, as the loop over every Type does.
        if (manager != null) manager.destroy();
        manager = NavigateFactory.createNavigateManager(KEY, type);
        manager.setNavigateRequestListener(new OnNavigateRequestListener() {
            @Override public void onRequestSucceed() { results.add("ok"); }
            @Override public void onRequestFailed(NavigateException e) { results.add(e.getCode()); }
        });
        manager.addNavigateUpdateListener(new OnNavigateUpdateListener() {
            @Override public void onNavigateUpdate(NaviInfo info) { updates.add(info); }
            // As Midaza does, each mock position is fed back as the walker's position (heading east).
            @Override public void onMockPosition(NodeInfo node) {
                mockPoints.add(node);
                // Heading 90 matches the eastward corridor the walk follows.
                manager.updatePosition(node.getFloorId(), node.getX(), node.getY(), 90);
            }
            @Override public void onPauseNavi() { events.add("pause"); }
            @Override public void onResumeNavi() { events.add("resume"); }
        });
        return manager;
    }

    /** Requests a route between offsets from (X0, Y0) and waits for its answer. */
    private INavigateManager route(double sx, double sy, String sFloor, double ex, double ey, String eFloor) {
        // For example, (10, 31) on F1 is sent as (12956010, 4852031).
        manager(INavigateManager.Type.OnLine).requestRoute(X0 + sx, Y0 + sy, sFloor, X0 + ex, Y0 + ey, eFloor);
        waitFor(() -> !results.isEmpty());
        // Exactly one success is required, so a failure or a second callback fails the test.
        assertEquals(Collections.singletonList("ok"), results);
        return manager;
    }

    private static void waitFor(BooleanSupplier done) {
        // The limit is ten seconds of real time; each round idles the loopers and then sleeps 10
        // ms.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("no answer in time");
            settle(10);
        }
    }

    /** Runs what is due on the main looper and on the navigation threads, then waits realMs. */
    private static void settle(long realMs) {
        // The main looper is idled both before and after the navigation threads, so work passed in
        // either direction runs in one call.
        shadowOf(Looper.getMainLooper()).idle();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Only started threads named NaviThread that already have a looper are idled; a
            // HandlerThread whose looper is still null has nothing to run yet.
            if (t instanceof HandlerThread && "NaviThread".equals(t.getName()) && t.isAlive()
                    && ((HandlerThread) t).getLooper() != null) {
                shadowOf(((HandlerThread) t).getLooper()).idle();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(realMs);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Moves the clock on by ms, so delayed navigation messages fire. */
    private static void tick(long ms) {
        // Advancing the paused main looper moves the clock the loopers share, so delayed messages
        // on the navigation threads become due; the two settles then run them and anything they
        // post back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        settle(0);
        settle(0);
    }

    private static double[] xy(Coordinate c) {
        // For example, (12956010, 4852022) becomes {10, 22}.
        return new double[]{c.x - X0, c.y - Y0};
    }

    private static void assertParts(List<PartInfo> parts, float[] angles, double[] lengths, ActionState[] actions) {
        assertEquals(angles.length, parts.size());
        double after = 0;
        // Parts are walked from last to first so that after holds the summed lengths of the later
        // parts: with lengths ending 11, 2, 2, the last part expects distance 0, the one before 2
        // and the one before that 4.
        for (int i = parts.size() - 1; i >= 0; i--) {
            PartInfo part = parts.get(i);
            assertEquals("angle " + i, angles[i], part.getAngle(), 1e-3);
            assertEquals("length " + i, lengths[i], part.getLength(), 1e-6);
            assertEquals("distance after " + i, after, part.getDistance(), 1e-6);
            assertEquals("action " + i, actions[i], part.getNextAction());
            after += lengths[i];
        }
    }

    @Test
    public void routeOnOneFloor() {
        // Part lengths sum to 2+5+15+7+11+2+2 = 44, the first total the mock walk reports over the
        // same route.
        route(10, 31, F1, 50, 31, F1);

        // Door of Cafe Aroma, along the corridor y=20 to the door of City Pharmacy.
        assertParts(manager.getAllPartInfo(),
                new float[]{180, 90, 90, 90, 90, 90, 0},
                new double[]{2, 5, 15, 7, 11, 2, 2},
                new ActionState[]{ActionState.ACTION_TURN_LEFT, ActionState.ACTION_STRAIGHT, ActionState.ACTION_STRAIGHT,
                        ActionState.ACTION_STRAIGHT, ActionState.ACTION_STRAIGHT, ActionState.ACTION_TURN_LEFT,
                        ActionState.ACTION_ARRIVE});
        assertEquals(Collections.singletonList(F1), manager.getAllFloorId());
        FeatureCollection line = manager.getRouteByFloorId(F1);
        assertEquals(1, line.getFeatures().size());
        Coordinate[] c = line.getFeatures().get(0).getGeometry().getCoordinates();
        assertEquals("LineString", line.getFeatures().get(0).getGeometry().getGeometryType());
        // The line starts at the door (10,22) below the room centre (10,31) and ends at (50,22).
        assertTrue(Arrays.equals(new double[]{10, 22}, xy(c[0])));
        assertTrue(Arrays.equals(new double[]{50, 22}, xy(c[c.length - 1])));
        // A floor the route does not touch gives null rather than an empty collection.
        assertEquals(null, manager.getRouteByFloorId(F2));
    }

    @Test
    public void routeAcrossFloorsTakesTheStairs() {
        route(10, 31, F1, 10, 31, F2);

        List<PartInfo> parts = manager.getAllPartInfo();
        assertParts(parts,
                new float[]{180, 90, 90, 90, 90, 180, 180, 0, 0, 270, 270, 270, 270, 0},
                new double[]{2, 5, 15, 7, 11, 2, 9, 9, 2, 11, 7, 15, 5, 2},
                new ActionState[]{ActionState.ACTION_TURN_LEFT, ActionState.ACTION_STRAIGHT, ActionState.ACTION_STRAIGHT,
                        ActionState.ACTION_STRAIGHT, ActionState.ACTION_TURN_RIGHT, ActionState.ACTION_STRAIGHT,
                        ActionState.ACTION_UPSTAIRS, ActionState.ACTION_STRAIGHT, ActionState.ACTION_TURN_LEFT,
                        ActionState.ACTION_STRAIGHT, ActionState.ACTION_STRAIGHT, ActionState.ACTION_STRAIGHT,
                        ActionState.ACTION_TURN_RIGHT, ActionState.ACTION_ARRIVE});
        // The stairs' category ends the last F1 part and starts the first F2 part; floor numbers from altitude.
        assertEquals(22004000, parts.get(6).getEndCategoryId());
        assertEquals(22004000, parts.get(7).getStartCategoryId());
        // Floor heights are 1 on F1 and 2 on F2, one each side of the stairs.
        assertEquals(1, parts.get(6).getFloorHeight());
        assertEquals(2, parts.get(7).getFloorHeight());
        assertEquals(Arrays.asList(F1, F2), manager.getAllFloorId());
        for (String floor : manager.getAllFloorId()) {
            List<Feature> features = manager.getRouteByFloorId(floor).getFeatures();
            assertEquals(1, features.size());
            Coordinate[] c = features.get(0).getGeometry().getCoordinates();
            // Each floor's line ends or starts at the stairs (48,9).
            double[] stairs = floor.equals(F1) ? xy(c[c.length - 1]) : xy(c[0]);
            assertTrue(floor, Arrays.equals(new double[]{48, 9}, stairs));
        }
    }

    @Test
    public void requestFailuresAnswerOnceWithTheirCode() throws Exception {
        // An empty start floor gives code 1 and a null end floor gives code 2, checked for every
        // Type.
        for (INavigateManager.Type type : INavigateManager.Type.values()) {
            results.clear();
            manager(type).requestRoute(X0 + 10, Y0 + 31, "", X0 + 50, Y0 + 31, F1);
            manager.requestRoute(X0 + 10, Y0 + 31, F1, X0 + 50, Y0 + 31, null);
            // The parameter check answers on the caller's thread, for the Local planner as well.
            assertEquals(type.name(), Arrays.asList(1, 2), results);
            // Nothing is sent for them, so no answer follows.
            settle(300);
            settle(0);
            assertEquals(type.name(), Arrays.asList(1, 2), results);
        }
        // A key the service refuses (401) is answered as an unknown error.
        stub.stop();
        // This server expects a different key from the one the manager sends, so it refuses the
        // request.
        stub = new MapServiceStub("other-key").start();
        MapEngine.setServiceHost(stub.getBaseUrl());
        results.clear();
        manager(INavigateManager.Type.OnLine).requestRoute(X0 + 10, Y0 + 31, F1, X0 + 50, Y0 + 31, F1);
        waitFor(() -> !results.isEmpty());
        assertEquals(Collections.singletonList(NavigateException.UNKNOWN_ERROR), results);
    }

    @Test
    public void mockWalkGivesRemainingLengthsAndTips() {
        route(10, 31, F1, 50, 31, F1);
        // The points below advance 5 m at a time, one every 100 ms tick.
        manager.start(true, 5, 100);
        assertTrue(manager.isNavigating());
        // At most 30 ticks, stopping once 12 updates have come.
        for (int i = 0; i < 30 && updates.size() < 12; i++) {
            tick(100);
        }

        // Points advance 5 m along each part and snap to each part's end: 30 is followed by 37,
        // the end of the 7 m part, then 42 and 48. The last 2 m part is walked in 1 m steps.
        double[][] expectedPoints = {{10, 22}, {10, 20}, {15, 20}, {20, 20}, {25, 20}, {30, 20}, {37, 20},
                {42, 20}, {48, 20}, {50, 20}, {50, 21}, {50, 22}};
        assertEquals(expectedPoints.length, mockPoints.size());
        for (int i = 0; i < expectedPoints.length; i++) {
            assertTrue("point " + i, Arrays.equals(expectedPoints[i],
                    new double[]{mockPoints.get(i).getX() - X0, mockPoints.get(i).getY() - Y0}));
        }
        // Each total is 44 less the distance walked: (15,20) is 2+5 = 7 m along, so 37 remain.
        double[] totals = {44, 42, 37, 32, 27, 22, 15, 10, 4, 2, 1, 0};
        String[] tips = {"直行2米后左转", "直行5米后直行", "直行15米后直行", "直行10米后直行", "直行5米后直行", "直行7米后直行",
                "直行11米后直行", "直行6米后直行", "直行2米后左转", "直行0米后左转", "直行1米后到达终点", "直行0米后到达终点"};
        assertEquals(totals.length, updates.size());
        for (int i = 0; i < totals.length; i++) {
            assertEquals("total " + i, totals[i], updates.get(i).getTotalRemainLength(), 1e-6);
            assertEquals(tips[i], updates.get(i).getNaviTip());
        }
    }

    @Test
    public void pauseResumeAndStopTheMockWalk() {
        route(10, 31, F1, 10, 31, F2);
        manager.start(true, 5, 100);
        settle(0);
        tick(100);
        tick(100);
        // The first point comes at once, then one per tick: 3 after two ticks.
        assertEquals(3, mockPoints.size());

        // A resume within one interval of the pause keeps a single walk going, one point per interval.
        manager.pause(false, 0);
        assertTrue(manager.isPause());
        tick(50);
        // No point comes while paused.
        assertEquals(3, mockPoints.size());
        manager.resume();
        settle(0);
        tick(100);
        tick(100);
        tick(100);
        // Resuming emits a point at once and one per tick afterwards, so 3 grows to 7 over the
        // settle and three ticks.
        assertEquals(7, mockPoints.size());

        // An automatic resume comes after the delay (at least 3 s), once.
        manager.pause(false, 0);
        manager.resume();
        // This pause resumes on its own after 3000 ms: still paused after two ticks of 1000 ms,
        // resumed after the third.
        manager.pause(true, 3000);
        tick(1000);
        tick(1000);
        assertTrue(manager.isPause());
        tick(1000);
        assertFalse(manager.isPause());
        // Three pairs, so the automatic resume fired only once.
        assertEquals(Arrays.asList("pause", "resume", "pause", "resume", "pause", "resume"), events);

        // The walk switches to F2 at the stairs; stop ends it there.
        for (int i = 0; i < 30 && !F2.equals(mockPoints.get(mockPoints.size() - 1).getFloorId()); i++) {
            tick(100);
        }
        NodeInfo first = mockPoints.get(mockPoints.size() - 1);
        assertEquals(F2, first.getFloorId());
        // The first F2 point is the stairs (48,9) again, the start node repeated on the new floor.
        assertTrue(Arrays.equals(new double[]{48, 9}, new double[]{first.getX() - X0, first.getY() - Y0}));
        manager.stop();
        int walked = mockPoints.size();
        tick(500);
        // The count stays the same 500 ms after stop, so no point is emitted after it.
        assertEquals(walked, mockPoints.size());
        assertFalse(manager.isNavigating());
    }
}
