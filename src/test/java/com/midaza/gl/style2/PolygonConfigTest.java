package com.midaza.gl.style2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PolygonConfigTest {
    @Test
    public void ruleFollowsCategoryAndFallsBackToDefault() throws Exception {
        PolygonConfig config = new PolygonConfig(new JSONObject("{\"default\":{\"fillColor\":\"#FF112233\",\"height\":2},"
                + "\"style\":{\"keys\":[\"categoryid\"],\"values\":[{\"key\":[\"1001\"],\"fillColor\":\"#FF445566\"}]}}"));

        PolygonConfig.PolygonRule shop = config.matchRule(Arrays.asList("", "1001"), "1001");
        assertEquals(0xFF445566, shop.getFillColor());
        assertEquals(2f, shop.getHeight(), 0f);

        PolygonConfig.PolygonRule other = config.matchRule(Collections.singletonList("9999"), "9999");
        assertSame(config.matchRule(null, null), other);
        assertEquals(0xFF112233, other.getFillColor());
    }
}
