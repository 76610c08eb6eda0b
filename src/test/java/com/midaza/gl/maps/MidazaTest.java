/*
 * Checks the embedded map widget end to end: each test starts a fresh fixture in setUp and stops
 * it in tearDown, then drives the widget through its public calls, floor list, controls and
 * overlay markers, and asserts on child views, camera state and what the controls draw. Tests
 * reach the widget's children by index: child 0 is the map view, child 1 the overlay layer that
 * holds markers, child 2 the controls layout. Helpers at the end find a control by type, read
 * floor rows after layout, measure pixels per metre at the map centre and record what a view draws
 * by overriding Canvas calls. Work that finishes later is awaited through the fixture's waitFor,
 * settle and advance before any assertion.
 */
package com.midaza.gl.maps;

import static com.midaza.gl.maps.MidazaFixture.BUILDING;
import static com.midaza.gl.maps.MidazaFixture.F01;
import static com.midaza.gl.maps.MidazaFixture.F02;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.midaza.gl.camera.CameraUpdateFactory;
import com.midaza.gl.exception.DataException;
import com.midaza.gl.geometry.Coordinate;
import com.midaza.gl.maps.marker.SimpleLocationMarker;
import com.midaza.gl.overlay.impl.SimpleImageMarker;
import com.midaza.gl.overlay.impl.SimpleTextMarker;
import com.midaza.gl.stub.ShadowGLSurfaceView;
import com.midaza.gl.widget.IMapUIController;
import com.midaza.gl.widget.impl.CompassView;
import com.midaza.gl.widget.impl.FloorView;
import com.midaza.gl.widget.impl.ScaleView;
import com.midaza.gl.widget.impl.ZoomView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The Midaza widget as an app embeds it: built in an Activity after MapEngine.start, its map
 * surface created through the GL stand-in, its data from the map-service stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGLSurfaceView.class)
public class MidazaTest {

    /**
     * Rebuilt for every test by setUp, so no map, floor or marker state carries over between
     * tests.
     */
    private MidazaFixture f;

    @Before
    public void setUp() throws Exception {
        f = new MidazaFixture().start();
    }

    @After
    public void tearDown() {
        f.stop();
    }

    @Test
    public void buildsMapOverlayAndControlsAndReportsReady() {
        // The ready list holding exactly the map view means the ready callback fired once, and
        // with that view.
        assertEquals(Arrays.asList(f.mapView), f.ready);
        assertSame(f.mapView, f.midaza.getChildAt(0));
        assertTrue(f.midaza.getChildAt(1) instanceof RelativeLayout);
        RelativeLayout controls = (RelativeLayout) f.midaza.getChildAt(2);
        // The controls are read by position, so this test pins their order: compass, floor list,
        // scale bar, zoom buttons.
        View compass = controls.getChildAt(0), floors = controls.getChildAt(1), scale = controls.getChildAt(2);
        ZoomView zoom = (ZoomView) controls.getChildAt(3);
        assertTrue(compass instanceof CompassView && floors instanceof FloorView && scale instanceof ScaleView);
        // Compass 36 dp at the top-left, 12 dp in; zoom buttons at the bottom-right, 12 dp in.
        float d = f.activity.getResources().getDisplayMetrics().density;
        // The compass bottom is its 12 dp inset plus its 36 dp height, 48 dp in all; at a density
        // of 2 that is a left edge of 24 px and a bottom of 96 px.
        assertEquals(Math.round(12 * d), compass.getLeft());
        assertEquals(Math.round(48 * d), compass.getBottom());
        // The zoom view's right and bottom edges sit 12 dp inside the widget's full width and
        // height.
        assertEquals(MidazaFixture.WIDTH - Math.round(12 * d), zoom.getRight());
        assertEquals(MidazaFixture.HEIGHT - Math.round(12 * d), zoom.getBottom());
        // Both zoom icons decode to their 144 x 144 images.
        for (int i : new int[]{0, 2}) {
            Bitmap icon = ((BitmapDrawable) ((ImageView) zoom.getChildAt(i)).getDrawable()).getBitmap();
            assertEquals(144, icon.getWidth());
            assertEquals(144, icon.getHeight());
        }
    }

    @Test
    public void loadMapFillsFloorListAndDrawsDefaultFloorOverItsBase() throws Exception {
        f.loadBuilding();
        assertEquals(2, f.midaza.getFloorDataModels().size());
        // Rows list the upper floor first, so row 0 is F2 and row 1 is F1; the shown floor's row
        // is drawn in white and the others in black.
        assertEquals(Arrays.asList("F2", "F1"), rowTexts());
        assertEquals(Color.WHITE, row(1).getCurrentTextColor());
        assertEquals(Color.BLACK, row(0).getCurrentTextColor());
        // The view is fitted to the merged graph: the 100 m base frame spans 0.8 of the width.
        assertEquals(0.8 * MidazaFixture.WIDTH / 100, pxPerMetre(), 1e-3);
        assertTrue(f.errors.isEmpty());
    }

    @Test
    public void disabledBaseGraphIsLeftOut() throws Exception {
        f.midaza.disableF0PlanarGraph();
        f.loadBuilding();
        // Without the base only the 60 m floor frame is fitted to 0.8 of the width.
        assertEquals(0.8 * MidazaFixture.WIDTH / 60, pxPerMetre(), 1e-3);
    }

    @Test
    public void loadMapShowsTheGivenFloor() throws Exception {
        f.midaza.loadMap(BUILDING, F02);
        f.waitFor(() -> F02.equals(f.midaza.getCurrentFloorId()));
        // Row 0 is F2, so loading straight onto F2 marks its row as the current one.
        assertEquals(Color.WHITE, row(0).getCurrentTextColor());
    }

    @Test
    public void switchFloorAndFloorRowTapChangeTheFloor() throws Exception {
        f.loadBuilding();
        f.midaza.switchFloor(F02);
        f.waitFor(() -> F02.equals(f.midaza.getCurrentFloorId()));

        ListView list = floorList();
        // Position 1 is the F1 row.
        list.performItemClick(list.getChildAt(1), 1, 1);
        f.waitFor(() -> F01.equals(f.midaza.getCurrentFloorId()));
        assertEquals(Color.WHITE, row(1).getCurrentTextColor());
        assertTrue(f.errors.isEmpty());
    }

    @Test
    public void unknownFloorAndFailedRequestsReachErrorListener() throws Exception {
        // Called before any building is loaded, this switch is expected to produce the "FloorData
        // is null." error.
        f.midaza.switchFloor(F02);
        f.loadBuilding();
        f.midaza.switchFloor("B00001F09");
        f.midaza.loadMap(BUILDING, "B00001F09");
        // Each wait requires the running error count before the next call is made, so the five
        // errors arrive in call order and can be asserted by index.
        f.waitFor(() -> f.errors.size() == 3);
        f.midaza.loadMap("B00009");
        f.waitFor(() -> f.errors.size() == 4);
        f.stub.stop();
        f.midaza.loadMap("B00002");
        f.waitFor(() -> f.errors.size() == 5);

        assertEquals("FloorData is null.", f.errors.get(0).getMessage());
        assertTrue(f.errors.get(1).getMessage().contains("B00001F09"));
        assertTrue(f.errors.get(2) instanceof DataException);
        assertTrue(f.errors.get(3) instanceof DataException);
        assertTrue(f.errors.get(4) instanceof IOException);
        // None of the failed calls moves the map away from F1, the floor shown by the successful
        // load.
        assertEquals(F01, f.midaza.getCurrentFloorId());
    }

    @Test
    public void compassTurnsWithTheMapAndTapTurnsItBack() throws Exception {
        f.loadBuilding();
        CompassView compass = control(CompassView.class);
        f.mapView.animateCamera(CameraUpdateFactory.rotation(90));
        // Advancing 400 lets the rotation animation finish before the map's rotation and the
        // compass's drawn rotation are compared.
        f.advance(400);
        assertEquals(90, f.mapView.getRotate(), 1e-3);
        assertEquals(90, drawnRotation(compass), 1e-3);

        // Wraps the compass's own click listener, so the tap is counted and the original reset
        // still runs; tap sends real touch events, so the click has to come through touch
        // dispatch.
        final int[] clicks = {0};
        final View.OnClickListener reset = shadowOf(compass).getOnClickListener();
        compass.setOnClickListener(v -> {
            clicks[0]++;
            reset.onClick(v);
        });
        tap(compass);
        f.advance(400);
        assertEquals(1, clicks[0]);
        assertEquals(0, f.mapView.getRotate(), 1e-3);
        assertEquals(0, drawnRotation(compass), 1e-3);
    }

    @Test
    public void zoomButtonsZoomInAndOut() throws Exception {
        f.loadBuilding();
        ZoomView zoom = control(ZoomView.class);
        double level = f.mapView.getZoomLevel();
        // Child 0 zooms out by one level; the two clicks on child 2 that follow add two levels, a
        // net change of +1.
        zoom.getChildAt(0).performClick();
        f.advance(400);
        assertEquals(level - 1, f.mapView.getZoomLevel(), 1e-3);
        for (int i = 0; i < 2; i++) {
            zoom.getChildAt(2).performClick();
            f.advance(400);
        }
        assertEquals(level + 1, f.mapView.getZoomLevel(), 1e-3);
    }

    @Test
    public void scaleBarShowsMetresThatChangeWithZoom() throws Exception {
        f.loadBuilding();
        ScaleView scale = control(ScaleView.class);
        assertEquals("10米", drawnLabel(scale));
        // Halving the zoom level halves the scale-bar label, from 10 m to 5 m.
        f.mapView.animateCamera(CameraUpdateFactory.zoom(f.mapView.getZoomLevel() / 2));
        f.advance(400);
        assertEquals("5米", drawnLabel(scale));
    }

    @Test
    public void uiControllerHidesAndShowsEachControl() throws Exception {
        IMapUIController ui = f.midaza.getMapUIController();
        View[] views = {control(CompassView.class), control(ScaleView.class), control(ZoomView.class), control(FloorView.class)};
        // Runs off then on; a disabled control is expected to be GONE, not INVISIBLE, so it takes
        // no layout space.
        for (boolean enable : new boolean[]{false, true}) {
            ui.enableCompass(enable);
            ui.enableScaleView(enable);
            ui.enableZoomView(enable);
            ui.enableFloorView(enable);
            for (View v : views) {
                assertEquals(enable ? View.VISIBLE : View.GONE, v.getVisibility());
            }
        }
    }

    @Test
    public void updateLocationPlacesAndGlidesMarkerAndSwitchesFloor() throws Exception {
        f.loadBuilding();
        f.midaza.updateLocation(F01, false, 12956030, 4852020);
        // The first position places the marker directly at the map centre, with no glide.
        f.settle();
        SimpleLocationMarker marker = marker();
        assertEquals(View.VISIBLE, marker.getVisibility());
        assertEquals(F01, marker.getFloorId());
        // Centred on the map centre.
        assertEquals(MidazaFixture.WIDTH / 2f, marker.getX() + marker.getWidth() / 2f, 1);
        assertEquals(MidazaFixture.HEIGHT / 2f, marker.getY() + marker.getHeight() / 2f, 1);

        // A move 10 m east glides: after 500 the marker must lie strictly between the two points,
        // and after a further 700 it is exactly at the target, 10 m times pxPerMetre to the right
        // of centre.
        f.midaza.updateLocation(F01, false, 12956040, 4852020);
        f.advance(500);
        double halfway = marker.getGeoCoordinate().x;
        assertTrue("glides, at " + halfway, halfway > 12956031 && halfway < 12956039);
        f.advance(700);
        f.settle();
        assertEquals(12956040, marker.getGeoCoordinate().x, 1e-6);
        assertEquals(MidazaFixture.WIDTH / 2f + 10 * pxPerMetre(), marker.getX() + marker.getWidth() / 2f, 1);

        // A position on another floor takes the marker there, hidden until that floor is shown.
        f.midaza.updateLocation(F02, false, 12956010, 4852010);
        // Without the switch flag the map stays on F1 and the marker moves to F2 but is INVISIBLE;
        // the next call passes true and the floor changes with it.
        f.settle();
        assertEquals(F01, f.midaza.getCurrentFloorId());
        assertEquals(F02, marker.getFloorId());
        assertEquals(View.INVISIBLE, marker.getVisibility());
        f.midaza.updateLocation(F02, true, 12956010, 4852010);
        f.waitFor(() -> F02.equals(f.midaza.getCurrentFloorId()));
        f.settle();
        assertEquals(F02, marker.getFloorId());
        assertEquals(12956010, marker.getGeoCoordinate().x, 1e-6);
        assertEquals(View.VISIBLE, marker.getVisibility());

        // Disabled, it stays off the map through later updates.
        f.midaza.enableLocationMarker(false);
        f.midaza.updateLocation(F02, false, 12956020, 4852010);
        f.midaza.updatemAzimuth(30);
        f.settle();
        // Once disabled, the marker is removed from the overlay layer altogether rather than
        // hidden, and later location or azimuth updates do not re-add it.
        assertNull(marker.getParent());
    }

    @Test
    public void markersKeepTheirOwnSizeInTheOverlayLayer() throws Exception {
        f.loadBuilding();
        List<SimpleImageMarker> markers = new ArrayList<>();
        // Nine image markers 5 m apart along the same line on F1, from x 12956010 to 12956050.
        for (int i = 0; i < 9; i++) {
            markers.add(f.mapView.addOverlay(new SimpleImageMarker(f.activity, new Coordinate(12956010 + 5 * i, 4852020), F01)));
        }
        SimpleTextMarker text = f.mapView.addOverlay(new SimpleTextMarker(f.activity, new Coordinate(12956030, 4852030), F01).text("Cafe Aroma"));
        f.settle();
        f.layout();
        for (SimpleImageMarker marker : markers) {
            assertEquals(View.VISIBLE, marker.getVisibility());
            // Each marker's width equals its drawable's intrinsic width, so the overlay layer
            // neither stretches nor shrinks it.
            assertEquals(marker.getDrawable().getIntrinsicWidth(), marker.getWidth());
        }
        assertTrue(text.getWidth() > 0);
        assertEquals(1, text.getLineCount());
    }

    @Test
    public void markersFollowTheOverlayLayerWhenItIsResized() throws Exception {
        f.loadBuilding();
        // Turned to landscape: the widget, its overlay layer and the surface become 800 x 480.
        ViewGroup.LayoutParams params = f.midaza.getLayoutParams();
        params.width = 800;
        params.height = 480;
        f.midaza.setLayoutParams(params);
        // The surface size change is sent by hand so the map view learns the new 800 x 480 size; a
        // marker placed at screen point (700, 240), near the new right edge, must still be
        // visible.
        f.gl().getFakeSurfaceHolder().emitSurfaceChanged(0, 800, 480);
        f.settle();
        SimpleImageMarker marker = f.mapView.addOverlay(new SimpleImageMarker(f.activity,
                f.mapView.screenCoordinate2WorldCoordinate(700, 240), F01));
        f.settle();
        assertEquals(View.VISIBLE, marker.getVisibility());
    }

    @Test
    public void azimuthRotatesMarkerAndImageReplacesIt() throws Exception {
        f.loadBuilding();
        f.midaza.updateLocation(F01, false, 12956030, 4852020);
        f.midaza.updatemAzimuth(45);
        f.settle();
        SimpleLocationMarker marker = marker();
        // The marker's view rotation equals the azimuth exactly.
        assertEquals(45, marker.getRotation(), 0);
        Bitmap image = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        f.midaza.setLocationMarkerImage(image);
        // The marker draws the very bitmap instance it was given.
        assertSame(image, ((BitmapDrawable) marker.getDrawable()).getBitmap());
    }

    @Test
    public void lifecycleCallsRunWithoutError() throws Exception {
        f.loadBuilding();
        f.midaza.onPause();
        f.midaza.onResume();
        f.midaza.onLowMemory();
        f.midaza.clearCache();
        f.settle();
        f.midaza.switchFloor(F02);
        f.waitFor(() -> F02.equals(f.midaza.getCurrentFloorId()));
        f.midaza.onDestroy();
        f.settle();
        assertTrue(f.errors.isEmpty());
    }

    // ---------------------------------------------------------------------------------------------

    private <T extends View> T control(Class<T> type) {
        ViewGroup controls = (ViewGroup) f.midaza.getChildAt(2);
        for (int i = 0; i < controls.getChildCount(); i++) {
            if (type.isInstance(controls.getChildAt(i))) return type.cast(controls.getChildAt(i));
        }
        throw new AssertionError(type.getSimpleName());
    }

    private ListView floorList() {
        // Lays the widget out first, because a ListView creates its row views only during layout;
        // without it the list would have no children to read.
        f.layout();
        return (ListView) control(FloorView.class).getChildAt(0);
    }

    private TextView row(int i) {
        return (TextView) floorList().getChildAt(i);
    }

    private List<String> rowTexts() {
        List<String> texts = new ArrayList<>();
        ListView list = floorList();
        for (int i = 0; i < list.getChildCount(); i++) texts.add(((TextView) list.getChildAt(i)).getText().toString());
        return texts;
    }

    /** Screen pixels per map metre at the map centre. */
    private double pxPerMetre() {
        // Projects the centre and a point one map unit east of it to the screen; using hypot keeps
        // the result unaffected by map rotation, e.g. 3 px across and 4 px down still measures 5
        // px per metre.
        Coordinate c = f.mapView.getMapCenterPoint();
        Coordinate a = f.mapView.worldCoordinate2ScreenCoordinate(c);
        Coordinate b = f.mapView.worldCoordinate2ScreenCoordinate(new Coordinate(c.x + 1, c.y));
        return Math.hypot(b.x - a.x, b.y - a.y);
    }

    private SimpleLocationMarker marker() {
        // Child 1 is the overlay layer; the location marker exists there only after a location
        // update and is removed when the marker is disabled.
        ViewGroup overlay = (ViewGroup) f.midaza.getChildAt(1);
        for (int i = 0; i < overlay.getChildCount(); i++) {
            if (overlay.getChildAt(i) instanceof SimpleLocationMarker) return (SimpleLocationMarker) overlay.getChildAt(i);
        }
        throw new AssertionError("no location marker in the overlay layer");
    }

    private void tap(View v) {
        // Down and up at (5, 5) in the view's own coordinates, 50 ms apart, both dispatched
        // straight to the view.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    /** The rotation the view applies when it draws. */
    private float drawnRotation(View v) {
        // Sums every rotate(float) call made while the view draws into a canvas backed by a bitmap
        // of its own size.
        final float[] degrees = {0};
        v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void rotate(float d) {
                degrees[0] += d;
                super.rotate(d);
            }
        });
        return degrees[0];
    }

    /** The text the view draws. */
    private String drawnLabel(View v) {
        // Concatenates the strings from every drawText(String, float, float, Paint) call the view
        // makes while drawing; other drawText overloads are not recorded.
        final StringBuilder text = new StringBuilder();
        v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String s, float x, float y, Paint paint) {
                text.append(s);
                super.drawText(s, x, y, paint);
            }
        });
        return text.toString();
    }
}
