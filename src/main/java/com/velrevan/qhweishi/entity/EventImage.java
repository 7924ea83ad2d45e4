/*
 * Ties one image's server record, of which only id and url are read back, to its bitmap once that
 * has been fetched.
 */
package com.velrevan.qhweishi.entity;

import android.graphics.Bitmap;

/**
 * One image of an event or a bridge site: the server's record and, once downloaded, its bitmap.
 */
public class EventImage {
    private Long mId;
    private String mName;
    private String mUrl;
    private String mResolution;
    private String mTimestamp;
    /**
     * Null until the image has been downloaded and set, so views showing it must handle null.
     */
    private Bitmap mBitmap;

    public Long getId() {
        return mId;
    }

    public void setId(Long id) {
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

    public void setResolution(String resolution) {
        mResolution = resolution;
    }

    public void setTimestamp(String timestamp) {
        mTimestamp = timestamp;
    }

    /**
     * Returns the bitmap as stored, not a copy; recycling it elsewhere breaks every view that
     * shows it.
     */
    public Bitmap getBitmap() {
        return mBitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
    }
}
