// Stand-in for MPAndroidChart's ChartData: the data sets of one chart and their value bounds.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

public abstract class ChartData<S extends DataSet<? extends Entry>> {
    protected final List<S> mDataSets = new ArrayList<>();

    public List<S> getDataSets() {
        return mDataSets;
    }

    public void addDataSet(S set) {
        mDataSets.add(set);
    }

    public void setDrawValues(boolean enabled) {
        for (S set : mDataSets) set.setDrawValues(enabled);
    }

    public int getEntryCount() {
        int n = 0;
        for (S set : mDataSets) n += set.getEntries().size();
        return n;
    }

    /** {xMin, xMax, yMin, yMax} over all entries; call only when there are entries. */
    public float[] getBounds() {
        float[] b = {Float.MAX_VALUE, -Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE};
        for (S set : mDataSets) {
            for (Entry e : set.getEntries()) {
                b[0] = Math.min(b[0], e.getX());
                b[1] = Math.max(b[1], e.getX());
                b[2] = Math.min(b[2], e.getY());
                b[3] = Math.max(b[3], e.getY());
            }
        }
        return b;
    }
}
