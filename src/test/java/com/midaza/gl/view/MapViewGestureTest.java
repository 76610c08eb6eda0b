/*
 * Drives a MapView through synthetic touch sequences and checks the camera changes and listener
 * calls they cause. Every event goes through touch, which builds a MotionEvent, dispatches it and
 * then lets one 16 ms frame pass on the main looper with the GL queue flushed. tap, drag and
 * twoFingers build whole gestures from touch calls, and the Positions implementations give the
 * two-finger paths step by step. Assertions read the camera state (centre, zoom level, rotation,
 * skew) and the events list that listeners append to. downTime is shared between touch calls and
 * only ACTION_DOWN sets it, so each sequence has to start with a down.
 */
package com.midaza.gl.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.midaza.gl.geometry.Coordinate;
import com.midaza.gl.gestures.event.OnDoubleTapListener;
import com.midaza.gl.gestures.event.OnLongPressListener;
import com.midaza.gl.gestures.event.OnMapMoveListener;
import com.midaza.gl.gestures.event.OnSingleTapListener;
import com.midaza.gl.stub.ShadowGLSurfaceView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Touch sequences dispatched to a MapView showing the stand-in floor (camera at distance 10,
 * bearing 0, pitch 0), one event per 16 ms frame, as Android delivers them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGLSurfaceView.class)
public class MapViewGestureTest {
    /**
     * Tolerance for angles and zoom levels that a gesture must leave unchanged.
     */
    private static final double EPS = 1e-3;

    private MapViewFixture f;
    private MapView view;
    /**
     * Start time of the current gesture. Every later event carries it, as Android's own events do.
     */
    private long downTime;
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        f = MapViewCameraTest.openFloor();
        view = f.view;
    }

    /** Dispatches one event whose pointers are at xy (x0, y0, x1, y1, ...), then lets a frame pass. */
    private void touch(int action, float... xy) {
        // The event time comes from the Robolectric clock, which only moves forward through wait,
        // so consecutive events are 16 ms apart.
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) {
            downTime = now;
        }
        // Pointers are given as x,y pairs, so an odd trailing value is ignored. Each pointer's id
        // equals its index, which makes the pointer index packed into POINTER_DOWN and POINTER_UP
        // the same as its id.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // The arguments after the coords are meta state 0, button state 0, precision 1 on both
        // axes, device 0 and edge flags 0, with the source set to touchscreen so the view treats
        // the event as finger input.
        MotionEvent event = MotionEvent.obtain(downTime, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0);
        view.dispatchTouchEvent(event);
        // The event is recycled right after dispatch, so the view must not keep a reference to it.
        event.recycle();
        wait(16);
    }

    /**
     * Advances the clock, running any tasks that fall due, then flushes the GL queue. It then
     * idles the looper again so that work posted while the GL queue ran also completes before the
     * caller reads state.
     */
    private void wait(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        f.gl().flush();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    /** One finger from (x, y), moved by (dx, dy) per frame, steps times. */
    private void drag(float x, float y, float dx, float dy, int steps) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        for (int i = 1; i <= steps; i++) {
            touch(MotionEvent.ACTION_MOVE, x + i * dx, y + i * dy);
        }
        touch(MotionEvent.ACTION_UP, x + steps * dx, y + steps * dy);
        MapViewCameraTest.frames(f, 100);
    }

    /** Two fingers, at the positions given by at(step) for steps 0..steps. */
    private void twoFingers(Positions at, int steps) {
        // Step 0 is where both fingers land. The first finger goes down alone with its own
        // coordinates, and the second then joins with both positions.
        float[] p = at.of(0);
        touch(MotionEvent.ACTION_DOWN, p[0], p[1]);
        // Pointer index 1 is shifted into the action bits so the view sees the second finger going
        // down.
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), p);
        for (int i = 1; i <= steps; i++) {
            p = at.of(i);
            touch(MotionEvent.ACTION_MOVE, p);
        }
        // The second finger lifts first, from the last positions, and the first finger then ends
        // the gesture with ACTION_UP.
        touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), p);
        touch(MotionEvent.ACTION_UP, p[0], p[1]);
        MapViewCameraTest.frames(f, 100);
    }

    private interface Positions {
        float[] of(int step);
    }

    /** Fingers 200 px apart, spreading by 20 px a frame. */
    private void pinchOut() {
        twoFingers(new Positions() {
            @Override public float[] of(int i) {
                // The gap grows from 200 px at step 0 (140..340) to 360 px at step 8 (60..420),
                // around the fixed midpoint 240.
                return new float[] {140 - 10 * i, 400, 340 + 10 * i, 400};
            }
        }, 8);
    }

    /** Fingers 240 px apart around the screen centre, turned clockwise on screen by 5 degrees a frame. */
    private void twistClockwise() {
        twoFingers(new Positions() {
            @Override public float[] of(int i) {
                // At step 8 the angle is 40 degrees. Screen y points down, so an increasing angle
                // turns the fingers clockwise as seen on screen.
                double a = Math.toRadians(5 * i);
                float dx = (float) (120 * Math.cos(a));
                float dy = (float) (120 * Math.sin(a));
                return new float[] {240 - dx, 400 - dy, 240 + dx, 400 + dy};
            }
        }, 8);
    }

    /** Fingers side by side, both moved up by 10 px a frame. */
    private void twoFingersUp() {
        twoFingers(new Positions() {
            @Override public float[] of(int i) {
                // The fingers stay 200 px apart and keep the same y, so only their common vertical
                // motion changes, 100 px up over 10 steps.
                return new float[] {140, 500 - 10 * i, 340, 500 - 10 * i};
            }
        }, 10);
    }

    @Test
    public void oneFingerDragPansTheMapWithTheFinger() {
        view.setOnMapMoveListener(new OnMapMoveListener() {
            @Override public void onMoveBegin() {
                events.add("begin");
            }

            @Override public void onMoveEnd() {
                events.add("end");
            }
        });
        Coordinate centre = view.getMapCenterPoint();
        // Nine moves of 10 px take the finger from x 240 to 330.
        drag(240, 400, 10, 0, 9);
        // The point that was under the finger moved right, as the finger did; the camera looks further west.
        Coordinate moved = view.worldCoordinate2ScreenCoordinate(centre);
        // The finger travels 90 px, but the test only requires the old centre to have moved more
        // than 30 px from 240, and to stay on row 400.
        assertTrue("moved to " + moved.x, moved.x > 270);
        assertEquals(400, moved.y, 0.5);
        assertTrue(view.getMapCenterPoint().x < centre.x);
        assertEquals("begin", events.get(0));
        assertEquals("end", events.get(events.size() - 1));
    }

    @Test
    public void pinchZoomsWithoutTurning() {
        pinchOut();
        // Starting from 10, the level falls as the map is enlarged, just as the double tap in
        // another test takes it from 10 to 9.
        assertTrue("zoom " + view.getZoomLevel(), view.getZoomLevel() < 9);
        assertEquals(0, view.getRotate(), EPS);
        assertEquals(0, view.getSkewAngle(), EPS);
    }

    @Test
    public void twistRotatesWithoutZooming() {
        twistClockwise();
        // Eight frames at 5 degrees each give the 40 degrees asserted here.
        assertEquals(40, view.getRotate(), 0.5);
        assertEquals(10, view.getZoomLevel(), 0.05);
        assertEquals(0, view.getSkewAngle(), EPS);
    }

    @Test
    public void twoFingerVerticalDragTilts() {
        twoFingersUp();
        assertEquals(tiltOfTwoFingersUp(), view.getSkewAngle(), 0.01);
        assertEquals(0, view.getRotate(), EPS);
        assertEquals(10, view.getZoomLevel(), EPS);
    }

    @Test
    public void tapsAndLongPressReachTheirListeners() {
        view.setOnSingleTapListener(new OnSingleTapListener() {
            @Override public void onSingleTap(MapView mapView, float x, float y) {
                events.add("tap " + x + "," + y);
            }
        });
        view.setOnLongPressListener(new OnLongPressListener() {
            @Override public void onLongPress(MapView mapView, float x, float y) {
                events.add("long " + x + "," + y);
            }
        });
        // The 400 ms pause separates the tap from the next touch so the two are not read as a
        // double tap.
        tap(100, 200);
        wait(400);
        touch(MotionEvent.ACTION_DOWN, 150, 250);
        // The finger is held for a full second before lifting, well beyond the long-press timeout,
        // so only a long press and no tap is reported.
        wait(1000);
        touch(MotionEvent.ACTION_UP, 150, 250);
        wait(400);
        assertEquals("[tap 100.0,200.0, long 150.0,250.0]", events.toString());
        assertEquals(10, view.getZoomLevel(), EPS);
    }

    @Test
    public void doubleTapZoomsInUnlessTheListenerTakesIt() {
        view.setOnDoubleTapListener(new OnDoubleTapListener() {
            @Override public boolean onDoubleTap(MapView mapView, float x, float y) {
                events.add("double " + x + "," + y);
                // On the first double tap the list holds one entry, so the listener returns false
                // and the view zooms from 10 to 9. On the second it holds two, so the listener
                // returns true, takes the gesture and the level stays at 9.
                return events.size() > 1;
            }
        });
        tap(240, 400);
        wait(100);
        tap(240, 400);
        MapViewCameraTest.frames(f, 400);
        assertEquals(9, view.getZoomLevel(), EPS);

        // This pause keeps the second pair of taps from being joined with the first pair.
        wait(400);
        tap(240, 400);
        wait(100);
        tap(240, 400);
        MapViewCameraTest.frames(f, 400);
        assertEquals(9, view.getZoomLevel(), EPS);
        assertEquals("[double 240.0,400.0, double 240.0,400.0]", events.toString());
    }

    @Test
    public void eachOptionSwitchTurnsItsGestureOff() {
        MapViewOption option = view.getMapViewOption();
        assertTrue(option.enableMove && option.enableScale && option.enableRotate && option.enableSkew);
        Coordinate centre = view.getMapCenterPoint();

        // Each switch stays off for the checks that follow it (only move is turned back on), so
        // every check confirms that its own gesture did nothing.
        option.enableMove = false;
        drag(240, 400, 10, 0, 9);
        assertEquals(centre.x, view.getMapCenterPoint().x, EPS);
        option.enableMove = true;

        option.enableScale = false;
        pinchOut();
        assertEquals(10, view.getZoomLevel(), 0.05);

        option.enableRotate = false;
        twistClockwise();
        assertEquals(0, view.getRotate(), EPS);

        option.enableSkew = false;
        twoFingersUp();
        assertEquals(0, view.getSkewAngle(), EPS);

        // A new option turns them all back on.
        view.setMapViewOption(new MapViewOption());
        // The skew is still 0 here, because the previous tilt was blocked, so the same expected
        // tilt as in the tilt test applies.
        twoFingersUp();
        assertEquals(tiltOfTwoFingersUp(), view.getSkewAngle(), 0.01);
    }

    /**
     * The first move at least a touch slop from the start begins the tilt; each further 10 px up
     * adds 3 degrees.
     */
    private float tiltOfTwoFingersUp() {
        int slop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
        // (slop + 9) / 10 rounds slop / 10 up, which gives the number of 10 px moves needed to
        // reach the slop. The remaining moves of the ten each add 3 degrees. For example, a slop
        // of 8 gives (8 + 9) / 10 = 1 and so 3 * 9 = 27 degrees.
        return 3 * (10 - (slop + 9) / 10);
    }
}
