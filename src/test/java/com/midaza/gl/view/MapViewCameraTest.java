package com.midaza.gl.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.midaza.gl.camera.CameraAnimCallback;
import com.midaza.gl.camera.CameraController;
import com.midaza.gl.camera.CameraUpdateFactory;
import com.midaza.gl.geometry.Coordinate;
import com.midaza.gl.stub.ShadowGLSurfaceView;
import com.midaza.gl.vector.Vector3;
import com.midaza.gl.view.event.OnMapRotateChangedListener;
import com.midaza.gl.view.event.OnMapScaleChangedListener;
import com.midaza.gl.view.event.OnMapSkewChangedListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * The camera of a MapView showing the stand-in floor B00001F01 over its base B00001F00 (frame
 * envelope x 12955980..12956080, y 4851980..4852060, camera target at first (12956030, 4852020),
 * distance 10), moved through the public API as an app moves it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGLSurfaceView.class)
public class MapViewCameraTest {
    static final double EPS = 1e-3;

    private MapViewFixture f;
    private MapView view;

    @Before
    public void setUp() throws Exception {
        f = openFloor();
        view = f.view;
    }

    private static long firstThreadId;

    /** A MapView with a surface and the stand-in floor drawn, its first frames done. */
    static MapViewFixture openFloor() throws Exception {
        // Camera threads left by earlier tests belong to an ended Robolectric environment.
        firstThreadId = new Thread().getId();
        MapViewFixture f = new MapViewFixture().start().createSurface();
        f.view.drawPlanarGraph(MapViewFixture.graph("B00001F01"), MapViewFixture.graph("B00001F00"));
        frames(f, 600);
        return f;
    }

    /**
     * Lets clock time pass in 16 ms frames. The camera animation thread runs one step per frame,
     * so it is run to idle in each frame before the GL queue and the main looper. The GL queue is
     * run first too: an animate on it may still be starting that thread, whose looper is listed
     * before it can be idled.
     */
    static void frames(MapViewFixture f, long millis) {
        for (long t = 0; t < millis; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            f.gl().flush();
            idleCameraThread();
            f.gl().flush();
            shadowOf(Looper.getMainLooper()).idle();
        }
        f.settle();
    }

    private static void idleCameraThread() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getId() > firstThreadId && looper.getThread().isAlive() && "Camera Animation Thread".equals(looper.getThread().getName())) {
                shadowOf(looper).idle();
            }
        }
    }

    private void animate(com.midaza.gl.camera.CameraUpdate update) {
        view.animateCamera(update);
        frames(f, 400);
    }

    private static void assertAt(double x, double y, Coordinate c, double eps) {
        assertEquals(x, c.x, eps);
        assertEquals(y, c.y, eps);
    }

    @Test
    public void animateCameraChangesStateAndTellsListenersOnMainThread() {
        final List<String> heard = Collections.synchronizedList(new ArrayList<String>());
        final boolean[] offMain = {false};
        view.setOnMapScaleChangedListener(new OnMapScaleChangedListener() {
            @Override public void onMapScaleChanged(double zoomLevel) {
                offMain[0] |= Looper.myLooper() != Looper.getMainLooper();
                heard.add("scale " + Math.round(zoomLevel * 1000) / 1000.0);
            }
        });
        view.setOnMapRotateChangedListener(new OnMapRotateChangedListener() {
            @Override public void onMapRotateChanged(double rotate) {
                offMain[0] |= Looper.myLooper() != Looper.getMainLooper();
                heard.add("rotate " + Math.round(rotate * 1000) / 1000.0);
            }
        });
        view.setOnMapSkewChangedListener(new OnMapSkewChangedListener() {
            @Override public void onMapSkewChanged(float skew) {
                offMain[0] |= Looper.myLooper() != Looper.getMainLooper();
                heard.add("skew " + Math.round(skew * 1000) / 1000.0);
            }
        });
        // Ready with no init listener set.
        assertTrue(view.checkInitCompleted());
        assertEquals(10, view.getZoomLevel(), EPS);
        assertAt(12956030, 4852020, view.getMapCenterPoint(), 0.01);

        animate(CameraUpdateFactory.zoom(4));
        assertEquals(4, view.getZoomLevel(), EPS);
        assertEquals("scale 4.0", heard.get(heard.size() - 1));

        // Each turn takes the shorter way and stays within 0..360: 280 -> 30 goes up through 360.
        for (int degrees : new int[]{280, 30, 200, 0, 90}) {
            animate(CameraUpdateFactory.rotation(degrees));
            assertEquals(degrees, view.getRotate(), EPS);
            assertEquals("rotate " + degrees + ".0", heard.get(heard.size() - 1));
        }

        animate(CameraUpdateFactory.skewAngle(30));
        assertEquals(30, view.getSkewAngle(), EPS);
        assertEquals("skew 30.0", heard.get(heard.size() - 1));

        animate(CameraUpdateFactory.newTarget(new Coordinate(12956010, 4852035)));
        assertAt(12956010, 4852035, view.getMapCenterPoint(), 0.01);
        // A target move keeps the other three.
        assertEquals(4, view.getZoomLevel(), EPS);
        assertEquals(90, view.getRotate(), EPS);
        assertEquals(30, view.getSkewAngle(), EPS);
        assertTrue("listener called off the main thread", !offMain[0]);

        // A duration of 0 still moves the camera, in one step, before it reports the end.
        heard.clear();
        view.animateCamera(CameraUpdateFactory.newTargetZoom(new Coordinate(12956030, 4852020), 5), 0, new CameraAnimCallback() {
            @Override public void onAnimStart() { heard.add("start"); }
            @Override public void onAnimEnd() { heard.add("end at " + Math.round(view.getZoomLevel() * 1000) / 1000.0); }
        });
        frames(f, 100);
        assertAt(12956030, 4852020, view.getMapCenterPoint(), 0.01);
        assertEquals(Arrays.asList("start", "scale 5.0", "end at 5.0"), heard);
    }

    @Test
    public void animationStartedWhileAnotherRunsEndsAtItsOwnTarget() throws Exception {
        final List<String> heard = Collections.synchronizedList(new ArrayList<String>());
        view.animateCamera(CameraUpdateFactory.newTargetZoom(new Coordinate(12956000, 4852050), 11), 800, new CameraAnimCallback() {
            @Override public void onAnimStart() { }
            @Override public void onAnimEnd() { heard.add("first end"); }
        });
        frames(f, 160);
        // The GL thread is held, so the second animate waits behind it and the first animation's
        // next step, queued 16 ms later, lands after that animate.
        final CountDownLatch hold = new CountDownLatch(1);
        view.queueEvent(new Runnable() {
            @Override public void run() {
                try {
                    hold.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        });
        view.animateCamera(CameraUpdateFactory.newTargetZoom(new Coordinate(12956060, 4852000), 3), 200, new CameraAnimCallback() {
            @Override public void onAnimStart() { }
            @Override public void onAnimEnd() { heard.add("second end"); }
        });
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        idleCameraThread();
        hold.countDown();
        frames(f, 600);
        assertAt(12956060, 4852000, view.getMapCenterPoint(), 0.01);
        assertEquals(3, view.getZoomLevel(), EPS);
        assertEquals(Collections.singletonList("second end"), heard);
    }

    @Test
    public void zoomStaysWithin03And12() {
        animate(CameraUpdateFactory.zoom(20));
        assertEquals(12, view.getZoomLevel(), EPS);
        view.zoomOut();
        frames(f, 400);
        assertEquals(12, view.getZoomLevel(), EPS);

        animate(CameraUpdateFactory.zoom(0.1));
        assertEquals(0.3, view.getZoomLevel(), EPS);
        view.zoomIn();
        frames(f, 400);
        assertEquals(0.3, view.getZoomLevel(), EPS);

        animate(CameraUpdateFactory.zoom(1.2));
        view.zoomIn();
        frames(f, 400);
        assertEquals(0.3, view.getZoomLevel(), EPS);
    }

    @Test
    public void moveToRectCentresAndFitsTheRect() {
        Coordinate ne = new Coordinate(12956060, 4852040);
        Coordinate sw = new Coordinate(12956040, 4852022);
        view.moveToRect(ne, sw, 300);
        frames(f, 400);
        assertAt(12956050, 4852031, view.getMapCenterPoint(), 0.01);
        assertTrue(view.getZoomLevel() < 10);
        for (Coordinate corner : new Coordinate[] {ne, sw}) {
            Coordinate p = view.worldCoordinate2ScreenCoordinate(corner);
            assertTrue("corner off screen: " + p.x + "," + p.y,
                    p.x >= 0 && p.x <= MapViewFixture.WIDTH && p.y >= 0 && p.y <= MapViewFixture.HEIGHT);
        }
    }

    @Test
    public void cameraTargetIsKeptInsideBounds() {
        // The floor's frame envelope bounds the camera from the start.
        animate(CameraUpdateFactory.newTarget(new Coordinate(12957000, 4853000)));
        assertAt(12956080, 4852060, view.getMapCenterPoint(), 0.01);
        // Zoom and tilt at the bound, animated or pinched, put the eye at the camera's own
        // distance and pitch.
        animate(CameraUpdateFactory.newTargetZoom(new Coordinate(12957000, 4853000), 4, 30, 0));
        CameraController camera = view.getDefaultCamera();
        assertEquals(4, eyeDistance(camera), EPS);
        assertEquals(4 * Math.cos(Math.toRadians(30)), camera.getEyeZ() - camera.getTargetZ(), EPS);
        view.scaleBy(2);
        f.settle();
        assertTrue(view.getZoomLevel() < 3);
        assertEquals(view.getZoomLevel(), eyeDistance(camera), EPS);

        view.setMapBounds(new Coordinate(12956020, 4852030), new Coordinate(12956000, 4852010));
        animate(CameraUpdateFactory.newTarget(new Coordinate(12957000, 4853000)));
        assertAt(12956020, 4852030, view.getMapCenterPoint(), 0.01);
        animate(CameraUpdateFactory.newTarget(new Coordinate(12956010, 4852020)));
        assertAt(12956010, 4852020, view.getMapCenterPoint(), 0.01);
    }

    private static double eyeDistance(CameraController c) {
        return Math.sqrt(Math.pow(c.getEyeX() - c.getTargetX(), 2) + Math.pow(c.getEyeY() - c.getTargetY(), 2)
                + Math.pow(c.getEyeZ() - c.getTargetZ(), 2));
    }

    @Test
    public void isInViewPadsTheWidthByTheHorizontalHalfAngle() {
        // Pitch 0 at distance 10, field of view 60: with aspect 1.5 the half-width at the target
        // is 8.66, padded by sec(atan(tan 30° · 1.5)) ≈ 1.32 for an extent of 1.
        CameraController camera = view.getDefaultCamera();
        float x = camera.getTargetX(), y = camera.getTargetY(), z = camera.getTargetZ();
        assertTrue(camera.isInView(new Vector3(x, y, z), 1, 100, 0.1f, 60, 16 / 9f));
        assertTrue(camera.isInView(new Vector3(x + 9.9f, y, z), 1, 100, 0.1f, 60, 1.5f));
        assertFalse(camera.isInView(new Vector3(x + 10.5f, y, z), 1, 100, 0.1f, 60, 1.5f));
    }

    @Test
    public void screenAndWorldCoordinatesRoundTrip() {
        Coordinate centre = view.screenCoordinate2WorldCoordinate(MapViewFixture.WIDTH / 2f, MapViewFixture.HEIGHT / 2f);
        assertAt(12956030, 4852020, centre, 0.01);
        Coordinate shop = new Coordinate(12956010, 4852030);
        Coordinate onScreen = view.worldCoordinate2ScreenCoordinate(shop);
        // North-west of the centre is up and left on an unrotated map.
        assertTrue(onScreen.x < MapViewFixture.WIDTH / 2f && onScreen.y < MapViewFixture.HEIGHT / 2f);
        assertAt(shop.x, shop.y, view.screenCoordinate2WorldCoordinate((float) onScreen.x, (float) onScreen.y), 0.01);

        animate(CameraUpdateFactory.newTargetZoom(new Coordinate(12956020, 4852025), 6, 40, 135));
        onScreen = view.worldCoordinate2ScreenCoordinate(shop);
        assertAt(shop.x, shop.y, view.screenCoordinate2WorldCoordinate((float) onScreen.x, (float) onScreen.y), 0.01);
        assertEquals(null, view.worldCoordinate2ScreenCoordinate(null));
    }

    @Test
    public void fpsEventIsCalledOncePerFrameOnTheGlThread() {
        final List<String> frames = Collections.synchronizedList(new ArrayList<String>());
        view.setFPSEvent(new GestureHandler() {
            @Override public void onFrame(long drawTimeMillis) {
                frames.add(Thread.currentThread().getName() + (drawTimeMillis >= 0 ? "" : " negative"));
            }
        });
        for (int i = 0; i < 3; i++) {
            view.requestRender();
            f.gl().flush();
        }
        assertEquals(Collections.nCopies(3, "GLThread (stand-in)"), frames);
    }
}
