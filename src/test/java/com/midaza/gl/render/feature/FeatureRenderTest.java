package com.midaza.gl.render.feature;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.os.Looper;

import com.midaza.gl.GLContext;
import com.midaza.gl.cache.TextOption;
import com.midaza.gl.geometry.triangulation.GeometryConverter;
import com.midaza.gl.layer2.AreaLineLayer;
import com.midaza.gl.layer2.FeatureLayer;
import com.midaza.gl.layer2.TextLayer;
import com.midaza.gl.model.Feature;
import com.midaza.gl.model.FeatureCollection;
import com.midaza.gl.plugin.IBitmapLoader;
import com.midaza.gl.plugin.impl.GlideBitmapLoader;
import com.midaza.gl.render.vertex.Vertex;
import com.midaza.gl.style.StyleLoader;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Scanner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;

/**
 * Floor features of the stand-in data (B00001F01, area and frame layers, style.json) built into GL
 * buffers the way MapRenderer's layers build them. The test thread is the GL thread; GLES20 keeps
 * what is uploaded to each buffer name so it can be read back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FeatureRenderTest.ShadowBuffers.class)
public class FeatureRenderTest {
    private static final int SHOP_FILL = 0xFFFFD8A8;
    // A 10 x 10 room with a 4 x 4 hole, in the floor's coordinates.
    private static final String HOLED_ROOM = "{\"type\":\"Feature\",\"properties\":{\"id\":\"%s\",\"categoryid\":\"13005000\"},"
            + "\"geometry\":{\"type\":\"Polygon\",\"coordinates\":[[[12956000,4852000],[12956010,4852000],[12956010,4852010],"
            + "[12956000,4852010],[12956000,4852000]],[[12956003,4852003],[12956003,4852007],[12956007,4852007],"
            + "[12956007,4852003],[12956003,4852003]]]}}";

    private final Queue<Runnable> glQueue = new ConcurrentLinkedQueue<>();
    private Context app;
    private GLContext gl;
    private JSONObject floor;

    @Before
    public void setUp() throws Exception {
        ShadowBuffers.data.clear();
        app = RuntimeEnvironment.getApplication();
        gl = new GLContext(app, StyleLoader.load(app, "style.json")) {
            @Override
            public void runOnGlThread(Runnable runnable) {
                glQueue.add(runnable);
            }

            @Override
            public void setDirty(boolean isDirty) {
            }
        };
        gl.resize(1080, 1920);
        gl.setTranslation(true, 12956030, 4852020);
        floor = new JSONObject(new Scanner(getClass().getResourceAsStream("/mapservice/graph/B00001F01.json"), "UTF-8")
                .useDelimiter("\\A").next());
    }

    private FeatureCollection layer(String name) throws Exception {
        return FeatureCollection.fromJson(floor.getJSONObject(name));
    }

    private FeatureCollection holedRooms(String... ids) {
        StringBuilder json = new StringBuilder("{\"type\":\"FeatureCollection\",\"features\":[");
        for (String id : ids) {
            json.append(json.charAt(json.length() - 1) == '[' ? "" : ",").append(String.format(HOLED_ROOM, id));
        }
        return FeatureCollection.fromJson(json.append("]}").toString());
    }

    /**
     * Runs what the builders post to the GL thread (and the main looper, for Glide) until done.
     */
    private void drain(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Runnable runnable = glQueue.poll();
            if (runnable != null) {
                runnable.run();
            } else {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(5);
            }
        }
    }

    private FeatureLayer build(String name, FeatureCollection features) throws InterruptedException {
        final FeatureLayer layer = new FeatureLayer(gl, name, features);
        layer.draw(gl);
        drain(() -> layer.getLoadLatch().getCount() == 0 && glQueue.isEmpty());
        return layer;
    }

    private static int triangles(BufferLayer batch) {
        assertEquals(1, batch.state.get());
        short[] indices = (short[]) ShadowBuffers.data.get(batch.indexVbo);
        assertEquals(batch.indexCount, indices.length);
        for (short index : indices) {
            assertTrue(index >= 0 && index < batch.geometry.size());
        }
        return batch.indexCount / 3;
    }

    private static int wallVertices(BufferLayer batch) {
        int walls = 0;
        for (Vertex v : batch.geometry.vertices()) {
            walls += v.nz == 0 ? 1 : 0;
        }
        return walls;
    }

    private static int countColour(BufferLayer batch, String name, int color) {
        float[] colors = (float[]) ShadowBuffers.data.get(batch.attributeVbo);
        float[] rgba = {(color >> 16 & 0xFF) / 255f, (color >> 8 & 0xFF) / 255f, (color & 0xFF) / 255f, (color >>> 24) / 255f};
        int i = 0;
        int count = 0;
        for (Vertex v : batch.geometry.vertices()) {
            if (name == null || name.equals(v.name)) {
                assertArrayEquals(rgba, new float[]{colors[i], colors[i + 1], colors[i + 2], colors[i + 3]}, 0.002f);
                count++;
            }
            i += 4;
        }
        return count;
    }

    @Test
    public void floorFeaturesBecomeFillTrianglesAndWalls() throws Exception {
        FeatureLayer area = build("area", layer("area"));
        float skew = gl.getSkewAngle();

        // Service Desk has a style of its own (height 2): 2 fill triangles at the roof, 4 wall quads.
        PolygonBatch desk = (PolygonBatch) area.findLayer("B00001F01005");
        assertEquals(2 + 4 * 2, triangles(desk));
        assertEquals(4 + 4 * 4, desk.geometry.size());
        assertEquals(16, wallVertices(desk));
        for (Vertex v : desk.geometry.vertices()) {
            assertTrue(v.z == 0 || Math.abs(v.z - 2 / skew) < 1e-6);
            assertTrue(Math.abs(v.x) < 30 / skew + 1e-4 && Math.abs(v.y) < 20 / skew + 1e-4);
        }

        // The four shops share one style (height 3) and one StrokeLayer.
        StrokeLayer shops = (StrokeLayer) area.findLayer("B00001F01001");
        assertTrue(shops.hasFeature("B00001F01004"));
        assertEquals(4 * (2 + 4 * 2), triangles(shops));
        assertEquals(3 / skew, shops.getPriority(), 1e-6);
        for (Vertex v : shops.geometry.vertices()) {
            assertTrue(Math.abs(v.x) < 30 / skew + 1e-4 && Math.abs(v.y) < 20 / skew + 1e-4);
        }

        // The frame's style is flat (height 0): fill only.
        PolygonBatch frame = (PolygonBatch) build("frame", layer("frame")).findLayer("B00001F01000");
        assertEquals(2, triangles(frame));
        assertEquals(0, wallVertices(frame));

        // Built batches draw from their buffers.
        area.draw(gl);
        assertTrue(glQueue.isEmpty());
    }

    @Test
    public void polygonWithHoleHasItsTriangulationPlusItsWalls() throws Exception {
        FeatureCollection rooms = holedRooms("H1", "H2");
        int fill = GeometryConverter.toTriangles(rooms.getFeatures().get(0).getGeometry()).size();
        assertEquals(8, fill);

        // One feature: a PolygonBatch; 4 outer and 4 inner walls, none across the floor.
        PolygonBatch single = (PolygonBatch) build("area", holedRooms("H1")).findLayer("H1");
        assertEquals(fill + 8 * 2, triangles(single));
        assertEquals(8 * 4, wallVertices(single));

        // Two features of one style: a StrokeLayer.
        StrokeLayer pair = (StrokeLayer) build("area", rooms).findLayer("H2");
        assertEquals(2 * (fill + 8 * 2), triangles(pair));
        assertEquals(2 * 8 * 4, wallVertices(pair));

        // A lift (22001000) and stairs (22004000) of one style get no walls together, as alone.
        FeatureCollection lifts = holedRooms("L1", "L2");
        lifts.getFeatures().get(0).getProperties().put("categoryid", "22001000");
        lifts.getFeatures().get(1).getProperties().put("categoryid", "22004000");
        StrokeLayer shared = (StrokeLayer) build("area", lifts).findLayer("L1");
        assertEquals(2 * fill, triangles(shared));
        assertEquals(0, wallVertices(shared));
    }

    @Test
    public void outlinesBecomeLineData() throws Exception {
        // "frameLine": one line loop per feature, 8 floats a vertex, at the style height (0).
        AreaLineLayer frameLine = new AreaLineLayer(gl, "frameLine", layer("frame"));
        frameLine.draw(gl);
        drain(() -> ShadowBuffers.data.size() == 1 && glQueue.isEmpty());
        float[] loop = (float[]) ShadowBuffers.data.values().iterator().next();
        assertEquals(4 * 8, loop.length);
        assertArrayEquals(new float[]{-30 / gl.getSkewAngle(), -20 / gl.getSkewAngle(), 0.0003f, 1},
                new float[]{loop[0], loop[1], loop[2], loop[3]}, 1e-6f);

        // A frame with a hole: one loop per ring, at the frame's outline width.
        ShadowBuffers.data.clear();
        ShadowBuffers.lineWidth = 0;
        AreaLineLayer holedFrame = new AreaLineLayer(gl, "frameLine", holedRooms("H1"));
        holedFrame.draw(gl);
        drain(() -> ShadowBuffers.data.size() == 1 && glQueue.isEmpty());
        ShadowBuffers.loops.clear();
        holedFrame.draw(gl);
        assertEquals(Arrays.asList("0+4", "4+4"), ShadowBuffers.loops);
        assertEquals(gl.getStyleManager().getPolygonStyle("frame", null).outLineWidth, ShadowBuffers.lineWidth, 0f);

        // "areaLine": GL_LINES, one batch per outline style (3 here); 4 segments a room, 8 for the holed room.
        ShadowBuffers.data.clear();
        AreaLineLayer areaLine = new AreaLineLayer(gl, "areaLine", layer("area"), holedRooms("H1"));
        areaLine.draw(gl);
        drain(() -> ShadowBuffers.data.size() == 3 * 2 && glQueue.isEmpty());
        int segments = 0;
        for (Object data : ShadowBuffers.data.values()) {
            segments += data instanceof short[] ? ((short[]) data).length / 2 : 0;
        }
        assertEquals(7 * 4 + 8, segments);
        areaLine.draw(gl);
    }

    @Test
    public void featureWithoutGeometryOrStyleIsLeftOut() throws Exception {
        // A feature without geometry gets no batch, and a hit test passes it by.
        FeatureCollection rooms = holedRooms("H1");
        Feature bare = new Feature();
        bare.setId("bare");
        rooms.addFeature(bare);
        com.midaza.gl.geometry.Coordinate inRoom = new com.midaza.gl.geometry.Coordinate(12956001, 4852001);
        List<Feature> hits = build("area", rooms).findFeaturesAt(inRoom);
        assertEquals(1, hits.size());
        assertEquals("H1", hits.get(0).getId());

        // On a context without a style the layer is empty: it draws nothing, finds nothing and releases.
        GLContext unstyled = new GLContext(app, null) {
            @Override
            public void runOnGlThread(Runnable runnable) {
                glQueue.add(runnable);
            }

            @Override
            public void setDirty(boolean isDirty) {
            }
        };
        FeatureLayer empty = new FeatureLayer(unstyled, "area", rooms);
        empty.draw(unstyled);
        assertTrue(empty.findFeaturesAt(inRoom).isEmpty());
        empty.release();
    }

    @Test
    public void recolourByIdRewritesThatFeatureOnly() throws Exception {
        FeatureLayer area = build("area", layer("area"));
        StrokeLayer shops = (StrokeLayer) area.findLayer("B00001F01001");
        PolygonBatch desk = (PolygonBatch) area.findLayer("B00001F01005");

        assertTrue(area.setFeatureColor("B00001F01002", 0xFFFF0000));
        assertEquals(4 + 16, countColour(shops, "B00001F01002", 0xFFFF0000));
        assertEquals(20, countColour(shops, "B00001F01003", SHOP_FILL));
        assertTrue(area.setFeatureColor("B00001F01005", 0x8000FF00));
        assertEquals(20, countColour(desk, null, 0x8000FF00));
        assertFalse(area.setFeatureColor("nowhere", 0xFFFF0000));
        // The recoloured batch still finds each vertex at its own index.
        int index = 0;
        for (Vertex v : new ArrayList<>(shops.geometry.vertices())) {
            assertEquals(index++, shops.geometry.add(v));
        }

        // Resetting gives the style colours back.
        area.resetAllFeatureColors();
        assertEquals(20, countColour(shops, "B00001F01002", SHOP_FILL));
        assertEquals(20, countColour(desk, null, 0xFFB8E0C8));

        // Before the build nothing is there to recolour, and nothing fails.
        assertTrue(new FeatureLayer(gl, "area", layer("area")).setFeatureColor("B00001F01005", 0xFFFF0000));
    }

    @Test
    public void modelLayerWithNothingLoadedReleases() {
        new MeshLayer().release();
    }

    @Test
    public void labelsGetTextAndUrlBitmapsThroughTheLoader() throws Exception {
        GlideBitmapLoader loader = new GlideBitmapLoader(app);
        List<TextLabel> labels = new ArrayList<>();
        // "areaText": text drawn by the loader's cache; "facility": an icon URL loaded by Glide.
        for (String name : new String[]{"areaText", "facility", "areaText"}) {
            String source = name.equals("areaText") ? "area" : "facility";
            TextLayer owner = new TextLayer(gl, loader, name, layer(source));
            Feature feature = layer(source).getFeatures().get(name.equals("areaText") ? labels.size() : 0);
            labels.add(new TextLabel(owner, gl.getStyleManager().getTextStyle(name, feature), feature));
            labels.get(labels.size() - 1).update(gl);
        }
        // The bitmaps are held until all have come, then arrive together, as a slow server answers.
        for (long end = System.currentTimeMillis() + 10000; glQueue.size() < labels.size(); Thread.sleep(5)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
        drain(glQueue::isEmpty);
        // Robolectric measures no glyphs, so the text bitmap is only its outline margin; it arrived.
        assertNotNull(labels.get(0).getBounds());
        // The 32 px icon asset comes at the 24 x 24 the style asks for: 12 px half width, 600 px a GL
        // unit, scaled by the 1080 px viewport, plus 10 px padding a side.
        assertEquals(2 * ((int) (12f / 600 * 1080) + 10), labels.get(1).getBounds().width(), 0f);
        // All are laid out and shown, those that came within 50 ms of another 50 ms later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        for (TextLabel label : labels) {
            assertTrue(label.isPinned());
        }
        loader.onDestroy();
    }

    @Test
    public void loaderHoldsTextWhilePausedAndReportsFailures() throws Exception {
        GlideBitmapLoader loader = new GlideBitmapLoader(app);
        final Map<String, Object> results = new ConcurrentHashMap<>();
        class Result implements IBitmapLoader.CallBack {
            private final String key;

            Result(String key) {
                this.key = key;
            }

            @Override
            public void onLoadSuccess(Bitmap bitmap) {
                results.put(key, bitmap == null ? "null" : bitmap);
                results.put(key + " thread", Thread.currentThread());
            }

            @Override
            public void onLoadError(Exception e) {
                results.put(key, e);
            }
        }
        loader.loadWithUrl("file:///android_asset/absent.png", 24, 24, new Result("absent"));
        drain(() -> results.containsKey("absent"));
        assertTrue(results.get("absent") instanceof IllegalArgumentException);

        loader.onPause();
        loader.loadWithText(new TextOption("Cafe Aroma", 0, 0xFF333333, true, -1, 14, 2, null), new Result("text"));
        Thread.sleep(100);
        assertFalse(results.containsKey("text"));
        loader.onResume();
        drain(() -> results.containsKey("text"));
        assertTrue(results.get("text") instanceof Bitmap);

        // Empty text gives no bitmap, delivered as null.
        loader.loadWithText(new TextOption("", 0, 0, false, 0, 14, 0, null), new Result("empty"));
        drain(() -> results.containsKey("empty"));
        assertEquals("null", results.get("empty"));

        // An icon-text load without a text option gives the icon alone.
        loader.loadIconText(null, "file:///android_asset/atm.png", false, 24, 24, new Result("icon"));
        drain(() -> results.containsKey("icon"));
        assertTrue(results.get("icon") instanceof Bitmap);

        // Destroyed, the loader ends its text thread, and a late cancelAll (a graph drawn after) fails on nothing.
        loader.onDestroy();
        Thread textThread = (Thread) results.get("text thread");
        textThread.join(2000);
        assertFalse(textThread.isAlive());
        loader.cancelAll();
    }

    /**
     * GLES20 with buffer names and the data last uploaded to each.
     */
    @Implements(GLES20.class)
    public static class ShadowBuffers extends ShadowGLES20 {
        static final Map<Integer, Object> data = new HashMap<>();
        static final List<String> loops = new ArrayList<>();
        static float lineWidth;
        private static final Map<Integer, Integer> bound = new HashMap<>();
        private static int next = 0;

        @Implementation
        protected static void glGenBuffers(int n, int[] buffers, int offset) {
            for (int i = 0; i < n; i++) {
                buffers[offset + i] = ++next;
            }
        }

        @Implementation
        protected static void glBindBuffer(int target, int buffer) {
            bound.put(target, buffer);
        }

        @Implementation
        protected static void glBufferData(int target, int size, Buffer buffer, int usage) {
            if (buffer instanceof FloatBuffer) {
                float[] floats = new float[size / 4];
                ((FloatBuffer) buffer).duplicate().position(0).get(floats);
                data.put(bound.get(target), floats);
            } else {
                short[] shorts = new short[size / 2];
                ((ShortBuffer) buffer).duplicate().position(0).get(shorts);
                data.put(bound.get(target), shorts);
            }
        }

        @Implementation
        protected static void glDrawArrays(int mode, int first, int count) {
            if (mode == GLES20.GL_LINE_LOOP) loops.add(first + "+" + count);
        }

        @Implementation
        protected static void glLineWidth(float width) {
            lineWidth = width;
        }

        @Implementation
        protected static void glBufferSubData(int target, int offset, int size, Buffer buffer) {
            FloatBuffer floats = ((FloatBuffer) buffer).duplicate().position(0);
            floats.get((float[]) data.get(bound.get(target)), offset / 4, size / 4);
        }
    }
}
