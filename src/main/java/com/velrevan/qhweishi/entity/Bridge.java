/*
 * Holds one bridge as the server describes it, with plain getters and setters and no logic of its
 * own. Sizes, coordinates, mileage and the Xgj values are kept as text just as they arrive. Only
 * id, status and defence are typed, all boxed so an absent value stays null. The device list
 * travels with the bridge whenever the bridge is serialized.
 */
package com.velrevan.qhweishi.entity;

import java.io.Serializable;
import java.util.List;

/**
 * One bridge with the devices mounted on it. Serializable so it can travel in an intent or in
 * fragment arguments, devices included.
 */
public class Bridge implements Serializable {
    /**
     * Boxed, so it is null until setId runs; unboxing it into a long before then throws
     * NullPointerException.
     */
    private Long mId;
    private String mCreateTime;
    private String mUpdateTime;
    private String mCreateBy;
    private String mUpdateBy;
    private String mName;
    private String mCode;
    /**
     * Boxed, so a missing status stays null; callers compare it with equals or check for null.
     */
    private Integer mStatus;
    /**
     * Height, width, length and the three coordinates are strings; any arithmetic needs parsing
     * first, which throws NumberFormatException on empty or non-numeric text.
     */
    private String mHeight;
    private String mWidth;
    private String mLength;
    private String mLongitude;
    private String mLatitude;
    private String mAltitude;
    private String mRailway;
    private String mHighway;
    private String mMileage;
    private String mExistXgj;
    private String mXgjCount;
    /**
     * Null when the answer had no value; a test such as if (getDefence()) then throws, so compare
     * with Boolean.TRUE.equals instead.
     */
    private Boolean mDefence;
    private String mStructure;
    private String mProvince;
    private String mCity;
    private String mDistrict;
    private String mAddress;
    private String mDescription;
    /**
     * setDevices keeps the caller's list itself, not a copy, so later changes to that list show
     * through getDevices. When the bridge is serialized, the list and each Device in it go along,
     * so the list's own class must be serializable too, or writing fails with
     * NotSerializableException.
     */
    private List<Device> mDevices;

    public Long getId() {
        return mId;
    }

    public void setId(Long id) {
        mId = id;
    }

    public String getCreateTime() {
        return mCreateTime;
    }

    public void setCreateTime(String createTime) {
        mCreateTime = createTime;
    }

    public void setUpdateTime(String updateTime) {
        mUpdateTime = updateTime;
    }

    public void setCreateBy(String createBy) {
        mCreateBy = createBy;
    }

    public void setUpdateBy(String updateBy) {
        mUpdateBy = updateBy;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getCode() {
        return mCode;
    }

    public void setCode(String code) {
        mCode = code;
    }

    public Integer getStatus() {
        return mStatus;
    }

    public void setStatus(Integer status) {
        mStatus = status;
    }

    public void setHeight(String height) {
        mHeight = height;
    }

    public void setWidth(String width) {
        mWidth = width;
    }

    public void setLength(String length) {
        mLength = length;
    }

    public void setLongitude(String longitude) {
        mLongitude = longitude;
    }

    public void setLatitude(String latitude) {
        mLatitude = latitude;
    }

    public void setAltitude(String altitude) {
        mAltitude = altitude;
    }

    public String getRailway() {
        return mRailway;
    }

    public void setRailway(String railway) {
        mRailway = railway;
    }

    public String getHighway() {
        return mHighway;
    }

    public void setHighway(String highway) {
        mHighway = highway;
    }

    public void setMileage(String mileage) {
        mMileage = mileage;
    }

    public void setExistXgj(String existXgj) {
        mExistXgj = existXgj;
    }

    public void setXgjCount(String xgjCount) {
        mXgjCount = xgjCount;
    }

    public Boolean getDefence() {
        return mDefence;
    }

    public void setDefence(Boolean defence) {
        mDefence = defence;
    }

    public void setStructure(String structure) {
        mStructure = structure;
    }

    public void setProvince(String province) {
        mProvince = province;
    }

    public void setCity(String city) {
        mCity = city;
    }

    public void setDistrict(String district) {
        mDistrict = district;
    }

    public String getAddress() {
        return mAddress;
    }

    public void setAddress(String address) {
        mAddress = address;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public List<Device> getDevices() {
        return mDevices;
    }

    public void setDevices(List<Device> devices) {
        mDevices = devices;
    }
}
