/*
 * Holds one device of a bridge with plain getters and setters and no logic. DeviceActivity reads
 * the model id to choose a camera, battery or sensor page, and DeviceLab sets the sort rank. The
 * list of DeviceLog points carries the readings the charts draw, and because the class is
 * Serializable that whole list travels with the device.
 */
package com.velrevan.qhweishi.entity;

import java.io.Serializable;
import java.util.List;

/**
 * One device on a bridge (camera, battery or sensor, told apart by model id). Serializable so it
 * can travel in an intent or in fragment arguments, its sensor logs included.
 */
public class Device implements Serializable {
    private Long mId;
    private String mName;
    private String mCode;
    private String mDeviceSeq;
    /**
     * Integer, while Bridge ids are Long; Integer.equals never matches a Long, so comparing the
     * two needs an explicit conversion.
     */
    private Integer mBridgeId;
    private String mBridgeName;
    private String mBridgeCode;
    private String mXgj;
    /**
     * Boxed: callers compare it with equals, switch on it or check it for null.
     */
    private Integer mModelId;
    private String mModelName;
    private String mModelCode;
    private String mModelTypeName;
    /**
     * Display rank set by DeviceLab from the model id.
     */
    private int mSort;
    /**
     * Boxed status, null when the answer had none.
     */
    private Integer mStatus;
    private Boolean mEnable;
    private Integer mDriverId;
    private String mPosition;
    private String mLocation;
    private String mExtra;
    /**
     * Each entry is one measuring point; setDeviceLogLists keeps the caller's list itself, and the
     * field stays null until set.
     */
    private List<DeviceLog> mDeviceLogLists;

    public Long getId() {
        return mId;
    }

    public void setId(Long id) {
        mId = id;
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

    public String getDeviceSeq() {
        return mDeviceSeq;
    }

    public void setDeviceSeq(String deviceSeq) {
        mDeviceSeq = deviceSeq;
    }

    public void setBridgeId(Integer bridgeId) {
        mBridgeId = bridgeId;
    }

    public void setBridgeName(String bridgeName) {
        mBridgeName = bridgeName;
    }

    public void setBridgeCode(String bridgeCode) {
        mBridgeCode = bridgeCode;
    }

    public void setXgj(String xgj) {
        mXgj = xgj;
    }

    /**
     * May return null; DeviceActivity checks for null before comparing with 73 and 74, and any new
     * caller must do the same before unboxing.
     */
    public Integer getModelId() {
        return mModelId;
    }

    public void setModelId(Integer modelId) {
        mModelId = modelId;
    }

    public String getModelName() {
        return mModelName;
    }

    public void setModelName(String modelName) {
        mModelName = modelName;
    }

    public void setModelCode(String modelCode) {
        mModelCode = modelCode;
    }

    public void setModelTypeName(String modelTypeName) {
        mModelTypeName = modelTypeName;
    }

    /**
     * Primitive, so a device whose rank was never set reports 0 rather than null.
     */
    public int getSort() {
        return mSort;
    }

    public void setSort(int sort) {
        mSort = sort;
    }

    public Integer getStatus() {
        return mStatus;
    }

    public void setStatus(Integer status) {
        mStatus = status;
    }

    public void setEnable(Boolean enable) {
        mEnable = enable;
    }

    public void setDriverId(Integer driverId) {
        mDriverId = driverId;
    }

    public void setPosition(String position) {
        mPosition = position;
    }

    public void setLocation(String location) {
        mLocation = location;
    }

    public void setExtra(String extra) {
        mExtra = extra;
    }

    public List<DeviceLog> getDeviceLogLists() {
        return mDeviceLogLists;
    }

    public void setDeviceLogLists(List<DeviceLog> deviceLogLists) {
        mDeviceLogLists = deviceLogLists;
    }
}
