// Stand-in for MPAndroidChart's Chart (with the axis part of its bar/line base): a View that keeps the data,
// axes, legend and marker, lays out the data area, draws axes, labels and legend around the subclass's data,
// and shows the marker for the entry nearest a touch.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.renderer.XAxisRenderer;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.List;

public abstract class Chart<T extends ChartData<? extends DataSet<? extends Entry>>> extends View {
    protected T mData;
    protected final XAxis mXAxis = new XAxis();
    protected final YAxis mAxisLeft = new YAxis();
    protected final YAxis mAxisRight = new YAxis();
    protected final Legend mLegend = new Legend();
    protected Description mDescription = new Description();
    protected final ViewPortHandler mViewPortHandler = new ViewPortHandler();
    protected final Transformer mTransformer = new Transformer(mViewPortHandler);
    protected XAxisRenderer mXAxisRenderer = new XAxisRenderer(mViewPortHandler, mXAxis, mTransformer);
    protected MarkerView mMarker;
    protected Entry mHighlightEntry;
    protected Highlight mHighlight;
    protected float mExtraBottomOffset;
    protected final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final float mGap = Utils.convertDpToPixel(4f);

    public Chart(Context context) {
        super(context);
    }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** May be called from any thread; clears the highlight and asks for a redraw. */
    public void setData(T data) {
        mData = data;
        mHighlight = null;
        mHighlightEntry = null;
        postInvalidate();
    }

    public T getData() {
        return mData;
    }

    /** Ranges and labels are worked out on every draw, so this only asks for one. */
    public void notifyDataSetChanged() {
        postInvalidate();
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    /** Kept for its settings; the stand-in draws no right axis (every caller disables it). */
    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public Legend getLegend() {
        return mLegend;
    }

    public Description getDescription() {
        return mDescription;
    }

    public void setDescription(Description description) {
        mDescription = description;
    }

    public ViewPortHandler getViewPortHandler() {
        return mViewPortHandler;
    }

    /** Both sides share the left axis mapping. */
    public Transformer getTransformer(YAxis.AxisDependency which) {
        return mTransformer;
    }

    public void setXAxisRenderer(XAxisRenderer renderer) {
        mXAxisRenderer = renderer;
    }

    public void setMarker(MarkerView marker) {
        mMarker = marker;
    }

    /** Offset in dp. */
    public void setExtraBottomOffset(float offset) {
        mExtraBottomOffset = Utils.convertDpToPixel(offset);
    }

    /** The stand-in offers no pinch zoom, so there is nothing to switch. */
    public void setScaleEnabled(boolean enabled) {
    }

    protected boolean isHorizontal() {
        return false;
    }

    /** Room in x units added before the first and after the last entry. */
    protected float getXSpace() {
        return 0;
    }

    protected float getExtraRightOffset() {
        return 0;
    }

    protected abstract void drawData(Canvas c);

    @Override
    protected void onDraw(Canvas c) {
        // With no data or no entries this stub draws nothing, whereas the library's chart writes
        // its no-data text when no data is set.
        if (mData == null || mData.getEntryCount() == 0) return;
        boolean hor = isHorizontal();
        float[] b = mData.getBounds();
        float xMin = b[0] - getXSpace(), xMax = b[1] + getXSpace();
        Float fixedMin = mAxisLeft.getFixedMinimum();
        // Bars start at zero; lines get 10 % room below their lowest value, unless a minimum is set.
        float yMin = fixedMin != null ? fixedMin : hor ? Math.min(0, b[2]) : b[2] - (b[3] - b[2]) * 0.1f;
        float yMax = b[3] + (b[3] - yMin) * 0.1f;
        if (yMax <= yMin) yMax = yMin + 1;
        mXAxis.computeAxis(xMin, xMax);
        mAxisLeft.computeAxis(yMin, yMax);

        float left = mGap, top = mGap, right = mGap + getExtraRightOffset(), bottom = mGap + mExtraBottomOffset;
        if (mLegend.isEnabled()) {
            float h = textHeight(mLegend.getTextSize()) + mGap;
            if (mLegend.getVerticalAlignment() == Legend.LegendVerticalAlignment.TOP) top += h;
            else bottom += h;
        }
        if (mXAxis.isEnabled()) {
            if (hor) left += maxLabelWidth(mXAxis) + mGap;
            else if (mXAxis.getPosition() == XAxis.XAxisPosition.TOP) top += textHeight(mXAxis.getTextSize()) + mGap;
            else bottom += textHeight(mXAxis.getTextSize()) + mGap;
        }
        boolean yAxis = !hor && mAxisLeft.isEnabled();
        if (yAxis) left += maxLabelWidth(mAxisLeft) + mGap;
        mViewPortHandler.setContent(left, top, getWidth() - right, getHeight() - bottom);
        mTransformer.prepare(xMin, xMax, yMin, yMax, hor);

        if (yAxis) drawYAxis(c);
        mXAxisRenderer.renderGridLines(c);
        drawData(c);
        mXAxisRenderer.renderAxisLine(c);
        mXAxisRenderer.renderAxisLabels(c);
        // No description is drawn here, even when enabled; the library draws the description text
        // in a corner when its description is enabled.
        drawLegend(c);
        if (mMarker != null && mHighlightEntry != null) {
            float[] p = mTransformer.toPixel(mHighlightEntry.getX(), mHighlightEntry.getY());
            mMarker.refreshContent(mHighlightEntry, mHighlight);
            mMarker.draw(c, p[0], p[1]);
        }
    }

    /** A touch picks the entry nearest along the x direction and shows the marker for it. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Here every touch action except cancel moves the highlight to the nearest entry, and
        // touch never clears it; in the library a tap highlights, and tapping the same entry again
        // removes the highlight.
        if (mData == null || event.getActionMasked() == MotionEvent.ACTION_CANCEL) return super.onTouchEvent(event);
        float best = Float.MAX_VALUE;
        List<? extends DataSet<? extends Entry>> sets = mData.getDataSets();
        for (int i = 0; i < sets.size(); i++) {
            for (Entry e : sets.get(i).getEntries()) {
                float[] p = mTransformer.toPixel(e.getX(), e.getY());
                float d = Math.abs(isHorizontal() ? p[1] - event.getY() : p[0] - event.getX());
                if (d < best) {
                    best = d;
                    mHighlightEntry = e;
                    mHighlight = new Highlight(e.getX(), e.getY(), i);
                }
            }
        }
        invalidate();
        return true;
    }

    protected float textHeight(float size) {
        mPaint.setTextSize(size);
        Paint.FontMetrics fm = mPaint.getFontMetrics();
        return fm.descent - fm.ascent;
    }

    private float maxLabelWidth(AxisBase axis) {
        float w = 0;
        mPaint.setTextSize(axis.getTextSize());
        for (float value : axis.mEntries) {
            for (String line : axis.getValueFormatter().getFormattedValue(value).split("\n")) {
                w = Math.max(w, mPaint.measureText(line));
            }
        }
        return w;
    }

    private void drawYAxis(Canvas c) {
        ViewPortHandler v = mViewPortHandler;
        mPaint.setColor(Color.LTGRAY);
        mPaint.setStrokeWidth(Utils.convertDpToPixel(0.5f));
        for (float value : mAxisLeft.mEntries) {
            float y = mTransformer.toPixel(0, value)[1];
            if (mAxisLeft.isDrawGridLinesEnabled()) c.drawLine(v.contentLeft(), y, v.contentRight(), y, mPaint);
        }
        mPaint.setColor(Color.GRAY);
        mPaint.setStrokeWidth(mAxisLeft.getAxisLineWidth());
        c.drawLine(v.contentLeft(), v.contentTop(), v.contentLeft(), v.contentBottom(), mPaint);
        mPaint.setTextSize(mAxisLeft.getTextSize());
        mPaint.setColor(mAxisLeft.getTextColor());
        MPPointF anchor = new MPPointF(1f, 0.5f);
        for (float value : mAxisLeft.mEntries) {
            String label = mAxisLeft.getValueFormatter().getFormattedValue(value);
            Utils.drawXAxisValue(c, label, v.contentLeft() - mGap, mTransformer.toPixel(0, value)[1], mPaint, anchor, 0f);
        }
    }

    private void drawLegend(Canvas c) {
        if (!mLegend.isEnabled()) return;
        List<? extends DataSet<? extends Entry>> sets = mData.getDataSets();
        float h = textHeight(mLegend.getTextSize()), box = h * 0.6f, width = 0;
        for (DataSet<? extends Entry> set : sets) width += box + 3 * mGap + mPaint.measureText(label(set));
        Legend.LegendHorizontalAlignment align = mLegend.getHorizontalAlignment();
        float x = align == Legend.LegendHorizontalAlignment.LEFT ? mGap
                : align == Legend.LegendHorizontalAlignment.CENTER ? (getWidth() - width) / 2 : getWidth() - width - mGap;
        float y = mLegend.getVerticalAlignment() == Legend.LegendVerticalAlignment.TOP ? mGap : getHeight() - mGap - h;
        MPPointF anchor = new MPPointF(0f, 0f);
        for (DataSet<? extends Entry> set : sets) {
            mPaint.setColor(set.getColor());
            c.drawRect(x, y + (h - box) / 2, x + box, y + (h + box) / 2, mPaint);
            x += box + mGap;
            mPaint.setColor(mLegend.getTextColor());
            Utils.drawXAxisValue(c, label(set), x, y, mPaint, anchor, 0f);
            x += mPaint.measureText(label(set)) + 2 * mGap;
        }
    }

    private static String label(DataSet<? extends Entry> set) {
        return set.getLabel() == null ? "" : set.getLabel();
    }
}
