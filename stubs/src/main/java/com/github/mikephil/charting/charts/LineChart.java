// Stand-in for MPAndroidChart's LineChart: draws each LineDataSet as a straight or smoothed line,
// optionally filled below, with its value labels.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.List;

public class LineChart extends Chart<LineData> {
    private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void drawData(Canvas c) {
        ViewPortHandler v = mViewPortHandler;
        for (LineDataSet set : mData.getDataSets()) {
            List<Entry> entries = set.getEntries();
            int n = entries.size();
            if (n == 0) continue;
            float[][] p = new float[n][];
            for (int i = 0; i < n; i++) p[i] = mTransformer.toPixel(entries.get(i).getX(), entries.get(i).getY());
            Path path = new Path();
            path.moveTo(p[0][0], p[0][1]);
            float k = set.getCubicIntensity();
            for (int i = 1; i < n; i++) {
                if (set.getMode() == LineDataSet.Mode.CUBIC_BEZIER) {
                    // Control points follow the direction from the neighbours of each end.
                    float[] a = p[Math.max(i - 2, 0)], b = p[i - 1], d = p[Math.min(i + 1, n - 1)];
                    path.cubicTo(b[0] + (p[i][0] - a[0]) * k, b[1] + (p[i][1] - a[1]) * k,
                            p[i][0] - (d[0] - b[0]) * k, p[i][1] - (d[1] - b[1]) * k, p[i][0], p[i][1]);
                } else {
                    path.lineTo(p[i][0], p[i][1]);
                }
            }
            c.save();
            c.clipRect(v.contentLeft(), v.contentTop(), v.contentRight(), v.contentBottom());
            if (set.isDrawFilledEnabled()) {
                Path fill = new Path(path);
                fill.lineTo(p[n - 1][0], v.contentBottom());
                fill.lineTo(p[0][0], v.contentBottom());
                fill.close();
                mLinePaint.setStyle(Paint.Style.FILL);
                // The fill uses the line colour at alpha 64 here, while the library uses a
                // separate fill colour and fill alpha (default 85).
                mLinePaint.setColor(set.getColor());
                mLinePaint.setAlpha(64);
                c.drawPath(fill, mLinePaint);
            }
            // The stroke is always 1.5 dp here and no circles are drawn at the entries; in the
            // library the line width can be set (default 2.5 dp) and circles are drawn by default.
            mLinePaint.setStyle(Paint.Style.STROKE);
            mLinePaint.setColor(set.getColor());
            mLinePaint.setStrokeWidth(Utils.convertDpToPixel(1.5f));
            c.drawPath(path, mLinePaint);
            c.restore();
            if (set.isDrawValuesEnabled()) {
                mPaint.setTextSize(set.getValueTextSize());
                mPaint.setColor(set.getValueTextColor());
                MPPointF anchor = new MPPointF(0.5f, 1f);
                for (int i = 0; i < n; i++) {
                    String text = set.getValueFormatter().getFormattedValue(entries.get(i).getY());
                    Utils.drawXAxisValue(c, text, p[i][0], p[i][1] - mGap, mPaint, anchor, 0f);
                }
            }
        }
    }
}
