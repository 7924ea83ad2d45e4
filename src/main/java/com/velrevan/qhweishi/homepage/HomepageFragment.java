/*
 * Shows a dashboard fragment with a greeting, event and bridge totals, and a horizontal bar chart
 * of the five largest bridge statistics for a chosen month. onCreate loads the user and token.
 * onCreateView binds the views and calls initView, which fills the greeting and a spinner of
 * months up to the current one. It then calls initData, which fetches totals and events on a
 * worker thread, posts them to the UI, and loads the chart for the current month. Picking a month
 * loads the chart again on a new thread. mBridgeStats is shared by those threads under a lock,
 * while the chart entries and labels are changed only on the UI thread.
 */
package com.velrevan.qhweishi.homepage;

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

import com.github.mikephil.charting.charts.HorizontalBarChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.DefaultAxisValueFormatter;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.velrevan.qhweishi.R;
import com.velrevan.qhweishi.base.ConfigFile;
import com.velrevan.qhweishi.entity.BridgeStat;
import com.velrevan.qhweishi.entity.Event;
import com.velrevan.qhweishi.entity.User;
import com.velrevan.qhweishi.entity.lab.EventLab;
import com.velrevan.qhweishi.entity.lab.UserLab;
import com.velrevan.qhweishi.utils.HttpUtils;
import com.velrevan.qhweishi.utils.TimeUtils;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.angmarch.views.NiceSpinner;
import org.angmarch.views.OnSpinnerItemSelectedListener;

public class HomepageFragment extends Fragment {

    private TextView mSumText;
    private TextView mUncheckText;
    private TextView mSensorTotalText;
    private TextView mSensorNormalText;
    private TextView mSensorWrongText;
    private TextView mUserText;
    private TextView mAddressText;

    private HorizontalBarChart mBarChart;
    private NiceSpinner mSpinner;

    private User mUser;
    private String mToken;
    /**
     * Number of events returned for the TimeUtils start/end range.
     */
    private int mSum;
    /**
     * Events in that range whose status is 0.
     */
    private int mUnCheck;
    private String mSensorTotal;
    private String mSensorNormal;
    private String mSensorWrong;

    private List<Event>mEvents;
    /**
     * Refilled by parseStat on each chart load; also the lock object initChart uses.
     */
    private List<BridgeStat>mBridgeStats;
    //图表数据
    private List<Integer>values=new ArrayList<>();
    /**
     * X-axis labels indexed by bar position, read by the axis formatter in initChart.
     */
    private List<String>keys=new ArrayList<>();


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBridgeStats=new ArrayList<>();
        mUser=UserLab.getUser(getActivity(),null);
        // The token is captured once and sent as the Authorization header by eventUrl and statUrl.
        mToken=mUser.getToken();

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.fragment_v_homepage,container,false);

        mSumText=view.findViewById(R.id.home_sum);
        mUncheckText=view.findViewById(R.id.home_uncheck);
        mSensorTotalText=view.findViewById(R.id.home_sensor_total);
        mSensorNormalText=view.findViewById(R.id.home_sensor_normal);
        mSensorWrongText=view.findViewById(R.id.home_sensor_wrong);
        mUserText=view.findViewById(R.id.home_title_user);
        mAddressText=view.findViewById(R.id.home_title_address);
        mSpinner=view.findViewById(R.id.home_spinner);
        mBarChart=view.findViewById(R.id.home_chart);

        initView();
        initData();

        return view;
    }

    private void initView(){

        Calendar calendar=Calendar.getInstance();
        int hour=calendar.get(Calendar.HOUR_OF_DAY);
        String hello="";
        String name=mUser.getUsername();
        // Same hour buckets as the home activity: 6 to 12 morning, 13 to 18 afternoon, otherwise
        // evening.
        if (hour>=6 && hour<=12){
            hello=name+",上午好";
        }else if (hour >12 && hour<=18){
            hello=name+",下午好";
        }else {
            hello=name+",晚上好";
        }
        mUserText.setText(hello);
        mAddressText.setText(mUser.getDeptName());

        LocalDateTime now=LocalDateTime.now();
        List<String> dataset=new LinkedList<>();
        // Lists months from January to the current one; in March the entries are 1月, 2月 and 3月.
        // Position 0 is January, which matches the zero-based Calendar.MONTH that statUrl expects.
        for (int i=1;i<=now.getMonthValue();i++){
            dataset.add(i+"月");
        }
        mSpinner.attachDataSource(dataset);
        //月份选择
        mSpinner.setOnSpinnerItemSelectedListener(new OnSpinnerItemSelectedListener() {
            @Override
            public void onItemSelected(NiceSpinner parent, View view, int position, long id) {

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try{
                            // position is the zero-based spinner index, used directly as the
                            // month.
                            initChart(position);
                        }catch (Exception e){
                            e.printStackTrace();
                        }

                    }
                }).start();

            }
        });
        // Preselects the last entry, the current month, the same month initData charts.
        mSpinner.setSelectedIndex(dataset.size()-1);
    }

    private void initData(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    String countBridgeStr=HttpUtils.get(ConfigFile.HOMEPAGE_COUNT_URL,mUser.getToken());
                    // If the body has no data object, this throws and the catch skips everything
                    // below, including the chart.
                    mSensorTotal=JSONUtil.parseObj(countBridgeStr).getJSONObject("data").getStr("bridgeCount");
                    mSensorNormal=JSONUtil.parseObj(countBridgeStr).getJSONObject("data").getStr("bridgeCount");
                    mSensorWrong=JSONUtil.parseObj(countBridgeStr).getJSONObject("data").getStr("deviceCount");

                    String eventJsonStr=eventUrl();
                    mEvents= EventLab.getEventList(getActivity(),eventJsonStr);
                    mSum=mEvents.size();
                    mUnCheck=0;
                    for (Event event:mEvents){
                        // Status 0 counts as unchecked; any other status only adds to the total.
                        if (event.getStatus()==0){
                            mUnCheck++;
                        }
                    }

                    Calendar calendar=Calendar.getInstance();
                    // Zero-based, so in March this is 2, the same as the spinner position of 3月.
                    int month=calendar.get(Calendar.MONTH);


                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mSumText.setText(""+mSum);
                            mUncheckText.setText(""+mUnCheck);
                            mSensorTotalText.setText(mSensorTotal);
                            mSensorNormalText.setText(mSensorNormal);
                            mSensorWrongText.setText(mSensorWrong);
                        }
                    });
                    // The chart loads after the counts are posted, so a failed chart load leaves them shown.
                    //初始化图表
                    initChart(month);
                }catch (Exception e){
                    e.printStackTrace();
                }


            }
        }).start();
    }
    /**
     * Reused across loads: cleared and refilled on the UI thread each time before a new BarDataSet
     * wraps it.
     */
    List<BarEntry>mEntries=new ArrayList<>();
    private void initChart(int index)throws Exception{
        String statJsonStr=statUrl(index);
        List<BridgeStat>input;
        // The first load and a picked month may run at once: each parses and sorts the stats alone.
        synchronized (mBridgeStats){
            parseStat(statJsonStr);
            // Keeps the five largest values in descending order. For values 9, 4, 7, 1, 3 and 8
            // this keeps 9, 8, 7, 4, 3, and the reverse below turns it into 3, 4, 7, 8, 9, so the
            // largest value gets the highest bar index.
            input=mBridgeStats.stream().sorted(Comparator.comparing(BridgeStat::getValue).reversed()).limit(5).collect(Collectors.toList());
        }
        Collections.reverse(input);
        // The bars and their labels are view data: they are set on the UI thread, which draws them.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mEntries.clear();
                keys.clear();
                for (int i=0;i<input.size();i++){
                    // Each bar's x is its index i, which is also its key in keys. Fewer than five
                    // stats just give fewer bars.
                    mEntries.add(i,new BarEntry(i,(int)input.get(i).getValue()));
                    keys.add(i,input.get(i).getItemName());
                }
                //装饰mBarChart
                mBarChart.setDescription(null);
                //数值显示在柱子上方
                mBarChart.setDrawValueAboveBar(true);
                //关掉两侧的Y轴
                mBarChart.getAxisRight().setEnabled(false);
                mBarChart.getAxisLeft().setEnabled(false);
                //装饰entries
                BarDataSet barDataSet=new BarDataSet(mEntries,"报警排行");
                //设置柱状图的数值样式
                barDataSet.setValueTextSize(12f);
                // Zero decimal digits, so bar values print as whole numbers.
                barDataSet.setValueFormatter(new DefaultAxisValueFormatter(0));
                barDataSet.setDrawValues(true);
                //设置X轴的数据样式
                XAxis xAxis=mBarChart.getXAxis();
                xAxis.setTextColor(Color.BLACK);
                xAxis.setDrawGridLines(false);
                xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
                // A granularity of 1 keeps axis labels at whole positions, so every formatter call
                // maps to a valid keys index.
                xAxis.setGranularity(1f);
                xAxis.setValueFormatter(new ValueFormatter() {
                    @Override
                    public String getFormattedValue(float value) {
                        // value is a bar position from 0 to keys.size() minus 1.
                        return keys.get((int)value);
                    }
                });
                //给mBarChart添加数据
                BarData barData=new BarData(barDataSet);
                //柱宽设为0.2
                barData.setBarWidth(0.2f);
                mBarChart.getLegend().setEnabled(false);
                mBarChart.setData(barData);
                mBarChart.setScaleEnabled(false);

                mBarChart.getData().setDrawValues(true);
                mBarChart.notifyDataSetChanged();
                mBarChart.invalidate();
            }
        });
    }


    /**
     * Blocking POST for events between the TimeUtils start and end times, page 1 with up to 1000
     * rows, with bridge and status left null. Returns the raw body, which EventLab parses.
     */
    private String eventUrl()throws Exception{
        String timestart=TimeUtils.getStartTime();
        String timeend=TimeUtils.getEndTime();

        String url=ConfigFile.EVENT_URL;

        JSONObject jsonObject=new JSONObject();
        jsonObject.put("sortField","createTime");
        jsonObject.put("sortOrder","dascend");
        jsonObject.put("bridgeCode",null);
        jsonObject.put("alarmTimeStart",timestart);
        jsonObject.put("alarmTimeEnd",timeend);
        jsonObject.put("status",null);
        jsonObject.put("pageNo",1);
        jsonObject.put("pageSize",1000);


        OkHttpClient client=new OkHttpClient();
        RequestBody body=RequestBody.create(MediaType.parse("application/json; charset=utf-8"),jsonObject.toString());

        Request request=new Request.Builder()
                .url(url)
                .post(body)
                .addHeader("Authorization",mToken)
                .build();

        Response response=client.newCall(request).execute();

        return response.body().string();
    }

    /**
     * Returns the raw statistics body for the month at the given zero-based index in the current
     * year. That index is also passed as the month to TimeUtils. The bounds are day 1 at 00:00:00
     * and day maxDate at 23:59:59, so the whole last day counts.
     */
    private String statUrl(int index)throws Exception{
        Calendar calendar=Calendar.getInstance();
        // The day is set to 1 before the month. Otherwise, on the 31st, moving to February would
        // make the lenient calendar roll into March and give the wrong length.
        calendar.set(Calendar.DAY_OF_MONTH,1);
        calendar.set(Calendar.MONTH,index);
        // Number of days in the chosen month; for February in a non-leap year this is 28.
        int maxDate=calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        int year=calendar.get(Calendar.YEAR);
        int month=index;
        String timestart=TimeUtils.getStartTime(year,month,1);
        String timeend=TimeUtils.getEndTime(year,month,maxDate);

        String url=ConfigFile.BRIDGE_STAT;

        JSONObject jsonObject=new JSONObject();
        jsonObject.put("startTime",timestart);
        jsonObject.put("endTime",timeend);

        OkHttpClient client=new OkHttpClient();
        RequestBody body=RequestBody.create(MediaType.parse("application/json; charset=utf-8"),jsonObject.toString());
        Request request=new Request.Builder()
                .url(url)
                .post(body)
                .addHeader("Authorization",mToken)
                .build();

        Response response=client.newCall(request).execute();
        return response.body().string();
    }

    /**
     * Runs only while initChart holds the mBridgeStats lock, so it can clear and refill the list
     * safely against a second load. An empty data array leaves the list empty, and the chart has
     * no bars.
     */
    private void parseStat(String input){
        mBridgeStats.clear();
        JSONArray array=JSONUtil.parseObj(input).getJSONArray("data");
        for (int i=0;i<array.size();i++){
            BridgeStat stat=new BridgeStat();
            JSONObject statJson=array.getJSONObject(i);

            stat.setItemName(statJson.getStr("itemName"));
            stat.setValue(statJson.getInt("value"));
            stat.setBridgeId(statJson.getLong("bridgeId"));
            stat.setDeptId(statJson.getStr("deptId"));
            stat.setOrder(statJson.getInt("order"));
            mBridgeStats.add(stat);

        }
    }
}
