package com.midaza.gl.maps;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

import com.midaza.gl.MapEngine;
import com.midaza.gl.maps.listener.OnMapReadyListener;
import com.midaza.gl.maps.listener.OnMidazaErrorListener;
import com.midaza.gl.stub.MapServiceStub;
import com.midaza.gl.stub.ShadowGLSurfaceView;
import com.midaza.gl.view.MapView;

import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Shared setup for tests that use Midaza as an app does: the map-service stand-in, MapEngine
 * started and pointed at it, an Activity whose content view is a Midaza, and a GL surface of
 * WIDTH x HEIGHT created through the GL stand-in. Test classes need
 * {@code @Config(shadows = ShadowGLSurfaceView.class)}.
 */
public class MidazaFixture {
    public static final String KEY = "test-key";
    public static final String BUILDING = "B00001";
    public static final String F01 = "B00001F01";
    public static final String F02 = "B00001F02";
    public static final int WIDTH = 480, HEIGHT = 800;

    public MapServiceStub stub;
    public Activity activity;
    public Midaza midaza;
    public MapView mapView;
    /** Errors that reached the OnMidazaErrorListener, in order. */
    public final List<Exception> errors = Collections.synchronizedList(new ArrayList<Exception>());
    /** MapViews passed to onMapReady, in order. */
    public final List<MapView> ready = Collections.synchronizedList(new ArrayList<MapView>());
    private long firstThreadId;

    /** Builds the widget and creates its surface; the map is ready when this returns. */
    public MidazaFixture start() throws Exception {
        // Loopers left by earlier tests belong to an ended Robolectric environment.
        firstThreadId = new Thread().getId();
        stub = new MapServiceStub(KEY).start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        MapEngine.start(activity, KEY);
        MapEngine.setServiceHost(stub.getBaseUrl());
        MapEngine.clearMemoryCache();
        midaza = new Midaza(activity);
        mapView = midaza.getMapView();
        midaza.setOnMidazaErrorListener(new OnMidazaErrorListener() {
            @Override
            public void onRequestMapDataFailure(Exception e) {
                errors.add(e);
            }
        });
        midaza.setOnMapReadyListener(new OnMapReadyListener() {
            @Override
            public void onMapReady(MapView mapView) {
                ready.add(mapView);
            }
        });
        activity.setContentView(midaza, new ViewGroup.LayoutParams(WIDTH, HEIGHT));
        layout();
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(mapView)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        holder.emitSurfaceChanged(0, WIDTH, HEIGHT);
        settle();
        return this;
    }

    public ShadowGLSurfaceView gl() {
        return Shadow.extract(mapView);
    }

    /** Measures and lays out the widget at WIDTH x HEIGHT. */
    public void layout() {
        midaza.measure(View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(HEIGHT, View.MeasureSpec.EXACTLY));
        midaza.layout(0, 0, WIDTH, HEIGHT);
    }

    /**
     * Runs the GL queue and the loopers until all are quiet, also waiting for HTTP answers and
     * the overlay thread, which post back to the main looper.
     */
    public void settle() throws Exception {
        for (int i = 0; i < 40; i++) {
            idleAll();
            Thread.sleep(10);
        }
        idleAll();
    }

    /** Runs what is due on the GL thread, the background loopers (camera, overlay) and main. */
    private void idleAll() {
        gl().flush();
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper() && looper.getThread().getId() > firstThreadId && looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }
        gl().flush();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lets clock time pass in 16 ms frames, running GL work in between. Meanwhile the
     * Choreographer is paused, so animators step with the clock instead of running to their end
     * at the next idle (as they do between advances).
     */
    public void advance(long millis) throws Exception {
        ShadowChoreographer.setPaused(true);
        try {
            for (long t = 0; t < millis; t += 16) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
                idleAll();
            }
        } finally {
            ShadowChoreographer.setPaused(false);
        }
    }

    /** Settles until the condition holds, for answers that come over HTTP; fails after 10 s. */
    public void waitFor(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 25 && !condition.getAsBoolean(); i++) {
            settle();
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("condition not met in time");
        }
    }

    /** Loads the building as an app does and waits for its default floor to be drawn. */
    public void loadBuilding() throws Exception {
        midaza.loadMap(BUILDING);
        waitFor(() -> F01.equals(midaza.getCurrentFloorId()));
    }

    public void stop() {
        midaza.onDestroy();
        stub.stop();
        MapEngine.setServiceHost(null);
    }
}
