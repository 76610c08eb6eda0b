/*
 * An immutable latitude/longitude/altitude value that can travel through Android Parcels, Java
 * serialization or clone. The two constructors build it from three raw doubles or from another
 * instance, and the getters only read it. The Parcel constructor and writeToParcel must keep the
 * same field order.
 */
package com.midaza.gl.navigation.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class LngLat implements Parcelable, Serializable, Cloneable {
    private double mLat;
    private double mLng;
    private double mAlt;

    public LngLat(LngLat lngLat) {
        mLat = lngLat.mLat;
        mLng = lngLat.mLng;
        mAlt = lngLat.mAlt;
    }

    /**
     * The parameters come in latitude, longitude, altitude order, which is the reverse of the
     * class name, so swapping the first two arguments silently swaps the axes.
     */
    public LngLat(double lat, double lng, double alt) {
        mLat = lat;
        mLng = lng;
        mAlt = alt;
    }

    /**
     * Reads back the three doubles in exactly the lat, lng, alt order used by writeToParcel.
     */
    protected LngLat(Parcel in) {
        mLat = in.readDouble();
        mLng = in.readDouble();
        mAlt = in.readDouble();
    }

    /**
     * 读取纬度
     *
     * @return 纬度
     */
    public double getLat() {
        return mLat;
    }

    /**
     * 读取经度
     *
     * @return 经度
     */
    public double getLng() {
        return mLng;
    }

    /**
     * 读取高度
     *
     * @return 高度
     */
    public double getAlt() {
        return mAlt;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(mLat);
        dest.writeDouble(mLng);
        dest.writeDouble(mAlt);
    }

    public static final Creator<LngLat> CREATOR = new Creator<LngLat>() {
        @Override
        public LngLat createFromParcel(Parcel in) {
            return new LngLat(in);
        }

        @Override
        public LngLat[] newArray(int size) {
            return new LngLat[size];
        }
    };

    @Override
    protected LngLat clone() throws CloneNotSupportedException {
        // A field-by-field copy is enough here, because the class has only primitive fields.
        return (LngLat) super.clone();
    }
}
