package com.midaza.gl.geometry.triangulation;

import com.midaza.gl.exception.TriangulationException;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryCollection;
import com.vividsolutions.jts.geom.LineString;

import org.poly2tri.Poly2Tri;
import org.poly2tri.geometry.polygon.Polygon;
import org.poly2tri.geometry.polygon.PolygonPoint;
import org.poly2tri.triangulation.delaunay.DelaunayTriangle;

import java.util.ArrayList;
import java.util.List;

/**
 * 多边形三角化: the fill of a geometry as triangles in map coordinates, by a constrained Delaunay
 * triangulation of each polygon with its holes.
 */
public class GeometryConverter {

    private GeometryConverter() {
    }

    /**
     * Polygons, multi-polygons and collections give their fills; other parts give no triangles.
     *
     * @return one element of three points per triangle
     * @throws TriangulationException when a polygon cannot be triangulated
     */
    public static List<DelaunayTriangle> toTriangles(Geometry geometry) throws TriangulationException {
        List<DelaunayTriangle> triangles = new ArrayList<>();
        addTriangles(geometry, triangles);
        return triangles;
    }

    private static void addTriangles(Geometry geometry, List<DelaunayTriangle> triangles) throws TriangulationException {
        if (geometry instanceof com.vividsolutions.jts.geom.Polygon) {
            com.vividsolutions.jts.geom.Polygon polygon = (com.vividsolutions.jts.geom.Polygon) geometry;
            if (polygon.isEmpty()) {
                return;
            }
            Polygon shape = toRing(polygon.getExteriorRing());
            for (int i = 0; i < polygon.getNumInteriorRing(); i++) {
                shape.addHole(toRing(polygon.getInteriorRingN(i)));
            }
            try {
                Poly2Tri.triangulate(shape);
            } catch (RuntimeException e) {
                throw new TriangulationException("polygon cannot be triangulated", e);
            }
            triangles.addAll(shape.getTriangles());
        } else if (geometry instanceof GeometryCollection) {
            // MultiPolygon and any other collection.
            for (int i = 0; i < geometry.getNumGeometries(); i++) {
                addTriangles(geometry.getGeometryN(i), triangles);
            }
        }
    }

    /**
     * Poly2Tri takes a ring without the closing point and without repeated points.
     */
    private static Polygon toRing(LineString ring) throws TriangulationException {
        Coordinate[] coordinates = ring.getCoordinates();
        List<PolygonPoint> points = new ArrayList<>();
        for (Coordinate c : coordinates) {
            if (points.isEmpty() || !c.equals2D(previous(points))) {
                points.add(new PolygonPoint(c.x, c.y));
            }
        }
        if (points.size() > 1 && coordinates[0].equals2D(previous(points))) {
            points.remove(points.size() - 1);
        }
        if (points.size() < 3) {
            throw new TriangulationException("ring has fewer than 3 distinct points");
        }
        return new Polygon(points);
    }

    private static Coordinate previous(List<PolygonPoint> points) {
        PolygonPoint last = points.get(points.size() - 1);
        return new Coordinate(last.getX(), last.getY());
    }
}
