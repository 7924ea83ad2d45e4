/*
 * Shows sensor readings for a list of devices as an expandable list of line charts. onCreate
 * restores the devices from the arguments and the user from UserLab, and onCreateView inflates the
 * list and calls initData. On a background thread, initData posts one JSON query per device of
 * model 66 or 76, and parseBattery turns each reply into DeviceLog points carrying their values,
 * max and min. Back on the UI thread, MyAdapter receives the kept devices and every group is
 * expanded. Each child row draws its points as curves of their newest 20 values, with two-line
 * time labels from CustomXAxisRenderer.
 */
package com.velrevan.qhweishi.monitor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.renderer.XAxisRenderer;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.velrevan.qhweishi.R;
import com.velrevan.qhweishi.base.ConfigFile;
import com.velrevan.qhweishi.bridge.CustomMarkView;
import com.velrevan.qhweishi.entity.Device;
import com.velrevan.qhweishi.entity.DeviceLog;
import com.velrevan.qhweishi.entity.DeviceValue;
import com.velrevan.qhweishi.entity.User;
import com.velrevan.qhweishi.entity.lab.UserLab;
import com.velrevan.qhweishi.utils.TimeUtils;

import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * mSensorDevices is filled by the worker thread in initData and then given unchanged to MyAdapter,
 * so the thread and the adapter share the same list object.
 */
public class MonitorSensorFragment extends Fragment {
    private ExpandableListView mExpandableListView;
    private List<Device> mDevices;
    private List<Device> mSensorDevices = new ArrayList<>();
    private MyAdapter mAdapter;
    private User mUser;
    /**
     * Bundle key under which the constructor stores the device list and onCreate reads it back.
     */
    private static final String DEVICES_ARGS = "devices_args";

    /**
     * A public no-argument constructor lets the framework recreate the fragment; the device list
     * then comes only from the saved arguments.
     */
    public MonitorSensorFragment() {
    }

    /**
     * The devices go in the arguments, so the fragment gets them back when it is recreated. Until
     * then they are the same Device objects, and initData attaches the fetched logs to them.
     */
    public MonitorSensorFragment(List<Device> devices) {
        Bundle args = new Bundle();
        args.putSerializable(DEVICES_ARGS, new ArrayList<>(devices));
        setArguments(args);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The stored value is the ArrayList copy made in the constructor, cast back to
        // List<Device>.
        mDevices = (List<Device>) getArguments().getSerializable(DEVICES_ARGS);
        // The user's token becomes the Authorization header of every request in batteryUrl.
        mUser = UserLab.getUser(getActivity(), null);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_monitor_sensor, container, false);
        mExpandableListView = view.findViewById(R.id.monitor_sensor_expand);
        // Runs on every view creation, so recreating the view fetches all logs again.
        initData();
        return view;
    }

    private void initData() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Clearing first keeps a repeated run from adding the same devices twice.
                    mSensorDevices.clear();
                    for (Device device : mDevices) {
                        // 判断传感器类型
                        if (device.getModelId() == 66 || device.getModelId() == 76) {
                            // Requests run one after another, each blocking until its reply
                            // arrives; an exception for any device jumps to the catch and skips
                            // the UI update below.
                            String json = batteryUrl(device);
                            List<DeviceLog> logs = parseBattery(json);
                            device.setDeviceLogLists(logs);
                            mSensorDevices.add(device);
                        }
                    }
                    // The adapter and views may only be touched on the main thread, so the results
                    // are posted there.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mAdapter = new MyAdapter(getActivity(), mSensorDevices);
                            mExpandableListView.setAdapter(mAdapter);
                            // Expanding every group makes the charts visible without a tap on each
                            // header.
                            for (int i = 0; i < mSensorDevices.size(); i++) {
                                mExpandableListView.expandGroup(i);
                            }
                            mAdapter.notifyDataSetChanged();

                        };
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Builds a JSON body asking for up to 100 records of this device between TimeUtils' start and
     * end times, posts it to ConfigFile.BATTERY_URL and returns the raw response text.
     */
    private String batteryUrl(Device device) throws Exception {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("count", 100);
        jsonObject.put("deviceSeq", device.getDeviceSeq());
        jsonObject.put("startTime", TimeUtils.getStartTime());
        jsonObject.put("endTime", TimeUtils.getEndTime());
        // okhttp3 发送JSON数据到后端
        OkHttpClient client = new OkHttpClient();
        MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
        RequestBody body = RequestBody.create(mediaType, jsonObject.toString());
        Request request = new Request.Builder()
                .url(ConfigFile.BATTERY_URL)
                .post(body)
                .addHeader("Authorization", mUser.getToken())
                .build();
        // execute() is synchronous, so this method must not run on the main thread.
        Response response = client.newCall(request).execute();
        return response.body().string();
    }

    /**
     * Works in two passes: the "points" array creates one DeviceLog per point with its metadata,
     * then each "pointData" entry is attached to the logs whose name equals its pointName. An
     * entry with no matching point is dropped.
     */
    private List<DeviceLog> parseBattery(String json) {
        List<DeviceLog> deviceLogs = new ArrayList<>();
        DeviceLog deviceLog = null;
        // 解析电池数据
        JSONObject jsonObject = JSONUtil.parseObj(json);
        JSONObject dataObject = jsonObject.getJSONObject("data");
        // 处理points数据
        if (dataObject.get("points") != null && dataObject.get("points").toString().startsWith("[") && !"null".equals(dataObject.get("points").toString())) {
            JSONArray pointsArray = dataObject.getJSONArray("points");
            for (int i = 0; i < pointsArray.size(); i++) {
                JSONObject pointObject = pointsArray.getJSONObject(i);
                if (pointObject != null) {
                    deviceLog = new DeviceLog();
                    deviceLog.setName(pointObject.getStr("name"));
                    deviceLog.setDisplay(pointObject.getStr("display"));
                    deviceLog.setPointType(pointObject.getStr("pointType"));
                    deviceLog.setDriverId(pointObject.getLong("driverId"));
                    deviceLog.setUnit(pointObject.getStr("unit"));
                    deviceLog.setFormat(pointObject.getStr("format"));
                    deviceLog.setEnable(pointObject.getBool("enable"));
                    deviceLog.setExpression(pointObject.getStr("expression"));
                    deviceLogs.add(deviceLog);
                }
            }
        }

        // 处理数据部分
        if (dataObject.get("pointData") != null && dataObject.get("pointData").toString().startsWith("[") && !"null".equals(dataObject.get("pointData").toString())) {
            JSONArray pointDataArray = dataObject.getJSONArray("pointData");
            for (int i = 0; i < pointDataArray.size(); i++) {
                JSONObject pointDataObject = pointDataArray.getJSONObject(i);
                if (pointDataObject != null) {
                    String name = pointDataObject.getStr("pointName");

                    List<DeviceValue> deviceValues = new ArrayList<>();
                    DeviceValue deviceValue = null;
                    // Without a values array the point gets an empty list, but max and min are
                    // still read below.
                    if (pointDataObject.get("values") != null && pointDataObject.get("values").toString().startsWith("[") && !"null".equals(pointDataObject.get("values").toString())) {
                        JSONArray valuesArray = pointDataObject.getJSONArray("values");
                        for (int j = 0; j < valuesArray.size(); j++) {
                            JSONObject valueObject = valuesArray.getJSONObject(j);
                            deviceValue = new DeviceValue();
                            deviceValue.setValue(valueObject.getStr("value"));
                            deviceValue.setOriginTime(valueObject.getStr("originTime"));
                            deviceValues.add(deviceValue);
                        }
                    }
                    JSONObject maxObject = pointDataObject.getJSONObject("max");
                    DeviceValue maxDeviceValue = new DeviceValue();
                    maxDeviceValue.setValue(maxObject.getStr("value"));
                    maxDeviceValue.setOriginTime(maxObject.getStr("originTime"));
                    JSONObject minObject = pointDataObject.getJSONObject("min");
                    DeviceValue minDeviceValue = new DeviceValue();
                    minDeviceValue.setValue(minObject.getStr("value"));
                    minDeviceValue.setOriginTime(minObject.getStr("originTime"));
                    // Every log with a matching name is updated, so points sharing a name also
                    // share the same value lists.
                    for (DeviceLog log : deviceLogs) {
                        if (log.getName().equals(name)) {
                            log.setSensorValues(deviceValues);
                            log.setMaxValue(maxDeviceValue);
                            log.setMinValue(minDeviceValue);
                        }
                    }
                }
            }
        }
        return deviceLogs;
    }

    /**
     * Groups are the sensor devices; children are chart rows built from each device's DeviceLog
     * list.
     */
    private class MyAdapter extends BaseExpandableListAdapter {
        private List<Device> mGroups;
        private Context mContext;

        public MyAdapter(Context context, List<Device> data) {
            this.mContext = context;
            this.mGroups = data;
        }

        @Override
        public int getGroupCount() {
            return mGroups.size() ;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Model 76 shows its points three to a child (nine points give three children), as
            // getChildView slices them; model 66 shows all of its points in one child.
            List<DeviceLog> deviceLogs = mGroups.get(groupPosition).getDeviceLogLists();
            int size = deviceLogs.size();
            if (mGroups.get(groupPosition).getModelId() == 76) {
                size = (size + 2) / 3;
            } else {
                // With no points this gives 0, so the device shows only its header.
                size = Math.min(size, 1);
            }
            return size ;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return mGroups.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            List<DeviceLog> children = new ArrayList<>();
            List<DeviceLog> deviceLogs = mGroups.get(groupPosition).getDeviceLogLists();
            for (int i = 0; i < deviceLogs.size(); i++) {

            }
            return null;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            // Ids are plain positions, so they do not stay tied to an item when the data changes.
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            // Uses the camera group layout, with a fixed sensor icon and the device name.
            View groupView = LayoutInflater.from(mContext).inflate(R.layout.item_monitor_camera_parent,parent,false);
            ImageView imageView = groupView.findViewById(R.id.item_monitor_parent_image);
            TextView text = groupView.findViewById(R.id.item_monitor_parent_text);
            imageView.setImageDrawable(getResources().getDrawable(R.drawable.ant_fill_monitor_sensor));
            text.setText(mGroups.get(groupPosition).getName());
            return groupView;
        }


        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            List<DeviceLog> deviceLogs = mGroups.get(groupPosition).getDeviceLogLists();
            List<DeviceLog> childList = new ArrayList<>();
            Device device = mGroups.get(groupPosition);
            // Only models 66 and 76 reach the adapter, and each of them fills childList in one of
            // these two branches.
            if (device.getModelId() == 66) {
                childList = deviceLogs;
            }
            if (device.getModelId() == 76) {
                // Child n covers points 3n to 3n+2, or to the last point. For example,
                // childPosition 2 gives subList(6, 9).
                int start = childPosition * 3;
                int end = Math.min(start + 3, deviceLogs.size());
                childList = deviceLogs.subList(start, end);
            }
            View childView = LayoutInflater.from(mContext).inflate(R.layout.item_monitor_battery_child,parent,false);
            TextView textView = childView.findViewById(R.id.item_monitor_battery_child_text);
            LineChart lineChart = childView.findViewById(R.id.item_monitor_battery_child_chart);
            textView.setText("名称：" + device.getName());
            LineData lineData = new LineData();
            // Collects the last-20 window of every point in this child; the whole set goes to
            // CustomMarkView together with the current log.
            List<List<DeviceValue>> deviceValuesLists = new ArrayList<>();
            for (DeviceLog log : childList) {
                List<DeviceValue> values = log.getSensorValues();
                if (values != null) {
                    List<DeviceValue> subList = new ArrayList<>();
                    if (values.size() > 20) {
                        // Keeps a window of the newest 20 values. With 30 values, subList(10, 30)
                        // takes indices 10 through 29.
                        subList = values.subList(values.size() - 20 , values.size());
                    } else {
                        subList = values;
                    }
                    // Sets display name and unit on every value, not only on the window; the
                    // window shares its elements with the full list, so it is covered as well.
                    for (DeviceValue value : values) {
                        value.setDisplayName(log.getDisplay());
                        value.setUnit(log.getUnit());
                    }
                    deviceValuesLists.add(subList);
                }
            }

            // i counts the data sets added, so the first two curves get their own colors and the
            // third and later ones share the last color.
            int i = 0;
            for (DeviceLog log : childList) {
                List<DeviceValue> values = log.getSensorValues();
                List<Entry> entries = new ArrayList<>();
                if (values != null) {
                    if (values.size() > 20) {
                        values = values.subList(values.size() - 20 , values.size());
                    }
                    for (int j = 0; j < values.size(); j++) {
                        // x is the position inside the window (0 to 19), and the value text goes
                        // through Float.parseFloat, which throws on text that is not a number.
                        entries.add(new Entry(j, Float.parseFloat(values.get(j).getValue())));
                    }
                    LineDataSet dataSet = new LineDataSet(entries, log.getDisplay());
                    dataSet.setMode(LineDataSet.Mode.CUBIC_BEZIER);
                    dataSet.setCubicIntensity(0.1f);
                    dataSet.setValueTextSize(8);
                    if (i == 0) {
                        dataSet.setColor(Color.parseColor("#5087EC"));
                    } else if (i == 1) {
                        dataSet.setColor(Color.parseColor("#68BBC4"));
                    } else {
                        dataSet.setColor(Color.parseColor("#58A55C"));
                    }
                    ValueFormatter formatter = new ValueFormatter() {
                        @Override
                        public String getFormattedValue(float value) {
                            return super.getFormattedValue(value);
                        }
                    };
                    dataSet.setValueTextColor(Color.GREEN);
                    dataSet.setValueFormatter(formatter);
                    // These chart-wide settings run again for each point, so the marker and the
                    // x-axis label formatter set for the last point with values are the ones that
                    // stay.
                    XAxis xAxis = lineChart.getXAxis();
                    xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
                    xAxis.setDrawGridLines(false);
                    xAxis.setAxisLineWidth(2); // 设置x轴粗细
                    xAxis.setTextSize(8); // 设置标签字体大小
                    // The extra bottom space leaves room for the second line of each time label.
                    lineChart.setExtraBottomOffset(16);
                    // A new marker is created for each point and replaces the previous one, so the
                    // marker ends up bound to the last log.
                    CustomMarkView markView = new CustomMarkView(getActivity(), R.layout.chart_tip, deviceValuesLists, log);
                    markView.setChartView(lineChart); // 将自定义的MarkerView与图表关联起来
                    lineChart.setMarker(markView); // 设置自定义的MarkerView
                    lineChart.setXAxisRenderer(new CustomXAxisRenderer(
                            lineChart.getViewPortHandler(),
                            lineChart.getXAxis(),
                            lineChart.getTransformer(YAxis.AxisDependency.LEFT)));
                    List<DeviceValue> finalValues = values;
                    xAxis.setValueFormatter(new ValueFormatter() {
                        @Override
                        public String getFormattedValue(float value) {
                            // The label index is the entry x. The first 19 characters of
                            // originTime are kept, and "T" becomes a newline that
                            // CustomXAxisRenderer draws as a second line. An earlier point may
                            // have more values than this one; their extra x values get no label.
                            int index = (int) value;
                            if (index >= finalValues.size()) {
                                return "";
                            }
                            String originTime = finalValues.get(index).getOriginTime();
                            return originTime.substring(0, 19).replace("T", "\n");
                        }
                    });
                    lineData.addDataSet(dataSet);
                    i++;
                }
                // These steps run for each point, including points without values, and setData
                // hands over the same LineData each time; when childList is empty the chart gets
                // no data at all.
                YAxis axisLeft = lineChart.getAxisLeft();
                axisLeft.setAxisLineWidth(2); // 设置Y轴线宽
                axisLeft.setAxisMinimum(0f); // 设置左侧Y轴的最小值
                // 获取右侧Y轴对象
                YAxis rightYAxis = lineChart.getAxisRight();
                // 取消显示右侧Y轴
                rightYAxis.setEnabled(false);
                Description description = lineChart.getDescription();
                description.setEnabled(false);
                lineChart.setData(lineData);
                Legend legend = lineChart.getLegend();
                legend.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP); // 设置图例的垂直对齐为顶部
                legend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT); // 设置图例的水平对齐为左侧
                lineChart.invalidate();
            }
            return childView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }

    // 创建自定义的XAxis渲染器
    private class CustomXAxisRenderer extends XAxisRenderer {
        public CustomXAxisRenderer(ViewPortHandler viewPortHandler, XAxis xAxis, Transformer trans) {
            super(viewPortHandler, xAxis, trans);
        }

        /**
         * Splits the formatted label on newline characters and draws each part one text height
         * lower than the one before it, so a date-and-time label takes two rows: the first at y,
         * the second at y plus the text size.
         */
        @Override
        protected void drawLabel(Canvas c, String formattedLabel, float x, float y, MPPointF anchor, float angleDegrees) {
            String[] lines = formattedLabel.split("\n");
            for (int i = 0; i < lines.length; i++) {
                float yPosition = y + (i * mAxisLabelPaint.getTextSize()); // 每行按字体高度向下偏移
                Utils.drawXAxisValue(c, lines[i], x, yPosition, mAxisLabelPaint, anchor, angleDegrees);
            }
        }
    }
}
