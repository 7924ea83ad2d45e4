// Stand-in for MPAndroidChart's AxisBase: axis style, fixed minimum, granularity, formatter and label positions.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.DefaultAxisValueFormatter;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.utils.Utils;

public abstract class AxisBase extends ComponentBase {
    private static final int LABEL_COUNT = 6;
    protected ValueFormatter mValueFormatter;
    protected boolean mDrawGridLines = true;
    protected float mAxisLineWidth = Utils.convertDpToPixel(1f);
    protected float mGranularity;
    protected Float mFixedMinimum;
    protected int mDecimals;
    /** Values at which labels are drawn, set by computeAxis. */
    public float[] mEntries = new float[0];

    public void setValueFormatter(ValueFormatter formatter) {
        mValueFormatter = formatter;
    }

    public ValueFormatter getValueFormatter() {
        return mValueFormatter != null ? mValueFormatter : new DefaultAxisValueFormatter(mDecimals);
    }

    public void setDrawGridLines(boolean enabled) {
        mDrawGridLines = enabled;
    }

    public boolean isDrawGridLinesEnabled() {
        return mDrawGridLines;
    }

    /** Width in dp. */
    public void setAxisLineWidth(float width) {
        mAxisLineWidth = Utils.convertDpToPixel(width);
    }

    public float getAxisLineWidth() {
        return mAxisLineWidth;
    }

    /** Smallest step between two labels. */
    public void setGranularity(float granularity) {
        mGranularity = granularity;
    }

    public void setAxisMinimum(float min) {
        mFixedMinimum = min;
    }

    /** The minimum set by setAxisMinimum, or null. */
    public Float getFixedMinimum() {
        return mFixedMinimum;
    }

    /** Places about six labels on a round step (1, 2, 5 times a power of ten, at least the granularity) within min..max. */
    public void computeAxis(float min, float max) {
        double range = max - min;
        if (range <= 0) {
            mEntries = new float[]{min};
            return;
        }
        double raw = range / LABEL_COUNT, mag = Math.pow(10, Math.floor(Math.log10(raw))), r = raw / mag;
        double step = (r <= 1 ? 1 : r <= 2 ? 2 : r <= 5 ? 5 : 10) * mag;
        if (step < mGranularity) step = mGranularity;
        double first = Math.ceil(min / step) * step;
        int n = (int) Math.floor((max - first) / step + 1e-3) + 1;
        mEntries = new float[Math.max(n, 0)];
        for (int i = 0; i < mEntries.length; i++) mEntries[i] = (float) (first + i * step) + 0f; // + 0f turns -0 into 0
        mDecimals = step < 1 ? (int) Math.ceil(-Math.log10(step)) : 0;
    }
}
