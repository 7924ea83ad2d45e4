// Stand-in for MPAndroidChart's HorizontalBarChart: bars grow rightwards from zero, x positions run up the
// left side (so the highest x is the top bar), values are written at the bar ends.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Utils;

public class HorizontalBarChart extends Chart<BarData> {
    private boolean mDrawValueAboveBar = true;

    public HorizontalBarChart(Context context) {
        super(context);
    }

    public HorizontalBarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** True writes each value past the end of its bar, false inside it. */
    public void setDrawValueAboveBar(boolean above) {
        mDrawValueAboveBar = above;
    }

    @Override
    protected boolean isHorizontal() {
        return true;
    }

    @Override
    protected float getXSpace() {
        return mData.getBarWidth() / 2;
    }

    @Override
    protected float getExtraRightOffset() {
        float w = 0;
        if (!mDrawValueAboveBar) return w;
        for (BarDataSet set : mData.getDataSets()) {
            if (!set.isDrawValuesEnabled()) continue;
            mPaint.setTextSize(set.getValueTextSize());
            for (BarEntry e : set.getEntries()) {
                w = Math.max(w, mPaint.measureText(set.getValueFormatter().getFormattedValue(e.getY())) + mGap);
            }
        }
        return w;
    }

    @Override
    protected void drawData(Canvas c) {
        float half = mData.getBarWidth() / 2;
        for (BarDataSet set : mData.getDataSets()) {
            for (BarEntry e : set.getEntries()) {
                float[] a = mTransformer.toPixel(e.getX() - half, 0), b = mTransformer.toPixel(e.getX() + half, e.getY());
                mPaint.setColor(set.getColor());
                c.drawRect(Math.min(a[0], b[0]), Math.min(a[1], b[1]), Math.max(a[0], b[0]), Math.max(a[1], b[1]), mPaint);
                if (!set.isDrawValuesEnabled()) continue;
                mPaint.setTextSize(set.getValueTextSize());
                mPaint.setColor(set.getValueTextColor());
                String text = set.getValueFormatter().getFormattedValue(e.getY());
                float y = (a[1] + b[1]) / 2;
                // The value goes right of the bar end (or just inside it) whatever the sign of y,
                // whereas the library puts labels of negative bars on the side away from zero.
                if (mDrawValueAboveBar) Utils.drawXAxisValue(c, text, b[0] + mGap, y, mPaint, new MPPointF(0f, 0.5f), 0f);
                else Utils.drawXAxisValue(c, text, b[0] - mGap, y, mPaint, new MPPointF(1f, 0.5f), 0f);
            }
        }
    }
}
