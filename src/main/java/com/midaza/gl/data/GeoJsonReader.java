/*
 * Parses GeoJSON geometry text with org.json, then walks the type tree recursively down to
 * positions, building each JTS part from the shared factory. A GeometryCollection recurses into
 * its members; every other type reads its coordinates array. Polygons split into shell and holes,
 * and positions keep an optional z. read is the one entry point and turns every failure into a
 * ParseException.
 */
package com.midaza.gl.data;

import com.midaza.gl.MapEngine;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.LinearRing;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.io.ParseException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * <p>GeoJSON 几何对象读取器</p>
 * Reads one GeoJSON geometry object ({"type":...,"coordinates":...}) into a JTS geometry made by
 * MapEngine.GEOMETRY_FACTORY. Coordinates are taken as they are, with no reprojection. It keeps no
 * state, so one instance may be shared by several threads.
 */
public class GeoJsonReader {

    public GeoJsonReader() {
    }

    /**
     * @param json GeoJSON 几何对象文本
     * @return Geometry
     * @throws ParseException 空文本、"null"、非法 JSON 或非法几何
     */
    public Geometry read(String json) throws ParseException {
        // A ParseException thrown inside passes through unchanged. Anything else, such as a JSON
        // error, a missing key or a JTS construction error, is wrapped using its toString as the
        // message.
        try {
            return readGeometry(new JSONObject(json));
        } catch (ParseException e) {
            throw e;
        } catch (Exception e) {
            throw new ParseException(e.toString());
        }
    }

    private Geometry readGeometry(JSONObject json) throws Exception {
        GeometryFactory factory = MapEngine.GEOMETRY_FACTORY;
        String type = json.getString("type");
        // Checked before coordinates are read because a collection carries "geometries" instead.
        // Recursion handles nested collections, and an empty array gives an empty collection.
        if ("GeometryCollection".equals(type)) {
            JSONArray array = json.getJSONArray("geometries");
            Geometry[] geometries = new Geometry[array.length()];
            for (int i = 0; i < array.length(); i++) {
                geometries[i] = readGeometry(array.getJSONObject(i));
            }
            return factory.createGeometryCollection(geometries);
        }
        // A missing or non-array "coordinates" throws here and is wrapped by read.
        JSONArray coordinates = json.getJSONArray("coordinates");
        switch (type) {
            case "Point":
                // For a Point, coordinates is itself one position, not a list.
                return factory.createPoint(readCoordinate(coordinates));
            case "MultiPoint": {
                Point[] points = new Point[coordinates.length()];
                for (int i = 0; i < points.length; i++) {
                    points[i] = factory.createPoint(readCoordinate(coordinates.getJSONArray(i)));
                }
                return factory.createMultiPoint(points);
            }
            case "LineString":
                return factory.createLineString(readCoordinates(coordinates));
            case "MultiLineString": {
                LineString[] lines = new LineString[coordinates.length()];
                for (int i = 0; i < lines.length; i++) {
                    lines[i] = factory.createLineString(readCoordinates(coordinates.getJSONArray(i)));
                }
                return factory.createMultiLineString(lines);
            }
            case "Polygon":
                return readPolygon(factory, coordinates);
            case "MultiPolygon": {
                Polygon[] polygons = new Polygon[coordinates.length()];
                for (int i = 0; i < polygons.length; i++) {
                    polygons[i] = readPolygon(factory, coordinates.getJSONArray(i));
                }
                return factory.createMultiPolygon(polygons);
            }
            default:
                throw new ParseException("unknown geometry type: " + type);
        }
    }

    /**
     * The first ring is the shell, the others are holes.
     */
    private Polygon readPolygon(GeometryFactory factory, JSONArray rings) throws Exception {
        // An empty ring list gives an empty polygon rather than an error.
        if (rings.length() == 0) {
            return factory.createPolygon(null, null);
        }
        // JTS requires each ring to be closed with at least four points; otherwise it throws
        // IllegalArgumentException, which read wraps.
        LinearRing shell = factory.createLinearRing(readCoordinates(rings.getJSONArray(0)));
        // One slot per ring after the shell, e.g. 3 rings give a shell and holes[0] and holes[1].
        LinearRing[] holes = new LinearRing[rings.length() - 1];
        for (int i = 1; i < rings.length(); i++) {
            holes[i - 1] = factory.createLinearRing(readCoordinates(rings.getJSONArray(i)));
        }
        return factory.createPolygon(shell, holes);
    }

    private Coordinate[] readCoordinates(JSONArray array) throws Exception {
        Coordinate[] coordinates = new Coordinate[array.length()];
        for (int i = 0; i < coordinates.length; i++) {
            coordinates[i] = readCoordinate(array.getJSONArray(i));
        }
        return coordinates;
    }

    private Coordinate readCoordinate(JSONArray position) throws Exception {
        // A position needs at least x and y. A third value becomes z and any further values are
        // ignored, e.g. [1,2,3,4] gives (1,2,3).
        if (position.length() < 2) {
            throw new ParseException("position needs x and y");
        }
        if (position.length() > 2) {
            return new Coordinate(position.getDouble(0), position.getDouble(1), position.getDouble(2));
        }
        return new Coordinate(position.getDouble(0), position.getDouble(1));
    }
}
