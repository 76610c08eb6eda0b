package com.midaza.gl.data;

import com.midaza.gl.data.model.FloorDataModel;
import com.midaza.gl.data.model.PlanarGraph;

import java.util.List;

/**
 * <p>地图数据源</p>
 * Fetches the floor list of a map or building and the planar graph of one floor, from the cache
 * first and then from the service. Results are posted to the main thread.
 */
public interface IDataSource {

    /**
     * 请求地图的楼层列表
     */
    void requestFloorWithMap(String mapId, CallBack<List<FloorDataModel>> callback);

    /**
     * 请求建筑物的楼层列表
     */
    void requestFloorWithBuilding(String buildingId, CallBack<List<FloorDataModel>> callback);

    /**
     * 请求楼层的线图数据
     */
    void requestPlanarGraph(String floorId, CallBack<PlanarGraph> callback);

    /**
     * 取消所有请求
     */
    void cancelAll();

    /**
     * 清空缓存
     */
    void clearCache();
}
