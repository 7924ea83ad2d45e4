// Stand-in for MPAndroidChart's Transformer: maps chart values to pixels inside the view port.
package com.github.mikephil.charting.utils;

public class Transformer {
    private final ViewPortHandler mViewPortHandler;
    private float mXMin, mXRange = 1, mYMin, mYRange = 1;
    private boolean mHorizontal;

    public Transformer(ViewPortHandler viewPortHandler) {
        mViewPortHandler = viewPortHandler;
    }

    /** Sets the value ranges; horizontal charts run x upwards along the left side and y to the right. */
    public void prepare(float xMin, float xMax, float yMin, float yMax, boolean horizontal) {
        mXMin = xMin;
        mXRange = xMax > xMin ? xMax - xMin : 1;
        mYMin = yMin;
        mYRange = yMax > yMin ? yMax - yMin : 1;
        mHorizontal = horizontal;
    }

    public boolean isHorizontal() {
        return mHorizontal;
    }

    public float[] toPixel(float x, float y) {
        ViewPortHandler v = mViewPortHandler;
        float fx = (x - mXMin) / mXRange, fy = (y - mYMin) / mYRange;
        return mHorizontal
                ? new float[]{v.contentLeft() + fy * v.contentWidth(), v.contentBottom() - fx * v.contentHeight()}
                : new float[]{v.contentLeft() + fx * v.contentWidth(), v.contentBottom() - fy * v.contentHeight()};
    }
}
