package com.midaza.gl.matrix;

import static org.junit.Assert.assertEquals;

import com.midaza.gl.GLContext;
import com.midaza.gl.geometry.Coordinate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Matrix4Test {

    /**
     * A map point goes through view and projection to the screen (mapToScreen) and back through
     * both inverses (screenToMap), on a tilted and turned camera.
     */
    @Test
    public void screenRoundTripThroughProjectionAndView() {
        GLContext context = new GLContext(RuntimeEnvironment.getApplication(), null) {
            @Override
            public void runOnGlThread(Runnable runnable) {
                runnable.run();
            }

            @Override
            public void setDirty(boolean isDirty) {
            }
        };
        context.setTranslation(true, 1000, 2000);
        context.resize(1080, 1920);
        context.getCamera().pitchBy(30);
        context.getCamera().rotateBy(40);

        // The camera looks at the translation point, which lands at the centre of the screen.
        Coordinate centre = context.mapToScreen(new Coordinate(1000, 2000));
        assertEquals(540, centre.x, 0.5);
        assertEquals(960, centre.y, 0.5);

        for (Coordinate point : new Coordinate[]{new Coordinate(1030, 1980), new Coordinate(970, 2045)}) {
            Coordinate screen = context.mapToScreen(point);
            Coordinate back = context.screenToMap((float) screen.x, (float) screen.y);
            assertEquals(point.x, back.x, 0.05);
            assertEquals(point.y, back.y, 0.05);
        }

        Matrix4 matrix = context.getProjectionMatrix().multiply(context.getCamera().getViewMatrix());
        float[] product = matrix.inverse().multiply(matrix).getValues();
        for (int i = 0; i < 16; i++) {
            assertEquals(i % 5 == 0 ? 1f : 0f, product[i], 1e-4f);
        }
    }
}
