/*
 * Shows live video from the first camera in a device list and, below it, an expandable list with a
 * camera group and a battery group. onCreate reads the devices from the arguments, sorts model 73
 * into cameras and model 74 into batteries, and takes the first camera's HiCamera; onCreateView
 * then registers a session listener on it and binds the adapter. onResume and onStop start and
 * stop the live view, and onStop also drops the session listener of every model-73 device. Each
 * bound battery row fetches readings on a worker thread through batteryUrl and parseBattery, then
 * draws them on a line chart on the UI thread.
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
import com.hichip.callback.ICameraIOSessionCallback;
import com.hichip.control.HiCamera;
import com.hichip.control.HiGLMonitor;
import com.velrevan.qhweishi.R;
import com.velrevan.qhweishi.base.ConfigFile;
import com.velrevan.qhweishi.bridge.CustomMarkView;
import com.velrevan.qhweishi.entity.Device;
import com.velrevan.qhweishi.entity.DeviceLog;
import com.velrevan.qhweishi.entity.DeviceValue;
import com.velrevan.qhweishi.entity.User;
import com.velrevan.qhweishi.entity.lab.HiManageLab;
import com.velrevan.qhweishi.entity.lab.UserLab;
import com.velrevan.qhweishi.utils.TimeUtils;

import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class MonitorCameraFragment extends Fragment {
    private ExpandableListView mExpandableListView;
    /**
     * Group titles; title i labels entry i of mLists, so both lists must be filled in the same
     * order.
     */
    private List<String> mStrings;
    /**
     * Entry 0 holds the cameras and entry 1 the batteries, matching the two titles in mStrings.
     */
    private List<List<Device>> mLists;
    /**
     * The device list restored from the arguments in onCreate; onStop walks it again to find every
     * camera.
     */
    private List<Device> mDevices;
    private List<Device> mCameras;
    private List<Device> mBatterys;
    /**
     * The token of this user goes into the Authorization header of each battery request.
     */
    private User mUser;
    private MyAdapter mAdapter;
    /**
     * The large video view at the top, which the first camera's live view draws into.
     */
    private HiGLMonitor mHiGLMonitor;
    /**
     * The camera of the first model-73 device, or null when the list has none; every live-view
     * call is guarded by that null check.
     */
    private HiCamera mHiCamera;
    private static final String DEVICES_ARGS = "devices_args";

    /**
     * The framework calls this no-argument constructor when it recreates the fragment, and the
     * devices then come back from the saved arguments.
     */
    public MonitorCameraFragment() {
    }

    /**
     * The devices go in the arguments, so the fragment gets them back when it is recreated.
     */
    public MonitorCameraFragment(List<Device> devices) {
        Bundle args = new Bundle();
        // The copy is an ArrayList, which is Serializable whatever list type the caller passes.
        args.putSerializable(DEVICES_ARGS, new ArrayList<>(devices));
        setArguments(args);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This needs arguments set by the list constructor, and it reads back the same key that
        // constructor wrote.
        this.mDevices = (List<Device>) getArguments().getSerializable(DEVICES_ARGS);
        // Loaded here because batteryUrl needs the user's token later, from worker threads.
        mUser = UserLab.getUser(getActivity(), null);
        initData();
    }

    /**
     * Builds the group titles and the per-group device lists that the adapter reads, and picks the
     * camera for the top view.
     */
    private void initData() {
        mStrings = new ArrayList<>();
        mCameras = new ArrayList<>();
        mBatterys = new ArrayList<>();
        mLists = new ArrayList<>();
        // The titles go in the same order as the lists added below.
        mStrings.add("摄像头");
        mStrings.add("电池");

        // A device whose model id is neither 73 nor 74 ends up in no group and gets no row.
        for (Device d : mDevices) {
            if (d.getModelId() == 73) {
                mCameras.add(d);
            } else if(d.getModelId()==74){
                mBatterys.add(d);
            }
        }
        mLists.add(mCameras);
        mLists.add(mBatterys);
        // Only the first camera drives the top view; any other camera only gets a list row.
        if(mCameras.size()!=0){
            // The camera manager is looked up by the device code, which the adapter and onStop
            // also use to reach the same device's camera.
            HiManageLab hiManageLab = HiManageLab.getInstance(mCameras.get(0).getCode());
            mHiCamera = hiManageLab.getHiCamera();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_monitor_camera, container, false);
        // Looked up before the listener is registered because the listener's callback draws into
        // this view.
        mHiGLMonitor = v.findViewById(R.id.monitor_kairui_video);
        // Each state change with connect state 4 starts live view on the top monitor. A later
        // state change back to 4 starts it again.
        // Without a model-73 device there is no camera and no live view.
        if (mHiCamera != null) {
            mHiCamera.registerIOSessionListener(new ICameraIOSessionCallback() {
                @Override
                public void receiveSessionState(HiCamera hiCamera, int state) {
                    // Logs the connect state on each session change; the value 4 is the one that
                    // starts live view below.
                    System.out.println("设备状态监控：" + hiCamera.getConnectState());
                    if (hiCamera.getConnectState() == 4) {
                        mHiCamera.startLiveShow(1, mHiGLMonitor);
                    }

                }

                // IO control data from the camera is ignored here.
                @Override
                public void receiveIOCtrlData(HiCamera hiCamera, int i, byte[] bytes, int i1) {

                }
            });
        }
        // The adapter reads mStrings and mLists as built by initData, so onCreate must have run
        // first.
        mExpandableListView = v.findViewById(R.id.monitor_camera_expand);
        mAdapter = new MyAdapter(getActivity(), mStrings, mLists);
        mExpandableListView.setAdapter(mAdapter);
        // Expands every group so camera and battery rows show without a tap; the loop runs twice,
        // once per title.
        for (int i = 0; i < mStrings.size(); i++) {
            mExpandableListView.expandGroup(i);
        }
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starts again the live view that onStop stopped.
        if (mHiCamera != null)
            mHiCamera.startLiveShow(1, mHiGLMonitor);
    }

    @Override
    public void onStop() {
        // The live view stops first, then the listener of each model-73 device is removed; until
        // onCreateView runs again, only onResume restarts the view.
        super.onStop();
        if (mHiCamera != null)
            mHiCamera.stopLiveShow();
        // Walks the full device list rather than only the first camera, so any camera that has a
        // listener loses it.
        for (Device d : mDevices) {
            if (d.getModelId() == 73) {
                HiManageLab hiManageLab = HiManageLab.getInstance(d.getCode());
                hiManageLab.getHiCamera().unregisterIOSessionListener();
            }
        }
    }

    /**
     * Feeds the two device groups to the list, giving camera rows and battery rows different
     * layouts and binding.
     */
    private class MyAdapter extends BaseExpandableListAdapter {
        private Context mContext;
        private List<String> mGroups;
        /**
         * The same list object as the fragment's mLists, handed in by onCreateView.
         */
        private List<List<Device>> mLists;



        public MyAdapter(Context context, List<String> groups, List<List<Device>> lists) {
            this.mContext = context;
            this.mGroups = groups;
            this.mLists = lists;
        }

        @Override
        public int getGroupCount() {
            return mGroups.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return mLists.get(groupPosition).size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return mGroups.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return mLists.get(groupPosition).get(childPosition);
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        /**
         * The ids are plain positions, so they do not stay with an item if the lists change.
         */
        @Override
        public boolean hasStableIds() {
            return false;
        }

        /**
         * Camera rows and battery rows have their own layouts, so each group recycles only its own
         * rows.
         */
        @Override
        public int getChildTypeCount() {
            return 2;
        }

        @Override
        public int getChildType(int groupPosition, int childPosition) {
            // Group 0 gives type 0, the camera layout; any other group gives type 1, the battery
            // layout.
            return groupPosition == 0 ? 0 : 1;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            // The group header ignores convertView and inflates a fresh view on every call.
            View v = LayoutInflater.from(mContext).inflate(R.layout.item_monitor_camera_parent, parent, false);
            ImageView image = v.findViewById(R.id.item_monitor_parent_image);
            TextView text = v.findViewById(R.id.item_monitor_parent_text);
            // Group 0 gets the camera icon and every other group gets the sensor icon.
            if (groupPosition == 0) {
                image.setImageDrawable(getResources().getDrawable(R.drawable.ant_fill_monitor_camera));
            } else {
                image.setImageDrawable(getResources().getDrawable(R.drawable.ant_fill_monitor_sensor));
            }
            text.setText(mGroups.get(groupPosition));
            return v;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            View v = null;
            Device device = mLists.get(groupPosition).get(childPosition);
            // A new row is inflated only when there is no recycled view; otherwise the recycled
            // row, of the same group by getChildType, is rebound.
            if (convertView == null) {
                if (groupPosition == 0) {
                    v = LayoutInflater.from(mContext).inflate(R.layout.item_monitor_camera_child, parent, false);
                } else {
                    v = LayoutInflater.from(mContext).inflate(R.layout.item_monitor_battery_child, parent, false);

                }
            }else {
                  v = convertView;
            }
            // For a camera row, only the device name is written into the row.
            if (groupPosition == 0) {
                TextView name = v.findViewById(R.id.item_monitor_camera_child_text);
                TextView status=v.findViewById(R.id.item_monitor_camera_child_status);
                HiGLMonitor monitor=v.findViewById(R.id.item_monitor_camera_child_monitor);
                HiManageLab hiManageLab = HiManageLab.getInstance(device.getCode());
                HiCamera camera = hiManageLab.getHiCamera();

                name.setText("名称："+device.getName());

            } else {
                // For a battery row, the name is set at once and the chart is filled later by a
                // worker thread.
                TextView name = v.findViewById(R.id.item_monitor_battery_child_text);
                LineChart lineChart=v.findViewById(R.id.item_monitor_battery_child_chart);
                name.setText("名称："+device.getName());
                // Every bind of a battery row starts a new thread and a new request, so a row that
                // is bound again fetches its data again.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The request blocks until the server answers, which is why it runs on
                            // this worker thread and not the UI thread.
                            String result = batteryUrl(device);
                            List<DeviceLog> deviceLogs = parseBattery(result);
                            // Keeps the log named Surplus; if several logs carry that name, the
                            // last one wins.
                            DeviceLog deviceLog = null;
                            for (DeviceLog log : deviceLogs
                            ) {
                                if (log.getName().equals("Surplus")) {
                                    deviceLog = log;
                                }
                            }
                            // If no log is named Surplus, deviceLog is still null here and this
                            // call throws; the catch below prints the error and the row keeps only
                            // its name.
                            List<DeviceValue> sensorValues = deviceLog.getSensorValues();
                            List<Entry> values = new ArrayList<>();
                            // With no values, nothing is posted and the chart stays empty.
                            if (sensorValues != null) {
                                // Caps the chart at the newest 20 points. For example, with 25
                                // values the sublist covers indexes 5 to 24.
                                if (sensorValues.size() > 20) {
                                    sensorValues = sensorValues.subList(sensorValues.size() - 20, sensorValues.size());
                                }
                                // Each point's x is its index, 0 to n minus 1, which the axis
                                // formatter later uses to find the matching value; a value string
                                // that does not parse as a float throws and lands in the catch
                                // below.
                                for (int i = 0; i < sensorValues.size(); i++) {
                                    // Copies the log's display name and unit onto each value, and
                                    // these values are handed to the marker view below.
                                    sensorValues.get(i).setDisplayName(deviceLog.getDisplay());
                                    sensorValues.get(i).setUnit(deviceLog.getUnit());
                                    values.add(new Entry(i, Float.parseFloat(sensorValues.get(i).getValue())));
                                }
                                // The log's display name labels the series in the legend.
                                LineDataSet dataSet = new LineDataSet(values, deviceLog.getDisplay());
                                dataSet.setMode(LineDataSet.Mode.CUBIC_BEZIER);
                                // A low intensity keeps the smoothed curve close to the straight
                                // lines between points.
                                dataSet.setCubicIntensity(0.1f);
                                dataSet.setDrawFilled(true);
                                dataSet.setValueTextSize(8f);
                                dataSet.setColor(Color.parseColor("#5087EC"));
                                dataSet.setValueTextColor(Color.GREEN);
                                // This formatter just hands each value to the default formatting.
                                dataSet.setValueFormatter(new ValueFormatter() {
                                    @Override
                                    public String getFormattedValue(float value) {
                                        return super.getFormattedValue(value);
                                    }
                                });

                                // Copies into final locals so the UI-thread runnable can capture
                                // them.
                                List<DeviceValue> finalSensorValues = sensorValues;
                                DeviceLog finalDeviceLog = deviceLog;
                                // The chart is a view, so it is set up on the UI thread.
                                lineChart.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Everything from here runs on the UI thread, after the
                                        // data was fetched and parsed on the worker thread.
                                        XAxis xAxis = lineChart.getXAxis();
                                        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
                                        xAxis.setDrawGridLines(false);
                                        xAxis.setAxisLineWidth(2f);
                                        xAxis.setTextSize(8f);
                                        // Leaves room below the axis for the second line of each
                                        // two-line date label.
                                        lineChart.setExtraBottomOffset(16f);
                                        List<List<DeviceValue>> lists = new ArrayList<>();
                                        lists.add(finalSensorValues);
                                        // The marker receives the capped value list, wrapped as a
                                        // one-element list, together with the Surplus log.
                                        CustomMarkView markView = new CustomMarkView(getActivity(), R.layout.chart_tip, lists, finalDeviceLog);
                                        markView.setChartView(lineChart);
                                        lineChart.setMarker(markView);
                                        // Swaps in the renderer below, which draws each label line
                                        // by line, so the newline from the formatter becomes a
                                        // real second line.
                                        lineChart.setXAxisRenderer(new CustomXAxisRenderer(
                                                lineChart.getViewPortHandler(), lineChart.getXAxis(),
                                                lineChart.getTransformer(YAxis.AxisDependency.LEFT)));
                                        // Maps an x value back to its reading: the cast truncates
                                        // it to an index into finalSensorValues.
                                        xAxis.setValueFormatter(new ValueFormatter() {

                                            @Override
                                            public String getFormattedValue(float value) {
                                                // Takes the first 19 characters of the time and
                                                // turns the T into a newline, so a value shaped like
                                                // yyyy-MM-ddTHH:mm:ss prints its date on one line
                                                // and its time on the next; a time shorter than 19
                                                // characters throws here.
                                                return finalSensorValues.get((int) value).getOriginTime().substring(0,19).replace("T","\n");
                                            }
                                        });
                                        YAxis yAxis = lineChart.getAxisLeft();
                                        yAxis.setAxisLineWidth(2f);
                                        // The y axis starts at zero instead of at the lowest
                                        // reading.
                                        yAxis.setAxisMinimum(0f);
                                        // Only the left axis shows values.
                                        lineChart.getAxisRight().setEnabled(false);
                                        LineData data = new LineData(dataSet);
                                        lineChart.getDescription().setEnabled(false);
                                        Legend l = lineChart.getLegend();
                                        l.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
                                        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
                                        // The data is set last, once the axes, marker and legend
                                        // are set up, and invalidate then redraws the chart.
                                        lineChart.setData(data);
                                        lineChart.invalidate();
                                    }
                                });
                            }


                        } catch (Exception e) {
                            // Any failure in the fetch, the parse or the chart setup is printed
                            // here, and the row keeps its name with no chart.
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
            return v;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }

    /**
     * Posts a JSON body asking for up to 100 records of this device between the TimeUtils start
     * and end times, and returns the raw response text.
     */
    private String batteryUrl(Device device) throws Exception {
        JSONObject object = new JSONObject();
        object.put("count", 100);
        object.put("deviceSeq", device.getDeviceSeq());
        object.put("startTime", TimeUtils.getStartTime());
        object.put("endTime", TimeUtils.getEndTime());
        // A new client is built on each call.
        OkHttpClient client = new OkHttpClient();
        MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
        RequestBody body = RequestBody.create(mediaType, object.toString());
        // The user's token goes into the Authorization header unchanged.
        Request request = new Request.Builder().url(ConfigFile.BATTERY_URL).post(body).addHeader("Authorization", mUser.getToken()).build();
        // Runs synchronously; an HTTP error status does not throw here, only a network failure
        // does.
        Response response = client.newCall(request).execute();
        // Returns the body text whatever the status, so an error body is passed on to
        // parseBattery.
        return response.body().string();
    }

    /**
     * Reads the response in two passes: points gives one DeviceLog per named point, then pointData
     * fills each log's values and its max and min by matching the point name.
     */
    private List<DeviceLog> parseBattery(String battery) {
        List<DeviceLog> logs = new ArrayList<>();
        // The response must hold a data object; everything below reads from it.
        JSONObject jsonObject = JSONUtil.parseObj(battery).getJSONObject("data");
        // Accepts points only when its text starts like a JSON array, so an absent key or a
        // literal null skips this pass and no logs are made.
        if (jsonObject.get("points") != null && jsonObject.get("points").toString().startsWith("[") && !"null".equals(jsonObject.get("points").toString())) {
            JSONArray points = jsonObject.getJSONArray("points");
            for (int i = 0; i < points.size(); i++) {
                JSONObject point = points.getJSONObject(i);
                // Null entries in the array make no log.
                if (point != null) {
                    DeviceLog log = new DeviceLog();
                    log.setName(point.getStr("name"));
                    log.setDisplay(point.getStr("display"));
                    log.setPointType(point.getStr("pointType"));
                    // driverId is read as a Long and enable as a Boolean, and the rest as strings.
                    log.setDriverId(point.getLong("driverId"));
                    log.setUnit(point.getStr("unit"));
                    log.setFormat(point.getStr("format"));
                    log.setEnable(point.getBool("enable"));
                    log.setExpression(point.getStr("expression"));
                    logs.add(log);
                }
            }
        }
        // Same array check as for points; without it, no log gets any values.
        if (jsonObject.get("pointData") != null && jsonObject.get("pointData").toString().startsWith("[") && !"null".equals(jsonObject.get("pointData").toString())) {
            JSONArray pointDatas = jsonObject.getJSONArray("pointData");
            for (int i = 0; i < pointDatas.size(); i++) {
                JSONObject pointData = pointDatas.getJSONObject(i);
                if (pointData != null) {
                    String pointName = pointData.getStr("pointName");
                    List<DeviceValue> sensorValues = new ArrayList<>();
                    // Without a values array, the series stays an empty list but max and min are
                    // still read.
                    if (pointData.get("values") != null && pointData.get("values").toString().startsWith("[") && !"null".equals(pointData.get("values").toString())) {
                        JSONArray values = pointData.getJSONArray("values");
                        for (int j = 0; j < values.size(); j++) {
                            JSONObject value = values.getJSONObject(j);
                            DeviceValue sensorValue = new DeviceValue();
                            sensorValue.setValue(value.getStr("value"));
                            sensorValue.setOriginTime(value.getStr("originTime"));
                            sensorValues.add(sensorValue);
                        }
                    }
                    // Each pointData entry needs both a max and a min object, which are read
                    // without a guard.
                    JSONObject maxValue = pointData.getJSONObject("max");
                    DeviceValue max = new DeviceValue();
                    max.setValue(maxValue.getStr("value"));
                    max.setOriginTime(maxValue.getStr("originTime"));
                    JSONObject minValue = pointData.getJSONObject("min");
                    DeviceValue min = new DeviceValue();
                    min.setValue(minValue.getStr("value"));
                    min.setOriginTime(minValue.getStr("originTime"));
                    // The series goes to every log whose name matches, so logs with the same name
                    // share one list; pointData with no matching log is dropped.
                    for (DeviceLog log : logs
                    ) {
                        if (log.getName().equals(pointName)) {
                            log.setSensorValues(sensorValues);
                            log.setMaxValue(max);
                            log.setMinValue(min);
                        }
                    }
                }
            }

        }
        // The logs keep the order of the points array.
        return logs;
    }

    /**
     * Draws each x label as several lines split at newlines, each line one text height below the
     * one before.
     */
    private class CustomXAxisRenderer extends XAxisRenderer {

        public CustomXAxisRenderer(ViewPortHandler viewPortHandler, XAxis xAxis, Transformer trans) {
            super(viewPortHandler, xAxis, trans);
        }

        @Override
        protected void drawLabel(Canvas c, String formattedLabel, float x, float y, MPPointF anchor, float angleDegrees) {
            // A label without a newline gives a single line, drawn just as the default renderer
            // would.
            String line[] = formattedLabel.split("\n");
            for (int i = 0; i < line.length; i++) {
                float vOffset = i * mAxisLabelPaint.getTextSize();
                Utils.drawXAxisValue(c, line[i], x, y + vOffset, mAxisLabelPaint, anchor, angleDegrees);
            }
        }
    }
}
