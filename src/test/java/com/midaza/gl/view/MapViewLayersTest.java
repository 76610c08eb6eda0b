/*
 * Draws floor B00001F01 over base B00001F00 in a MapView, then checks the layers it builds,
 * searches over the floor's features, room recolouring, geometry and road-network renderers, route
 * lines, logo placement, and GL work that waits for the surface. RecordingGLES20 replaces selected
 * GLES20 calls and keeps, in static fields, what the last frame drew or uploaded. Tests read those
 * fields after MapViewFixture.settle has run the GL queue. drawFloor records listener events
 * before and after the surface exists, draws the floor and then polls until both floor-change
 * events have arrived. The recorder state is static and overwritten by every frame, so it reflects
 * only the most recent frame.
 */
package com.midaza.gl.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.opengl.GLES20;
import android.view.SurfaceHolder;

import com.midaza.gl.geometry.Coordinate;
import com.midaza.gl.layer2.AreaLineLayer;
import com.midaza.gl.layer2.FeatureLayer;
import com.midaza.gl.layer2.NavigationLineLayer;
import com.midaza.gl.layer2.TextLayer;
import com.midaza.gl.model.Feature;
import com.midaza.gl.model.FeatureCollection;
import com.midaza.gl.stub.ShadowGLSurfaceView;
import com.midaza.gl.view.event.OnFloorChangeListener;
import com.midaza.gl.view.event.OnInitEvent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;
import org.robolectric.shadows.ShadowSurfaceView;

import java.lang.reflect.Field;
import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.HashMap;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A MapView (style `default`) under the GL stand-in draws floor B00001F01 over base B00001F00 of
 * the map-service stand-in; the jobs of its layers are read back through MapView and through the
 * GL calls of the last frame.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowGLSurfaceView.class, MapViewLayersTest.RecordingGLES20.class})
public class MapViewLayersTest {
    // Ids of three rooms on floor B00001F01 that the search and colour tests look up.
    static final String CAFE = "B00001F01001", BOOKS = "B00001F01002", PHARMACY = "B00001F01003";
    static final int RED = 0xFFFF0000;

    /** Keeps the GL calls of the last frame (a frame starts with glClear) that the tests read. */
    @Implements(GLES20.class)
    public static class RecordingGLES20 extends ShadowGLES20 {
        /**
         * Vertex counts of the GL_LINE_STRIP draws since the last glClear, in the order they were
         * drawn. The list is synchronized, and the arrays below are volatile, because the thread
         * issuing GL calls writes them while the test thread reads them.
         */
        static final List<Integer> lineStrips = Collections.synchronizedList(new ArrayList<Integer>());
        static volatile float[] clearColor, lastQuad, lastColors, lastUpload;

        @Implementation
        protected static void glClear(int mask) {
            // Each frame begins with glClear, so the strip counts always describe the latest frame
            // only.
            lineStrips.clear();
        }

        @Implementation
        protected static void glClearColor(float r, float g, float b, float a) {
            clearColor = new float[]{r, g, b, a};
        }

        @Implementation
        protected static void glDrawArrays(int mode, int first, int count) {
            if (mode == GLES20.GL_LINE_STRIP) lineStrips.add(count);
        }

        @Implementation
        protected static void glBufferData(int target, int size, Buffer data, int usage) {
            // size is in bytes, and dividing by 4 gives the number of floats. Uploads that are not
            // a FloatBuffer are ignored.
            if (data instanceof FloatBuffer) lastUpload = copy((FloatBuffer) data, size / 4);
        }

        @Implementation
        protected static void glBufferSubData(int target, int offset, int size, Buffer data) {
            // Partial buffer updates are where recolouring lands, so hasColour reads this array as
            // RGBA quadruples.
            lastColors = copy((FloatBuffer) data, size / 4);
        }

        @Implementation
        protected static void glVertexAttribPointer(int index, int size, int type, boolean normalized, int stride, Buffer ptr) {
            // Only float pointers starting at position 0 with a 24-byte stride are kept. The logo
            // test reads the first two of the 24 floats copied.
            if (ptr instanceof FloatBuffer && ptr.position() == 0 && stride == 24) lastQuad = copy((FloatBuffer) ptr, 24);
        }

        static float[] copy(FloatBuffer data, int n) {
            float[] out = new float[n];
            // duplicate gives the copy its own position, so reading does not move the position of
            // the buffer the renderer passed in.
            data.duplicate().get(out);
            return out;
        }
    }

    MapViewFixture f;
    MapView view;
    final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    // Snapshot of events taken before the GL surface is created, used to show that no listener
    // fires before there is a surface.
    List<String> eventsBeforeSurface;

    @Before
    public void drawFloor() throws Exception {
        f = new MapViewFixture().start();
        view = f.view;
        view.setInitEvent(new OnInitEvent() {
            @Override public void onInitializeCompleted() { events.add("init"); }
        });
        view.addOnFloorChangeListener(new OnFloorChangeListener() {
            @Override public void onFloorChangedBegin(String id) { events.add("begin " + id); }
            @Override public void onFloorChangedEnd(String id) { events.add("end " + id); }
        });
        f.settle();
        eventsBeforeSurface = new ArrayList<>(events);
        f.createSurface();
        // The first graph is the floor to show and the second is its base, both read from test
        // resources by the fixture.
        view.drawPlanarGraph(MapViewFixture.graph("B00001F01"), MapViewFixture.graph("B00001F00"));
        f.advance(600);
        // the area layer's batches are built on the task dispatcher's workers
        for (long end = System.currentTimeMillis() + 10000; !events.containsAll(Arrays.asList("begin B00001F01", "end B00001F01")) && System.currentTimeMillis() < end; ) {
            f.settle();
        }
    }

    @Test
    public void drawnFloorHasItsLayersAndSignalsTheFloorChange() {
        assertEquals(Collections.emptyList(), eventsBeforeSurface);
        // begin follows the first frame and end the area layer's load, whichever comes first
        assertEquals("init", events.get(0));
        // begin and end may arrive in either order, so they are compared as a set. The size check
        // below rules out a repeated event.
        assertEquals(new HashSet<>(Arrays.asList("begin B00001F01", "end B00001F01")), new HashSet<>(events.subList(1, events.size())));
        assertEquals(3, events.size());
        assertEquals("B00001F01", view.getCurrentFloorId());
        assertTrue(view.getLayer("frame") instanceof FeatureLayer);
        assertTrue(view.getLayer("area") instanceof FeatureLayer);
        assertTrue(view.getLayer("frameLine") instanceof AreaLineLayer);
        assertTrue(view.getLayer("areaLine") instanceof AreaLineLayer);
        assertTrue(view.getLayer("areaText") instanceof TextLayer);
        assertTrue(view.getLayer("facility") instanceof TextLayer);
        assertTrue(view.getLayer("navigationLayer") instanceof NavigationLineLayer);
    }

    @Test
    public void searchesFindTheRooms() {
        assertEquals("Book Corner", view.searchFeatureById(BOOKS).getStringProperty("display"));
        assertNull(view.searchFeatureById("B00001F01999"));
        List<Feature> pharmacy = view.searchFeature("categoryid", "13003000");
        assertEquals(1, pharmacy.size());
        assertEquals(PHARMACY, pharmacy.get(0).getId());
        // This coordinate lies inside the cafe's polygon and no other room. The one checked after
        // it matches no room.
        List<Feature> at = view.searchFeaturesByWorldCoordinate(new Coordinate(12956010, 4852030));
        assertEquals(1, at.size());
        assertEquals(CAFE, at.get(0).getId());
        assertEquals(0, view.searchFeaturesByWorldCoordinate(new Coordinate(12955000, 4852030)).size());
    }

    @Test
    public void recolourAndResetRewriteTheRoomColours() {
        HashMap<String, Integer> colors = new HashMap<>();
        colors.put(CAFE, RED);
        view.updateRendererColor(colors);
        f.settle();
        // Red appears as RGB 1, 0, 0 in the colour upload. Alpha is not compared.
        assertTrue(hasColour(RecordingGLES20.lastColors, 1, 0, 0));
        view.resetRendererColor(CAFE);
        f.settle();
        // Resetting the cafe alone removes the red and brings back the style colour.
        assertFalse(hasColour(RecordingGLES20.lastColors, 1, 0, 0));
        // the style's fillColor of the shops, #FFD8A8
        assertTrue(hasColour(RecordingGLES20.lastColors, 1, 0xD8 / 255f, 0xA8 / 255f));
        // The single-id overload takes the colour first, then the feature id.
        view.updateRendererColor(0xFF00FF00, BOOKS);
        f.settle();
        assertTrue(hasColour(RecordingGLES20.lastColors, 0, 1, 0));
        view.resetAllRendererColor();
        f.settle();
        assertFalse(hasColour(RecordingGLES20.lastColors, 0, 1, 0));
    }

    static boolean hasColour(float[] rgba, float r, float g, float b) {
        // The loop steps one RGBA colour at a time, and i + 3 < length stops before a partial
        // group at the end. Example: #FFD8A8 gives about 1, 0.847, 0.659.
        for (int i = 0; i + 3 < rgba.length; i += 4) {
            if (Math.abs(rgba[i] - r) < 1e-3 && Math.abs(rgba[i + 1] - g) < 1e-3 && Math.abs(rgba[i + 2] - b) < 1e-3) return true;
        }
        return false;
    }

    @Test
    public void geometryLayerVisibilityAndBackground() {
        view.submitPolygonRenderer(1, new Coordinate[]{new Coordinate(12956000, 4852000),
                new Coordinate(12956010, 4852000), new Coordinate(12956010, 4852010)}, RED, 2);
        view.submitCircleRenderer(2, new Coordinate(12956030, 4852020), 5, 0xFF00FF00, 2);
        f.settle();
        // The triangle is drawn as one three-vertex strip and comes first. The circle adds a
        // second strip.
        assertEquals(2, RecordingGLES20.lineStrips.size());
        assertEquals(3, (int) RecordingGLES20.lineStrips.get(0));
        view.removeGeometryRenderer(1);
        f.settle();
        // Removing id 1 leaves only the circle's strip in the next frame, and hiding GeometryLayer
        // leaves none.
        assertEquals(1, RecordingGLES20.lineStrips.size());
        view.setLayerVisibility("GeometryLayer", false);
        f.settle();
        assertEquals(0, RecordingGLES20.lineStrips.size());

        // The style's background image (bg.png) is shown, so a colour change waits until it is off.
        float[] before = RecordingGLES20.clearColor;
        view.changeBackgroundColor(0xFF336699);
        f.settle();
        // The clear colour is unchanged by the same frame in which the background colour was
        // changed.
        assertTrue(Arrays.equals(before, RecordingGLES20.clearColor));
        view.disableBackgroundImage();
        view.changeBackgroundColor(0xFF336699);
        f.settle();
        // 0xFF336699 becomes 0x33/255, 0x66/255, 0x99/255 with alpha 1.
        assertTrue(Arrays.equals(new float[]{0x33 / 255f, 0x66 / 255f, 0x99 / 255f, 1}, RecordingGLES20.clearColor));
    }

    @Test
    public void roadNetworkIsDrawnAndPicked() throws Exception {
        // The floor's road network of the map-service stand-in: nodes as points, edges as lines.
        JSONObject net = new JSONObject(new Scanner(getClass().getResourceAsStream("/mapservice/roads.json"), "UTF-8").useDelimiter("\\A").next());
        JSONArray features = new JSONArray();
        HashMap<String, JSONArray> nodes = new HashMap<>();
        for (int i = 0; i < net.getJSONArray("nodes").length(); i++) {
            JSONObject n = net.getJSONArray("nodes").getJSONObject(i);
            // Nodes on other floors are skipped and not recorded, so edges that touch them are
            // dropped below.
            if (!n.getString("floor").equals("B00001F01")) continue;
            nodes.put(n.getString("id"), new JSONArray().put(n.getDouble("x")).put(n.getDouble("y")));
            features.put(feature(n.getString("id"), "Point", nodes.get(n.getString("id"))));
        }
        for (int i = 0; i < net.getJSONArray("edges").length(); i++) {
            JSONArray e = net.getJSONArray("edges").getJSONArray(i);
            // An edge becomes a one-part MultiLineString between its two node positions, with id
            // "from>to", and is kept only when both ends are on this floor.
            if (nodes.containsKey(e.getString(0)) && nodes.containsKey(e.getString(1))) {
                features.put(feature(e.getString(0) + ">" + e.getString(1), "MultiLineString",
                        new JSONArray().put(new JSONArray().put(nodes.get(e.getString(0))).put(nodes.get(e.getString(1))))));
            }
        }
        view.submitRoadNetRenderer(FeatureCollection.fromJson(new JSONObject().put("type", "FeatureCollection").put("features", features)), 0xFFFF00FF, 10);
        f.settle();
        // Picking half a unit beside node c30 finds that node, and picking beside the c15 to c30
        // edge finds that edge. A point away from every node gives null.
        assertEquals("B00001F01-c30", view.searchRoadNetPointFeatureByWorldCoordinate(new Coordinate(12956030.5, 4852020), 2).getId());
        assertEquals("B00001F01-c15>B00001F01-c30", view.searchRoadNetLineFeatureByWorldCoordinate(new Coordinate(12956020, 4852020.5), 2).getId());
        assertNull(view.searchRoadNetPointFeatureByWorldCoordinate(new Coordinate(12956020, 4852030), 2));

        // A road of two parts draws a strip for each; a loop road keeps its point that comes again.
        view.removeAllRoadNetRenderer();
        view.submitRoadNetRenderer(collection(feature("two", "MultiLineString", new JSONArray(
                "[[[12956045,4852016],[12956045,4852030]],[[12956020,4852040],[12956035,4852040]]]"))), 0xFFFF00FF, 10);
        f.settle();
        // Each part of the MultiLineString becomes its own two-vertex strip.
        assertEquals(Arrays.asList(2, 2), RecordingGLES20.lineStrips);
        view.removeAllRoadNetRenderer();
        view.submitRoadNetRenderer(collection(feature("loop", "MultiLineString", new JSONArray(
                "[[[12956010,4852036],[12956020,4852036],[12956015,4852044],[12956010,4852036]]]"))), 0xFFFF00FF, 10);
        f.settle();
        assertEquals(Arrays.asList(4), RecordingGLES20.lineStrips);
        float[] loop = RecordingGLES20.lastUpload;
        // The upload is read as 8 floats per vertex, so vertex 3 starts at index 24. Its first two
        // values must equal vertex 0's, because the loop's repeated point is kept rather than
        // merged.
        assertTrue(loop.length >= 4 * 8);
        assertEquals(loop[0], loop[3 * 8], 0f);
        assertEquals(loop[1], loop[3 * 8 + 1], 0f);
        // Roads of different lengths are drawn in the order given.
        view.removeAllRoadNetRenderer();
        view.submitRoadNetRenderer(collection(feature("short", "MultiLineString", new JSONArray("[[[12956045,4852016],[12956045,4852030]]]")),
                feature("long", "MultiLineString", new JSONArray("[[[12956020,4852040],[12956030,4852040],[12956030,4852030]]]"))), 0xFFFF00FF, 10);
        f.settle();
        // The two-point road is drawn first and the three-point road second, matching the order
        // the features were given.
        assertEquals(Arrays.asList(2, 3), RecordingGLES20.lineStrips);
    }

    static FeatureCollection collection(JSONObject... features) throws Exception {
        return FeatureCollection.fromJson(new JSONObject().put("type", "FeatureCollection").put("features", new JSONArray(features)));
    }

    static JSONObject feature(String id, String type, JSONArray coordinates) throws Exception {
        return new JSONObject().put("type", "Feature").put("properties", new JSONObject().put("id", id))
                .put("geometry", new JSONObject().put("type", type).put("coordinates", coordinates));
    }

    @Test
    public void bentRouteLineIsAddedAndCleared() throws Exception {
        // A route as the route service gives it: through road nodes, some of them in a straight run.
        JSONArray line = new JSONArray("[[12956002,4852020],[12956010,4852020],[12956030,4852020],[12956030,4852035]]");
        view.addNavigationLineFeature(FeatureCollection.fromJson(new JSONObject().put("type", "FeatureCollection")
                .put("features", new JSONArray().put(feature("route-1", "LineString", line)))), "default");
        f.settle();
        // The route is kept as a single feature under its own id, whatever the number of its
        // points.
        assertEquals(1, view.getNavigationLineSize());
        assertEquals("route-1", view.getNavigationLineFeature(0).getId());
        view.clearAllNavigationLineFeature();
        f.settle();
        assertEquals(0, view.getNavigationLineSize());
        // a route must be a line, checked on the caller's thread
        try {
            // The Point geometry is rejected inside this call, before any settle, so the exception
            // reaches the test thread directly.
            view.addNavigationLineFeature(FeatureCollection.fromJson(new JSONObject().put("type", "FeatureCollection")
                    .put("features", new JSONArray().put(feature("p", "Point", line.getJSONArray(0))))), "default");
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void logoMovesToItsPosition() {
        view.setLogoPosition(10, 20);
        f.settle();
        float[] quad = RecordingGLES20.lastQuad;
        // The logo's x of 10 px maps to 2 * 10 / 480 - 1, about -0.958, in clip space.
        assertEquals(2 * 10f / MapViewFixture.WIDTH - 1, quad[0], 1e-6);
        // Screen y grows downward while clip y grows upward, so 20 px gives 1 - 40 / 800 = 0.95.
        assertEquals(1 - 2 * 20f / MapViewFixture.HEIGHT, quad[1], 1e-6);
    }

    /**
     * GL work asked for while the surface is gone waits for it, and goes on when the surface comes
     * back just before the work starts to wait (the worker holds at the lock until then).
     */
    @Test
    public void glWorkGoesOnWhenTheSurfaceComesBackBeforeItWaits() throws Exception {
        ShadowSurfaceView.FakeSurfaceHolder holder = f.gl().getFakeSurfaceHolder();
        // The renderer is found among the surface holder's callbacks, because the view registers
        // it there.
        MapRenderer renderer = null;
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            if (callback instanceof MapRenderer) renderer = (MapRenderer) callback;
        }
        // renderLock is private, so it is read by reflection in order to hold it from the test.
        Field lockField = MapRenderer.class.getDeclaredField("renderLock");
        lockField.setAccessible(true);
        Object lock = lockField.get(renderer);
        final AtomicBoolean ran = new AtomicBoolean();
        final MapRenderer gl = renderer;
        // runOnGlThread is called off the test thread so that the worker, not the test, is the one
        // that blocks.
        Thread worker = new Thread(() -> gl.glContext.runOnGlThread(() -> ran.set(true)));
        // A daemon thread cannot keep the JVM alive if the worker never gets out of its wait.
        worker.setDaemon(true);
        // The surface is taken away first, so the worker's GL work has no surface to run on.
        renderer.surfaceDestroyed(holder);
        // While the test holds the lock, the worker cannot get past it. The test spins until the
        // thread is BLOCKED, which pins down the moment just before the work starts to wait.
        synchronized (lock) {
            worker.start();
            while (worker.getState() != Thread.State.BLOCKED) Thread.sleep(1);
            // The surface comes back while the test still holds the lock. Java monitors are
            // reentrant, so this call can take the same lock again without deadlocking.
            renderer.surfaceCreated(holder);
        }
        // If the return of the surface was missed, the worker is still waiting after 2 s and the
        // assertion below fails with "still waiting".
        worker.join(2000);
        assertFalse("still waiting", worker.isAlive());
        // The worker has only queued the task. settle runs the GL queue so that the task actually
        // executes and sets ran.
        f.settle();
        assertTrue(ran.get());
    }
}
