/*
 * Shows one sensor's recent readings as a line chart, for a bridge and device passed in through
 * the fragment arguments. onCreateView binds the views, reads the stored user and both arguments,
 * and then calls initData. initData fills the text fields and starts a thread that POSTs a JSON
 * query, parses the reply into mDeviceLog, and passes that to initSensor on the UI thread.
 * initSensor keeps at most the last 20 readings and turns them into chart entries through
 * initSensorData. It then sets up the axes, with time labels that CustomXAxisRenderer draws on two
 * lines. Failures on the thread are only printed, and the chart stays empty.
 */
package com.velrevan.qhweishi.bridge;

import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.github.mikephil.charting.charts.LineChart;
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
import com.velrevan.qhweishi.entity.Bridge;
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

public class SensorFragment extends Fragment {

    /**
     * Argument keys: newInstance writes them and onCreateView reads them back.
     */
    private static final String BRIDGE_ARGS = "bridge_args";
    private static final String SENSOR_ARGS = "sensor_args";

    private User mUser;
    private Device mDevice;
    private Bridge mBridge;
    /**
     * parseLog writes this on the worker thread, replacing it with a new object on each call. The
     * runnable posted to the UI thread then reads it.
     */
    private DeviceLog mDeviceLog;
    /**
     * This single list is reused across loads. initSensorData clears it before refilling it, and
     * the LineDataSet is built directly on it.
     */
    private List<Entry> mEntries = new ArrayList<>();
    /**
     * Holds every parsed reading. The values that are drawn may be a subList view of it.
     */
    private List<DeviceValue> mDeviceValues;

    private LineChart mLineChart;
    private TextView mBridgeName;
    private TextView mSensorCode;
    private TextView mSensorName;
    private TextView mSensorSeq;

    /**
     * Both objects go into the arguments bundle as Serializable, so they are restored if the
     * system recreates the fragment.
     */
    public static Fragment newInstance(Bridge bridge, Device device){
        Bundle args = new Bundle();
        args.putSerializable(BRIDGE_ARGS, bridge);
        args.putSerializable(SENSOR_ARGS, device);

        SensorFragment fragment = new SensorFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sensor, container, false);

        mBridgeName = view.findViewById(R.id.sensor_bridge);
        mLineChart = view.findViewById(R.id.sensor_chart);
        mSensorCode = view.findViewById(R.id.sensor_code);
        mSensorName = view.findViewById(R.id.sensor_name);
        mSensorSeq = view.findViewById(R.id.sensor_seq);

        // The token of this user is what sensorUrl sends as the Authorization header.
        mUser = UserLab.getUser(getActivity(), null);

        mBridge = (Bridge) getArguments().getSerializable(BRIDGE_ARGS);
        mDevice = (Device) getArguments().getSerializable(SENSOR_ARGS);

        // This must come after the findViewById calls above, because initData writes to those text
        // views straight away.
        initData();

        return view;
    }

    private void initData(){
        mBridgeName.setText(mBridge.getCode());
        mSensorCode.setText(mDevice.getCode());
        mSensorName.setText(mDevice.getName());
        mSensorSeq.setText(mDevice.getDeviceSeq());

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String json = sensorUrl();
                    parseLog(json);
                    // Reached only when the request and parseLog have both finished without
                    // throwing.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            initSensor(mDeviceLog);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Builds a JSON body with count 100, the device's deviceSeq and the startTime and endTime from
     * TimeUtils. It posts the body synchronously and returns the reply body as a string, whatever
     * the HTTP status.
     */
    private String sensorUrl() throws Exception{
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("count", 100);
        jsonObject.put("deviceSeq", mDevice.getDeviceSeq());
        jsonObject.put("startTime", TimeUtils.getStartTime());
        jsonObject.put("endTime", TimeUtils.getEndTime());
        // A new OkHttpClient is created for each call.
        OkHttpClient client = new OkHttpClient();
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());
        Request request = new Request.Builder()
                .url(ConfigFile.SENSOR_LOG_URL)
                .post(body)
                .addHeader("Authorization", mUser.getToken())
                .build();
        Response response = client.newCall(request).execute();
        return response.body().string();
    }

    /**
     * Reads the "data" object of the reply and uses only the first element of "points" and of
     * "pointData". Each block runs only when its field exists, its text starts with "[", and it is
     * not the text "null", so getJSONArray is called only on array values.
     */
    private void parseLog(String result){
        mDeviceLog = new DeviceLog();
        JSONObject data = JSONUtil.parseObj(result).getJSONObject("data");
        if (data.get("points") != null && data.get("points").toString().startsWith("[") && !"null".equals(data.get("points").toString())) {
            // Copies the first point's metadata. Its display string later becomes the chart's
            // dataset label.
            JSONObject jsonObject = data.getJSONArray("points").getJSONObject(0);
            if (jsonObject != null) {
                mDeviceLog.setId(jsonObject.getLong("id"));
                mDeviceLog.setName(jsonObject.getStr("name"));
                mDeviceLog.setDisplay(jsonObject.getStr("display"));
                mDeviceLog.setPointType(jsonObject.getStr("pointType"));
                mDeviceLog.setDriverId(jsonObject.getLong("driverId"));
                mDeviceLog.setUnit(jsonObject.getStr("unit"));
                mDeviceLog.setFormat(jsonObject.getStr("format"));
                mDeviceLog.setEnable(jsonObject.getBool("enable"));
                mDeviceLog.setExpression(jsonObject.getStr("expression"));
            }
        }
        if (data.get("pointData") != null && data.get("pointData").toString().startsWith("[") && !"null".equals(data.get("pointData").toString())) {
            JSONObject jsonObject = data.getJSONArray("pointData").getJSONObject(0);
            if (jsonObject != null) {
                // Each reading keeps value and originTime as strings. If "values" fails the same
                // array check, setSensorValues is not called for this log.
                if (jsonObject.get("values") != null && jsonObject.get("values").toString().startsWith("[") && !"null".equals(jsonObject.get("values").toString())) {
                    JSONArray jsonArray = jsonObject.getJSONArray("values");
                    List<DeviceValue> deviceValues = new ArrayList<>();
                    for (int i=0; i<jsonArray.size(); i++){
                        JSONObject object = jsonArray.getJSONObject(i);
                        DeviceValue deviceValue = new DeviceValue();
                        deviceValue.setValue(object.getStr("value"));
                        deviceValue.setOriginTime(object.getStr("originTime"));
                        deviceValues.add(deviceValue);
                    }
                    mDeviceLog.setSensorValues(deviceValues);
                }

                // A missing max or min reads as an empty object, so the values still show.
                JSONObject max = JSONUtil.parseObj(jsonObject.get("max"));
                DeviceValue maxValue = new DeviceValue();
                maxValue.setValue(max.getStr("value"));
                maxValue.setOriginTime(max.getStr("originTime"));
                mDeviceLog.setMaxValue(maxValue);

                JSONObject min = JSONUtil.parseObj(jsonObject.get("min"));
                DeviceValue minValue = new DeviceValue();
                minValue.setValue(min.getStr("value"));
                minValue.setOriginTime(min.getStr("originTime"));
                mDeviceLog.setMinValue(minValue);
            }
        }
    }

    /**
     * Does nothing when the log has no sensor values, which leaves the chart without data.
     */
    private void initSensor(DeviceLog deviceLog){
        mDeviceValues = deviceLog.getSensorValues();
        if (mDeviceValues != null) {
            List<DeviceValue> values = null;
            // With more than 20 readings, the last 20 are shown. For 50 readings, subList(30, 50)
            // takes indices 30 to 49.
            if (mDeviceValues.size() > 20) {
                values = mDeviceValues.subList(mDeviceValues.size() - 20, mDeviceValues.size());
            } else {
                values = mDeviceValues;
            }
            initSensorData(values);
            // Wraps mEntries, which initSensorData has just filled, and uses the point's display
            // string as the legend label.
            LineDataSet lineDataSet = new LineDataSet(mEntries, deviceLog.getDisplay());
            lineDataSet.setMode(LineDataSet.Mode.CUBIC_BEZIER);
            lineDataSet.setDrawFilled(true);
            lineDataSet.setValueTextSize(8);
            lineDataSet.setColor(Color.BLUE);
            lineDataSet.setValueTextColor(Color.GREEN);
            lineDataSet.setValueFormatter(new ValueFormatter() {
                @Override
                public String getFormattedValue(float value) {
                    return super.getFormattedValue(value);
                }
            });
            XAxis xAxis = mLineChart.getXAxis();
            xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
            xAxis.setDrawGridLines(false);
            xAxis.setAxisLineWidth(2f);
            xAxis.setTextSize(8);
            // A final copy lets the anonymous formatter capture it. It is the same list that was
            // passed to initSensorData, so x index i names reading i of the readings shown.
            final List<DeviceValue> chartValues = values;
            // Leaves room below the chart for the second line of each axis label.
            mLineChart.setExtraBottomOffset(16f);

            // Built from the chart's own viewport, X axis and left-axis transformer, so the labels
            // land at the same positions the default renderer would use.
            mLineChart.setXAxisRenderer(new CustomXAxisRenderer(mLineChart.getViewPortHandler(), mLineChart.getXAxis(), mLineChart.getTransformer(YAxis.AxisDependency.LEFT)));

            xAxis.setValueFormatter(new ValueFormatter() {
                @Override
                public String getFormattedValue(float value) {
                    // The float x value is truncated to a list index; for example, x = 3.0 gives
                    // the fourth reading shown. An originTime written as date, then "T", then time
                    // becomes two lines: the date above the time.
                    return chartValues.get((int) value).getOriginTime().replace("T", "\n");
                }
            });
            YAxis yAxis = mLineChart.getAxisLeft();
            yAxis.setAxisLineWidth(2f);
            // The left axis starts at 0. The right axis is turned off below, so only one scale is
            // drawn.
            yAxis.setAxisMinimum(0f);
            mLineChart.getAxisRight().setEnabled(false);

            LineData lineData = new LineData(lineDataSet);
            mLineChart.getDescription().setEnabled(false);
            mLineChart.setData(lineData);
            // Requests a redraw with the new data.
            mLineChart.invalidate();
        }
    }

    /**
     * Each value string must parse as a float. mEntries is refilled with x equal to the list
     * position.
     */
    private void initSensorData(List<DeviceValue> sensorValues){
        mEntries.clear();
        for (int i=0; i<sensorValues.size(); i++){
            // A value of "12.5" at i = 0 becomes Entry(0, 12.5f). A non-numeric string throws
            // NumberFormatException, which this method does not catch.
            mEntries.add(new Entry(i, Float.parseFloat(sensorValues.get(i).getValue())));
        }
    }

    // 将 X 轴标签按换行符分多行绘制
    private static class CustomXAxisRenderer extends XAxisRenderer{

        public CustomXAxisRenderer(ViewPortHandler viewPortHandler, XAxis xAxis, Transformer trans) {
            super(viewPortHandler, xAxis, trans);
        }

        @Override
        protected void drawLabel(Canvas c, String formattedLabel, float x, float y, MPPointF anchor, float angleDegrees) {
            // A label with no newline yields one piece and is drawn as one line.
            String[] splitText = formattedLabel.split("\n");
            for (int i = 0; i < splitText.length; i++) {
                // Each line is drawn one text size lower than the one above it. For a text size of
                // 20 px, the second line goes at y + 20.
                float yPos = y + i * mAxisLabelPaint.getTextSize();
                Utils.drawXAxisValue(c, splitText[i], x, yPos, mAxisLabelPaint, anchor, angleDegrees);
            }
        }
    }
}
