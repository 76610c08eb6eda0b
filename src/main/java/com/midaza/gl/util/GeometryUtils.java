package com.midaza.gl.util;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryCollection;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.operation.distance.DistanceOp;

import java.util.ArrayList;
import java.util.List;

/**
 * Geometry utils for simple geometry build.
 */
public class GeometryUtils {

  /**
   * Returns edge + 1 points, counterclockwise from angle 0; edge 4 gives (x+r, y), (x, y+r), (x-r,
   * y), (x, y-r), then the start again, closing the ring.
   */
  public static Coordinate[] circleCoordinates(int edge, double x, double y, double radius) {
    Coordinate[] result = new Coordinate[edge + 1];
    for (int i = 0; i < edge; ++i) {
      double rad = (((double) i) / edge) * Math.PI * 2.0d;
      double dx = Math.cos(rad) * radius;
      double dy = Math.sin(rad) * radius;
      result[i] = new Coordinate(x + dx, y + dy);
    }

    // Reuse first point to complete this circle geometry.
    result[edge] = result[0];
    // The closing point is the same instance as the first, so moving one moves both.
    return result;
  }

  /**
   * With min at lower-left, the ring runs min, upper-left, max, lower-right, min; min appears
   * twice as one instance.
   */
  public static Polygon createRectangle(GeometryFactory factory, Coordinate min, Coordinate max) {
    return factory.createPolygon(new Coordinate[]{min,
        new Coordinate(min.x, max.y), max, new Coordinate(max.x, min.y), min});
  }

  /**
   * Return the nearest points to the input {@link Geometry}s. <p/>
   * <p/> Jts implement the method by
   * {@link com.vividsolutions.jts.operation.distance.DistanceOp}.
   *
   * @param src target {@link Geometry}
   * @param dst target {@link Geometry}
   * @return the array of {@link Coordinate}
   */
  public static Coordinate[] nearestPoints(Geometry src, Geometry dst) {
    // The first point lies on src, the second on dst.
    return new DistanceOp(src, dst).nearestPoints();
  }

  /**
   * Adds the {@link Coordinate}s of each part of a {@link Geometry} to {@code buffer}.
   *
   * @param closed whether the last coordinate of each part is counted
   * @return the number of counted coordinates
   */
  public static int collectCoordinates(Geometry geom, List<Coordinate[]> buffer, boolean closed) {
    // One array per part as gatherCoordinates gives them (a polygon ring each). With closed
    // false, a closed ring of 5 coordinates counts 4.
    int ret = 0;
    List<Coordinate[]> parts = new ArrayList<>();
    gatherCoordinates(geom, parts);
    for (Coordinate[] targets : parts) {
      ret += closed ? targets.length : targets.length - 1;
      buffer.add(targets);
    }

    return ret;
  }

  /**
   * count coordinates of this geometry object, less one per polygon ring or other part.
   */
  public static int countPoints(Geometry geom) {
    int result = 0;
    if (null == geom) return result;
    // A 5-coordinate polygon ring gives 4; a polygon with one hole of 5 gives 8.
    List<Coordinate[]> parts = new ArrayList<>();
    gatherCoordinates(geom, parts);
    result = geom.getNumPoints() - parts.size();
    return result;
  }

  /**
   * gathers the coordinates of this geometry parts, one array per polygon ring.
   */
  public static void gatherCoordinates(Geometry geom, List<Coordinate[]> buffer) {
    // Recurses, so nested collections are flattened to their leaf geometries.
    if (geom instanceof GeometryCollection) {
      for (int i = 0; i < geom.getNumGeometries(); ++i) {
        gatherCoordinates(geom.getGeometryN(i), buffer);
      }
    } else if (geom instanceof Polygon) {
      Polygon polygon = (Polygon) geom;
      buffer.add(polygon.getExteriorRing().getCoordinates());
      for (int i = 0; i < polygon.getNumInteriorRing(); ++i) {
        buffer.add(polygon.getInteriorRingN(i).getCoordinates());
      }
    } else {
      buffer.add(geom.getCoordinates());
    }
  }

}
