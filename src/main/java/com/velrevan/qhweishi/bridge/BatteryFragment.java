/*
 * Shows one bridge's battery device as header text plus a scrolling list with one line chart per
 * measurement point. onCreateView reads the Bridge and Device that newInstance stored as arguments
 * and attaches an adapter over an empty list. It then calls initData, which fills the header and
 * starts a worker thread. That thread posts a JSON query to ConfigFile.BATTERY_URL and parses the
 * reply into mDeviceLogs. Back on the UI thread, it installs a new adapter over the parsed list.
 * Each row's holder then charts at most the last 20 readings of its point.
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
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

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

public class BatteryFragment extends Fragment {
    /**
     * Keys shared by newInstance, which writes the arguments, and onCreateView, which reads and
     * casts them back; both sides must use the same key for each object.
     */
    private static final String BRIDGE_ARGS = "bridge_args";
    private static final String BATTERY_ARGS = "battery_args";
    private User mUser;
    private TextView mBatteryBridge,mBatteryCode,mBatteryName,mBatterySeq,mBatteryInstallBy;
    private RecyclerView mBatteryRecyclerView;
    private Bridge mBridge;
    private Device mDevice;
    private BatteryAdapter mBatteryAdapter;
    /**
     * parseBattery assigns a fresh list here instead of filling the old one, so an adapter built
     * earlier keeps pointing at the old list; that is why the UI-thread step builds a new adapter.
     */
    private List<DeviceLog> mDeviceLogs = new ArrayList<>();

    /**
     * Arguments go in a Bundle so they survive the fragment being recreated; onCreateView relies
     * on both entries being present and casts them back to Bridge and Device.
     */
    public static Fragment newInstance(Bridge bridge, Device device){
        Bundle bundle = new Bundle();
        bundle.putSerializable(BRIDGE_ARGS,bridge);
        bundle.putSerializable(BATTERY_ARGS,device);
        BatteryFragment batteryFragment = new BatteryFragment();
        batteryFragment.setArguments(bundle);
        return batteryFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_battery,container,false);
        mBatteryBridge = view.findViewById(R.id.battery_bridge);
        mBatteryCode = view.findViewById(R.id.battery_code);
        mBatteryName = view.findViewById(R.id.battery_name);
        mBatterySeq = view.findViewById(R.id.battery_seq);
        mBatteryInstallBy = view.findViewById(R.id.battery_install_by);
        mBatteryRecyclerView = view.findViewById(R.id.battery_recyclerview);
        // The stored user's token becomes the Authorization header in batteryUrl.
        mUser = UserLab.getUser(getActivity(),null);
        mBridge = (Bridge) getArguments().getSerializable(BRIDGE_ARGS);
        mDevice = (Device) getArguments().getSerializable(BATTERY_ARGS);

        mBatteryRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The first adapter wraps the still-empty list, so no rows show until the background load
        // replaces it.
        mBatteryAdapter = new BatteryAdapter(mDeviceLogs);
        mBatteryRecyclerView.setAdapter(mBatteryAdapter);
        // initData needs the header views found above and mBridge and mDevice already read from
        // the arguments.
        initData();
        return view;
    }

    private void initData(){
        mBatteryBridge.setText(mBridge.getCode());
        mBatteryCode.setText(mDevice.getCode());
        mBatteryName.setText(mDevice.getName());
        mBatterySeq.setText(mDevice.getDeviceSeq());

        // OkHttp's execute() blocks, so the request and the parsing run on a plain thread and only
        // view changes go back through runOnUiThread; on any exception the stack trace is printed
        // and the list keeps what it had.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    String result = batteryUrl();
                    parseBattery(result);
                    // This is posted only after parseBattery has reassigned mDeviceLogs, so the
                    // adapter built inside reads the parsed list.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mBatteryAdapter = new BatteryAdapter(mDeviceLogs);
                            mBatteryRecyclerView.setAdapter(mBatteryAdapter);
                            mBatteryAdapter.notifyDataSetChanged();
                        }
                    });
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Builds a JSON body with count 100, the device's deviceSeq and the start and end times from
     * TimeUtils, sends it as a synchronous POST with the user's token, and returns the raw reply
     * body as a string for parseBattery.
     */
    private String batteryUrl() throws Exception{
        JSONObject queryParam = new JSONObject();
        queryParam.put("count",100);
        queryParam.put("deviceSeq",mDevice.getDeviceSeq());
        queryParam.put("startTime",TimeUtils.getStartTime());
        queryParam.put("endTime",TimeUtils.getEndTime());
        OkHttpClient okHttpClient = new OkHttpClient();
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), queryParam.toString());
        Request request = new Request.Builder()
                .url(ConfigFile.BATTERY_URL)
                .post(body)
                .addHeader("Authorization",mUser.getToken())
                .build();
        Response response = okHttpClient.newCall(request).execute();
        return response.body().string();
    }

    /**
     * Works in two passes over the reply's data object. The "points" pass creates one DeviceLog
     * per non-null entry, holding that point's metadata. The "pointData" pass attaches readings
     * plus max and min to each log whose name equals the entry's pointName. A pointData entry with
     * no matching point is dropped, and logs sharing a name all receive the same list and objects.
     */
    private void parseBattery(String result){
        mDeviceLogs = new ArrayList<>();
        JSONObject data = JSONUtil.parseObj(result).getJSONObject("data");
        // The field is only read as an array when it exists, its text starts with "[" and it is
        // not the literal text null; for example, "points": null skips the loop, leaving
        // mDeviceLogs empty and the list blank.
        if(data.get("points") != null && data.get("points").toString().startsWith("[") && !"null".equals(data.get("points").toString())){
            JSONArray points = data.getJSONArray("points");
            for (int i=0;i<points.size();i++){
                JSONObject jsonObjectPoints = points.getJSONObject(i);
                if(jsonObjectPoints != null ){
                    DeviceLog deviceLog = new DeviceLog();
                    deviceLog.setName(jsonObjectPoints.getStr("name"));
                    deviceLog.setDisplay(jsonObjectPoints.getStr("display"));
                    deviceLog.setPointType(jsonObjectPoints.getStr("pointType"));
                    deviceLog.setDriverId(jsonObjectPoints.getLong("driverId"));
                    deviceLog.setUnit(jsonObjectPoints.getStr("unit"));
                    deviceLog.setFormat(jsonObjectPoints.getStr("format"));
                    deviceLog.setEnable(jsonObjectPoints.getBool("enable"));
                    deviceLog.setExpression(jsonObjectPoints.getStr("expression"));
                    mDeviceLogs.add(deviceLog);
                }
            }
        }

        if (data.get("pointData") != null && data.get("pointData").toString().startsWith("[") && !"null".equals(data.get("pointData").toString())){
            JSONArray pointData = data.getJSONArray("pointData");
            for(int i=0;i<pointData.size();i++){
                JSONObject jsonObjectPointData = pointData.getJSONObject(i);
                if(jsonObjectPointData != null){
                    String pointName = jsonObjectPointData.getStr("pointName");
                    List<DeviceValue> deviceValueList = new ArrayList<>();
                    // When values is missing or not an array, deviceValueList stays an empty list
                    // rather than null, so the matching log gets a chart with no entries instead
                    // of the cleared chart used for null.
                    if(jsonObjectPointData.get("values") != null && jsonObjectPointData.get("values").toString().startsWith("[") && !"null".equals(jsonObjectPointData.get("values").toString())){
                        JSONArray values = jsonObjectPointData.getJSONArray("values");
                        for(int deviceValueNum=0;deviceValueNum<values.size();deviceValueNum++){
                            JSONObject jsonObjectValue = values.getJSONObject(deviceValueNum);
                            DeviceValue deviceValue = new DeviceValue();
                            deviceValue.setValue(jsonObjectValue.getStr("value"));
                            deviceValue.setOriginTime(jsonObjectValue.getStr("originTime"));
                            deviceValueList.add(deviceValue);
                        }
                    }
                    // The max and min readings keep value and originTime as strings, just as the
                    // series entries do. A missing max or min reads as an empty object.
                    JSONObject maxObj = JSONUtil.parseObj(jsonObjectPointData.get("max"));
                    DeviceValue maxDeviceValue = new DeviceValue();
                    maxDeviceValue.setValue(maxObj.getStr("value"));
                    maxDeviceValue.setOriginTime(maxObj.getStr("originTime"));

                    JSONObject minObj = JSONUtil.parseObj(jsonObjectPointData.get("min"));
                    DeviceValue minDeviceValue = new DeviceValue();
                    minDeviceValue.setValue(minObj.getStr("value"));
                    minDeviceValue.setOriginTime(minObj.getStr("originTime"));

                    // Every log is checked, not just the first match, so duplicate point names all
                    // receive this entry's data.
                    for(DeviceLog deviceLog : mDeviceLogs){
                        if(deviceLog.getName().equals(pointName)){
                            deviceLog.setSensorValues(deviceValueList);
                            deviceLog.setMaxValue(maxDeviceValue);
                            deviceLog.setMinValue(minDeviceValue);
                        }
                    }
                }
            }
        }
    }

    /**
     * Keeps the list reference it was constructed with and never sees later reassignments of the
     * fragment's field.
     */
    private class BatteryAdapter extends RecyclerView.Adapter<BatteryHolder>{
        private List<DeviceLog> mDeviceLogs;
        public BatteryAdapter(List<DeviceLog> deviceLogList){
            this.mDeviceLogs = deviceLogList;
        }
        @NonNull
        @Override
        public BatteryHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            View view = layoutInflater.inflate(R.layout.item_battery,parent,false);
            return new BatteryHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull BatteryHolder holder, int position) {
            DeviceLog deviceLog = mDeviceLogs.get(position);
            holder.bind(deviceLog);
        }

        @Override
        public int getItemCount() {
            return mDeviceLogs.size();
        }
    }

    private class BatteryHolder extends RecyclerView.ViewHolder{
        private LineChart mLineChart;
        public BatteryHolder(@NonNull View itemView) {
            super(itemView);
        }

        public void bind (DeviceLog deviceLog){
            // The chart view is looked up again on every bind instead of being cached in the
            // constructor.
            mLineChart = itemView.findViewById(R.id.item_battery_chart);
            initSensor(deviceLog);
        }

        private void initSensor(DeviceLog deviceLog){
            List<DeviceValue> deviceValueList = deviceLog.getSensorValues();
            List<Entry> entryList = new ArrayList<>();
            // A log that received no pointData has null sensor values, and its chart is emptied, so
            // a recycled row shows no other point's data.
            if(deviceValueList != null){
                if(deviceValueList.size() > 20){
                    // The window is the last 20 values. For example, with 25 values it takes
                    // indices 5 to 24. subList is a view of the stored list.
                    deviceValueList = deviceValueList.subList(deviceValueList.size()-20,deviceValueList.size());
                }
                // Each entry's x is its position in the kept window, not a time; with 25 readings,
                // entries get x values 0 to 19, and originTime is not used by the chart. Each
                // value string is parsed with Float.parseFloat.
                for(int i=0;i<deviceValueList.size();i++){
                    entryList.add(new Entry(i,Float.parseFloat(deviceValueList.get(i).getValue())));
                }
                // The dataset's legend label is the point's display text.
                LineDataSet lineDataSet = new LineDataSet(entryList,deviceLog.getDisplay());
                lineDataSet.setMode(LineDataSet.Mode.CUBIC_BEZIER);
                lineDataSet.setCubicIntensity(0.1f);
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
                xAxis.setAxisLineWidth(2);
                xAxis.setTextSize(8);
                // The extra bottom offset leaves space under the chart for the additional label
                // lines that CustomXAxisRenderer draws.
                mLineChart.setExtraBottomOffset(16);
                mLineChart.setXAxisRenderer(new CustomXAxisRenderer(mLineChart.getViewPortHandler(),mLineChart.getXAxis(),mLineChart.getTransformer(YAxis.AxisDependency.LEFT)));
                YAxis yAxis = mLineChart.getAxisLeft();
                yAxis.setAxisLineWidth(2);
                // The left axis is pinned to start at 0, and the right axis is disabled so only
                // one scale is drawn.
                yAxis.setAxisMinimum(0);
                YAxis rightAxis = mLineChart.getAxisRight();
                rightAxis.setEnabled(false);

                LineData lineData = new LineData(lineDataSet);
                mLineChart.getDescription().setEnabled(false);
                mLineChart.setData(lineData);
                // Forces a redraw so a recycled row shows this point's data at once.
                mLineChart.invalidate();
            }else {
                mLineChart.setData(null);
            }
        }
        private void initSensorData(List<DeviceValue> deviceValueList){

        }

        private class CustomXAxisRenderer extends XAxisRenderer{
            public CustomXAxisRenderer(ViewPortHandler viewPortHandler, XAxis xAxis, Transformer trans) {
                super(viewPortHandler, xAxis, trans);
            }

            // Draws each line of a multi-line label below the previous one
            @Override
            protected void drawLabel(Canvas c, String formattedLabel, float x, float y, MPPointF anchor, float angleDegrees) {
                // Each label is split on newlines and line i is drawn i text heights below y; with
                // a 20 px label size, "a\nb" draws "a" at y and "b" at y+20, and a label with no
                // newline draws once at y.
                String[] xlabel = formattedLabel.split("\n");
                for (int i = 0; i < xlabel.length; i++) {
                    float yOffset =  mAxisLabelPaint.getTextSize()*i;
                    Utils.drawXAxisValue(c, xlabel[i], x, y+yOffset, mAxisLabelPaint, anchor, angleDegrees);
                }
            }
        }
    }

}
