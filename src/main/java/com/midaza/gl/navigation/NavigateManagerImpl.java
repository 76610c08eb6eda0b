/*
 * Requests a route through a Navigator, keeps the returned parts, and derives from them per-floor
 * line geometry, a floor order, part copies and mock walk points, all cached until clear() runs.
 * Position updates are matched to a part on one background HandlerThread, and the resulting
 * NaviInfo goes to update listeners on the main thread. The same thread drives a NavHandler. In
 * mock mode it emits one route point per interval, and while paused with auto-resume it counts
 * seconds until it calls resume(). start() needs a route first, which reaches parts only through
 * the callback installed by setNavigateRequestListener.
 */
package com.midaza.gl.navigation;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.midaza.gl.model.Feature;
import com.midaza.gl.model.FeatureCollection;
import com.midaza.gl.navigation.entity.NaviInfo;
import com.midaza.gl.navigation.entity.NodeInfo;
import com.midaza.gl.navigation.entity.PartInfo;
import com.midaza.gl.navigation.exception.NavigateException;
import com.midaza.gl.navigation.listener.OnNavigateRequestListener;
import com.midaza.gl.navigation.listener.OnNavigateUpdateListener;
import com.midaza.gl.navigation.route.Navigator;
import com.midaza.gl.navigation.route.NavigatorFactory;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

class NavigateManagerImpl implements INavigateManager {

  // 模拟导航
  private boolean mockMode = true;
  // 是否已暂停
  private boolean paused = false;
  // 是否已开启导航
  private boolean navigating = false;
  // 自动解除暂停
  private boolean autoResume = false;
  // 模拟导航时间间隔，默认1秒
  private long mockTimeDuration = 1000;
  // 恢复导航延迟默认3秒
  private long pauseResumeDelay = 3000;
  // 模拟导航点集合
  private List<NodeInfo> mockPoints = new ArrayList<NodeInfo>();

  /**
   * Created lazily on naviThread's looper; stop() and clear() discard it, so the next
   * getNavHandler() starts with index and elapsed time at zero.
   */
  private NavHandler navHandler = null;

  /**
   * List order is what updatePosition treats as travel order; clear() and a successful request
   * replace the list rather than emptying it.
   */
  private List<PartInfo> parts = new ArrayList<PartInfo>();
  /**
   * Lazily filled copies returned by getAllPartInfo; emptied on each successful request so new
   * copies follow the new route.
   */
  private List<PartInfo> partInfoCopies = new ArrayList<PartInfo>();
  /**
   * Cache for getAllFloorId, emptied by clear().
   */
  private List<String> floorIds = new ArrayList<String>();
  // 导航所有路线，根据楼层划分
  private HashMap<String, FeatureCollection> routesByFloor = new HashMap<String, FeatureCollection>();

  private GeometryFactory geometryFactory = null;

  private OnNavigateRequestListener requestListener = null;
  /**
   * Copy-on-write so listeners can be iterated on the main thread, the navi thread and the
   * caller's thread while others are added or removed.
   */
  private List<OnNavigateUpdateListener> updateListeners =
      new CopyOnWriteArrayList<OnNavigateUpdateListener>();

  /**
   * Every use checks for null; destroy() sets it to null.
   */
  private Navigator navigator = null;

  /**
   * Runs updatePosition work on naviThread; clear() drops its queued tasks.
   */
  private Handler workHandler = null;
  private HandlerThread naviThread = null;
  /**
   * Used to hand NaviInfo results back to the main looper thread.
   */
  private Handler mainHandler = new Handler(Looper.getMainLooper());

  public NavigateManagerImpl(String appKey, Type type) {
    navigator = NavigatorFactory.create(type, appKey);
  }

  @Override
  public void setNavigateRequestListener(OnNavigateRequestListener l) {
    this.requestListener = l;
    if (navigator != null) {
      // The callback is installed only here, so without a request listener a route result never
      // reaches parts.
      navigator.setCallback(new Navigator.NavigateCallback() {
        @Override
        public void onSuccess(List<PartInfo> partInfos) {
          // clear() first stops any navigation, quits the navi thread and empties the floor and
          // geometry caches, so every derived view is rebuilt from the new parts.
          clear();
          parts = partInfos;
          partInfoCopies.clear();
          if (requestListener != null) requestListener.onRequestSucceed();
        }

        @Override
        public void onError(NavigateException e) {
          if (requestListener != null) requestListener.onRequestFailed(e);
        }
      });
    }
  }

  @Override
  public void requestRoute(double startX, double startY, String startFloor, double endX,
      double endY, String endFloor) {
    if (navigator != null) {
      // Asynchronous: the result comes back through the callback set in
      // setNavigateRequestListener; with a null navigator the request is skipped.
      navigator.navigate(startX, startY, startFloor, endX, endY, endFloor);
    }
  }

  @Override
  public FeatureCollection getRouteByFloorId(String floorId) {
    // Builds the per-floor routes on first use; returns null for a floor the route never touches.
    buildRoutesByFloor();
    return routesByFloor.get(floorId);
  }

  @Override
  public List<String> getAllFloorId() {
    // Computed once per route and returned as the cached list itself; with no parts it stays empty
    // and is recomputed on each call.
    if (floorIds.isEmpty()) {
      if (parts == null) return floorIds;
      String currentFloor = "";
      for (PartInfo part : parts) {
        if (part == null) continue;
        String next = part.getFloorId();
        // Only consecutive duplicates collapse, so parts on F1, F1, F2, F1 give F1, F2, F1.
        if (!next.equals(currentFloor)) {
          floorIds.add(next);
        }
        currentFloor = next;
      }
      return floorIds;
    } else {
      return floorIds;
    }
  }

  @Override
  public List<PartInfo> getAllPartInfo() {
    // Immutable empty list when there is no route; otherwise the same cached list of copies is
    // returned each time.
    if (parts == null || parts.size() == 0) return Collections.emptyList();
    if (partInfoCopies.size() == 0) {
      for (PartInfo part : parts) {
        partInfoCopies.add(new PartInfo(part));
      }
    }
    return partInfoCopies;
  }

  @Override
  public List<NodeInfo> makeMockPointArray(double step) {
    return NavigateFactory.divideRoute(step, parts);
  }

  @Override
  public void addNavigateUpdateListener(OnNavigateUpdateListener l) {
    // Null and duplicates are ignored, so each listener is notified at most once per event.
    if (l == null || updateListeners.contains(l)) return;
    updateListeners.add(l);
  }

  @Override
  public void removeNavigateUpdateListener(OnNavigateUpdateListener l) {
    if (l == null || !updateListeners.contains(l)) return;
    updateListeners.remove(l);
  }

  @Override
  public void updatePosition(final String floorId, final double x, final double y,
      final double angle) {
    getWorkHandler().post(new Runnable() {
      @Override public void run() {
        // clear() replaces the list rather than emptying it, so this route stays whole here.
        final List<PartInfo> parts = NavigateManagerImpl.this.parts;
        // Updates with an empty floor or an x or y of exactly 0 are dropped without notifying
        // anyone.
        if (TextUtils.isEmpty(floorId) || x == 0 || y == 0) return;
        if (parts.isEmpty()) return;

        final NaviInfo naviInfo = new NaviInfo();
        int index = 0;
        // Only a part on floorId can win; with none there, part 0 is kept.
        double distance = Double.MAX_VALUE;
        double deltaAngle = Double.MAX_VALUE;

        for (PartInfo partInfo : parts) {
          if (partInfo == null || !floorId.equals(partInfo.getFloorId())) continue;
          double otherDistance = partInfo.calcDistanceFromSegment(x, y);
          double otherDeltaAngle = Math.abs(partInfo.getAngle() - angle);

          // && binds tighter than ||, so a part wins if strictly closer, or if within 0.01 of the
          // best distance with no larger angle gap; e.g. a best of 2.000 with a gap of 40 loses to
          // 2.005 with a gap of 10.
          if (otherDistance < distance || Math.abs(otherDistance - distance) <= 0.01
              && otherDeltaAngle <= deltaAngle) {
            index = partInfo.getIndex();
            distance = otherDistance;
            deltaAngle = otherDeltaAngle;
          }
        }

        // The stored getIndex() value, not the loop position, picks the part, so it is taken as
        // the part's position in parts.
        final PartInfo adsorbPart = parts.get(index);

        naviInfo.setFloorId(adsorbPart.getFloorId());
        naviInfo.setOriginalX(x);
        naviInfo.setOriginalY(y);
        naviInfo.setDistance(adsorbPart.calcDistanceFromSegment(x, y));
        double[] adsorbXY = adsorbPart.getAdsorbPoint(x, y);
        naviInfo.setOnLineX(adsorbXY[0]);
        naviInfo.setOnLineY(adsorbXY[1]);
        naviInfo.setRemainLength(adsorbPart.getDistanceFromEndNode(adsorbXY[0], adsorbXY[1]));
        // Adds the length of the parts after the matched one to what remains on it; for example,
        // 12 remaining with 30 after the part gives 42.
        naviInfo.setTotalRemainLength(naviInfo.getRemainLength() + adsorbPart.getDistance());
        naviInfo.setAdsorbPart(adsorbPart);
        naviInfo.setNextAction(adsorbPart.getNextAction());
        StringBuilder builder = new StringBuilder();
        // The remaining length is truncated to an int in the tip, e.g. 12.8 shows as 12.
        builder.append("直行").append((int) naviInfo.getRemainLength()).append("米后")
            .append(adsorbPart.getNextAction().toString());
        naviInfo.setNaviTip(builder.toString());

        // With four parts and index 2, the start nodes of parts 0, 1 and 2 are passed and the end
        // nodes of parts 2 and 3 are unpassed.
        for (int i = 0; i < parts.size(); i++) {
          PartInfo other = parts.get(i);
          if (other != null) {
            if (i < index) {
              naviInfo.addPassedNode(other.getStartNode());
            } else if (i > index) {
              naviInfo.addUnPassedNode(other.getEndNode());
            } else {
              naviInfo.addPassedNode(other.getStartNode());
              naviInfo.addUnPassedNode(other.getEndNode());
            }
          }
        }

        // Listeners get the result on the main thread, unlike pause and resume notifications,
        // which run on whichever thread triggers them.
        mainHandler.post(new Runnable() {
          @Override public void run() {
            for (OnNavigateUpdateListener listener : updateListeners) {
              listener.onNavigateUpdate(naviInfo);
            }
          }
        });
      }
    });
  }

  @Override
  public void setMockTimeDuration(long timeDuration) {
    this.mockTimeDuration = timeDuration;
  }

  @Override
  public void start(boolean mockMode, double step, long timeDuration) {
    // Without a route nothing starts and the previous navigation state is left untouched.
    if (parts == null || parts.isEmpty()) return;

    // stop() drops the old handler, so the mock walk below begins from the first point.
    stop();

    this.mockMode = mockMode;

    if (this.mockMode) {
      mockPoints.clear();
      mockPoints = NavigateFactory.divideRouteWithEnd(step, parts, true, 1.0);
      this.mockTimeDuration = timeDuration;
      getNavHandler().resetIndex();
      getNavHandler().resetElapsed();
      // Message 0 fires at once, and each handling re-posts it after mockTimeDuration until the
      // points run out or navigation pauses.
      getNavHandler().sendEmptyMessage(0);
    }

    // In non-mock mode only the flags change; positions must come from updatePosition.
    navigating = true;
    paused = false;
  }

  @Override
  public long getTimeDuration() {
    return mockTimeDuration;
  }

  @Override public void pause(boolean autoResume, long pauseResumeDelay) {
    // Runs before the guard, so even a redundant pause restarts the auto-resume count in mock
    // mode.
    if (mockMode) getNavHandler().resetElapsed();

    // 未开启导航或者已经暂停了，则不需要执行任何操作
    if (!(navigating && !paused)) return;
    paused = true;
    // Drops the pending walk and auto-resume messages, so a later resume starts a single chain.
    getNavHandler().removeCallbacksAndMessages(null);
    this.autoResume = autoResume;
    // 等待时间最少3秒
    this.pauseResumeDelay = pauseResumeDelay < 3000 ? 3000 : pauseResumeDelay;
    // The first tick comes after one second even when autoResume is false; that tick then does
    // nothing and ends the chain.
    getNavHandler().sendEmptyMessageDelayed(1, 1000);
    // Listeners are called on the caller's thread here.
    for (OnNavigateUpdateListener listener : updateListeners) {
      listener.onPauseNavi();
    }
  }

  @Override
  public void resume() {
    // 未开启导航或者已经恢复了，则不需要执行任何操作
    if (!(navigating && paused)) return;
    paused = false;
    // resume() can be reached from NavHandler on the navi thread, so onResumeNavi may arrive there
    // rather than on a caller's thread.
    getNavHandler().resetElapsed();
    // mockIndex is kept, so the walk continues from the point where it paused.
    if (mockMode) getNavHandler().sendEmptyMessage(0);
    for (OnNavigateUpdateListener listener : updateListeners) {
      listener.onResumeNavi();
    }
  }

  @Override
  public void stop() {
    // getNavHandler() below returns this same non-null instance; nulling it afterwards forces a
    // fresh handler on the next start. The thread itself keeps running until clear().
    if (navHandler != null) {
      navHandler.removeCallbacksAndMessages(null);
      // 重置模拟导航点偏移
      getNavHandler().resetIndex();
      getNavHandler().resetElapsed();
      navHandler = null;
    }
    autoResume = false;
    paused = false;
    navigating = false;
    mockMode = false;
  }

  @Override
  public boolean isNavigating() {
    return navigating;
  }

  @Override
  public boolean isPause() {
    return paused;
  }

  @Override
  public void destroy() {
    // clear() quits the navi thread before the listeners and navigator are released.
    clear();
    requestListener = null;
    updateListeners.clear();
    geometryFactory = null;

    if (navigator != null) {
      navigator.destroy();
      navigator = null;
    }
  }

  @Override
  public void clear() {
    stop();
    // Queued updatePosition tasks that have not started are discarded before the thread quits.
    if (workHandler != null) {
      workHandler.removeCallbacksAndMessages(null);
      workHandler = null;
    }
    if (navHandler != null) {
      navHandler.removeCallbacksAndMessages(null);
      navHandler = null;
    }
    // quit() ends the looper; the getters create a new thread on next use.
    if (naviThread != null) {
      naviThread.quit();
      naviThread = null;
    }
    parts = new ArrayList<PartInfo>();
    routesByFloor.clear();
    floorIds.clear();
    mockPoints.clear();
    paused = false;
    navigating = false;
    mockMode = false;
  }

  /* --------------------------- Private --------------------------- */
  private HandlerThread getNaviThread() {
    // One thread backs both workHandler and navHandler, so position matching and mock ticks run
    // one at a time in posting order.
    if (naviThread == null) {
      naviThread = new HandlerThread("NaviThread");
      naviThread.start();
    }
    return naviThread;
  }

  private Handler getWorkHandler() {
    if (workHandler == null) {
      workHandler = new Handler(getNaviThread().getLooper());
    }
    return workHandler;
  }

  private NavHandler getNavHandler() {
    if (navHandler == null) {
      navHandler = new NavHandler(this, getNaviThread().getLooper());
    }
    return navHandler;
  }

  /**
   * Static with a weak reference so delayed messages do not keep the manager reachable; each
   * message returns early once the manager is gone.
   */
  private static class NavHandler extends Handler {
    /**
     * Position in mockPoints of the next point to emit.
     */
    private int mockIndex = 0;
    /**
     * Milliseconds counted in 1000 steps since the pause tick chain started.
     */
    private long pausedElapsed = 0;

    private WeakReference<NavigateManagerImpl> outer = null;

    private NavHandler(NavigateManagerImpl outer, Looper looper) {
      super(looper);
      this.outer = new WeakReference<NavigateManagerImpl>(outer);
    }

    void resetIndex() {
      mockIndex = 0;
    }

    void resetElapsed() {
      pausedElapsed = 0;
    }

    @Override
    public void handleMessage(Message msg) {
      super.handleMessage(msg);
      if (outer == null) return;
      NavigateManagerImpl navigateManager = outer.get();
      if (navigateManager == null) return;

      switch (msg.what) {
        // 模拟导航消息
        case 0:
          // Ends the chain without any signal after the last point, or when paused; resume()
          // restarts it.
          if (!navigateManager.paused && mockIndex < navigateManager.mockPoints.size()) {
            final NodeInfo nodeInfo = navigateManager.mockPoints.get(mockIndex);
            if (nodeInfo != null) {
              for (OnNavigateUpdateListener listener : navigateManager.updateListeners) {
                listener.onMockPosition(nodeInfo);
              }
            }
            mockIndex++;
            sendEmptyMessageDelayed(0, navigateManager.mockTimeDuration);
          }
          break;
        // 暂停后自动恢复计时消息
        case 1:
          // With a delay of 3000, the ticks about 1, 2 and 3 seconds after pause reach 1000, 2000
          // and 3000, and the third calls resume().
          if (navigateManager.paused && navigateManager.autoResume) {
            // 每1秒累计1s
            pausedElapsed += 1000;
            // 累计时间大于等待时间，则恢复导航
            if (pausedElapsed >= navigateManager.pauseResumeDelay) {
              navigateManager.resume();
            } else {
              sendEmptyMessageDelayed(1, 1000);
            }
          }
          break;
      }
    }
  }

  private HashMap<String, FeatureCollection> buildRoutesByFloor() {
    // Built once per route; clear() empties the map so the next call rebuilds it.
    if (routesByFloor.isEmpty()) {
      String floor = "";
      List<Coordinate> coordinates = new ArrayList<Coordinate>();
      Feature routeFeature = null;
      for (PartInfo part : parts) {
        if (part == null) continue;
        NodeInfo startNode = part.getStartNode();
        NodeInfo endNode = part.getEndNode();
        // Parts missing either node are skipped without ending the current run.
        if (startNode != null && endNode != null) {
          String floorId = part.getFloorId();
          // A run of consecutive parts on one floor becomes one Feature; on a floor change, the
          // collected coordinates are written into the last Feature of the previous floor.
          if (!floorId.equals(floor)) {
            // 保存上一层楼的坐标点信息
            FeatureCollection collection = routesByFloor.get(floor);
            if (collection != null && !coordinates.isEmpty()) {
              List<Feature> featureList = collection.getFeatures();
              if (featureList != null && !featureList.isEmpty()) {
                Feature feature = featureList.get(featureList.size() - 1);
                if (feature != null) {
                  LineString lineString = getGeometryFactory().createLineString(
                      coordinates.toArray(new Coordinate[coordinates.size()]));
                  feature.setGeometry(lineString);
                }
              }
            }

            // 构建新的要素
            if (routesByFloor.containsKey(floorId)) {
              collection = routesByFloor.get(floorId);
              if (collection == null) {
                collection = new FeatureCollection();
                routesByFloor.put(floorId, collection);
              }
            } else {
              collection = new FeatureCollection();
              routesByFloor.put(floorId, collection);
            }
            routeFeature = new Feature();
            // The id is the Feature's position within its floor, so a route on F1, F2, F1 gives F1
            // features "0" and "1".
            routeFeature.setId(String.valueOf(collection.getFeatures().size()));
            collection.addFeature(routeFeature);
            coordinates = new ArrayList<Coordinate>();
          }
          // Each part adds its start and then its end, so the line lists two coordinates per part.
          coordinates.add(new Coordinate(startNode.getX(), startNode.getY(), startNode.getZ()));
          coordinates.add(new Coordinate(endNode.getX(), endNode.getY(), endNode.getZ()));
          floor = floorId;
        }
      }
      // 保存最后一层楼的坐标点信息
      if (routeFeature != null && !coordinates.isEmpty()) {
        LineString lineString =
            getGeometryFactory().createLineString(coordinates.toArray(new Coordinate[coordinates.size()]));
        routeFeature.setGeometry(lineString);
      }

      return routesByFloor;
    } else {
      return routesByFloor;
    }
  }

  private GeometryFactory getGeometryFactory() {
    // Lazily created; destroy() nulls it and a later build makes a new one.
    if (geometryFactory == null) {
      geometryFactory = new GeometryFactory();
    }
    return geometryFactory;
  }
}
