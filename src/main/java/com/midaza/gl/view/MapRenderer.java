/*
 * Drives an OpenGL ES map view: it is the GLSurfaceView renderer, tracks the surface lifetime and
 * turns planar graph data into an ordered list of layers that are drawn every frame.
 * onSurfaceCreated builds the GL context, whose runOnGlThread and setDirty block on renderLock
 * while the surface is destroyed; surfaceCreated or destroy wakes them. drawPlanarGraph merges the
 * new graph with a base graph and cancels pending work. It then clears the scene, fits translation
 * and skew, and rebuilds the layers, keeping the navigation and model layers across calls.
 * onDrawFrame draws the background, layers and logo, re-lays out the scene every 50 frames and
 * reports the first frame on the main thread. The geometry and road net helpers create their
 * layers on first use.
 */
package com.midaza.gl.view;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;
import android.view.SurfaceHolder;

import com.midaza.gl.GLContext;
import com.midaza.gl.MapEngine;
import com.midaza.gl.camera.CameraAnimCallback;
import com.midaza.gl.camera.CameraBounds;
import com.midaza.gl.camera.CameraController;
import com.midaza.gl.geometry.Coordinate;
import com.midaza.gl.geometry.EnvelopeRect;
import com.midaza.gl.data.model.PlanarGraph;
import com.midaza.gl.layer2.AreaLineLayer;
import com.midaza.gl.layer2.BackgroundLayer;
import com.midaza.gl.layer2.BitmapSprite;
import com.midaza.gl.layer2.FeatureLayer;
import com.midaza.gl.layer2.GeometryLayer;
import com.midaza.gl.layer2.ModelLayer;
import com.midaza.gl.layer2.NavigationLineLayer;
import com.midaza.gl.layer2.RoadNetLayer;
import com.midaza.gl.layer2.TextLayer;
import com.midaza.gl.render.listener.LayerLoadListener;
import com.midaza.gl.model.Feature;
import com.midaza.gl.model.FeatureCollection;
import com.midaza.gl.plugin.IBitmapLoader;
import com.midaza.gl.plugin.IModelLoader;
import com.midaza.gl.plugin.impl.ObjModelLoader;
import com.midaza.gl.style.StyleProvider;
import com.midaza.gl.util.IoUtils;
import com.midaza.gl.util.Logger;
import com.midaza.gl.vector.Vector4;
import com.midaza.gl.view.event.OnInitEvent;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Serves as renderer, surface holder callback and camera change listener at once; onSurfaceCreated
 * registers it with the GL context through setListener.
 */
abstract class MapRenderer implements GLSurfaceView.Renderer, SurfaceHolder.Callback,
    CameraController.CameraChangeListener {

  GLContext glContext;
  LayerList layerManager;
  private Context context;
  private MapSurfaceView glView;
  private IBitmapLoader bitmapLoader;
  private IModelLoader modelLoader;
  /**
   * Monitor on which GL context calls wait while paused; surfaceCreated and destroy notify all
   * waiters on it.
   */
  private final Object renderLock = new Object();
  /**
   * True from surfaceDestroyed until the next surfaceCreated or destroy; starts false so calls
   * made before any surface event do not block.
   */
  private final AtomicBoolean paused = new AtomicBoolean(false);
  RendererListener listener = null;
  OnInitEvent initEvent = null;
  PlanarGraph planarGraph = null;
  /**
   * Set once a GL context exists, at the end of onSurfaceCreated.
   */
  AtomicBoolean initCompleted = new AtomicBoolean(false);
  private BackgroundLayer backgroundLayer = null;
  /**
   * Starts true so the first frame after startup is reported; drawPlanarGraph re-arms it so each
   * new graph is reported too.
   */
  private AtomicBoolean firstFrame = new AtomicBoolean(true);
  private ModelLayer modelLayer = null;

  /**
   * Only updateFrame reads and advances it, and that runs on the render thread inside onDrawFrame.
   */
  private int frameCounter = 0;

  private BitmapSprite logoSprite;
  /**
   * Receives each frame's draw time in milliseconds.
   */
  private GestureHandler frameListener = GestureHandler.DEFAULT;
  private StyleProvider style = null;

  /**
   * Only gathers collaborators; no GL work can run here because the GL context is created later,
   * in onSurfaceCreated.
   */
  MapRenderer(MapSurfaceView view, StyleProvider style, Context context) {
    layerManager = new LayerList();
    glView = view;
    this.context = context;
    bitmapLoader = MapEngine.createBitmapLoader(context);
    this.style = style;
    modelLoader = new ObjModelLoader(context);
  }

  /**
   * Clears paused and wakes every thread parked in runOnGlThread or setDirty.
   */
  public void surfaceCreated(SurfaceHolder holder) {
    synchronized (renderLock) {
      try {
        paused.compareAndSet(true, false);
        renderLock.notifyAll();
      } catch (Exception e) {

      }
    }
  }

  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
  }

  /**
   * From now on, GL context calls block until surfaceCreated or destroy clears the flag.
   */
  public void surfaceDestroyed(SurfaceHolder holder) {
    paused.compareAndSet(false, true);
  }

  void resume() {
    bitmapLoader.onResume();
  }

  void pause() {
    bitmapLoader.onPause();
  }

  /**
   * Waiters are released first so none stay parked on renderLock. Then loaders, layers, the model
   * layer and the GL context are released in that order.
   */
  void destroy() {
    synchronized (renderLock) {
      try {
        paused.compareAndSet(true, false);
        renderLock.notifyAll();
      } catch (Exception e) {
      }
    }
    bitmapLoader.onDestroy();
    layerManager.releaseLayers();

    if (modelLayer != null) {
      modelLayer.release();
      // Nulled so a later drawPlanarGraph builds a new model layer instead of reusing a released
      // one.
      modelLayer = null;
    }

    if (glContext != null) {
      glContext.release();
    }
  }

  void onLowMemory() {
    bitmapLoader.onLowMemory();
  }

  void setFrameListener(GestureHandler listener) {
    frameListener = listener;
  }

  // Refreshes the scene once every 50 frames.
  private void updateFrame() {
    // Example: counter 0 refreshes, 1 to 49 do not, and at 50 it wraps to 0 and refreshes again,
    // so calls 1, 51, 101 and so on lay out.
    if (frameCounter == 50) {
      frameCounter = 0;
    }
    if (frameCounter % 50 == 0) {
      refreshMap();
    }
    frameCounter++;
  }

  /**
   * Returns false without touching the current scene when the engine, style or data is missing.
   * The limit ratio must be nonzero, since the skew angle is divided by it.
   */
  boolean drawPlanarGraph(PlanarGraph mapData, PlanarGraph baseGraph, boolean resetTranslation,
      float limitRatio, float pitch) {
    if (glContext == null) {
      Logger.logInfo("Could not renderer map." + "OpenGL is null Ready.");
      return false;
    }
    if (style == null) {
      Logger.logInfo("Could not renderer map."
          + "Style error,check MapEngine##loadStyle.");
      return false;
    }
    if (mapData == null) {
      return false;
    }

    Logger.logInfo("drawPlanarGraph :" + mapData.getFloorId());
    // The first graph ever drawn always resets translation, whatever the caller passed.
    if (this.planarGraph == null) {
      resetTranslation = true;
    }
    // The stored graph is the merged one, so every later lookup, bounds and camera check uses base
    // plus new data.
    this.planarGraph = GraphMerger.merge(baseGraph, mapData);

    // Pending bitmap loads, queued GL tasks and camera animation are stopped before the scene is
    // cleared, so nothing from the old graph lands in the new scene.
    bitmapLoader.cancelAll();
    glContext.getTaskDispatcher().cancelAll();
    glContext.getScene().clear();
    glContext.getCamera().stopAnimation();

    //数据变换中心
    double centerX = this.planarGraph.getMapCenterX();
    double centerY = this.planarGraph.getMapCenterY();
    glContext.setTranslation(resetTranslation, centerX, centerY);


    // The skew angle is fitted from the envelope corner in clip space. For example, x = 0.8, y =
    // 0.4 and w = 2 give 0.4 and 0.2, and with limit ratio 2 the angle becomes 0.4 / 2 = 0.2.
    if (glContext.getSkewAngle() == MapEngine.MAXIMUM_SKEW_ANGLE || resetTranslation) {
      EnvelopeRect envelop = this.planarGraph.getEnvelopeRect();
      Vector4 tmp = glContext.toClipSpace(new Coordinate(envelop.x1, envelop.y1), 1);
      // Dividing by the absolute w performs the perspective division; a w of zero would give
      // infinite or NaN ratios.
      float mapClipW = Math.abs(tmp.getW());
      float xClip = Math.abs(tmp.getX()) / mapClipW;
      float yClip = Math.abs(tmp.getY()) / mapClipW;
      glContext.setSkewAngle((xClip > yClip ? xClip : yClip) / limitRatio);
    }

    // Pitch is applied only on reset, so a redraw that keeps translation also keeps the current
    // tilt.
    if (resetTranslation && pitch != 0) {
      glContext.getCamera().pitchBy(pitch);
    }


    FeatureLayer frame;
    AreaLineLayer frameLine, areaLine;
    TextLayer areaText;
    TextLayer facility;
    NavigationLineLayer navigationLine = null;
    // Drops the road net layer reference, so getRoadNetLayer builds a fresh one for this graph.
    roadNetLayer = null;

    // Any lookup or cast failure counts as not found, and a new navigation layer is created below.
    // The lookup runs before the list is emptied; releaseLayers only clears a navigation layer.
    try {
      navigationLine = (NavigationLineLayer) layerManager.findLayer("navigationLayer");
    } catch (Exception e1) {
    }
    layerManager.releaseLayers();
    // Frame layers need both data and a frame polygon style, while area and facility layers need
    // only their collection.
    if (this.planarGraph.getFeatureCollectionByName("frame") != null
        && style.getPolygonStyle("frame", null) != null) {
      frame = new FeatureLayer(glContext, "frame",
          new FeatureCollection[] { GraphMerger.getFeatureCollection(planarGraph, "frame") });
      frame.setLoadListener(new LayerLoadCallback(this, "frame"));
      layerManager.addLayer(frame);

      frameLine = new AreaLineLayer(glContext, "frameLine",
          new FeatureCollection[] { GraphMerger.getFeatureCollection(planarGraph, "frame") });
      layerManager.addLayer(frameLine);
    }
    if (this.planarGraph.getFeatureCollectionByName("area") != null) {
      FeatureCollection collection = GraphMerger.getFeatureCollection(planarGraph, "area");
      // The fill, outline and label layers share one collection instance.
      FeatureLayer area = new FeatureLayer(glContext, "area", new FeatureCollection[] { collection });
      area.setLoadListener(new LayerLoadCallback(this, "area"));
      layerManager.addLayer(area);

      areaLine = new AreaLineLayer(glContext, "areaLine",
          new FeatureCollection[] { collection });
      layerManager.addLayer(areaLine);

      areaText = new TextLayer(glContext, bitmapLoader, "areaText", collection);
      layerManager.addLayer(areaText);

    }

    if (this.planarGraph.getFeatureCollectionByName("facility") != null) {
      facility =
          new TextLayer(glContext, bitmapLoader, "facility",
              GraphMerger.getFeatureCollection(planarGraph, "facility"));
      layerManager.addLayer(facility);
    }

    if (navigationLine == null) {
      navigationLine = new NavigationLineLayer(glContext, "navigationLayer");
    }
    // Added on every call, whether found or new, so the navigation layer survives graph switches.
    layerManager.addLayer(navigationLine);

    // The model layer outlives graph changes and is only re-added and made visible again.
    if (modelLayer == null) {
      modelLayer = new ModelLayer(glContext, modelLoader);
    }

    modelLayer.setVisible(true);
    layerManager.addLayer(modelLayer);

    // Sorting once after every layer has been added sets the draw order for the whole list.
    layerManager.sortLayers();
    EnvelopeRect rect = this.planarGraph.getEnvelopeRect();
    // Bounds run from the (x1, y2) corner to the (x2, y1) corner; a graph without an envelope
    // passes null.
    glContext.setCameraBounds(rect == null ? null
        : new CameraBounds(new Coordinate(rect.x1, rect.y2), new Coordinate(
            rect.x2, rect.y1)));

    // Re-arms the first frame event so onFirstFrame and the delayed re-layout in onDrawFrame fire
    // for this graph.
    firstFrame.compareAndSet(false, true);
    System.gc();
    glContext.refresh();
    return true;
  }

  /**
   * The listener is read inside the posted runnable on the main thread, so a listener cleared in
   * between receives nothing.
   */
  private void onLayerAsyncLoaded(final String layerName) {
    Logger.logInfo("onLayerAsyncLoadCompleted :" + layerName);
    glView.postToMain(new Runnable() {
      @Override public void run() {
        if (listener != null) {
          listener.onLayerLoaded(layerName);
        }
      }
    });
  }

  public void onSurfaceCreated(GL10 unused, EGLConfig config) {
    // The anonymous context routes GL work through glView.queueEvent and parks callers on
    // renderLock while the surface is gone.
    glContext = new GLContext(context, style) {
      @Override public void runOnGlThread(Runnable runnable) {
        // Block while the surface is gone until it is recreated.
        if (paused.get()) {
          synchronized (renderLock) {
            try {
              // Checked again under the lock: surfaceCreated may have cleared it just before.
              while (paused.get()) renderLock.wait();
            } catch (InterruptedException e) {
              // On interrupt the runnable is dropped and never queued.
              return;
            }
          }
        }
        glView.queueEvent(runnable);
      }

      @Override public void setDirty(boolean refreshMap) {
        if (paused.get()) {
          synchronized (renderLock) {
            try {
              // Checked again under the lock: surfaceCreated may have cleared it just before.
              while (paused.get()) renderLock.wait();
            } catch (InterruptedException e) {
              return;
            }
          }
        }
        // Copied into a final local so the anonymous runnable can capture it.
        final boolean dirty = refreshMap;
        Runnable runnable = new Runnable() {
          @Override public void run() {
            if (dirty) {
              refreshMap();
            }
            glView.requestRender();
          }
        };
        // A call from the main thread is queued onto the GL thread; from any other thread the
        // refresh and render request run directly on the caller.
        if (IoUtils.isMainThread()) {
          runOnGlThread(runnable);
        } else {
          runnable.run();
        }
      }
    };
    glContext.setListener(this);
    // Created once and reused when the surface is recreated. Without a style, fixed RGB components
    // 0.1, 0.4 and 0.5 are used.
    if (backgroundLayer == null) {
      if (style == null) {
        backgroundLayer = new BackgroundLayer(glContext, 0.1f, 0.4f, 0.5f);
      } else {
        backgroundLayer = new BackgroundLayer(glContext, style.getName(), style.getBackgroundColor());
      }
    }
    // Clear color and blending are GL state, so they are applied again on every new surface.
    backgroundLayer.applyClearColor();
    GLES20.glEnable(GLES20.GL_BLEND);
    // Standard alpha blending: the source is weighted by its alpha and the destination by one
    // minus that alpha.
    GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

    initCompleted.compareAndSet(false, true);
    // Only an event registered before this point is told; it runs on the main thread.
    if (initEvent != null) {
      glView.postToMain(new Runnable() {
        @Override public void run() {
          initEvent.onInitializeCompleted();
        }
      });
    }
  }

  public void onSurfaceChanged(GL10 unused, int width, int height) {
    GLES20.glViewport(0, 0, width, height);
    // The context learns the new size before the logo vertices are rebuilt from it.
    glContext.resize(width, height);
    // The logo is created once. Only its vertices follow the new surface size.
    if (logoSprite == null) logoSprite = new BitmapSprite(glContext);
    logoSprite.updateVertices(glContext);
  }

  public void onDrawFrame(GL10 unused) {
    long startTimeMillis = System.currentTimeMillis();
    // The background is drawn before depth testing is enabled.
    backgroundLayer.draw(glContext);

    glContext.enableDepthTest();
    // LEQUAL lets fragments at equal depth pass, so coplanar layers drawn later still show.
    GLES20.glDepthFunc(GLES20.GL_LEQUAL);
    updateFrame();
    layerManager.updateAllLayers(glContext);
    drawLogo();
    GLES20.glFlush();
    // The measured time covers drawing and glFlush, from the background through the logo.
    frameListener.onFrame(System.currentTimeMillis() - startTimeMillis);
    // compareAndSet makes this branch run once per arming, even if frames follow quickly.
    if (firstFrame.compareAndSet(true, false)) {
      glView.postToMain(new Runnable() {
        @Override public void run() {
          if (listener != null) {
            listener.onFirstFrame();
          }
        }
      });
      // Half a second after the first frame, the scene is laid out and rendered once more.
      glView.postDelayed(new Runnable() {
        @Override public void run() {
          refreshMap();
          glView.requestRender();
        }
      }, 500L);
    }
  }

  private void drawLogo() {
    if (logoSprite != null) {
      logoSprite.draw(glContext);
    }
  }

  void pan(float dragX, float dragY) {
    glContext.getCamera().pan(dragX, dragY);
  }

  void zoomBy(float zoomDelta) {
    glContext.getCamera().zoomBy(zoomDelta);
  }

  void rotateBy(float angle) {
    glContext.getCamera().rotateBy(angle);
  }

  void tiltBy(float pitch) {
    glContext.getCamera().pitchBy(pitch);
  }

  /**
   * Returns whatever the layer list reports for the named layer.
   */
  boolean showLayer(String layerName, boolean show) {
    return layerManager.setLayerVisible(layerName, show);
  }

  /**
   * Called by updateFrame, by setDirty when asked to refresh, and by the delayed first frame task.
   */
  void refreshMap() {
    glContext.getScene().layout();
  }

  Coordinate toScreenPoint(Coordinate mapPoint) {
    return glContext.mapToScreen(mapPoint);
  }

  Coordinate toCoordinate(float x, float y) {
    return glContext.screenToMap(x, y);
  }

  /**
   * The color is applied only while the background layer is not ready, returning true; otherwise
   * nothing changes and false is returned.
   */
  boolean setBackgroundColor(@ColorInt int color) {
    if (!backgroundLayer.isReady()) {
      backgroundLayer.setColor(color);
      backgroundLayer.applyClearColor();
      return true;
    }
    return false;
  }

  /**
   * Only a ready background layer accepts a drawable; otherwise false is returned without trying.
   */
  boolean setBackgroundImage(@DrawableRes int resId) {
    if (!backgroundLayer.isReady()) {
      return false;
    }
    return backgroundLayer.setDrawable(resId);
  }

  void showBackground() {
    backgroundLayer.setReady(true);
  }

  void hideBackground() {
    backgroundLayer.setReady(false);
  }

  /**
   * Any lookup exception counts as absent and a new layer is added; unlike getRoadNetLayer, the
   * list is not re-sorted.
   */
  GeometryLayer getGeometryLayer() {
    GeometryLayer geometry = null;
    try {
      geometry = (GeometryLayer) layerManager.findLayer("GeometryLayer");
    } catch (Exception e) {
    }
    if (geometry == null) {
      geometry = new GeometryLayer(glContext);
      layerManager.addLayer(geometry);
    }
    return geometry;
  }

  /**
   * Never creates a layer, so removal calls made before any geometry was drawn return false.
   */
  GeometryLayer findGeometryLayer() {
    GeometryLayer geometry = null;
    try {
      geometry = (GeometryLayer) layerManager.findLayer("GeometryLayer");
    } catch (Exception e) {
    }
    return geometry;
  }

  void drawPolyline(int hash, Coordinate[] points, @ColorInt int color, float width) {
    // The hash is the key later passed to removeGeometry; width is passed before color here.
    getGeometryLayer().addLine(hash, points, width, color);
  }

  void drawCircle(int hash, Coordinate center, double radius, @ColorInt int color, float stroke) {
    getGeometryLayer().addCircle(hash, center, radius, stroke, color);
  }

  boolean removeGeometry(int hash) {
    GeometryLayer layer = findGeometryLayer();
    return layer != null && layer.removeById(hash);
  }

  boolean removeAllGeometry() {
    GeometryLayer layer = findGeometryLayer();
    return layer != null && layer.removeAll();
  }

  RoadNetLayer roadNetLayer;

  /**
   * Created on first use and sorted into the list; later calls reuse the same instance until
   * drawPlanarGraph drops it.
   */
  RoadNetLayer getRoadNetLayer() {
    if (roadNetLayer == null) {
      roadNetLayer = new RoadNetLayer(glContext);
      layerManager.addLayer(roadNetLayer);
      layerManager.sortLayers();
    }
    return roadNetLayer;
  }

  void drawFeatures(FeatureCollection collection, int strokeColor, float width) {
    // Features without geometry are skipped, so a collection with none of them creates no road net
    // layer.
    for (Feature f : collection.getFeatures()) {
      if (f.getGeometry() == null) {
        continue;
      }
      getRoadNetLayer().addFeature(f, strokeColor, width);
    }
  }

  /**
   * Returns false when no road net layer exists, without creating one.
   */
  boolean updateFeatureColor(String key, Object value, int color) {
    if (roadNetLayer != null) {
      return roadNetLayer.updateColor(key, value, color);
    }
    return false;
  }

  boolean clearFeatures() {
    if (roadNetLayer != null) {
      // Returns false when no road net layer was ever created.
      roadNetLayer.clearItems();
      return true;
    }
    return false;
  }

  /**
   * Has no effect before the first onSurfaceChanged, when no logo sprite exists yet.
   */
  void moveLogo(float x, float y) {
    if (logoSprite != null) {
      logoSprite.setPosition(glContext, x, y);
    }
  }

  /**
   * Ignored until a GL context with a camera exists and a graph has been drawn.
   */
  void animateCamera(Coordinate lowerLeft, Coordinate upperRight, int duration,
      double minZoom, CameraAnimCallback callback) {
    if (glContext == null || glContext.getCamera() == null || planarGraph == null) {
      return;
    }
    glContext.getCamera().fitBounds(lowerLeft, upperRight, duration, minZoom,
        callback);
  }

  /**
   * Holds the renderer weakly, so a layer's load listener does not keep a dropped renderer alive.
   */
  private static class LayerLoadCallback implements LayerLoadListener {
    private final WeakReference<MapRenderer> ownerRef;
    private final String layerName;

    public LayerLoadCallback(MapRenderer owner, String name) {
      this.ownerRef = new WeakReference<>(owner);
      this.layerName = name;
    }

    @Override public void onLoadCompleted() {
      if (ownerRef.get() != null) ownerRef.get().onLayerAsyncLoaded(layerName);
    }

  }

  /**
   * Both callbacks are posted to the main thread before they run.
   */
  interface RendererListener {

    void onFirstFrame();

    void onLayerLoaded(String layerName);
  }
}
