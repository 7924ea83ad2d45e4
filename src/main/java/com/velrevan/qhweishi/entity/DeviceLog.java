/*
 * Describes one measuring point of a device and carries its readings as a list of DeviceValue,
 * plus separate max and min readings. Name, display text, unit and readings are read back; the
 * rest is only set.
 */
package com.velrevan.qhweishi.entity;

import java.io.Serializable;
import java.util.List;

/**
 * One measuring point of a device (for example a battery's "Surplus") with its readings and
 * their max and min. Serializable because a Device holds its logs.
 */
public class DeviceLog implements Serializable {
    private Long mId;
    private String mName;
    private String mDisplay;
    private String mPointType;
    private Long mDriverId;
    private String mUnit;
    private String mFormat;
    private Boolean mEnable;
    private String mExpression;
    /**
     * The readings themselves, in the order of the list given to the setter; null until set.
     */
    private List<DeviceValue> mSensorValues;
    /**
     * Separate DeviceValue objects from the list; nothing here checks that they match the list's
     * extremes, and each is null until set.
     */
    private DeviceValue mMaxValue;
    private DeviceValue mMinValue;

    public void setId(Long id) {
        mId = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getDisplay() {
        return mDisplay;
    }

    public void setDisplay(String display) {
        mDisplay = display;
    }

    public void setPointType(String pointType) {
        mPointType = pointType;
    }

    public void setDriverId(Long driverId) {
        mDriverId = driverId;
    }

    /**
     * Unit text of the point, which DeviceValue copies for the chart marker.
     */
    public String getUnit() {
        return mUnit;
    }

    public void setUnit(String unit) {
        mUnit = unit;
    }

    public void setFormat(String format) {
        mFormat = format;
    }

    public void setEnable(Boolean enable) {
        mEnable = enable;
    }

    public void setExpression(String expression) {
        mExpression = expression;
    }

    public List<DeviceValue> getSensorValues() {
        return mSensorValues;
    }

    public void setSensorValues(List<DeviceValue> sensorValues) {
        mSensorValues = sensorValues;
    }

    public void setMaxValue(DeviceValue maxValue) {
        mMaxValue = maxValue;
    }

    public void setMinValue(DeviceValue minValue) {
        mMinValue = minValue;
    }
}
