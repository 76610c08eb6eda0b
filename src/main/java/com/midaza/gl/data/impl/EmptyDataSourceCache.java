/*
 * Null-object IDataSourceCache: every load returns null, so each lookup is a miss, and every store
 * and clear does nothing.
 */
package com.midaza.gl.data.impl;

import com.midaza.gl.data.IDataSourceCache;
import com.midaza.gl.data.model.FloorDataModel;
import com.midaza.gl.data.model.PlanarGraph;

import java.util.List;

public class EmptyDataSourceCache implements IDataSourceCache {

	/**
	 * Returning null rather than an empty list is what ApiDataSource treats as a miss.
	 */
	@Override
	public List<FloorDataModel> loadFloorDataWithMap(String mapId) {
		return null;
	}

	@Override
	public List<FloorDataModel> loadFloorDataWithBuilding(String buildingId) {
		return null;
	}

	@Override
	public PlanarGraph loadPlanarGraph(String floorId) {
		return null;
	}

	@Override
	public void putFloorDataWithMap(String mapId, List<FloorDataModel> floors) {
	}

	@Override
	public void putFloorDataWithBuilding(String buildingId,
			List<FloorDataModel> floors) {
	}

	@Override
	public void putPlanarGraph(String floorId, PlanarGraph planarGraph) {
	}

	@Override
	public void clear() {
	}

}
