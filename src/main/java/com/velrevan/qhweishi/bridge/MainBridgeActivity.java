/*
 * Shows a pull-to-refresh list of bridges, each with a status taken from one of its devices,
 * loaded from a server. onCreate reads the stored user and its token, sets up the title, list and
 * refresh listener, and then calls initData. initData fetches JSON on a new thread, with the token
 * as the Authorization header, and parses it into bridges and per-bridge device lists. Both lists
 * are swapped in on the UI thread. The inner adapter reads those two activity lists by position,
 * and the holder shows the bridge name, its address and a status. Any failure while fetching or
 * parsing stops the spinner and shows a network error toast.
 */
package com.velrevan.qhweishi.bridge;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;

import com.velrevan.qhweishi.R;
import com.velrevan.qhweishi.base.BaseTitle;
import com.velrevan.qhweishi.base.ConfigFile;
import com.velrevan.qhweishi.entity.Bridge;
import com.velrevan.qhweishi.entity.Device;
import com.velrevan.qhweishi.entity.User;
import com.velrevan.qhweishi.entity.lab.BridgeLab;
import com.velrevan.qhweishi.entity.lab.DeviceLab;
import com.velrevan.qhweishi.entity.lab.UserLab;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class MainBridgeActivity extends AppCompatActivity {

    private BaseTitle mBaseTitle;
    private RecyclerView mRecyclerView;
    private MainBridgeAdapter mAdapter;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    private User mUser;
    /**
     * Assigned only in onCreate, so every refresh sends the token that was read when the activity
     * was created.
     */
    private String mToken;

    /**
     * mBridges and mDevices are parallel: entry i of mDevices holds the devices of bridge i. The
     * worker thread's result replaces both lists as a whole on the UI thread.
     */
    private List<Bridge> mBridges = new ArrayList<>();
    private List<List<Device>> mDevices = new ArrayList<>();

    /**
     * Callers pass no extras, because the user and its token are read from UserLab in onCreate.
     */
    public static Intent newIntent(Context context) {
        return new Intent(context, MainBridgeActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setStatusBarColor(Color.parseColor("#193062"));

        setContentView(R.layout.activity_main_bridge);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null){
            actionBar.hide();
        }

        // mUser is dereferenced on the next line, so a stored user must already exist when this
        // activity opens.
        mUser = UserLab.getUser(this, null);
        mToken = mUser.getToken();

        mBaseTitle = findViewById(R.id.main_bridge_base_title);
        mBaseTitle.setTitle("在线巡视");
        mBaseTitle.setUser(mUser.getUsername());

        mSwipeRefreshLayout = findViewById(R.id.main_bridge_swipe_refresh);
        mRecyclerView = findViewById(R.id.main_bridge_recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        mAdapter = new MainBridgeAdapter();
        mRecyclerView.setAdapter(mAdapter);

        // The spinner is turned on by hand for the first load, so it looks the same as a
        // pull-to-refresh. Both the success path and the error path of initData turn it off again.
        mSwipeRefreshLayout.setRefreshing(true);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                initData();
            }
        });
        // A swipe can start a second thread while an earlier one is still running. Each thread
        // replaces the lists when it finishes, so the last one to finish wins.
        initData();
    }

    // 初始化数据
    private void initData(){
        // The blocking request runs off the main thread, because Android forbids network calls on
        // the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String json = bridgeUrl();
                    // Both lists come from the same JSON, so their indices line up. They are
                    // swapped in together on the UI thread, where the adapter reads them.
                    final List<Bridge> bridges = BridgeLab.getBridgeList(json);
                    final List<List<Device>> devices = DeviceLab.setDeviceList(json);
                    MainBridgeActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mBridges = bridges;
                            mDevices = devices;
                            mAdapter.notifyDataSetChanged();
                            mSwipeRefreshLayout.setRefreshing(false);
                        }
                    });
                } catch (Exception e){
                    e.printStackTrace();
                    MainBridgeActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mSwipeRefreshLayout.setRefreshing(false);
                            Toast.makeText(MainBridgeActivity.this, "网络异常", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }).start();
    }

    // 向服务器请求数据
    private String bridgeUrl(){
        // execute blocks the worker thread until the reply arrives. The HTTP status is not
        // checked, so the body of any reply goes to the parsers.
        HttpResponse response = HttpRequest.get(ConfigFile.DEVICES_URL)
                .header("Authorization", mToken)
                .execute();
        return response.body();
    }

    /**
     * The adapter holds no data of its own. It reads the activity's mBridges and mDevices on each
     * bind, which is why those two lists must be replaced together.
     */
    private class MainBridgeAdapter extends RecyclerView.Adapter<MainBridgeHolder>{

        @NonNull
        @Override
        public MainBridgeHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(MainBridgeActivity.this)
                    .inflate(R.layout.item_main_bridge, parent, false);
            return new MainBridgeHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull MainBridgeHolder holder, int position) {
            // mDevices must have an entry at every position that mBridges has.
            Bridge bridge = mBridges.get(position);
            Device device = null;
            // There is no break, so the last device with model id 66 or 76 wins. For model ids 66,
            // 12, 76, the third device is chosen. With no match, device stays null.
            for (Device de: mDevices.get(position)){
                if (de.getModelId()==66 || de.getModelId()==76){
                    device = de;
                }
            }
            holder.bind(bridge, device);
        }

        @Override
        public int getItemCount() {
            // Only the bridge list sets the row count.
            return mBridges.size();
        }
    }

    private class MainBridgeHolder extends RecyclerView.ViewHolder{

        private TextView bridgeText;
        private TextView deptText;
        private TextView statusText;
        private ImageView alarmImg;

        public MainBridgeHolder(@NonNull View itemView) {
            super(itemView);
            bridgeText = itemView.findViewById(R.id.item_main_bridge);
            deptText = itemView.findViewById(R.id.item_main_dept);
            statusText = itemView.findViewById(R.id.item_main_status);
            alarmImg = itemView.findViewById(R.id.item_main_alarm);
        }

        /**
         * Holders are recycled, so every view is reset before it is filled. Without the reset, a
         * row would keep the status of the bridge that was shown in it before.
         */
        public void bind(Bridge bridge, Device device){
            bridgeText.setText(bridge.getName());
            deptText.setText(bridge.getAddress());
            // With no matching device, or a status other than 1 and 0, the status text and icon are cleared.
            statusText.setText("");
            alarmImg.setVisibility(View.INVISIBLE);
            if (!Objects.isNull(device)){
                // Status 1 shows "正常" (normal) in green. Status 0 shows "故障" (fault) in red and
                // makes the alarm icon visible.
                if (device.getStatus() == 1){
                    statusText.setText("正常");
                    statusText.setTextColor(Color.GREEN);
                    alarmImg.setVisibility(View.VISIBLE);
                    alarmImg.setVisibility(View.INVISIBLE);
                } else if (device.getStatus() == 0){
                    statusText.setText("故障");
                    statusText.setTextColor(Color.RED);
                    alarmImg.setVisibility(View.VISIBLE);
                }
            }
        }
    }
}
