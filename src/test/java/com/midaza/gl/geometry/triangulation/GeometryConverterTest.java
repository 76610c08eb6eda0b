package com.midaza.gl.geometry.triangulation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.midaza.gl.MapEngine;
import com.midaza.gl.exception.TriangulationException;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.io.WKTReader;

import org.a.b.a.a_2;
import org.a.b.g;
import org.junit.Test;

import java.util.List;

public class GeometryConverterTest {

    private static Geometry read(String wkt) throws Exception {
        return new WKTReader(MapEngine.GEOMETRY_FACTORY).read(wkt);
    }

    /**
     * The triangles cover the polygon exactly: their areas sum to its area and each lies inside
     * it, none in a hole; a multi-polygon gives the triangles of every part.
     */
    @Test
    public void fillOfPolygonWithHoleAndMultiPolygon() throws Exception {
        Geometry square = read("POLYGON ((0 0, 10 0, 10 10, 0 10, 0 0), (3 3, 7 3, 7 7, 3 7, 3 3))");
        List<a_2> triangles = GeometryConverter.toPointSequences(square);
        double area = 0;
        for (a_2 t : triangles) {
            g[] p = t.e;
            area += Math.abs((p[1].a() - p[0].a()) * (p[2].b() - p[0].b())
                    - (p[2].a() - p[0].a()) * (p[1].b() - p[0].b())) / 2;
            double cx = (p[0].a() + p[1].a() + p[2].a()) / 3;
            double cy = (p[0].b() + p[1].b() + p[2].b()) / 3;
            assertTrue(cx > 0 && cx < 10 && cy > 0 && cy < 10);
            assertFalse("triangle in the hole", cx > 3 && cx < 7 && cy > 3 && cy < 7);
        }
        assertEquals(84, area, 1e-9);
        assertEquals(8, triangles.size());

        Geometry two = read("MULTIPOLYGON (((0 0, 4 0, 4 4, 0 4, 0 0)), ((10 10, 12 10, 11 12, 10 10)))");
        assertEquals(3, GeometryConverter.toPointSequences(two).size());
    }

    /**
     * A ring that keeps fewer than three distinct points cannot be filled.
     */
    @Test
    public void degenerateRingThrows() throws Exception {
        try {
            GeometryConverter.toPointSequences(read("POLYGON ((0 0, 5 0, 5 0, 0 0))"));
            fail();
        } catch (TriangulationException expected) {
        }
    }
}
