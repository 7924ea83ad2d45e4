package com.velrevan.qhweishi.entity;

import java.io.Serializable;

/**
 * One reading: its value as text and its time "yyyy-MM-dd'T'HH:mm:ss". The display name and unit
 * are copied from the log for the chart's marker.
 */
public class DeviceValue implements Serializable {
    private String mValue;
    private String mOriginTime;
    private String mDisplayName;
    private String mUnit;

    public String getValue() {
        return mValue;
    }

    public void setValue(String value) {
        mValue = value;
    }

    public String getOriginTime() {
        return mOriginTime;
    }

    public void setOriginTime(String originTime) {
        mOriginTime = originTime;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public void setDisplayName(String displayName) {
        mDisplayName = displayName;
    }

    public String getUnit() {
        return mUnit;
    }

    public void setUnit(String unit) {
        mUnit = unit;
    }
}
