package com.midaza.gl.view;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.ViewGroup;

import com.midaza.gl.MapEngine;
import com.midaza.gl.data.model.PlanarGraph;
import com.midaza.gl.model.FeatureCollection;
import com.midaza.gl.stub.ShadowGLSurfaceView;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSurfaceView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Scanner;

/**
 * Shared setup for MapView tests: MapEngine started with the `default` style from the app's
 * assets, an Activity showing a MapView (style `default`) and its GL surface of WIDTH x HEIGHT
 * created through the GL stand-in. Test classes need
 * {@code @Config(shadows = ShadowGLSurfaceView.class)}.
 */
public class MapViewFixture {
    public static final int WIDTH = 480, HEIGHT = 800;

    public Activity activity;
    public MapView view;

    /** Builds the view; call {@link #createSurface()} to give it a GL surface. */
    public MapViewFixture start() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        MapEngine.start(activity, "test-key");
        view = new MapView(activity);
        activity.setContentView(view, new ViewGroup.LayoutParams(WIDTH, HEIGHT));
        return this;
    }

    public MapViewFixture createSurface() {
        ShadowSurfaceView.FakeSurfaceHolder holder = gl().getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        gl().getFakeSurfaceHolder().emitSurfaceChanged(0, WIDTH, HEIGHT);
        settle();
        return this;
    }

    public ShadowGLSurfaceView gl() {
        return Shadow.extract(view);
    }

    /** A floor of the map-service stand-in, parsed as the SDK parses a planar graph. */
    public static PlanarGraph graph(String floorId) throws Exception {
        JSONObject json = new JSONObject(new Scanner(MapViewFixture.class.getResourceAsStream(
                "/mapservice/graph/" + floorId + ".json"), "UTF-8").useDelimiter("\\A").next());
        HashMap<String, FeatureCollection> layers = new HashMap<>();
        for (Iterator<String> it = json.keys(); it.hasNext(); ) {
            String key = it.next();
            layers.put(key, FeatureCollection.fromJson(json.getJSONObject(key)));
        }
        return new PlanarGraph(floorId, layers);
    }

    /**
     * Runs the GL queue and the main looper until both are quiet; the task dispatcher's workers
     * also request frames, so this loops a few times with short pauses.
     */
    public void settle() {
        for (int i = 0; i < 20; i++) {
            gl().flush();
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        gl().flush();
    }

    /** Lets clock time pass on the main looper in frames, running GL work in between. */
    public void advance(long millis) {
        for (long t = 0; t < millis; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            gl().flush();
        }
        settle();
    }
}
