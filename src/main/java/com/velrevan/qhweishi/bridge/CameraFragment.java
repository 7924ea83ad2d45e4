/*
 * Shows one camera's live video next to a line chart of a battery reading, inside a fragment built
 * from a device list. The constructor picks the camera and battery devices, onCreate reads them
 * back with the user's token, and onCreateView connects the camera and shows its connection state
 * through a session listener that starts the live show at state 4. The battery chart is filled by
 * a background thread that posts a history request, parses the reply with parseBattery and hands
 * the last 20 values to the chart on the UI thread. onResume restarts the live show and onStop
 * stops it.
 */
package com.velrevan.qhweishi.bridge;

import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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
import com.velrevan.qhweishi.entity.Bridge;
import com.velrevan.qhweishi.entity.Device;
import com.velrevan.qhweishi.entity.DeviceLog;
import com.velrevan.qhweishi.entity.DeviceValue;
import com.velrevan.qhweishi.entity.User;
import com.velrevan.qhweishi.entity.lab.HiManageLab;
import com.velrevan.qhweishi.entity.lab.UserLab;
import com.velrevan.qhweishi.utils.HttpUtils;
import com.velrevan.qhweishi.utils.TimeUtils;

import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public class CameraFragment extends Fragment {

    /**
     * Argument keys: the list constructor writes the devices under these keys and onCreate reads
     * them back.
     */
    private static final String CAMERA_ARGS = "camera_args";
    private static final String BATTERY_ARGS = "battery_args";
    private static final String BRIDGE_ARGS = "bridge_args";
    private Device mCamera;
    private Device mBattery;
    private Bridge mBridge;
    private TextView mCameraName;
    private TextView mCameraStatus;
    private TextView mBatteryName;
    private LineChart mBatteryChart;
    /**
     * Video surface from the layout, passed to each startLiveShow call.
     */
    private HiGLMonitor mGLMonitor;
    /**
     * Taken from HiManageLab by device code in onCreateView; it stays null if that block throws
     * before the lookup, which is why onResume and onStop check it.
     */
    private HiCamera mHiCamera;
    private String code;
    private User mUser;
    /**
     * Sent with the live-address request and as the Authorization header of the battery history
     * request.
     */
    private String mToken;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mUser is used at once on the next line, so getUser has to return a user here.
        mUser = UserLab.getUser(getActivity(), null);
        mToken = mUser.getToken();
        mCamera = (Device) getArguments().getSerializable(CAMERA_ARGS);
        mBattery = (Device) getArguments().getSerializable(BATTERY_ARGS);
    }

    /**
     * The last device of model 73 or 81 becomes the camera and the last of model 74 or 80 the
     * battery. onCreateView reads mCamera outside any try, so the list must contain a camera.
     * mBattery may stay null. Both are kept in the arguments, so a recreated fragment has them.
     */
    public CameraFragment(List<Device> deviceList) {
        for (Device device : deviceList) {
            if (device.getModelId() == 73 || device.getModelId() == 81)
                mCamera = device;
            if (device.getModelId() == 74 || device.getModelId() == 80)
                mBattery = device;

        }
        Bundle args = new Bundle();
        args.putSerializable(CAMERA_ARGS, mCamera);
        args.putSerializable(BATTERY_ARGS, mBattery);
        setArguments(args);
    }

    /**
     * Public no-argument constructor the framework uses to recreate the fragment; the devices then
     * come only from the saved arguments.
     */
    public CameraFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_camera,container,false);
        mCameraName = view.findViewById(R.id.monitor_camera_name);
        mCameraStatus = view.findViewById(R.id.monitor_camera_status);
        mBatteryName = view.findViewById(R.id.monitor_battery_name);
        mBatteryChart = view.findViewById(R.id.monitor_battery_chart);


        //型号81的摄像头需先请求直播地址
        if (mCamera.getModelId() == 81) {

            // The request runs on a new thread because Android does not allow network calls on the
            // main thread. Its reply is not read and a failure is only printed, so the connect
            // below does not wait for it.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        HttpUtils.get(ConfigFile.LIVE_URL + mCamera.getId(), mToken);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
        // Every step from the camera lookup to the listener registration sits in one try. An
        // exception at any step skips the rest, including the battery chart, and the view is still
        // returned.
        try {

            String code = mCamera.getCode();
            mGLMonitor = view.findViewById(R.id.kariui_video);
            mHiCamera = HiManageLab.getInstance(code).getHiCamera();

            // connect is called here and again each time the listener sees state 1; the live show
            // starts only from state 4 or from onResume.
            mHiCamera.connect();
            // The name label shows the device code, while the battery label shows the device name.
            mCameraName.setText("名称：" + mCamera.getCode());

            if (mBattery != null) {
                mBatteryName.setText("名称：" + mBattery.getName());
                //蓄电池曲线
                initBattery(mBattery, mBatteryChart);
            } else {

                // Without a battery device the chart is hidden and initBattery never runs.
                mBatteryChart.setVisibility(View.GONE);
            }
            mHiCamera.registerIOSessionListener(new ICameraIOSessionCallback() {
                @Override
                public void receiveSessionState(HiCamera hiCamera, int i) {
                    // getActivity() returns null once the fragment is detached, and then the state
                    // change is dropped; otherwise the label is updated on the UI thread.
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // The label follows getConnectState() rather than the int the
                                    // callback receives. Any state other than the five listed
                                    // leaves the label unchanged.
                                    switch (hiCamera.getConnectState()) {
                                        case -8:
                                            mCameraStatus.setText("UID错误");
                                            mCameraStatus.setTextColor(Color.RED);
                                            break;
                                        case 1:
                                            mCameraStatus.setText("连接中...");
                                            mCameraStatus.setTextColor(Color.GREEN);
                                            // While the state reads 1, each callback that reports
                                            // it calls connect again.
                                            hiCamera.connect();
                                            break;
                                        case 0:
                                            mCameraStatus.setText("离线");
                                            mCameraStatus.setTextColor(Color.RED);
                                            break;
                                        case 3:
                                            mCameraStatus.setText("密码错误");
                                            mCameraStatus.setTextColor(Color.RED);
                                            break;
                                        case 4: {
                                            mCameraStatus.setText("在线");
                                            mCameraStatus.setTextColor(Color.GREEN);
                                            // Reaching state 4 starts the live show into
                                            // mGLMonitor; onResume also starts it.
                                            hiCamera.startLiveShow(1, mGLMonitor);
                                            break;
                                        }
                                        default:
                                    }
                                } catch (Exception e) {
                                    // If a camera call throws, the exception is printed and the
                                    // label keeps whatever was last set.
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                }

                // IO control data from the camera is not used.
                @Override
                public void receiveIOCtrlData(HiCamera hiCamera, int i, byte[] bytes, int i1) {

                }
            });
        } catch (Exception e) {

            e.printStackTrace();
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // mHiCamera is null when onCreateView failed before the lookup, and then neither onResume
        // nor onStop touches the camera.
        if(mHiCamera!=null)
            mHiCamera.startLiveShow(1, mGLMonitor);

    }

    @Override
    public void onStop() {
        super.onStop();
        // Paired with the start in onResume, so the stream runs only between onResume and onStop.
        if(mHiCamera!=null)
            mHiCamera.stopLiveShow();
    }

    //展示蓄电池
    private void initBattery(Device chartDevice, LineChart chart) {
        //创建线程获得蓄电池返回数据并开启子线程
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // batteryUrl blocks on the network, which is why the fetch, parse and dataset
                    // building all run on this thread.
                    String result = batteryUrl(chartDevice);
                    //解析日志，获取蓄电池状态
                    List<DeviceLog> batteryLog = parseBattery(result);
                    // When several logs are named Surplus or SOC, the last one in the list wins.
                    DeviceLog deviceLog = null;
                    for (DeviceLog log : batteryLog) {
                        if (log.getName().equals("Surplus") || log.getName().equals("SOC"))
                            deviceLog = log;
                    }
                    // If no log matched, deviceLog is null and this call throws into the catch
                    // below, so the chart stays empty. parseBattery attaches values only to logs
                    // whose name matched a pointData entry.
                    List<DeviceValue> sensorValues = deviceLog.getSensorValues();
                    List<Entry> values = new ArrayList<>();
                    // A null list skips all chart work.
                    if (sensorValues != null) {
                        // Keeps the last 20 values. With 30 values, subList(10, 30) keeps indices
                        // 10 to 29. With 20 or fewer, all are kept.
                        if (sensorValues.size() > 20) {
                            //取最后20个值
                            sensorValues = sensorValues.subList(sensorValues.size() - 20, sensorValues.size());
                        }
                        // Each value's x is its index in the kept list, from 0 to at most 19. The
                        // axis formatter and the marker use that index to find the value again, so
                        // both must get this same list.
                        for (int i = 0; i < sensorValues.size(); i++) {
                            // Display name and unit are copied onto each value because
                            // CustomMarkView reads them from the value, not from the log.
                            sensorValues.get(i).setDisplayName(deviceLog.getDisplay());
                            sensorValues.get(i).setUnit(deviceLog.getUnit());
                            // A value that is not a number makes parseFloat throw, and the whole
                            // chart is skipped.
                            values.add(new Entry(i, Float.parseFloat(sensorValues.get(i).getValue())));
                        }
                        // The legend shows the log's display text as this dataset's label.
                        LineDataSet lineDataSet = new LineDataSet(values, deviceLog.getDisplay());
                        lineDataSet.setMode(LineDataSet.Mode.CUBIC_BEZIER);
                        //平滑度
                        lineDataSet.setCubicIntensity(0.1f);
                        //是否填充
                        lineDataSet.setDrawFilled(true);
                        //数值显示的大小
                        lineDataSet.setValueTextSize(8f);
                        lineDataSet.setColor(Color.parseColor("#5087EC"));
                        lineDataSet.setValueTextColor(Color.GREEN);
                        lineDataSet.setValueFormatter(new ValueFormatter() {
                            @Override
                            public String getFormattedValue(float value) {

                                return super.getFormattedValue(value);
                            }
                        });

                        // The chart is a view, so it is set up on the UI thread.
                        final DeviceLog chartLog = deviceLog;
                        // deviceLog and sensorValues are both reassigned above, so they are not
                        // effectively final, and the Runnable can only capture these final copies.
                        final List<DeviceValue> chartValues = sensorValues;
                        chart.post(new Runnable() {
                            @Override
                            public void run() {
                                XAxis xAxis = chart.getXAxis();

                                xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);

                                xAxis.setDrawGridLines(false);

                                xAxis.setAxisLineWidth(2f);

                                xAxis.setTextSize(8f);
                                // The extra bottom offset leaves room for the second label line
                                // that CustomXAxisRenderer draws below the first.
                                chart.setExtraBottomOffset(16f);
                                // CustomMarkView takes a list of series. Here it gets one, the
                                // same kept values the entries were built from.
                                List<List<DeviceValue>> deviceValues = new ArrayList<>();
                                deviceValues.add(chartValues);
                                CustomMarkView markView = new CustomMarkView(chart.getContext(), R.layout.chart_tip, deviceValues, chartLog);
                                markView.setChartView(chart);
                                chart.setMarker(markView);
                                // The replacement renderer draws each newline-separated part of an
                                // x label as its own line.
                                chart.setXAxisRenderer(new CustomXAxisRenderer(chart.getViewPortHandler(), chart.getXAxis(), chart
                                        .getTransformer(YAxis.AxisDependency.LEFT)));
                                xAxis.setValueFormatter(new ValueFormatter() {

                                    @Override
                                    public String getFormattedValue(float value) {
                                        // The axis value is an entry index, and (int) truncates,
                                        // so a label at 2.5 reads index 2. The first 19 characters
                                        // of that value's origin time are kept, and each T becomes
                                        // a newline, which CustomXAxisRenderer then draws as two
                                        // lines.
                                        int index = (int) value;
                                        String text = chartValues.get(index).getOriginTime().substring(0, 19);
                                        return text.replace("T", "\n");
                                    }
                                });

                                YAxis leftAxis = chart.getAxisLeft();

                                leftAxis.setAxisLineWidth(2f);

                                // The y axis always starts at 0, whatever the smallest value is.
                                leftAxis.setAxisMinimum(0f);

                                YAxis rightAxis = chart.getAxisRight();

                                // Only the left y axis is drawn.
                                rightAxis.setEnabled(false);

                                LineData lineData = new LineData(lineDataSet);
                                chart.getDescription().setEnabled(false);
                                Legend legend = chart.getLegend();
                                legend.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
                                legend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
                                // setData followed by invalidate redraws the chart with the new
                                // data.
                                chart.setData(lineData);
                                chart.invalidate();
                            }
                        });
                    }

                } catch (Exception e) {
                    // Network, parse and number errors all end here, and the chart is left without
                    // data.
                    e.printStackTrace();
                }
            }
        }).start();
    }

    //获取蓄电池历史数据
    private String batteryUrl(Device chartDevice) throws Exception {


        // The request body holds count 100, the device sequence and the TimeUtils start and end
        // times; initBattery charts at most the last 20 values of the reply.
        JSONObject param = new JSONObject();
        param.put("count", 100);

        param.put("deviceSeq", chartDevice.getDeviceSeq());

        param.put("startTime", TimeUtils.getStartTime());
        param.put("endTime", TimeUtils.getEndTime());
        // A new OkHttpClient is built for each call.
        OkHttpClient client = new OkHttpClient();
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), param.toString());
        // The token goes into the Authorization header as it is, with no scheme prefix.
        Request request = new Request.Builder()//创建Request 对象
                .url(ConfigFile.BATTERY_URL)
                .post(body)
                .addHeader("Authorization", mToken)
                .build();
        // execute is synchronous, so this must run off the main thread. A network failure throws
        // to the caller, and the body is read whole as a string whatever the status code.
        return client.newCall(request).execute().body().string();
    }

    //解析蓄电池数据
    private List<DeviceLog> parseBattery(String result) {
        // Works in two passes. Each point becomes one DeviceLog, then each pointData entry
        // attaches its values and extremes to the logs with the same name, so points must be read
        // first.
        List<DeviceLog> deviceLogs = new ArrayList<>();
        JSONObject jsonObj = JSONUtil.parseObj(result);
        JSONObject dataObj = jsonObj.getJSONObject("data");
        // Each array is read only when it is present, not null, and its text begins with a
        // bracket. A JSON null or a non-array value leaves the list empty instead of failing.
        if (dataObj.get("points") != null && dataObj.get("points").toString().startsWith("[") && !"null".equals(dataObj.get("points").toString())) {
            JSONArray pointsArray = dataObj.getJSONArray("points");
            for (int i = 0; i < pointsArray.size(); i++) {
                JSONObject point = pointsArray.getJSONObject(i);
                // Null entries in the array are skipped.
                if (point == null)
                    continue;
                DeviceLog deviceLog = new DeviceLog();
                deviceLog.setName(point.getStr("name"));
                deviceLog.setDisplay(point.getStr("display"));
                deviceLog.setPointType(point.getStr("pointType"));
                deviceLog.setDriverId(point.getLong("driverId"));
                deviceLog.setUnit(point.getStr("unit"));
                deviceLog.setFormat(point.getStr("format"));
                deviceLog.setEnable(point.getBool("enable"));
                deviceLog.setExpression(point.getStr("expression"));
                deviceLogs.add(deviceLog);
            }
        }
        // A pointData entry whose pointName matches no log is dropped; if two logs share a name,
        // both get the same lists.
        if (dataObj.get("pointData") != null && dataObj.get("pointData").toString().startsWith("[") && !"null".equals(dataObj.get("pointData").toString())) {
            JSONArray pointDataArray = dataObj.getJSONArray("pointData");
            for (int i = 0; i < pointDataArray.size(); i++) {
                JSONObject pointData = pointDataArray.getJSONObject(i);
                if (pointData == null)
                    continue;
                String pointName = pointData.getStr("pointName");
                List<DeviceValue> deviceValues = new ArrayList<>();
                // When values are missing, the log gets an empty list rather than null, so
                // initBattery builds a chart with no points.
                if (pointData.get("values") != null && pointData.get("values").toString().startsWith("[") && !"null".equals(pointData.get("values").toString())) {
                    JSONArray valueArray = pointData.getJSONArray("values");
                    for (int j = 0; j < valueArray.size(); j++) {
                        JSONObject valueJson = valueArray.getJSONObject(j);
                        DeviceValue deviceValue = new DeviceValue();
                        deviceValue.setValue(valueJson.getStr("value"));
                        deviceValue.setOriginTime(valueJson.getStr("originTime"));
                        deviceValues.add(deviceValue);
                    }
                }
                // A missing "max" or "min" object reads as an empty one.
                JSONObject extreme = JSONUtil.parseObj(pointData.get("max"));
                DeviceValue maxValue = new DeviceValue();
                maxValue.setValue(extreme.getStr("value"));
                maxValue.setOriginTime(extreme.getStr("originTime"));
                extreme = JSONUtil.parseObj(pointData.get("min"));
                DeviceValue minValue = new DeviceValue();
                minValue.setValue(extreme.getStr("value"));
                minValue.setOriginTime(extreme.getStr("originTime"));
                // Matching is by exact name, and every matching log is updated.
                for (DeviceLog deviceLog : deviceLogs) {
                    if (deviceLog.getName().equals(pointName)) {
                        deviceLog.setSensorValues(deviceValues);
                        deviceLog.setMaxValue(maxValue);
                        deviceLog.setMinValue(minValue);
                    }
                }
            }
        }
        return deviceLogs;
    }

    /**
     * Draws each x label as several lines, splitting on newline characters.
     */
    private class CustomXAxisRenderer extends XAxisRenderer {

        public CustomXAxisRenderer(ViewPortHandler viewPortHandler, XAxis xAxis, Transformer trans) {
            super(viewPortHandler, xAxis, trans);
        }

        @Override
        protected void drawLabel(
                Canvas c, String formattedLabel, float x, float y, MPPointF anchor, float angleDegrees
        ) {
            String[] splitLabel = formattedLabel.split("\n");
            for (int i = 0; i < splitLabel.length; i++) {
                String label = splitLabel[i];
                float yInc = i * mAxisLabelPaint.getTextSize();
                Utils.drawXAxisValue(c, label, x, y + yInc, mAxisLabelPaint, anchor, angleDegrees);
            }
        }
    }

}
