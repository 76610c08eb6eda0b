/*
 * A map point holding a floor id and Web Mercator x/y/z, with a lazily derived LngLat kept in step
 * with them. Giving coordinates computes the longitude/latitude at once. Giving a LngLat
 * overwrites x, y and z. Each coordinate setter drops the cached LngLat, so getLngLat rebuilds it
 * on the next read. Only the floor id and x/y/z are written to a Parcel, and the receiver
 * recomputes the LngLat when it is asked for.
 */
package com.midaza.gl.navigation.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class NodeInfo implements Parcelable, Serializable, Cloneable {
    private String mFloorId;
    private double mX;
    private double mY;
    private double mZ;
    private LngLat mLngLat;

    public NodeInfo() {
    }

    public NodeInfo(NodeInfo nodeInfo) {
        mFloorId = nodeInfo.mFloorId;
        mX = nodeInfo.mX;
        mY = nodeInfo.mY;
        mZ = nodeInfo.mZ;
        // Makes a new LngLat rather than sharing it, unlike clone, which reuses the same LngLat
        // reference.
        mLngLat = nodeInfo.mLngLat == null ? null : new LngLat(nodeInfo.mLngLat);
    }

    public NodeInfo(String floorId, double x, double y) {
        this(floorId, x, y, 0);
    }

    public NodeInfo(String floorId, double x, double y, double z) {
        mFloorId = floorId;
        mX = x;
        mY = y;
        mZ = z;
        // Fills mLngLat right away, with the altitude taken from z.
        webMercator2lonLat();
    }

    public NodeInfo(LngLat lngLat) {
        mLngLat = lngLat;
        // The floor id stays null. x, y and z are derived from lngLat, so a null argument fails
        // inside lonLat2WebMercator.
        lonLat2WebMercator();
    }

    /**
     * mLngLat is left null on purpose. getLngLat rebuilds it from the x and y read here.
     */
    protected NodeInfo(Parcel in) {
        mFloorId = in.readString();
        mX = in.readDouble();
        mY = in.readDouble();
        mZ = in.readDouble();
    }

    /**
     * 读取楼层id
     *
     * @return 楼层id
     */
    public String getFloorId() {
        return mFloorId;
    }

    /**
     * 设置楼层id
     *
     * @param id 楼层id
     */
    public void setFloorId(String id) {
        mFloorId = id;
    }

    /**
     * 读取墨卡托x坐标
     *
     * @return 墨卡托x坐标
     */
    public double getX() {
        return mX;
    }

    /**
     * 设置墨卡托x坐标
     *
     * @param x 墨卡托x坐标
     */
    public void setX(double x) {
        mX = x;
        // Clearing the cache here, and in setY and setZ, makes the next getLngLat reflect the new
        // coordinate.
        mLngLat = null;
    }

    /**
     * 读取墨卡托y坐标
     *
     * @return 墨卡托y坐标
     */
    public double getY() {
        return mY;
    }

    /**
     * 设置墨卡托y坐标
     *
     * @param y 墨卡托y坐标
     */

    public void setY(double y) {
        mY = y;
        mLngLat = null;
    }

    /**
     * 读取墨卡托高度
     *
     * @return 墨卡托高度
     */
    public double getZ() {
        return mZ;
    }

    /**
     * 设置墨卡托高度
     *
     * @param z 墨卡托坐标
     */
    public void setZ(double z) {
        mZ = z;
        mLngLat = null;
    }

    /**
     * 读取经纬度
     *
     * @return 经纬度
     */
    public LngLat getLngLat() {
        // Computes the LngLat only when a setter or the Parcel constructor has cleared it.
        if (mLngLat == null) {
            webMercator2lonLat();
        }
        return mLngLat;
    }

    /**
     * 设置经纬度
     *
     * @param lngLat 经纬度
     */
    public void setLngLat(LngLat lngLat) {
        // The passed object is stored, not copied, and x, y and z are recalculated from it,
        // including z from its altitude.
        mLngLat = lngLat;
        lonLat2WebMercator();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mFloorId);
        dest.writeDouble(mX);
        dest.writeDouble(mY);
        dest.writeDouble(mZ);
    }

    @Override
    protected NodeInfo clone() throws CloneNotSupportedException {
        return (NodeInfo) super.clone();
    }

    public static final Creator<NodeInfo> CREATOR = new Creator<NodeInfo>() {
        @Override
        public NodeInfo createFromParcel(Parcel in) {
            return new NodeInfo(in);
        }

        @Override
        public NodeInfo[] newArray(int size) {
            return new NodeInfo[size];
        }
    };

    /**
     * 墨卡托坐标转换为经纬度坐标
     */
    private void webMercator2lonLat() {
        // For example, mX = 20037508.34 gives longitude 180. mY = 0 gives 0 before the next step,
        // and the next step gives 2·atan(e^0) − π/2 = 2·π/4 − π/2 = 0, so latitude 0.
        double longitude = mX / 20037508.34 * 180;
        double latitude = mY / 20037508.34 * 180;
        latitude = 180 / Math.PI * (2 * Math.atan(Math.exp(latitude * Math.PI / 180)) - Math.PI / 2);

        mLngLat = new LngLat(latitude, longitude, mZ);
    }

    /**
     * 经纬度坐标转换为墨卡托坐标
     */
    private void lonLat2WebMercator() {
        // This is the inverse of webMercator2lonLat. For example, latitude 0 gives tan(90·π/360) =
        // tan(π/4) = 1, log 1 = 0, so y = 0.
        double x = mLngLat.getLng() * 20037508.34 / 180;
        double y = Math.log(Math.tan((90 + mLngLat.getLat()) * Math.PI / 360)) / (Math.PI / 180);

        y = y * 20037508.34 / 180;

        mX = x;
        mY = y;
        mZ = mLngLat.getAlt();
    }
}
