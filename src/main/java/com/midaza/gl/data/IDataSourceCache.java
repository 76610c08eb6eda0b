/*
 * Three keyed stores, each with a load and a put: floor lists by map id, floor lists by building
 * id and planar graphs by floor id. clear empties all three.
 */
package com.midaza.gl.data;

import com.midaza.gl.data.model.FloorDataModel;
import com.midaza.gl.data.model.PlanarGraph;

import java.util.List;

/**
 * <p>数据缓存器</p>
 * A load that returns null is a miss.
 */
public interface IDataSourceCache {

    List<FloorDataModel> loadFloorDataWithMap(String mapId);

    List<FloorDataModel> loadFloorDataWithBuilding(String buildingId);

    PlanarGraph loadPlanarGraph(String floorId);

    void putFloorDataWithMap(String mapId, List<FloorDataModel> floors);

    void putFloorDataWithBuilding(String buildingId, List<FloorDataModel> floors);

    void putPlanarGraph(String floorId, PlanarGraph planarGraph);

    void clear();
}
