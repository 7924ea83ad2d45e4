/*
 * Lists bridges as groups, each with its devices as children, in an expandable list with
 * pull-to-refresh. onCreate sets the title and starts the spinner, attaches an adapter over empty
 * lists, then calls initData; every pull calls initData again. On a worker thread, initData
 * fetches ConfigFile.DEVICES_URL with the user's token and builds bridge and device lists from the
 * same reply. It registers the cameras through HiManageLab and reorders each bridge's devices. On
 * the UI thread it then swaps in a new adapter. Child rows show a status chosen by model id.
 * Tapping a row opens DeviceActivity by position, and onDestroy removes the camera listeners the
 * rows added.
 */
package com.velrevan.qhweishi.bridge;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.hutool.http.HttpRequest;

import com.hichip.callback.ICameraIOSessionCallback;
import com.hichip.control.HiCamera;
import com.velrevan.qhweishi.R;
import com.velrevan.qhweishi.base.BaseActivity;
import com.velrevan.qhweishi.base.BaseTitle;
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
import java.util.Collections;
import java.util.List;

public class BridgeActivity extends BaseActivity {
    private User mUser;
    /**
     * Cached from the user so bridgeUrl can send it without touching mUser.
     */
    private String mToken;
    private BaseTitle mBaseTitle;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ExpandableListView mExpandableListView;
    /**
     * Parallel lists: the devices of mBridges.get(i) are mDevices.get(i). initData replaces both
     * together.
     */
    private List<Bridge> mBridges = new ArrayList<>();
    private List<List<Device>> mDevices = new ArrayList<>();
    private BridgeAdapter mAdapter;

    public static Intent newIntent(Context context){
        return new Intent(context,BridgeActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 设置StatusBar颜色
        getWindow().setStatusBarColor(Color.parseColor("#193062"));

        setContentView(R.layout.activity_bridge);

        // 隐藏ActionBar
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null){
            actionBar.hide();
        }

        mUser = UserLab.getUser(this,null);
        mToken = mUser.getToken();
        mBaseTitle = findViewById(R.id.bridge_base_title);

        initTitle();

        mSwipeRefreshLayout = findViewById(R.id.bridge_swipe_refresh);
        mExpandableListView = findViewById(R.id.bridge_expandable);
        // The spinner is shown before the first load and is turned off by initData on both success
        // and failure.
        mSwipeRefreshLayout.setRefreshing(true);
        // An adapter over the empty lists lets the list render before the first load finishes.
        mAdapter = new BridgeAdapter(this,mBridges,mDevices);
        mExpandableListView.setAdapter(mAdapter);

        initData();

        // A pull starts another worker thread through initData; the refresh layout shows its own
        // spinner, which initData turns off.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                initData();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The model-73 rows left this list's listener on the shared cameras; it goes with the list.
        for (List<Device> deviceList : mDevices) {
            for (Device device : deviceList) {
                // getModelId returns an object, so the null check runs first; comparing a null
                // boxed value with 73 would throw on unboxing.
                if (device.getModelId() != null && device.getModelId() == 73) {
                    HiManageLab.getInstance(device.getCode()).getHiCamera().unregisterIOSessionListener();
                }
            }
        }
    }

    private void initTitle(){
                mBaseTitle.setTitle("在线巡视");
                mBaseTitle.setUser(mUser.getUsername());
    }

    /**
     * Runs the blocking GET on a new thread. Success and failure each stop the spinner on the UI
     * thread, through the posted Runnable or through HttpUtils.loadFailed.
     */
    private void initData(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    String result = bridgeUrl();
                    // Both lists are built from the same reply string, which keeps group i's
                    // bridge paired with device list i.
                    mBridges = BridgeLab.getBridgeList(result);
                    mDevices = DeviceLab.setDeviceList(result);
                    // Cameras are registered before the UI thread builds the adapter, because
                    // getChildView looks each model-73 camera up by its device code.
                    HiManageLab.registerCameras(BridgeActivity.this, mDevices);
                    // Reorder each bridge's devices: two are swapped, with three the last moves to the front
                    for(List<Device> deviceList : mDevices){
                        // For example, [A, B] becomes [B, A] and [A, B, C] becomes [C, A, B];
                        // lists of any other size keep their order.
                        if(deviceList.size() == 2){
                            Collections.swap(deviceList,0,1);
                        }else if(deviceList.size() == 3){
                            Device device = deviceList.remove(2);
                            deviceList.add(0,device);
                        }
                    }

                    BridgeActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mSwipeRefreshLayout.setRefreshing(false);
                            // A new adapter is needed because mBridges and mDevices now point to
                            // new lists, while the old adapter still holds the previous ones.
                            mAdapter = new BridgeAdapter(BridgeActivity.this,mBridges,mDevices);
                            mExpandableListView.setAdapter(mAdapter);
                            mAdapter.notifyDataSetChanged();
                        }
                    });
                }catch (Exception e){
                    e.printStackTrace();
                    // The spinner stop and the toast are posted to the UI thread, so this worker
                    // thread ends.
                    HttpUtils.loadFailed(mSwipeRefreshLayout);
                }
            }
        }).start();
    }

    /**
     * Synchronous GET carrying the token as the Authorization header; it returns the reply body,
     * which BridgeLab and DeviceLab both parse. It is only called from initData's worker thread.
     */
    private String bridgeUrl(){
        HttpRequest httpRequest = HttpRequest.get(ConfigFile.DEVICES_URL);
        return httpRequest.header("Authorization",mToken).execute().body();
    }


    /**
     * Feeds the expandable list from the two lists it was given at construction. Group counts come
     * from the bridge list, and each group's children come from the device list at the same index.
     */
    private class BridgeAdapter extends BaseExpandableListAdapter{
        private LayoutInflater mInflater;
        private List<Bridge> mBridges;
        private List<List<Device>> mDevices;
        public BridgeAdapter(Context context,List<Bridge> bridges,List<List<Device>> deviceList){
            this.mBridges = bridges;
            this.mDevices = deviceList;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getGroupCount() {
            return mBridges.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Needs a device list at every group index; it reads mDevices by the same position
            // used for mBridges.
            return mDevices.get(groupPosition).size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return mBridges.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return mDevices.get(groupPosition).get(childPosition);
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
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

            // Group rows reuse convertView but find their two TextViews again on each call, since
            // no holder is stored.
            if(convertView == null){
                convertView = LayoutInflater.from(BridgeActivity.this).inflate(R.layout.item_bridge_bridge,parent,false);
            }

            Bridge bridge = mBridges.get(groupPosition);

            TextView bridgeCode = convertView.findViewById(R.id.item_bridge_bridge_code);
            TextView bridgeAddress = convertView.findViewById(R.id.item_bridge_bridge_address);
            bridgeCode.setText(bridge.getCode());
            bridgeAddress.setText(bridge.getAddress());
            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            Device device = mDevices.get(groupPosition).get(childPosition);
            HolderChild holderChild;
            // A fresh child view stores its HolderChild in its tag; a recycled view reads the
            // holder back instead of searching for the views again.
            if(convertView == null){
                convertView = LayoutInflater.from(BridgeActivity.this).inflate(R.layout.item_bridge_device,parent,false);
                holderChild = new HolderChild(convertView);
                convertView.setTag(holderChild);
            }else {
                holderChild = (HolderChild) convertView.getTag();
            }
            if(device.getModelId() != null){
                switch (device.getModelId()){
                    case 70:
                    case 66:
                        // Status 1 shows green "online" text; any other value shows red "offline".
                        if(device.getStatus() == 1){
                            holderChild.status.setTextColor(Color.GREEN);
                            holderChild.status.setText("在线");
                        }else {
                            holderChild.status.setTextColor(Color.RED);
                            holderChild.status.setText("离线");
                        }
                        holderChild.image.setImageResource(R.drawable.ic_item_bridge_sensor);
                        break;
                    case 73:
                        holderChild.image.setImageResource(R.drawable.ic_item_bridge_live);
                        HiCamera camera=HiManageLab.getInstance(device.getCode()).getHiCamera();
                        // The camera's current connect state selects the text: 0 offline, -8 UID
                        // error, 3 password error, 4 online, 1 connecting. Any other value leaves
                        // the status as the recycled view last showed it.
                        switch (camera.getConnectState()){
                            case 0:
                                holderChild.status.setTextColor(Color.RED);
                                holderChild.status.setText("离线");
                                break;
                            case -8:
                                holderChild.status.setTextColor(Color.RED);
                                holderChild.status.setText("UID错误");
                                break;
                            case 3:
                                holderChild.status.setTextColor(Color.RED);
                                holderChild.status.setText("密码错误");
                                break;
                            case 4:
                                holderChild.status.setTextColor(Color.GREEN);
                                holderChild.status.setText("在线");
                                break;
                            case 1:
                                holderChild.status.setTextColor(Color.GREEN);
                                holderChild.status.setText("连接中...");
                                break;
                        }
                        // A listener is registered on every bind of a model-73 row; the camera
                        // keeps the last one, until onDestroy unregisters it. Any session state
                        // change redraws the whole list, which re-reads the connect state above.
                        camera.registerIOSessionListener(new ICameraIOSessionCallback() {
                            @Override
                            public void receiveSessionState(HiCamera hiCamera, final int i) {

                                BridgeActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if(mAdapter != null){
                                            mAdapter.notifyDataSetChanged();
                                        }
                                    }
                                });
                            }

                            @Override
                            public void receiveIOCtrlData(HiCamera hiCamera, int i, byte[] bytes, int i1) {

                            }
                        });
                        break;
                    case 74:
                        if(device.getStatus() == 1){
                            holderChild.status.setTextColor(Color.GREEN);
                            holderChild.status.setText("在线");
                        }else {
                            holderChild.status.setTextColor(Color.RED);
                            holderChild.status.setText("离线");
                        }
                        // Model 74 uses the same status rule as models 66 and 70 but a battery
                        // icon.
                        holderChild.image.setImageResource(R.drawable.ic_item_bridge_battery);
                        break;
                    default:
                        // Unknown models clear the icon and the status text so a recycled row
                        // shows nothing stale.
                        holderChild.image.setImageResource(0);
                        holderChild.status.setText("");
                        break;
                }
            }
            holderChild.title.setText(device.getCode());
            // Each bind sets a new listener, replacing the one from the view's previous use, so a
            // tap always carries this bind's positions.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only group and child positions are passed. They index the lists in the order
                    // produced by initData's reordering.
                    Intent intent = DeviceActivity.newIntent(BridgeActivity.this,groupPosition,childPosition);
                    startActivity(intent);
                }
            });
            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Returning true lets child rows be selected by the list.
            return true;
        }
    }
    /**
     * Caches the three views of a device row so getChildView sets them without searching the
     * layout on each bind.
     */
    private class HolderChild{
        ImageView image;
        TextView title;
        TextView status;

        public HolderChild(View view){
            image = view.findViewById(R.id.item_bridge_device_image);
            title = view.findViewById(R.id.item_bridge_device_code);
            status = view.findViewById(R.id.item_bridge_device_status);
        }
    }

}
