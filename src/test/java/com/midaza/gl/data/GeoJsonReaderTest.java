/*
 * Tests the reader exposed as MapEngine.GEO_JSON_READER and Feature.fromJson. Valid geometries
 * must come back as the matching JTS types with the expected areas, lengths and coordinates. Every
 * malformed input must surface as the checked ParseException, never as another runtime exception.
 */
package com.midaza.gl.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.midaza.gl.MapEngine;
import com.midaza.gl.model.Feature;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.MultiPolygon;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.io.ParseException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GeoJsonReaderTest {

    private final GeoJsonReader reader = MapEngine.GEO_JSON_READER;

    @Test
    public void readsGeometries() throws Exception {
        Polygon room = (Polygon) reader.read("{\"type\":\"Polygon\",\"coordinates\":["
                + "[[0,0],[10,0],[10,10],[0,10],[0,0]],[[2,2],[4,2],[4,4],[2,4],[2,2]]]}");
        assertEquals(1, room.getNumInteriorRing());
        // Outer square 10 x 10 = 100, minus the 2 x 2 hole = 4, gives 96, so the second ring must
        // be read as a hole.
        assertEquals(96.0, room.getArea(), 0);

        MultiPolygon two = (MultiPolygon) reader.read("{\"type\":\"MultiPolygon\",\"coordinates\":["
                + "[[[0,0],[1,0],[1,1],[0,0]]],[[[5,5],[7,5],[7,7],[5,5]]]]}");
        assertEquals(2, two.getNumGeometries());
        // Each part is a right triangle: legs 1 and 1 give 0.5, legs 2 and 2 give 2.0, total 2.5.
        assertEquals(2.5, two.getArea(), 1e-9);

        Point point = (Point) reader.read("{\"type\":\"Point\",\"coordinates\":[12956010.5,4852030.25]}");
        // Compared with delta 0, so large coordinates must pass through as doubles without
        // rounding.
        assertEquals(12956010.5, point.getX(), 0);
        assertEquals(4852030.25, point.getY(), 0);

        LineString line = (LineString) reader.read("{\"type\":\"LineString\",\"coordinates\":[[0,0,5],[3,4,5]]}");
        // A 3-4-5 segment: length 5 is planar, so the third value is kept as z and does not count
        // toward length.
        assertEquals(5.0, line.getLength(), 0);
        assertEquals(5.0, line.getCoordinateN(1).z, 0);
    }

    @Test
    public void badInputIsParseException() {
        // Covers null or blank text, JSON null, a truncated object, an array, an unknown type, a
        // one-ordinate point, an unclosed three-position ring and a missing type.
        String[] bad = {null, "", "  ", "null", "{\"type\":\"Polygon\"", "[1,2]",
                "{\"type\":\"Circle\",\"coordinates\":[0,0]}", "{\"type\":\"Point\",\"coordinates\":[1]}",
                "{\"type\":\"Polygon\",\"coordinates\":[[[0,0],[1,0],[1,1]]]}", "{\"coordinates\":[0,0]}"};
        for (String json : bad) {
            try {
                Geometry geometry = reader.read(json);
                fail("no ParseException for " + json + ": " + geometry);
            } catch (ParseException expected) {
            } catch (RuntimeException e) {
                throw new AssertionError("not a ParseException for " + json, e);
            }
        }
    }

    /**
     * Features read from JSON keep their properties as Strings: the radius is read from one. A
     * feature without properties has no display name, and one without a center fails on every call.
     */
    @Test
    public void featurePropertiesFromJson() {
        Feature disc = Feature.fromJson("{\"type\":\"Feature\",\"properties\":{\"id\":\"d1\",\"radius\":2.5},"
                + "\"geometry\":{\"type\":\"Point\",\"coordinates\":[1,2]}}");
        assertEquals(2.5, disc.getRadius(), 0);
        // Two rounds check that getCenter fails again on a repeated call, not only on the first.
        for (int i = 0; i < 2; i++) {
            try {
                fail("center " + disc.getCenter());
            } catch (NullPointerException expected) {
            }
        }
        // Both a feature without a properties member and one built with no arguments give null for
        // display.
        assertNull(Feature.fromJson("{\"type\":\"Feature\"}").getDisplay());
        assertNull(new Feature().getStringProperty("display"));
    }
}
