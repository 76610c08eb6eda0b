/*
 * Mutable holder for one floor's descriptive values: identifiers tying it to a map and a building,
 * display names, an altitude, an ordering number and a default flag. Each field has a plain getter
 * and setter with no validation or derived state, so values are stored and returned exactly as
 * given.
 */
package com.midaza.gl.data.model;

public class FloorDataModel {
    private String floorAddress;
    private String name;
    private String floorId;
    private String nameEn;
    private String mapId;
    private String buildingId;
    private double altitude;
    /**
     * Reads as 0 until setSeq is called.
     */
    private int seq = 0;
    /**
     * Starts false, so a floor is not marked default unless setDefaultFloor(true) is called.
     */
    private boolean defaultFloor;

    /**
     * Leaves every String field null and altitude at 0.0, so callers are expected to fill the
     * fields through the setters.
     */
    public FloorDataModel(){

    }

    public String getFloorAddress() {
        return floorAddress;
    }

    public void setFloorAddress(String floorAddress) {
        this.floorAddress = floorAddress;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFloorId() {
        return floorId;
    }

    public void setFloorId(String floorId) {
        this.floorId = floorId;
    }

    public String getNameEn() {
        return nameEn;
    }

    public void setNameEn(String nameEn) {
        this.nameEn = nameEn;
    }

    public String getMapId() {
        return mapId;
    }

    public void setMapId(String mapId) {
        this.mapId = mapId;
    }

    public String getBuildingId() {
        return buildingId;
    }

    public void setBuildingId(String buildingId) {
        this.buildingId = buildingId;
    }

    public double getAltitude() {
        return altitude;
    }

    public void setAltitude(double altitude) {
        this.altitude = altitude;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public boolean isDefaultFloor() {
        return defaultFloor;
    }

    public void setDefaultFloor(boolean defaultFloor) {
        this.defaultFloor = defaultFloor;
    }
}
