// Stand-in for MPAndroidChart's XAxisRenderer: draws the x axis line, grid lines and labels (each label through drawLabel).
package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class XAxisRenderer {
    protected final ViewPortHandler mViewPortHandler;
    protected final XAxis mXAxis;
    protected final Transformer mTrans;
    protected final Paint mAxisLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint mAxisLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public XAxisRenderer(ViewPortHandler viewPortHandler, XAxis xAxis, Transformer trans) {
        mViewPortHandler = viewPortHandler;
        mXAxis = xAxis;
        mTrans = trans;
        // The axis line here is always gray, and it and the labels are drawn whenever the axis is
        // enabled; the library takes the line colour from the axis and has separate switches for
        // drawing the line and the labels.
        mAxisLinePaint.setColor(Color.GRAY);
    }

    public void renderGridLines(Canvas c) {
        if (!mXAxis.isEnabled() || !mXAxis.isDrawGridLinesEnabled()) return;
        ViewPortHandler v = mViewPortHandler;
        mAxisLinePaint.setStrokeWidth(Utils.convertDpToPixel(0.5f));
        for (float value : mXAxis.mEntries) {
            float[] p = mTrans.toPixel(value, 0);
            if (mTrans.isHorizontal()) c.drawLine(v.contentLeft(), p[1], v.contentRight(), p[1], mAxisLinePaint);
            else c.drawLine(p[0], v.contentTop(), p[0], v.contentBottom(), mAxisLinePaint);
        }
    }

    public void renderAxisLine(Canvas c) {
        if (!mXAxis.isEnabled()) return;
        ViewPortHandler v = mViewPortHandler;
        mAxisLinePaint.setStrokeWidth(mXAxis.getAxisLineWidth());
        float y = mXAxis.getPosition() == XAxis.XAxisPosition.TOP ? v.contentTop() : v.contentBottom();
        if (mTrans.isHorizontal()) c.drawLine(v.contentLeft(), v.contentTop(), v.contentLeft(), v.contentBottom(), mAxisLinePaint);
        else c.drawLine(v.contentLeft(), y, v.contentRight(), y, mAxisLinePaint);
    }

    /** Labels go below (or above) the data, or left of it on a horizontal chart. */
    public void renderAxisLabels(Canvas c) {
        if (!mXAxis.isEnabled()) return;
        ViewPortHandler v = mViewPortHandler;
        mAxisLabelPaint.setTextSize(mXAxis.getTextSize());
        mAxisLabelPaint.setColor(mXAxis.getTextColor());
        float gap = Utils.convertDpToPixel(4f);
        boolean top = mXAxis.getPosition() == XAxis.XAxisPosition.TOP;
        MPPointF anchor = mTrans.isHorizontal() ? new MPPointF(1f, 0.5f) : new MPPointF(0.5f, top ? 1f : 0f);
        for (float value : mXAxis.mEntries) {
            float[] p = mTrans.toPixel(value, 0);
            String label = mXAxis.getValueFormatter().getFormattedValue(value);
            if (mTrans.isHorizontal()) drawLabel(c, label, v.contentLeft() - gap, p[1], anchor, 0f);
            else drawLabel(c, label, p[0], top ? v.contentTop() - gap : v.contentBottom() + gap, anchor, 0f);
        }
    }

    protected void drawLabel(Canvas c, String formattedLabel, float x, float y, MPPointF anchor, float angleDegrees) {
        Utils.drawXAxisValue(c, formattedLabel, x, y, mAxisLabelPaint, anchor, angleDegrees);
    }
}
