/*
 * Tooltip for a touched chart entry: it shows a time and, for each series it holds, the value at
 * the entry's index with its display name and unit. It then places itself beside the point so that
 * it stays inside the chart, which requires every series list to have an element at that index.
 */
package com.velrevan.qhweishi.bridge;

import android.content.Context;
import android.widget.TextView;

import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;
import com.velrevan.qhweishi.R;
import com.velrevan.qhweishi.entity.DeviceLog;
import com.velrevan.qhweishi.entity.DeviceValue;

import java.util.List;

public class CustomMarkView extends MarkerView {
    public static final int ARROW_SIZE = 40;
    private static final float STROKE_WIDTH = 5f;
    private static final float CIRCLE_OFFSET = 10f;
    List<List<DeviceValue>> mList;
    private TextView mTextTime;
    private TextView mTextValue;
    DeviceLog mDeviceLog;

    /**
     * Constructor. Sets up the MarkerView with a custom layout resource.
     *
     * @param context
     * @param layoutResource the layout resource to use for the MarkerView
     */
    public CustomMarkView(Context context, int layoutResource, List<List<DeviceValue>> values, DeviceLog log) {
        super(context, layoutResource);
        mList = values;
        mDeviceLog = log;
        mTextTime = findViewById(R.id.chart_time);
        mTextValue = findViewById(R.id.chart_value);
    }

    @Override
    public void refreshContent(Entry e, Highlight highlight) {
        // The entry's x is an index into each series; with one series of 20 values it runs from 0
        // to 19.
        int index = (int) e.getX();
        StringBuilder sb = new StringBuilder();
        String time = "";
        for (List<DeviceValue> list : mList) {
            DeviceValue deviceValue = list.get(index);
            // Keeps eight characters, from 11 to 18, of the origin time; with several series, the
            // last series' time is shown.
            time = deviceValue.getOriginTime().substring(11, 19);
            String displayName = deviceValue.getDisplayName();
            String unit = deviceValue.getUnit();
            // Each series adds one line in the form display:valueunit; a null unit is printed as
            // the text null.
            sb.append(displayName + ":" + deviceValue.getValue() + unit + "\n");
        }
        mTextTime.setText("时间：" + time);

        mTextValue.setText(sb.toString());
    }

    @Override
    public MPPointF getOffsetForDrawingAtPoint(float posX, float posY) {

        MPPointF offset = getOffset();
        Chart chart = getChartView();
        float width = getWidth();
        float height = getHeight();

        // 设置点击的点在上方还是下方
        if (posY <= height + ARROW_SIZE) {
            offset.y = ARROW_SIZE;
        } else {
            offset.y = -height - ARROW_SIZE - STROKE_WIDTH;
        }

        // 设置点在左边还是右边
        if (posX > chart.getWidth() - width) {
            offset.x = -width;
        } else {
            offset.x = 0;
            if (posX > width / 2) {
                offset.x = -width / 2;
            }
        }

        return offset;
    }
}
