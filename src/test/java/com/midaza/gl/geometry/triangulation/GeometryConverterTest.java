package com.midaza.gl.geometry.triangulation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.midaza.gl.MapEngine;
import com.midaza.gl.exception.TriangulationException;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.io.WKTReader;

import org.junit.Test;

public class GeometryConverterTest {

    private static Geometry read(String wkt) throws Exception {
        return new WKTReader(MapEngine.GEOMETRY_FACTORY).read(wkt);
    }

    /**
     * A multi-polygon gives the triangles of every part; a ring that keeps fewer than three
     * distinct points cannot be filled.
     */
    @Test
    public void degenerateRingThrows() throws Exception {
        Geometry two = read("MULTIPOLYGON (((0 0, 4 0, 4 4, 0 4, 0 0)), ((10 10, 12 10, 11 12, 10 10)))");
        assertEquals(3, GeometryConverter.toTriangles(two).size());
        try {
            GeometryConverter.toTriangles(read("POLYGON ((0 0, 5 0, 5 0, 0 0))"));
            fail();
        } catch (TriangulationException expected) {
        }
    }
}
