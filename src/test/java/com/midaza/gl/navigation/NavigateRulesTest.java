package com.midaza.gl.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.midaza.gl.MapEngine;
import com.midaza.gl.navigation.entity.ActionState;
import com.midaza.gl.navigation.entity.NodeInfo;
import com.midaza.gl.navigation.entity.PartInfo;
import com.midaza.gl.navigation.exception.NavigateException;
import com.midaza.gl.navigation.listener.OnNavigateRequestListener;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Rules the route and the mock walk rest on: the next action from the heading change, the length
 * still to go after each part, the parser's error codes, and mock points every step with the end
 * node kept.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigateRulesTest {

    private static final String KEY = "test-key";

    /** Serves body on /navi of a local server and returns what the manager heard. */
    private static List<Object> answer(String body, INavigateManager manager) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/navi", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        final List<Object> results = Collections.synchronizedList(new ArrayList<>());
        try {
            MapEngine.setServiceHost("http://127.0.0.1:" + server.getAddress().getPort());
            manager.setNavigateRequestListener(new OnNavigateRequestListener() {
                @Override public void onRequestSucceed() { results.add("ok"); }
                @Override public void onRequestFailed(NavigateException e) { results.add(e.getCode()); }
            });
            manager.requestRoute(1, 1, "F1", 2, 2, "F0");
            long end = System.currentTimeMillis() + 10000;
            while (results.isEmpty() && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
        } finally {
            MapEngine.setServiceHost(null);
            server.stop(0);
        }
        return results;
    }

    private static String feature(String type, String coordinates, String floor, double altitude) {
        return "{\"type\":\"Feature\",\"geometry\":{\"type\":\"" + type + "\",\"coordinates\":" + coordinates
                + "},\"properties\":{\"floor\":\"" + floor + "\",\"altitude\":\"" + altitude + "\"}}";
    }

    @Test
    public void nextActionFollowsTheHeadingChange() throws Exception {
        // Parts 10 m long with these headings (clockwise from north); the last F1 part is followed
        // by one on the floor below. Changes: 3, 47, 90, 120, -182 (=178), 250 (=-110), -90, -30.
        double[] headings = {0, 3, 50, 140, 260, 78, 328, 238, 208};
        ActionState[] expected = {ActionState.ACTION_STRAIGHT, ActionState.ACTION_FRONT_RIGHT,
                ActionState.ACTION_TURN_RIGHT, ActionState.ACTION_BACK_RIGHT, ActionState.ACTION_TURN_BACK,
                ActionState.ACTION_BACK_LEFT, ActionState.ACTION_TURN_LEFT, ActionState.ACTION_FRONT_LEFT,
                ActionState.ACTION_DOWNSTAIRS, ActionState.ACTION_ARRIVE};
        StringBuilder body = new StringBuilder("{\"type\":\"FeatureCollection\",\"features\":[");
        double x = 12956000;
        double y = 4852000;
        for (double heading : headings) {
            double nx = x + 10 * Math.sin(Math.toRadians(heading));
            double ny = y + 10 * Math.cos(Math.toRadians(heading));
            body.append(feature("LineString", "[[" + x + "," + y + "],[" + nx + "," + ny + "]]", "F1", 0)).append(',');
            x = nx;
            y = ny;
        }
        body.append(feature("LineString", "[[" + x + "," + y + "],[" + x + "," + (y - 10) + "]]", "F0", -5)).append("]}");

        INavigateManager manager = NavigateFactory.createNavigateManager(KEY);
        assertEquals(Collections.singletonList("ok"), answer(body.toString(), manager));
        List<PartInfo> parts = manager.getAllPartInfo();
        assertEquals(expected.length, parts.size());
        for (int i = 0; i < parts.size(); i++) {
            assertEquals("part " + i, expected[i], parts.get(i).getNextAction());
            // The length still to go after the part.
            assertEquals("part " + i, 10.0 * (parts.size() - 1 - i), parts.get(i).getDistance(), 1e-6);
        }
        assertEquals(-1, parts.get(parts.size() - 1).getFloorHeight());

        // Bodies the parser refuses: no route parts (5), not JSON (6), a part that is not a line (7).
        String[] bodies = {"{\"features\":[]}", "no route",
                "{\"features\":[" + feature("Point", "[1,1]", "F1", 0) + "]}"};
        for (int i = 0; i < bodies.length; i++) {
            manager = NavigateFactory.createNavigateManager(KEY);
            assertEquals(bodies[i], Collections.singletonList(5 + i), answer(bodies[i], manager));
            manager.destroy();
        }
    }

    private static PartInfo part(String floor, double sx, double sy, double ex, double ey) {
        PartInfo part = new PartInfo();
        part.setFloorId(floor);
        part.setStartNode(new NodeInfo(floor, sx, sy));
        part.setEndNode(new NodeInfo(floor, ex, ey));
        return part;
    }

    private static List<String> points(List<NodeInfo> nodes) {
        List<String> result = new ArrayList<>();
        for (NodeInfo node : nodes) {
            result.add(node.getFloorId() + " " + Math.round(node.getX() * 10) / 10.0 + "," + Math.round(node.getY() * 10) / 10.0);
        }
        return result;
    }

    @Test
    public void mockPointsEveryStepKeepTheEndNode() {
        // South 7, west 7, a 3-4-5 diagonal north-east on F1, then 2 north on F2.
        List<PartInfo> parts = Arrays.asList(part("F1", 0, 0, 0, -7), part("F1", 0, -7, -7, -7),
                part("F1", -7, -7, -4, -3), part("F2", -4, -3, -4, -1));
        List<String> common = Arrays.asList("F1 0.0,0.0", "F1 0.0,-3.0", "F1 0.0,-7.0", "F1 -3.0,-7.0", "F1 -7.0,-7.0",
                "F1 -4.0,-3.0", "F2 -4.0,-3.0");

        // A point nearer than one step to a part's end gives way to the end node; the start node
        // comes again on a new floor. The walk's last part uses its own 1 m step.
        List<String> walk = new ArrayList<>(common);
        walk.addAll(Arrays.asList("F2 -4.0,-2.0", "F2 -4.0,-1.0"));
        assertEquals(walk, points(NavigateFactory.divideRouteWithEnd(3, parts, true, 1.0)));

        List<String> sameStep = new ArrayList<>(common);
        sameStep.add("F2 -4.0,-1.0");
        assertEquals(sameStep, points(NavigateFactory.divideRoute(3, parts)));
        // A step of 0 counts as 1 m.
        assertEquals(points(NavigateFactory.divideRoute(1, parts)), points(NavigateFactory.divideRoute(0, parts)));
    }
}
