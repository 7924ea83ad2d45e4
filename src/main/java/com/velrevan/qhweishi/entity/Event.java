/*
 * Holds one alarm event as the server sends it, with plain getters and setters. Ids are Long and
 * times and text stay strings. Ignored, handled and status are boxed, so any of them can be null
 * when the answer lacks them, and readers must compare with equals or check for null before
 * unboxing.
 */
package com.velrevan.qhweishi.entity;

/**
 * One alarm event. Status 0 is unseen, 1 seen, 10 a false report and 99 done.
 */
public class Event {
    private Long mId;
    private String mCode;
    /**
     * Kept as the text the server sent; sorting or filtering by time needs parsing, since plain
     * string order only matches time order when every value has the same format.
     */
    private String mAlarmTime;
    private String mAlarmType;
    /**
     * Long, matching Bridge.getId; Long.equals against an Integer id, such as a Device's bridge
     * id, is always false.
     */
    private Long mBridgeId;
    private String mBridgeCode;
    private Long mDeviceId;
    private String mDeviceModel;
    /**
     * Boxed flags, null when missing; nothing here ties them to the status code, so each must be
     * set on its own.
     */
    private Boolean mIgnored;
    private Boolean mHandled;
    private String mHandledBy;
    private String mHandledTime;
    /**
     * Boxed: the filters compare it with equals.
     */
    private Integer mStatus;
    private String mAlarmLocation;
    private String mVehicleInfo;
    private String mAddress;
    private String mDescription;

    public Long getId() {
        return mId;
    }

    public void setId(Long id) {
        mId = id;
    }

    public String getCode() {
        return mCode;
    }

    public void setCode(String code) {
        mCode = code;
    }

    public String getAlarmTime() {
        return mAlarmTime;
    }

    public void setAlarmTime(String alarmTime) {
        mAlarmTime = alarmTime;
    }

    public void setAlarmType(String alarmType) {
        mAlarmType = alarmType;
    }

    public Long getBridgeId() {
        return mBridgeId;
    }

    public void setBridgeId(Long bridgeId) {
        mBridgeId = bridgeId;
    }

    public String getBridgeCode() {
        return mBridgeCode;
    }

    public void setBridgeCode(String bridgeCode) {
        mBridgeCode = bridgeCode;
    }

    public void setDeviceId(Long deviceId) {
        mDeviceId = deviceId;
    }

    public void setDeviceModel(String deviceModel) {
        mDeviceModel = deviceModel;
    }

    public void setIgnored(Boolean ignored) {
        mIgnored = ignored;
    }

    public void setHandled(Boolean handled) {
        mHandled = handled;
    }

    public String getHandledBy() {
        return mHandledBy;
    }

    public void setHandledBy(String handledBy) {
        mHandledBy = handledBy;
    }

    public void setHandledTime(String handledTime) {
        mHandledTime = handledTime;
    }

    /**
     * Null when unset; a switch on it then throws NullPointerException, so check for null first.
     */
    public Integer getStatus() {
        return mStatus;
    }

    public void setStatus(Integer status) {
        mStatus = status;
    }

    public void setAlarmLocation(String alarmLocation) {
        mAlarmLocation = alarmLocation;
    }

    public String getVehicleInfo() {
        return mVehicleInfo;
    }

    public void setVehicleInfo(String vehicleInfo) {
        mVehicleInfo = vehicleInfo;
    }

    public String getAddress() {
        return mAddress;
    }

    public void setAddress(String address) {
        mAddress = address;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }
}
