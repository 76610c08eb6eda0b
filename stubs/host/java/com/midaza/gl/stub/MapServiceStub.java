package com.midaza.gl.stub;

/*
 * Stand-in for the map and route service (stubs/, not part of the SDK).
 *
 * The SDK talks to an outside service (apisdk / search / routeapi hosts) that cannot be had here.
 * This is a small HTTP server on 127.0.0.1 and a free port, started in-process by the tests and the
 * example, which answers the same requests from the data files under mapservice/ on the classpath
 * (stubs/host/resources/mapservice):
 *
 *   GET  /floor/bybuilding/{buildingId}   floors.json entries of that building (unknown: [])
 *   GET  /floor/bymap/{mapId}             floors.json entries of that map (unknown: [])
 *   GET  /geojson/{floorId}               graph/{floorId}.json, the floor's planar graph (unknown: 404)
 *   POST /poi {"bdId","keyword"}          features of the building's floors whose display contains keyword
 *   GET  /navi?from_x&from_y&from_floor&to_x&to_y&to_floor
 *                                         Dijkstra over roads.json; no path: 500
 *
 * The GET requests must carry the APPKEY header the server was started with, else 401. Point the
 * SDK at it with MapEngine.setServiceHost(server.getBaseUrl()).
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

public class MapServiceStub {

    private static final String DATA_DIR = "/mapservice/";

    private final String appKey;
    private final JSONArray floors;
    private final Map<String, Node> nodes = new HashMap<>();
    private HttpServer server;

    /**
     * @param appKey the key GET requests must send in their APPKEY header
     */
    public MapServiceStub(String appKey) throws IOException {
        this.appKey = appKey;
        try {
            this.floors = new JSONArray(readResource("floors.json"));
            loadRoads(new JSONObject(readResource("roads.json")));
        } catch (JSONException e) {
            throw new IOException("bad stand-in data: " + e.getMessage(), e);
        }
    }

    /**
     * Binds 127.0.0.1 on a free port and starts serving.
     */
    public MapServiceStub start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/floor/bybuilding/", new Handler() {
            @Override
            void handle(HttpExchange exchange, String rest) throws IOException {
                if (checkKey(exchange)) {
                    send(exchange, 200, floorsWhere("buildingId", rest).toString());
                }
            }
        });
        server.createContext("/floor/bymap/", new Handler() {
            @Override
            void handle(HttpExchange exchange, String rest) throws IOException {
                if (checkKey(exchange)) {
                    send(exchange, 200, floorsWhere("mapId", rest).toString());
                }
            }
        });
        server.createContext("/geojson/", new Handler() {
            @Override
            void handle(HttpExchange exchange, String rest) throws IOException {
                if (checkKey(exchange)) {
                    String graph = readGraph(rest);
                    if (graph == null) {
                        send(exchange, 404, message("no planar graph for floor " + rest));
                    } else {
                        send(exchange, 200, graph);
                    }
                }
            }
        });
        server.createContext("/poi", new Handler() {
            @Override
            void handle(HttpExchange exchange, String rest) throws IOException {
                if (!"POST".equals(exchange.getRequestMethod())) {
                    send(exchange, 405, message("POST only"));
                    return;
                }
                try {
                    JSONObject request = new JSONObject(readAll(exchange.getRequestBody()));
                    send(exchange, 200, searchPoi(request.optString("bdId"), request.optString("keyword")).toString());
                } catch (JSONException e) {
                    send(exchange, 400, message("bad request body: " + e.getMessage()));
                }
            }
        });
        server.createContext("/navi", new Handler() {
            @Override
            void handle(HttpExchange exchange, String rest) throws IOException {
                if (checkKey(exchange)) {
                    navigate(exchange);
                }
            }
        });
        server.start();
        return this;
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * Scheme, host and port to hand to MapEngine.setServiceHost.
     */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    // ---------------------------------------------------------------- floors and planar graphs

    private JSONArray floorsWhere(String key, String value) {
        JSONArray result = new JSONArray();
        for (int i = 0; i < floors.length(); i++) {
            JSONObject floor = floors.optJSONObject(i);
            if (floor != null && value.equals(floor.optString(key))) {
                result.put(floor);
            }
        }
        return result;
    }

    /**
     * The graph file of a floor, or null if there is none. Ids are letters, digits, '_' and '-'
     * only, so no other file can be named.
     */
    private String readGraph(String floorId) throws IOException {
        if (!floorId.matches("[A-Za-z0-9_-]+")) {
            return null;
        }
        InputStream in = MapServiceStub.class.getResourceAsStream(DATA_DIR + "graph/" + floorId + ".json");
        if (in == null) {
            return null;
        }
        try {
            return readAll(in);
        } finally {
            in.close();
        }
    }

    // ---------------------------------------------------------------- POI search

    /**
     * Every feature, on every listed floor of the building, whose display contains the keyword, as
     * a flat object: shape (the geometry), featureId, categoryId, flId and the other properties.
     */
    private JSONArray searchPoi(String buildingId, String keyword) throws IOException, JSONException {
        JSONArray result = new JSONArray();
        JSONArray buildingFloors = floorsWhere("buildingId", buildingId);
        for (int i = 0; i < buildingFloors.length(); i++) {
            String floorId = buildingFloors.getJSONObject(i).getString("floorId");
            String text = readGraph(floorId);
            if (text == null) {
                continue;
            }
            JSONObject graph = new JSONObject(text);
            JSONArray layers = graph.names();
            for (int l = 0; layers != null && l < layers.length(); l++) {
                JSONArray features = graph.getJSONObject(layers.getString(l)).optJSONArray("features");
                for (int f = 0; features != null && f < features.length(); f++) {
                    JSONObject feature = features.getJSONObject(f);
                    JSONObject properties = feature.optJSONObject("properties");
                    if (properties == null || !properties.optString("display").contains(keyword)) {
                        continue;
                    }
                    JSONObject poi = new JSONObject();
                    JSONArray keys = properties.names();
                    for (int k = 0; keys != null && k < keys.length(); k++) {
                        String key = keys.getString(k);
                        if (!"id".equals(key) && !"categoryid".equals(key)) {
                            poi.put(key, properties.get(key));
                        }
                    }
                    poi.put("featureId", properties.optString("id"));
                    poi.put("categoryId", properties.optString("categoryid"));
                    poi.put("flId", floorId);
                    poi.put("shape", feature.getJSONObject("geometry"));
                    result.put(poi);
                }
            }
        }
        return result;
    }

    // ---------------------------------------------------------------- route

    private static class Node {
        final String id;
        final String floor;
        final double x;
        final double y;
        final String category;
        final List<Node> neighbours = new ArrayList<>();
        final List<Double> weights = new ArrayList<>();

        Node(String id, String floor, double x, double y, String category) {
            this.id = id;
            this.floor = floor;
            this.x = x;
            this.y = y;
            this.category = category;
        }

        void link(Node other, double weight) {
            neighbours.add(other);
            weights.add(weight);
            other.neighbours.add(this);
            other.weights.add(weight);
        }

        double distance(double px, double py) {
            return Math.hypot(x - px, y - py);
        }
    }

    /**
     * Nodes with their floor, edges within a floor (weighted by length) and links between floors
     * (stairs and lifts, with their own weight).
     */
    private void loadRoads(JSONObject roads) throws JSONException {
        JSONArray nodeArray = roads.getJSONArray("nodes");
        for (int i = 0; i < nodeArray.length(); i++) {
            JSONObject n = nodeArray.getJSONObject(i);
            nodes.put(n.getString("id"), new Node(n.getString("id"), n.getString("floor"),
                    n.getDouble("x"), n.getDouble("y"), n.has("category") ? n.getString("category") : null));
        }
        JSONArray edges = roads.getJSONArray("edges");
        for (int i = 0; i < edges.length(); i++) {
            Node a = node(edges.getJSONArray(i).getString(0));
            Node b = node(edges.getJSONArray(i).getString(1));
            a.link(b, a.distance(b.x, b.y));
        }
        JSONArray links = roads.getJSONArray("links");
        for (int i = 0; i < links.length(); i++) {
            JSONObject link = links.getJSONObject(i);
            node(link.getString("from")).link(node(link.getString("to")), link.getDouble("weight"));
        }
    }

    private Node node(String id) throws JSONException {
        Node node = nodes.get(id);
        if (node == null) {
            throw new JSONException("unknown road node " + id);
        }
        return node;
    }

    private Node nearest(String floorId, double x, double y) {
        Node best = null;
        for (Node node : nodes.values()) {
            if (node.floor.equals(floorId) && (best == null || node.distance(x, y) < best.distance(x, y))) {
                best = node;
            }
        }
        return best;
    }

    /**
     * Shortest path from start to end, both included, or null if end cannot be reached.
     */
    private List<Node> shortestPath(Node start, Node end) {
        final Map<Node, Double> cost = new HashMap<>();
        Map<Node, Node> previous = new HashMap<>();
        PriorityQueue<Object[]> queue = new PriorityQueue<>(16, (a, b) -> Double.compare((Double) a[1], (Double) b[1]));
        cost.put(start, 0.0);
        queue.add(new Object[]{start, 0.0});
        while (!queue.isEmpty()) {
            Object[] entry = queue.poll();
            Node node = (Node) entry[0];
            double nodeCost = (Double) entry[1];
            if (nodeCost > cost.get(node)) {
                continue;
            }
            if (node == end) {
                break;
            }
            for (int i = 0; i < node.neighbours.size(); i++) {
                Node next = node.neighbours.get(i);
                double nextCost = nodeCost + node.weights.get(i);
                Double known = cost.get(next);
                if (known == null || nextCost < known) {
                    cost.put(next, nextCost);
                    previous.put(next, node);
                    queue.add(new Object[]{next, nextCost});
                }
            }
        }
        if (!cost.containsKey(end)) {
            return null;
        }
        List<Node> path = new ArrayList<>();
        for (Node node = end; node != null; node = previous.get(node)) {
            path.add(node);
        }
        Collections.reverse(path);
        return path;
    }

    /**
     * Each road edge walked on one floor becomes one two-point LineString part, in walking order;
     * links between floors give no part of their own. A part that starts the route or a new floor
     * carries the category of its start node (the stairs or lift arrived by), any other part that
     * of its end node, as the SDK reads them.
     */
    private void navigate(HttpExchange exchange) throws IOException {
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        double fromX;
        double fromY;
        double toX;
        double toY;
        try {
            fromX = Double.parseDouble(query.get("from_x"));
            fromY = Double.parseDouble(query.get("from_y"));
            toX = Double.parseDouble(query.get("to_x"));
            toY = Double.parseDouble(query.get("to_y"));
        } catch (RuntimeException e) {
            send(exchange, 400, message("from_x, from_y, to_x and to_y must be numbers"));
            return;
        }
        Node start = nearest(String.valueOf(query.get("from_floor")), fromX, fromY);
        Node end = nearest(String.valueOf(query.get("to_floor")), toX, toY);
        List<Node> path = start == null || end == null ? null : shortestPath(start, end);
        try {
            JSONArray features = new JSONArray();
            String previousFloor = null;
            for (int i = 0; path != null && i + 1 < path.size(); i++) {
                Node a = path.get(i);
                Node b = path.get(i + 1);
                if (!a.floor.equals(b.floor)) {
                    continue;
                }
                JSONObject properties = new JSONObject();
                properties.put("floor", a.floor);
                properties.put("altitude", altitude(a.floor));
                String category = a.floor.equals(previousFloor) ? b.category : a.category;
                if (category != null) {
                    properties.put("category", category);
                }
                JSONObject geometry = new JSONObject();
                geometry.put("type", "LineString");
                geometry.put("coordinates", new JSONArray()
                        .put(new JSONArray().put(a.x).put(a.y))
                        .put(new JSONArray().put(b.x).put(b.y)));
                JSONObject feature = new JSONObject();
                feature.put("type", "Feature");
                feature.put("geometry", geometry);
                feature.put("properties", properties);
                features.put(feature);
                previousFloor = a.floor;
            }
            if (features.length() == 0) {
                send(exchange, 500, message("no path"));
                return;
            }
            send(exchange, 200, new JSONObject().put("type", "FeatureCollection").put("features", features).toString());
        } catch (JSONException e) {
            send(exchange, 500, message(e.getMessage()));
        }
    }

    private double altitude(String floorId) {
        JSONArray floor = floorsWhere("floorId", floorId);
        return floor.length() == 0 ? 0 : floor.optJSONObject(0).optDouble("altitude", 0);
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> result = new HashMap<>();
        if (rawQuery == null) {
            return result;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            try {
                if (eq > 0) {
                    result.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            } catch (IOException | IllegalArgumentException e) {
                // a malformed pair is left out
            }
        }
        return result;
    }

    // ---------------------------------------------------------------- HTTP plumbing

    /**
     * Hands the path below the context to handle and turns any failure into a 500.
     */
    private abstract class Handler implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            try {
                String path = exchange.getRequestURI().getPath();
                String context = exchange.getHttpContext().getPath();
                handle(exchange, URLDecoder.decode(path.substring(Math.min(context.length(), path.length())), "UTF-8"));
            } catch (Exception e) {
                send(exchange, 500, message(String.valueOf(e)));
            } finally {
                exchange.close();
            }
        }

        abstract void handle(HttpExchange exchange, String rest) throws IOException;
    }

    private boolean checkKey(HttpExchange exchange) throws IOException {
        if (appKey != null && appKey.equals(exchange.getRequestHeaders().getFirst("APPKEY"))) {
            return true;
        }
        send(exchange, 401, message("APPKEY is missing or wrong"));
        return false;
    }

    private static String message(String text) {
        return "{\"message\":" + JSONObject.quote(text) + "}";
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            out.close();
        }
    }

    private static String readResource(String name) throws IOException {
        InputStream in = MapServiceStub.class.getResourceAsStream(DATA_DIR + name);
        if (in == null) {
            throw new IOException("missing stand-in data " + DATA_DIR + name);
        }
        try {
            return readAll(in);
        } finally {
            in.close();
        }
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
