package com.midaza.gl.data.impl;

import com.midaza.gl.data.IDataSourceCache;
import com.midaza.gl.data.model.FloorDataModel;
import com.midaza.gl.data.model.PlanarGraph;

import java.util.HashMap;
import java.util.List;

/**
 * <p>内存缓存器</p>
 * Keeps floor lists by map id and by building id, and planar graphs by floor id, in memory for
 * the life of the process. All methods lock this cache, so puts from OkHttp worker threads and
 * loads from the main thread can run at the same time. A null value is stored like any other and
 * reads back as a miss.
 */
public class MemoryDataSourceCache implements IDataSourceCache {

    private final HashMap<String, List<FloorDataModel>> floorsWithMap = new HashMap<>();
    private final HashMap<String, List<FloorDataModel>> floorsWithBuilding = new HashMap<>();
    private final HashMap<String, PlanarGraph> planarGraphs = new HashMap<>();

    public MemoryDataSourceCache() {
    }

    @Override
    public synchronized List<FloorDataModel> loadFloorDataWithMap(String mapId) {
        return floorsWithMap.get(mapId);
    }

    @Override
    public synchronized List<FloorDataModel> loadFloorDataWithBuilding(String buildingId) {
        return floorsWithBuilding.get(buildingId);
    }

    @Override
    public synchronized PlanarGraph loadPlanarGraph(String floorId) {
        return planarGraphs.get(floorId);
    }

    @Override
    public synchronized void putFloorDataWithMap(String mapId, List<FloorDataModel> floors) {
        floorsWithMap.put(mapId, floors);
    }

    @Override
    public synchronized void putFloorDataWithBuilding(String buildingId, List<FloorDataModel> floors) {
        floorsWithBuilding.put(buildingId, floors);
    }

    @Override
    public synchronized void putPlanarGraph(String floorId, PlanarGraph planarGraph) {
        planarGraphs.put(floorId, planarGraph);
    }

    @Override
    public synchronized void clear() {
        floorsWithMap.clear();
        floorsWithBuilding.clear();
        planarGraphs.clear();
    }
}
