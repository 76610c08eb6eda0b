package com.midaza.gl.style;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.midaza.gl.MapEngine;
import com.midaza.gl.model.Feature;
import com.midaza.gl.style.StyleData.PolygonStyleData;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;

@RunWith(RobolectricTestRunner.class)
public class DefaultStyleTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Context context;
    private StyleProvider style;

    @Before
    public void start() {
        context = RuntimeEnvironment.getApplication();
        MapEngine.start(context, "test-key");
        style = MapEngine.getStyleManager(MapEngine.DEFAULT_STYLE_NAME);
    }

    private PolygonStyleData polygonStyle(String categoryId) {
        Feature feature = new Feature();
        if (categoryId != null) {
            feature.getProperties().put("categoryid", categoryId);
            feature.getProperties().put("display", "A");
        }
        return style.getPolygonStyle("area", feature);
    }

    /**
     * The asset style.json gives the polygon style of a feature by its categoryid rule; keys missing
     * from the rule, unknown categories and features without the property take the default block;
     * frame layers take the frame block.
     */
    @Test
    public void polygonStyleFollowsCategoryRuleAndFallsBack() {
        assertEquals(0xFFE6ECF0, style.getBackgroundColor());

        PolygonStyleData shop = polygonStyle("13001000");
        assertEquals(0xFFFFD8A8, shop.fillColor);
        assertEquals(0xFFC08040, shop.outLineColor);
        assertEquals(3f, shop.height, 0f);

        PolygonStyleData park = polygonStyle("13005000");
        assertEquals(0xFFB8E0C8, park.fillColor);
        assertEquals(2f, park.height, 0f);

        for (String other : new String[]{"99999999", "", null}) {
            PolygonStyleData fallback = polygonStyle(other);
            assertEquals(0xFFE8E8E8, fallback.fillColor);
            assertEquals(0xFF9E9E9E, fallback.outLineColor);
            assertEquals(2f, fallback.height, 0f);
        }

        assertEquals(0xFFF7F7F7, style.getPolygonStyle("frame", null).fillColor);
    }

    /**
     * Outline widths come from the style: a rule without one takes the default block's, and frame
     * layers take the frame block's.
     */
    @Test
    public void outlineWidthsFollowTheStyle() throws Exception {
        File wide = folder.newFile("wide.json");
        try (FileWriter writer = new FileWriter(wide)) {
            writer.write("{\"name\":\"wide\",\"frame\":{\"enableOutLine\":true,\"outLineWidth\":2.0},"
                    + "\"polygon\":{\"default\":{\"enableOutLine\":true,\"outLineWidth\":3.0},\"style\":{\"keys\":[\"categoryid\"],"
                    + "\"values\":[{\"key\":[\"13001000\"],\"outLineWidth\":1.5},{\"key\":[\"13005000\"]}]}}}");
        }
        MapEngine.loadStyle(context, "wide", wide.getPath());
        style = MapEngine.getStyleManager("wide");
        assertEquals(1.5f, polygonStyle("13001000").outLineWidth, 0f);
        assertEquals(3f, polygonStyle("13005000").outLineWidth, 0f);
        assertEquals(3f, polygonStyle(null).outLineWidth, 0f);
        assertEquals(2f, style.getPolygonStyle("frame", null).outLineWidth, 0f);
    }

    /**
     * A rule without a key list loads and matches nothing, in the polygon, text and point sections
     * alike; the rules after it still match.
     */
    @Test
    public void rulesWithoutKeyListMatchNothing() throws Exception {
        File noKey = folder.newFile("nokey.json");
        String rules = "{\"style\":{\"keys\":[\"categoryid\"],\"values\":[{\"visible\":false},"
                + "{\"key\":[\"13001000\"],\"visible\":false}]}}";
        try (FileWriter writer = new FileWriter(noKey)) {
            writer.write("{\"polygon\":" + rules + ",\"text\":" + rules + ",\"point\":" + rules + "}");
        }
        MapEngine.loadStyle(context, "nokey", noKey.getPath());
        style = MapEngine.getStyleManager("nokey");
        assertFalse(polygonStyle("13001000").visible);
        assertTrue(polygonStyle("99999999").visible);
        for (String layer : new String[]{"areaText", "facility"}) {
            Feature shop = new Feature();
            shop.getProperties().put("categoryid", "13001000");
            assertFalse(style.getTextStyle(layer, shop).visible);
            shop.getProperties().put("categoryid", "99999999");
            assertTrue(style.getTextStyle(layer, shop).visible);
        }
    }

    /**
     * A style file that cannot be read leaves the earlier provider in place. A file that reads but
     * is not JSON gives a provider with no config, whose lookups answer with the fallbacks.
     */
    @Test
    public void badStyleFiles() throws Exception {
        MapEngine.loadStyle(context, MapEngine.DEFAULT_STYLE_NAME, "missing.json");
        assertSame(style, MapEngine.getStyleManager(MapEngine.DEFAULT_STYLE_NAME));

        File broken = folder.newFile("broken.json");
        try (FileWriter writer = new FileWriter(broken)) {
            writer.write("{\"name\": ");
        }
        MapEngine.loadStyle(context, "broken", broken.getPath());
        StyleProvider empty = MapEngine.getStyleManager("broken");
        assertEquals(0xFFFFFF, empty.getBackgroundColor());
        assertNull(empty.getPolygonStyle("area", new Feature()));
    }

    /** A style file is read line by line: a line comment, which the JSON parser skips, ends at its line. */
    @Test
    public void styleFileKeepsItsLines() throws Exception {
        File commented = folder.newFile("commented.json");
        try (FileWriter writer = new FileWriter(commented)) {
            writer.write("{\"name\": \"commented\", // grey-blue\n\"backgroundColor\": \"#102030\"}\n");
        }
        MapEngine.loadStyle(context, "commented", commented.getPath());
        assertEquals(0xFF102030, MapEngine.getStyleManager("commented").getBackgroundColor());
    }
}
