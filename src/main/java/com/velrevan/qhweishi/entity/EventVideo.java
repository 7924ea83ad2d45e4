package com.velrevan.qhweishi.entity;

/**
 * One video clip of an event. The percent is text: "100.0" ready, "0.0" not started (msg says
 * why), anything else the progress.
 */
public class EventVideo {
    /**
     * Kept as text because the poller compares ids with equals.
     */
    private String mId;
    private String mName;
    private String mUrl;
    private String mPoster;
    private String mStartTime;
    private String mEndTime;
    private String mType;
    private String mPercent;
    private String mMsg;

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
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

    public void setPoster(String poster) {
        mPoster = poster;
    }

    public String getStartTime() {
        return mStartTime;
    }

    public void setStartTime(String startTime) {
        mStartTime = startTime;
    }

    public void setEndTime(String endTime) {
        mEndTime = endTime;
    }

    public void setType(String type) {
        mType = type;
    }

    public String getPercent() {
        return mPercent;
    }

    public void setPercent(String percent) {
        mPercent = percent;
    }

    public String getMsg() {
        return mMsg;
    }

    public void setMsg(String msg) {
        mMsg = msg;
    }
}
