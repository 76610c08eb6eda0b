package com.midaza.gl.data.impl;

/**
 * <p>楼层列表数据格式</p>
 * The key names of one floor-list format. The body of the floor endpoints is a JSON array of floor
 * objects under these keys.
 */
class DataFormatConstants {

    /**
     * 地图服务的楼层列表格式
     */
    static final DataFormatConstants NagrandDataFormatConstants = new DataFormatConstants(
            "floorId", "name", "nameEn", "buildingId", "mapId", "altitude", "seq", "defaultFloor", "floorAddress");

    final String floorId;
    final String name;
    final String nameEn;
    final String buildingId;
    final String mapId;
    final String altitude;
    final String seq;
    final String defaultFloor;
    final String floorAddress;

    private DataFormatConstants(String floorId, String name, String nameEn, String buildingId, String mapId,
                                String altitude, String seq, String defaultFloor, String floorAddress) {
        this.floorId = floorId;
        this.name = name;
        this.nameEn = nameEn;
        this.buildingId = buildingId;
        this.mapId = mapId;
        this.altitude = altitude;
        this.seq = seq;
        this.defaultFloor = defaultFloor;
        this.floorAddress = floorAddress;
    }
}
