/*
 * Shows a pull-to-refresh list of bridges with their monitoring state, and lets the user narrow
 * the list by railway, code, bridge status or alarm status. Each load runs on a background thread.
 * One authorized GET returns a body that is parsed into bridges and per-bridge device lists, which
 * are paired by index. Each bridge's status is then derived from its devices and its defence flag,
 * and the adapter is replaced on the UI thread. Selector popups filter the full bridge list and
 * swap in a new adapter; tapping a row stores the bridge in a static field and opens the detail
 * screen.
 */
package com.velrevan.qhweishi.monitor;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.hutool.http.HttpRequest;

import com.bryant.selectorlibrary.DSelectorPopup;
import com.velrevan.qhweishi.R;
import com.velrevan.qhweishi.base.ConfigFile;
import com.velrevan.qhweishi.entity.Bridge;
import com.velrevan.qhweishi.entity.Device;
import com.velrevan.qhweishi.entity.User;
import com.velrevan.qhweishi.entity.lab.BridgeLab;
import com.velrevan.qhweishi.entity.lab.DeviceLab;
import com.velrevan.qhweishi.entity.lab.HiManageLab;
import com.velrevan.qhweishi.entity.lab.UserLab;
import com.velrevan.qhweishi.utils.HttpUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class MonitorFragment extends Fragment {

    /**
     * Full list from the latest load. The background thread replaces it with a new list each time,
     * and every selector filter starts from it, so filters never stack.
     */
    private List<Bridge> mBridges = new ArrayList<>();
    /**
     * Bridge of the last tapped row, set just before the detail screen starts, so that screen can
     * reach the whole object while the intent carries only the row position.
     */
    public static Bridge sBridge;


    /**
     * Distinct non-null railway names, rebuilt by initQuery and copied into the railway selector.
     */
    private List<String> mBridgeRailway = new ArrayList<>();
    /**
     * One code per bridge in list order, nulls and repeats included, fed to the code selector.
     */
    private ArrayList<String> mBridgeCode = new ArrayList<>();
    /**
     * Fixed label lists for the status and alarm selectors; initData clears and refills them on
     * each load.
     */
    private ArrayList<String> mBridgeStatus = new ArrayList<>();
    private ArrayList<String> mAlarmStatus = new ArrayList<>();


    private View mMain;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private TextView mRailwayText;
    private TextView mCodeText;
    private TextView mStatusText;
    private TextView mAlarmText;
    private RecyclerView mRecyclerView;
    private MonitorAdapter mMonitorAdapter;

    private String mToken;
    private User mUser;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The token is read once here and reused by every request bridgeUrl makes, refreshes
        // included.
        mUser = UserLab.getUser(getActivity(),null);
        mToken = mUser.getToken();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_v_monitor,container,false);
        mMain = view.findViewById(R.id.monitor_main);

        mSwipeRefreshLayout = view.findViewById(R.id.monitor_swipe_refresh);
        // The spinner starts before the first load; the load's UI post turns it off.
        mSwipeRefreshLayout.setRefreshing(true);

        mRailwayText = view.findViewById(R.id.monitor_railway_text);
        mCodeText = view.findViewById(R.id.monitor_code_text);
        mStatusText = view.findViewById(R.id.monitor_status_text);
        mAlarmText = view.findViewById(R.id.monitor_alarm_text);


        mRecyclerView = view.findViewById(R.id.monitor_recycler);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        initData();

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){
            @Override
            public void onRefresh() {
                // A pull repeats the whole cycle: labels, selectors, network fetch, status
                // derivation and a new adapter.
                initData();
            }
        });


        return view;
    }

    private void initData(){
        // Without the clears, each pull-to-refresh would append another set of labels, e.g. a
        // second "布防", "撤防", "离线" after one refresh.
        mBridgeStatus.clear();
        mAlarmStatus.clear();
        mBridgeStatus.add("布防");
        mBridgeStatus.add("撤防");
        mBridgeStatus.add("离线");
        mAlarmStatus.add("正常");
        mAlarmStatus.add("报警");

        // Indexes 2 and 3 both land in the listener's status branch; only the label text decides
        // the value.
        initSelector("桥涵状态",mStatusText,mBridgeStatus,2);

        initSelector("报警状态",mAlarmText,mAlarmStatus,3);

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Network work and parsing stay off the UI thread. Any exception here or in
                    // the pairing below goes to the catch, which leaves the adapter unchanged and
                    // passes the refresh layout to HttpUtils.loadFailed.
                    String body = bridgeUrl();
                    mBridges = BridgeLab.getBridgeList(body);
                    // The same response body is parsed twice: once into bridges, once into a list
                    // of device lists.
                    List<List<Device>> deviceList = DeviceLab.getDeviceList(body);

                    // Pairs by position: the i-th device list belongs to the i-th bridge, so
                    // deviceList needs at least as many entries as mBridges; fewer throws and ends
                    // in the catch.
                    for (int i = 0;i < mBridges.size();i++){
                        mBridges.get(i).setDevices(deviceList.get(i));
                    }

                    // Connect the cameras (model 73) only once
                    HiManageLab.registerCameras(getActivity(), deviceList);

                    // Must run after devices are attached, because status derivation reads each
                    // bridge's getDevices.
                    initQuery();

                    // Posted to the list, not through getActivity(), which is null once the user
                    // has left the screen; a list no longer shown never runs it.
                    mRecyclerView.post(new Runnable() {
                        @Override
                        public void run() {
                            // A new adapter over the current mBridges, so a list filtered earlier
                            // is replaced by the full list after each load.
                            mMonitorAdapter = new MonitorAdapter(mBridges);
                            mRecyclerView.setAdapter(mMonitorAdapter);
                            mMonitorAdapter.notifyDataSetChanged();

                            mSwipeRefreshLayout.setRefreshing(false);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    HttpUtils.loadFailed(mSwipeRefreshLayout);
                }
            }
        }).start();
    }

    /**
     * Builds a fresh popup for the given labels and binds it to view; index picks what to filter:
     * 0 railway, 1 code, anything else status. Each load calls this again, and the new click
     * listener replaces the view's earlier one, since a View holds a single OnClickListener.
     */
    private void initSelector(String title, View view, ArrayList<String> list, final int index){
        DSelectorPopup dSelectorPopup = new DSelectorPopup(getActivity(),list);
        dSelectorPopup
                .setTitleText(title)
                .setButtonText("确认")
                .setButton_background(getResources().getDrawable(R.drawable.ic_register_button))
                .build();
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dSelectorPopup.popOutShadow(mMain);
            }
        });
        dSelectorPopup.setSelectorListener(new DSelectorPopup.SelectorClickListener() {
            // These belong to this listener instance; each click recomputes bridges from mBridges.
            List<Bridge> bridges = new ArrayList<>();
            int status = -1;

            @SuppressLint("NotifyDataSetChanged")
            @Override
            public void onSelectorClick(int position, String text) {
                if (index == 0){

                    // Exact, case-sensitive match on the railway name; bridges with a null railway
                    // never match.
                    bridges = mBridges.stream()
                            .filter(bridge -> bridge.getRailway() != null)
                            .filter(bridge -> bridge.getRailway().equals(text))
                            .collect(Collectors.toList());

                }else if (index == 1){

                    bridges = mBridges.stream()
                            .filter(bridge -> bridge.getCode() != null)
                            .filter(bridge -> bridge.getCode().equals(text))
                            .collect(Collectors.toList());
                }else {

                    // Maps labels to the numbers initQuery writes: "离线" gives 2, matching bridges
                    // whose model 66/76 device reported 0, and "报警" gives 99. "布防" and "正常" both
                    // give 1.
                    if (text.equals("布防")){
                        status = 1;
                    }else if (text.equals("撤防")){
                        status = 0;
                    }else if (text.equals("离线")){
                        status = 2;
                    }else if (text.equals("正常")){
                        status = 1;
                    }else if (text.equals("报警")){
                        status = 99;
                    }

                    bridges = mBridges.stream()
                            .filter(bridge -> bridge.getStatus() != null)
                            .filter(bridge -> bridge.getStatus().equals(status))
                            .collect(Collectors.toList());
                }

                // Swaps in an adapter over the filtered list while mBridges stays whole, so
                // picking "撤防" and then "布防" shows every bridge with status 1, not a subset of the
                // previous result.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mMonitorAdapter = new MonitorAdapter(bridges);
                        mRecyclerView.setAdapter(mMonitorAdapter);
                        mMonitorAdapter.notifyDataSetChanged();
                    }
                });

                dSelectorPopup.dismissPopup();
            }
        });
    }


    private void initQuery(){

        // mBridgeRailway is reassigned below anyway, but mBridgeCode is appended to, so clearing
        // it keeps codes from piling up across refreshes.
        mBridgeRailway.clear();

        mBridgeCode.clear();

        // distinct keeps first-seen order, so railways appear in the selector in list order.
        mBridgeRailway = mBridges.stream()
                .filter(bridge -> bridge.getRailway() != null)
                .map(Bridge::getRailway)
                .distinct()
                .collect(Collectors.toList());

        // Bridge status follows its model 66/76 devices: 0 -> offline (2), 99 -> alarm, otherwise armed (1)
        for (int i = 0;i < mBridges.size();i++){
            // Runs on the background thread and writes status into the shared Bridge objects the
            // adapter reads. Example: a bridge with one model 76 device of status 99 ends at 99,
            // unless getDefence is false, which resets it to 0 after the loop. The loop does not
            // stop at the first match, so with several model 66/76 devices the last one decides.
            Bridge bridge = mBridges.get(i);
            mBridgeCode.add(bridge.getCode());
            bridge.getStatus();
            for (Device device : bridge.getDevices()){
                if (device.getModelId() == 66 || device.getModelId() == 76){
                    if (device.getStatus() == 0){
                        bridge.setStatus(2);
                    }else if (device.getStatus() == 99){
                        bridge.setStatus(99);
                    }else{
                        bridge.setStatus(1);
                    }
                    continue;
                }
            }

            // Checked after the device loop, so a disarmed bridge reads 0 whatever its devices
            // report.
            if (!bridge.getDefence()){
                bridge.setStatus(0);
            }
        }

        // Selector setup touches views, so it is posted to the UI thread. This post is queued
        // before the adapter post in initData, so the selectors exist by the time the list
        // appears.
        mRecyclerView.post(new Runnable() {
            @Override
            public void run() {
                // The selector gets its own copy; mBridgeRailway is replaced on the next load.
                ArrayList<String> selectorRailway = new ArrayList<>();

                selectorRailway.addAll(mBridgeRailway);
                // An empty list gets no selector; the text view then keeps whatever click listener
                // an earlier load gave it.
                if (selectorRailway.size() != 0){
                    initSelector("桥涵线路",mRailwayText,selectorRailway,0);
                }
                if (mBridgeCode.size() != 0){
                    initSelector("桥涵编号",mCodeText,mBridgeCode,1);
                }
            }
        });
    }


    private String bridgeUrl(){
        // The token is sent as the Authorization value as is; no prefix is added here.
        HttpRequest request = HttpRequest.get(ConfigFile.DEVICES_URL)
                .header("Authorization",mToken);

        // Blocking call, so it must stay off the UI thread as initData's worker keeps it.
        return request.execute().body();
    }

    private class MonitorAdapter extends RecyclerView.Adapter<MonitorHolder>{

        private List<Bridge> mBridges;

        public MonitorAdapter(List<Bridge> bridges){
            // Keeps the given reference; this is either mBridges or a selector's filter result.
            this.mBridges = bridges;
        }

        @NonNull
        @Override
        public MonitorHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View view = inflater.inflate(R.layout.item_monitor,parent,false);
            return new MonitorHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull MonitorHolder holder, int position) {
            Bridge bridge = mBridges.get(position);
            // The position goes along to the detail intent. After filtering, it is the index
            // within the list shown, not within mBridges.
            holder.bind(bridge,position);
        }

        @Override
        public int getItemCount() {
            return mBridges.size();
        }
    }

    private class MonitorHolder extends RecyclerView.ViewHolder{

        private TextView mBridge;
        private TextView mRailway;
        private TextView mModel;
        private TextView mDept;
        private TextView mBridgeStatus;
        private TextView mCamera;
        private TextView mDetail;
        private TextView mEvent;
        private TextView mStatus;


        public MonitorHolder(@NonNull View itemView) {
            super(itemView);
            mBridge = itemView.findViewById(R.id.item_monitor_bridge);
            mRailway = itemView.findViewById(R.id.item_monitor_railway);
            mModel = itemView.findViewById(R.id.item_monitor_model);
            mDept = itemView.findViewById(R.id.item_monitor_dept);


            mBridgeStatus = itemView.findViewById(R.id.monitor_bridge_status);
            mCamera = itemView.findViewById(R.id.monitor_camera);
            mDetail = itemView.findViewById(R.id.monitor_detail);
            mEvent = itemView.findViewById(R.id.monitor_event);
            mStatus = itemView.findViewById(R.id.monitor_status);
        }

        public void bind(Bridge bridge,int pos){

            mBridge.setText(bridge.getName());
            mRailway.setText("线路：" + bridge.getRailway());
            mModel.setText(bridge.getHighway() != null ? "公路：" + bridge.getHighway() : "公路：");
            mDept.setText("工务段：" + bridge.getAddress());

            // Only the first model 66/76 device chooses the look. Status 0 grays the row and
            // writes "离线"; anything else uses normal colors and "布防". Bridges without such a
            // device skip both calls.
            for (Device device : bridge.getDevices()){
                if (device.getModelId() == 66 || device.getModelId() == 76){
                    if (device.getStatus() == 0){
                        grayDraw();
                    }else {
                        normalDraw();
                    }
                    break;
                }
            }

            // A null or 1 status shows "布防" in green, and 0 shows "撤防" in red. Other values such
            // as 2 or 99 keep the text grayDraw or normalDraw wrote above, e.g. status 2 with an
            // offline device stays "离线".
            if (bridge.getStatus() != null && bridge.getStatus() != 1){
                if (bridge.getStatus() == 0){
                    mBridgeStatus.setText("撤防");
                    mBridgeStatus.setTextColor(Color.parseColor("#EC2E1C"));
                }
            }else {
                mBridgeStatus.setText("布防");
                mBridgeStatus.setTextColor(Color.parseColor("#2AEA5C"));
            }


            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Set before startActivity so the value is in place when the detail screen
                    // starts.
                    sBridge = bridge;

                    Intent intent = MonitorDetailActivity.newIntent(getActivity(),pos);
                    startActivity(intent);
                }
            });
        }

        private void grayDraw(){
            mBridge.setBackground(getResources().getDrawable(R.drawable.monitor_edge_gray));
            mBridge.setTextColor(Color.parseColor("#A3A3A3"));

            mBridgeStatus.setText("离线");
            mBridgeStatus.setTextColor(Color.parseColor("#A3A3A3"));

            Drawable cameraDrawable = getResources().getDrawable(R.drawable.ant_fill_camera_gray);
            // setCompoundDrawables draws with the drawable's current bounds, so each icon gets
            // bounds from its minimum size first; without them it would draw with empty bounds.
            // The icon goes in the top slot, above the text.
            cameraDrawable.setBounds(0,0,cameraDrawable.getMinimumWidth(), cameraDrawable.getMinimumHeight());
            mCamera.setCompoundDrawables(null,cameraDrawable,null,null);

            Drawable detailDrawable = getResources().getDrawable(R.drawable.ant_fill_detail_gray);
            detailDrawable.setBounds(0,0,detailDrawable.getMinimumWidth(), detailDrawable.getMinimumHeight());
            mDetail.setCompoundDrawables(null,detailDrawable,null,null);

            Drawable eventDrawable = getResources().getDrawable(R.drawable.ant_fill_event_gray);
            eventDrawable.setBounds(0,0,eventDrawable.getMinimumWidth(), eventDrawable.getMinimumHeight());
            mEvent.setCompoundDrawables(null,eventDrawable,null,null);

            Drawable statusDrawable = getResources().getDrawable(R.drawable.ant_fill_status_gray);
            statusDrawable.setBounds(0,0,statusDrawable.getMinimumWidth(), statusDrawable.getMinimumHeight());
            mStatus.setCompoundDrawables(null,statusDrawable,null,null);
        }

        /**
         * Counterpart of grayDraw with colored resources. Both set the same views, so a recycled
         * row that switches state keeps nothing of its previous look.
         */
        private void normalDraw() {

            mBridge.setBackground(getResources().getDrawable(R.drawable.monitor_edge));
            mBridge.setTextColor(Color.parseColor("#3894FF"));

            mBridgeStatus.setText("布防");
            mBridgeStatus.setTextColor(Color.parseColor("#2AEA5C"));

            Drawable cameraDrawable = getResources().getDrawable(R.drawable.ant_fill_camera);
            cameraDrawable.setBounds(0,0,cameraDrawable.getMinimumWidth(), cameraDrawable.getMinimumHeight());
            mCamera.setCompoundDrawables(null,cameraDrawable,null,null);

            Drawable detailDrawable = getResources().getDrawable(R.drawable.ant_fill_detail);
            detailDrawable.setBounds(0,0,detailDrawable.getMinimumWidth(), detailDrawable.getMinimumHeight());
            mDetail.setCompoundDrawables(null,detailDrawable,null,null);

            Drawable eventDrawable = getResources().getDrawable(R.drawable.ant_fill_event);
            eventDrawable.setBounds(0,0,eventDrawable.getMinimumWidth(), eventDrawable.getMinimumHeight());
            mEvent.setCompoundDrawables(null,eventDrawable,null,null);

            Drawable statusDrawable = getResources().getDrawable(R.drawable.ant_fill_status);
            statusDrawable.setBounds(0,0,statusDrawable.getMinimumWidth(), statusDrawable.getMinimumHeight());
            mStatus.setCompoundDrawables(null,statusDrawable,null,null);
        }
    }

}
