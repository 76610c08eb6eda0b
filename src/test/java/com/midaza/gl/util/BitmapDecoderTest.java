/*
 * Checks BitmapDecoder in two ways: through the CompassView constructor, which decodes its
 * built-in icon, and by a direct call with text that is not Base64.
 */
package com.midaza.gl.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import com.midaza.gl.widget.impl.CompassView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class BitmapDecoderTest {

    /**
     * The compass control decodes its built-in Base64 icon when it is made; text that is not
     * Base64 gives null.
     */
    @Test
    public void compassIconDecodesAndBadTextGivesNull() throws Exception {
        CompassView compass = new CompassView(RuntimeEnvironment.getApplication());
        // The decoded icon is kept in a private field, so reflection reads it to check its 108 by
        // 108 size.
        Field field = CompassView.class.getDeclaredField("compassBitmap");
        field.setAccessible(true);
        Bitmap icon = (Bitmap) field.get(compass);
        assertEquals(108, icon.getWidth());
        assertEquals(108, icon.getHeight());

        assertNull(BitmapDecoder.decodeBitmap("not*base64"));
    }
}
