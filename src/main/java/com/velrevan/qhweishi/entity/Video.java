/*
 * Holds the metadata of one video record in mutable fields, each with a plain getter and setter
 * and no validation. It implements Serializable so whole objects can go through Java
 * serialization. Every field starts out null until a setter runs, and toString renders the values
 * inside Video{...} as name=value pairs.
 */
package com.velrevan.qhweishi.entity;

import java.io.Serializable;

public class Video implements Serializable {
    /**
     * Identifiers are kept as Strings. Nothing here checks their format or that they match any
     * stored record.
     */
    private String mBridge;
    private String mEventCode;
    private String mUid;
    /**
     * Start, end and time values are plain strings. No parsing or start-before-end check happens
     * here, so callers that compare them must parse them first.
     */
    private String mStartTime;
    private String mEndTime;
    private String mTime;
    private String mName;
    private String mUrl;
    private String mPath;
    private String mType;
    private String mExtension;
    /**
     * This is a boxed Long, so it can be null. Assigning getLength() to a primitive long unboxes
     * it and throws NullPointerException while it is unset.
     */
    private Long mLength;
    /**
     * The flags are boxed Booleans and stay null until set. Using getCompleted() or
     * getDownloaded() directly as a condition unboxes them, which throws while they are null.
     */
    private Boolean mCompleted;
    private Boolean mDownloaded;

    public String getBridge() {
        return mBridge;
    }

    public void setBridge(String bridge) {
        mBridge = bridge;
    }

    public String getEventCode() {
        return mEventCode;
    }

    public void setEventCode(String eventCode) {
        mEventCode = eventCode;
    }

    public String getUid() {
        return mUid;
    }

    public void setUid(String uid) {
        mUid = uid;
    }

    public String getStartTime() {
        return mStartTime;
    }

    public void setStartTime(String startTime) {
        mStartTime = startTime;
    }

    public String getEndTime() {
        return mEndTime;
    }

    public void setEndTime(String endTime) {
        mEndTime = endTime;
    }

    public String getTime() {
        return mTime;
    }

    public void setTime(String time) {
        mTime = time;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public String getPath() {
        return mPath;
    }

    public void setPath(String path) {
        mPath = path;
    }

    public String getType() {
        return mType;
    }

    public void setType(String type) {
        mType = type;
    }

    public String getExtension() {
        return mExtension;
    }

    public void setExtension(String extension) {
        mExtension = extension;
    }

    public Long getLength() {
        return mLength;
    }

    public void setLength(Long length) {
        mLength = length;
    }

    public Boolean getCompleted() {
        return mCompleted;
    }

    public void setCompleted(Boolean completed) {
        mCompleted = completed;
    }

    public Boolean getDownloaded() {
        return mDownloaded;
    }

    public void setDownloaded(Boolean downloaded) {
        mDownloaded = downloaded;
    }

    @Override
    public String toString() {
        // String fields are wrapped in single quotes and the Long and Boolean fields are not. An
        // unset field prints as null, e.g. mLength=null.
        return "Video{" +
                "mBridge='" + mBridge + '\'' +
                ", mUid='" + mUid + '\'' +
                ", mStartTime='" + mStartTime + '\'' +
                ", mEndTime='" + mEndTime + '\'' +
                ", mTime='" + mTime + '\'' +
                ", mName='" + mName + '\'' +
                ", mUrl='" + mUrl + '\'' +
                ", mPath='" + mPath + '\'' +
                ", mType='" + mType + '\'' +
                ", mExtension='" + mExtension + '\'' +
                ", mLength=" + mLength +
                ", mCompleted=" + mCompleted +
                ", mDownloaded=" + mDownloaded +
                '}';
    }
}
