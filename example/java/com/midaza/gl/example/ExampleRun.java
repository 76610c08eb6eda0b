/*
 * Runs ExampleActivity under Robolectric against a local map service. The activity is built with
 * the service's key and base URL, and the surface callbacks are fired by hand at 1080x1920. The
 * test then loops until the activity reports done or a wall-clock deadline passes. Each pass
 * flushes the GL shadow and advances the main looper. The log is printed whatever happens, and the
 * service is stopped last.
 */
package com.midaza.gl.example;

import android.content.Intent;
import android.os.Looper;
import android.view.SurfaceHolder;

import java.time.Duration;

import com.midaza.gl.stub.MapServiceStub;
import com.midaza.gl.stub.ShadowGLSurfaceView;
import com.midaza.gl.view.MapView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;

import static org.robolectric.Shadows.shadowOf;

/**
 * The example's start command (README): starts the map-service stand-in, runs ExampleActivity
 * under Robolectric as its host with the GL stand-in, acts as the device (the surface appears
 * once the activity shows), pumps the main looper while the example works, prints its log and
 * stops. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGLSurfaceView.class)
public class ExampleRun {

    /**
     * One key is given to both the service and the activity, so they match.
     */
    private static final String APP_KEY = "example-key";
    /**
     * Limit on real time, measured with System.currentTimeMillis, not on looper time.
     */
    private static final long TIMEOUT_MILLIS = 40000;

    @Test
    public void run() throws Exception {
        MapServiceStub service = new MapServiceStub(APP_KEY).start();
        try {
            Intent intent = new Intent()
                    .putExtra(ExampleActivity.EXTRA_APP_KEY, APP_KEY)
                    .putExtra(ExampleActivity.EXTRA_SERVICE_HOST, service.getBaseUrl());
            // setup() drives create, start and resume, so onCreate's listeners exist before the
            // surface callbacks fire.
            ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class, intent).setup();
            ExampleActivity activity = controller.get();

            MapView mapView = activity.getMidaza().getMapView();
            // No real surface exists under Robolectric, so each registered callback gets
            // surfaceCreated and then surfaceChanged with a 1080x1920 size.
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(mapView).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
            for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceChanged(holder, 0, 1080, 1920);

            ShadowGLSurfaceView gl = Shadow.extract(mapView);
            long deadline = System.currentTimeMillis() + TIMEOUT_MILLIS;
            try {
                while (!activity.isDone() && System.currentTimeMillis() < deadline) {
                    // Each pass runs pending GL work, then idles the main looper 100 ms so posted
                    // and delayed callbacks run.
                    gl.flush();
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                }
                // Skipped if the loop throws; the finally block still prints the log.
                controller.pause().stop().destroy();
            } finally {
                System.out.println("== example ==");
                for (String line : activity.getLog()) System.out.println(line);
                // "== stopped ==" means the deadline passed before any step ended the run.
                System.out.println(activity.isDone() ? "== done ==" : "== stopped ==");
            }
        } finally {
            // Runs even if building or driving the activity fails, so the service never outlives
            // the run.
            service.stop();
        }
    }
}
