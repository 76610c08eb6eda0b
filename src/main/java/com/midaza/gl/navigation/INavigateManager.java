/*
 * Declares how a caller drives route navigation: it requests a route between two points, each
 * tagged with a floor id, and the result is reported to the request listener. The route can then
 * be read per floor or as a list of parts. Navigation state is changed through start, pause,
 * resume and stop, and update listeners can be added or removed.
 */
package com.midaza.gl.navigation;

import com.midaza.gl.model.FeatureCollection;
import com.midaza.gl.navigation.entity.NodeInfo;
import com.midaza.gl.navigation.entity.PartInfo;
import com.midaza.gl.navigation.listener.OnNavigateRequestListener;
import com.midaza.gl.navigation.listener.OnNavigateUpdateListener;

import java.util.List;

public interface INavigateManager {

    /**
     * 设置寻路监听
     *
     * @param requestListener 寻路结果监听
     */
    void setNavigateRequestListener(OnNavigateRequestListener requestListener);

    /**
     * 寻路
     */
    void requestRoute(double startX, double startY, String startFloorId, double destinationX, double destinationY, String destinationFloorId);

    /**
     * 获取道路
     *
     * @param targetFloorId 楼层ID
     * @return 指定楼层的道路
     */
    FeatureCollection getRouteByFloorId(String targetFloorId);

    /**
     * 获取全部需要显示的楼层ID
     *
     * @return 楼层List集合
     */
    List<String> getAllFloorId();

    List<PartInfo> getAllPartInfo();

    List<NodeInfo> makeMockPointArray(double stepDistance);

    void addNavigateUpdateListener(OnNavigateUpdateListener navigateUpdateListener);

    void removeNavigateUpdateListener(OnNavigateUpdateListener navigateUpdateListener);

    void updatePosition(String floorId, double x, double y, double angle);


    void start(boolean useMockData, double mockStepDistance, long mockTimeDuration);

    long getTimeDuration();

    void pause(boolean autoResume, long pauseResumeDelay);

    void resume();

    void stop();

    boolean isNavigating();

    boolean isPause();

    void setMockTimeDuration(long mockTimeDuration);

    void clear();

    void destroy();


    /**
     * The mode passed to NavigateManagerImpl. NavigateFactory uses OnLine when no type is given.
     */
    enum Type {
        OnLine, Local
    }
}
