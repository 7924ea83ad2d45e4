/*
 * Lists the user's bridges fetched from the bridge-device endpoint and opens a detail screen for
 * the tapped one. onCreate installs an adapter over the empty list, turns the refresh spinner on
 * and calls initData, which also handles pull-to-refresh. initData runs an authorized GET on its
 * own thread and builds the bridge list and the per-bridge device lists from the same response
 * body. It then installs both, with a fresh adapter, on the UI thread. The adapter reads bridges
 * from its own list but device lists from the activity's mDevices, so it relies on index i of
 * mDevices holding the devices of bridge i.
 */
package com.velrevan.qhweishi.history;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.hutool.http.HttpRequest;
import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.velrevan.qhweishi.R;
import com.velrevan.qhweishi.base.BaseTitle;
import com.velrevan.qhweishi.base.ConfigFile;
import com.velrevan.qhweishi.entity.Bridge;
import com.velrevan.qhweishi.entity.Device;
import com.velrevan.qhweishi.entity.User;
import com.velrevan.qhweishi.entity.lab.BridgeLab;
import com.velrevan.qhweishi.entity.lab.DeviceLab;
import com.velrevan.qhweishi.entity.lab.UserLab;
import com.velrevan.qhweishi.utils.HttpUtils;

import java.util.ArrayList;
import java.util.List;

public class HistoryActivity extends AppCompatActivity {

    private BaseTitle mBaseTitle;
    private User mUser;
    /**
     * Read once in onCreate and sent by bridgeUrl as the Authorization header, so a token that
     * changes later is not picked up while this activity lives.
     */
    private String mToken;

    private RecyclerView mRecyclerView;
    private HistoryAdapter mHistoryAdapter;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Both lists are replaced rather than mutated by initData: mBridges on the worker thread,
     * mDevices on the UI thread.
     */
    private List<Bridge> mBridges = new ArrayList<>();
    private List<List<Device>> mDevices = new ArrayList<>();

    public static Intent newIntent(Context context) {
        return new Intent(context, HistoryActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setStatusBarColor(Color.parseColor("#193062"));
        setContentView(R.layout.activity_history);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        mBaseTitle = findViewById(R.id.history_base_title);
        mUser = UserLab.getUser(HistoryActivity.this, null);
        mToken = mUser.getToken();

        initTitle();
        mSwipeRefreshLayout = findViewById(R.id.history_swipe_refresh);
        mRecyclerView = findViewById(R.id.history_recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Starting with an adapter over the empty list means the RecyclerView has something to lay
        // out before the first fetch returns.
        mHistoryAdapter = new HistoryAdapter(mBridges);
        mRecyclerView.setAdapter(mHistoryAdapter);
        // 刷新接口，刷新
        mSwipeRefreshLayout.setRefreshing(true);
        // The listener fires only on a user pull; the first load is started directly below, which
        // is why the spinner is switched on by hand just above.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                initData();
            }
        });
        initData();
    }

    private void initTitle() {
        mBaseTitle.setTitle("历史视频");
        mBaseTitle.setUser(mUser.getUsername());
    }

    /**
     * The network call must stay off the main thread, so each call starts its own thread; view
     * changes are posted back with runOnUiThread.
     */
    private void initData() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // One response body feeds both parsers, so bridges and device lists come from
                    // the same server snapshot.
                    String bridgeString = bridgeUrl();
                    mBridges = BridgeLab.setBridgeList(bridgeString);
                    final List<List<Device>> devices = DeviceLab.setDeviceList(bridgeString);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A new adapter is needed because mBridges now points to a new list
                            // object. The old adapter still holds the previous list, so the devices
                            // change only here, together with the adapter.
                            mDevices = devices;
                            mHistoryAdapter = new HistoryAdapter(mBridges);
                            mRecyclerView.setAdapter(mHistoryAdapter);
                            mHistoryAdapter.notifyDataSetChanged();
                            // Stops the spinner for both the first load and every pull-to-refresh
                            // once the new data is shown.
                            mSwipeRefreshLayout.setRefreshing(false);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    // The spinner stop and the toast are posted to the UI thread, so this worker
                    // thread ends.
                    HttpUtils.loadFailed(mSwipeRefreshLayout);
                }
            }
        }).start();
    }

    /**
     * Blocks the calling thread until the body is read, so it is only called from initData's
     * worker thread; any exception it raises lands in initData's catch.
     */
    private String bridgeUrl() throws Exception {
        return HttpRequest.get(ConfigFile.BRIDGES_DEVICE_URL)
                .header("Authorization", mToken)
                .execute()
                .body();
    }

    // data 中每项包含 bridge 和 devices
    private void parseBridge(String response) {
        mBridges.clear();
        mDevices.clear();
        JSONObject jsonObject = JSONUtil.parseObj(response);
        JSONArray data = jsonObject.getJSONArray("data");
        if (data != null) {
            for (int i = 0; i < data.size(); i++) {
                JSONObject object = data.getJSONObject(i);
                JSONObject item = object.getJSONObject("bridge");
                Bridge bridge = new Bridge();
                bridge.setId(item.getLong("id"));
                bridge.setCreateTime(item.getStr("createTime"));
                bridge.setUpdateTime(item.getStr("updateTime"));
                bridge.setCreateBy(item.getStr("createBy"));
                bridge.setUpdateBy(item.getStr("updateBy"));
                bridge.setName(item.getStr("name"));
                bridge.setCode(item.getStr("code"));
                bridge.setStatus(item.getInt("status"));
                bridge.setHeight(item.getStr("height"));
                bridge.setWidth(item.getStr("width"));
                bridge.setLength(item.getStr("length"));
                bridge.setLongitude(item.getStr("longitude"));
                bridge.setLatitude(item.getStr("latitude"));
                bridge.setAltitude(item.getStr("altitude"));
                bridge.setRailway(item.getStr("railway"));
                bridge.setHighway(item.getStr("highway"));
                bridge.setMileage(item.getStr("mileage"));
                bridge.setExistXgj(item.getStr("xgjCount"));
                bridge.setXgjCount(item.getStr("xgjCount"));
                bridge.setDefence(item.getBool("defence"));
                bridge.setStructure(item.getStr("structure"));
                bridge.setProvince(item.getStr("province"));
                bridge.setCity(item.getStr("city"));
                bridge.setDistrict(item.getStr("district"));
                bridge.setAddress(item.getStr("address"));
                bridge.setDescription(item.getStr("description"));
                mBridges.add(bridge);
                JSONArray devices = object.getJSONArray("devices");
                List<Device> deviceList = new ArrayList<>();
                for (int j = 0; j < devices.size(); j++) {
                    JSONObject deviceItem = devices.getJSONObject(j);
                    Device device = new Device();
                    device.setId(deviceItem.getLong("id"));
                    device.setModelId(deviceItem.getInt("modelId"));
                    device.setName(deviceItem.getStr("name"));
                    device.setCode(deviceItem.getStr("code"));
                    device.setDeviceSeq(deviceItem.getStr("deviceSeq"));
                    device.setBridgeId(deviceItem.getInt("bridgeId"));
                    device.setStatus(deviceItem.getInt("status"));
                    device.setPosition(deviceItem.getStr("position"));
                    device.setLocation(deviceItem.getStr("location"));
                    device.setModelName(deviceItem.getStr("modelName"));
                    device.setModelCode(deviceItem.getStr("modelCode"));
                    deviceList.add(device);
                }
                mDevices.add(deviceList);
            }
        }
    }

    /**
     * Keeps its own reference to the bridge list given at construction, which is why initData
     * builds a new adapter each time mBridges is reassigned.
     */
    private class HistoryAdapter extends RecyclerView.Adapter<HistoryHolder> {
        private List<Bridge> mBridges;

        public HistoryAdapter(List<Bridge> bridges) {
            mBridges = bridges;
        }

        @NonNull
        @Override
        public HistoryHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(HistoryActivity.this);
            View view = layoutInflater.inflate(R.layout.item_history_bridge, parent, false);
            return new HistoryHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull HistoryHolder holder, int position) {
            Bridge bridge = mBridges.get(position);
            Device device = null;
            // Uses the same position on the outer mDevices, so the device lists must be at least
            // as long as the adapter's bridge list.
            List<Device> devices = mDevices.get(position);
            // With no break, the last device whose model id is 73 wins: for model ids [12, 73, 73]
            // the third device is chosen. If none match, device stays null and that null is passed
            // to the detail screen.
            for (Device item : devices) {
                if (item.getModelId() == 73) {
                    device = item;
                }
            }
            holder.bind(bridge, device);
        }

        @Override
        public int getItemCount() {
            // The row count follows the bridges alone; device lists never add or remove rows.
            return mBridges.size();
        }
    }

    private class HistoryHolder extends RecyclerView.ViewHolder {
        private TextView mCode;
        private TextView mAddress;

        public HistoryHolder(@NonNull View itemView) {
            super(itemView);
            mCode = itemView.findViewById(R.id.item_history_bridge_code);
            mAddress = itemView.findViewById(R.id.item_history_bridge_address);
        }

        /**
         * The click listener is set again on every bind because holders are recycled, so a tap
         * always opens the bridge currently shown in that row.
         */
        public void bind(Bridge bridge, Device device) {
            mCode.setText(bridge.getCode());
            mAddress.setText(bridge.getAddress());
            // 点击跳转到二级页面
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The bridge and device captured here are the ones passed to this bind call,
                    // not the ones from an earlier binding of the same holder.
                    Intent intent = HistoryDetailActivity.newIntent(HistoryActivity.this, bridge, device);
                    startActivity(intent);
                }
            });
        }
    }
}
