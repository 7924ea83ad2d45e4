/*
 * Shows the details of one bridge passed in through the fragment arguments. onCreate reads the
 * bridge and the user token, and onCreateView binds the rows and calls initView and then initData.
 * initView sets the icons and labels and wires the expand toggles. initData fills in the values
 * and splits the bridge's devices into three horizontal lists by model id. It then starts a
 * background thread that fetches the bridge profile with the token, parses its images into
 * mEventImages and downloads each bitmap. After each download it posts a fresh PictureAdapter over
 * that same shared list to the UI thread.
 */
package com.velrevan.qhweishi.monitor;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.hutool.http.HttpRequest;
import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.velrevan.qhweishi.R;
import com.velrevan.qhweishi.base.ConfigFile;
import com.velrevan.qhweishi.entity.Bridge;
import com.velrevan.qhweishi.entity.Device;
import com.velrevan.qhweishi.entity.EventImage;
import com.velrevan.qhweishi.entity.User;
import com.velrevan.qhweishi.entity.lab.UserLab;
import com.velrevan.qhweishi.utils.BitmapUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Must keep a public no-argument constructor, since the framework rebuilds fragments through it
 * and hands back the saved arguments.
 */
public class MonitorDetailFragment extends Fragment {

    // 桥的信息
    private Bridge mBridge;

    // Token
    private User mUser;
    /**
     * Sent unchanged as the Authorization header value in imageUrl.
     */
    private String mToken;

    // 该桥下所有设备
    private List<Device> mDevices;

    // 现场照片(网络上的地址)
    private List<EventImage> mEventImages = new ArrayList<>();

    /**
     * Each row gets an icon, a label and an empty value in initView; initData then fills in the
     * value text.
     */
    private MyMonitorLinear mCode;
    private MyMonitorLinear mName;
    private MyMonitorLinear mDept;
    private MyMonitorLinear mTime;
    private MyMonitorLinear mStatus;
    private MyMonitorLinear mBreak;
    private MyMonitorLinear mCamera;
    private MyMonitorLinear mSensor;
    private MyMonitorLinear mBattery;
    private MyMonitorLinear mLocal;
    private MyMonitorLinear mPicture;

    /**
     * All three lists start collapsed with each new view; a click toggles the matching flag.
     */
    private boolean cameraVisible = false;
    private boolean sensorVisible = false;
    private boolean batteryVisible = false;

    private RecyclerView mCameraRecycler;
    private RecyclerView mSensorRecycler;
    private RecyclerView mBatteryRecycler;
    private RecyclerView mPictureRecycler;

    /**
     * Key shared by the bridge constructor, which writes the arguments, and onCreate, which reads
     * them.
     */
    private static final String BRIDGE_ARGS = "bridge_args";

    /**
     * Used by the framework when it recreates the fragment; the arguments Bundle must already hold
     * a bridge under BRIDGE_ARGS, or onCreate has nothing to cast.
     */
    public MonitorDetailFragment() {
    }

    /**
     * The bridge goes in the arguments, so the fragment gets it back when it is recreated. Its
     * device list must be non-null, since initData streams over it.
     */
    public MonitorDetailFragment(Bridge bridge) {
        Bundle args = new Bundle();
        args.putSerializable(BRIDGE_ARGS, bridge);
        setArguments(args);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The device list is taken from the bridge once, here.
        mBridge = (Bridge) getArguments().getSerializable(BRIDGE_ARGS);
        // The three device lists in initData are all filtered from this list.
        mDevices = mBridge.getDevices();

        // 获取用户信息
        mUser = UserLab.getUser(getActivity(), null);
        mToken = mUser.getToken();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.fragment_monitor_detail, container, false);
        mCode = v.findViewById(R.id.my_monitor_detail_code);
        mName = v.findViewById(R.id.my_monitor_detail_name);
        mDept = v.findViewById(R.id.my_monitor_detail_dept);
        mTime = v.findViewById(R.id.my_monitor_detail_time);
        mStatus = v.findViewById(R.id.my_monitor_detail_status);
        mBreak = v.findViewById(R.id.my_monitor_detail_break);
        mCamera = v.findViewById(R.id.my_monitor_detail_camera);
        mSensor = v.findViewById(R.id.my_monitor_detail_sensor);
        mBattery = v.findViewById(R.id.my_monitor_detail_battery);
        mLocal = v.findViewById(R.id.my_monitor_detail_local);
        mPicture = v.findViewById(R.id.my_monitor_detail_picture);

        mCameraRecycler = v.findViewById(R.id.monitor_camera_recycler);
        mSensorRecycler = v.findViewById(R.id.monitor_sensor_recycler);
        mBatteryRecycler = v.findViewById(R.id.monitor_battery_recycler);
        mPictureRecycler = v.findViewById(R.id.monitor_picture_recycler);

        // Every view and recycler lookup above must come first, because initView and initData
        // dereference those fields. initView runs before initData so each row has its icon and
        // label before its value text is set.
        initView();
        initData();
        return v;
    }

    /**
     * Gives every row its icon and label, and makes only the camera, sensor and battery rows
     * clickable toggles for their device lists.
     */
    private void initView() {
        Drawable codeIcon = getResources().getDrawable(R.drawable.monitor_detail_code);
        Drawable nameIcon = getResources().getDrawable(R.drawable.monitor_detail_name);
        Drawable deptIcon = getResources().getDrawable(R.drawable.monitor_detail_dept);
        Drawable timeIcon = getResources().getDrawable(R.drawable.monitor_detail_time);
        Drawable statusIcon = getResources().getDrawable(R.drawable.monitor_detail_status);
        Drawable breakIcon = getResources().getDrawable(R.drawable.monitor_detail_break);
        Drawable cameraIcon = getResources().getDrawable(R.drawable.monitor_detail_camera);
        Drawable sensorIcon = getResources().getDrawable(R.drawable.monitor_detail_sensor);
        Drawable batteryIcon = getResources().getDrawable(R.drawable.monitor_detail_battery);
        Drawable localIcon = getResources().getDrawable(R.drawable.monitor_detail_local);
        Drawable pictureIcon = getResources().getDrawable(R.drawable.monitor_detail_picture);

        mCode.setData(codeIcon, "桥涵编号", "");
        mName.setData(nameIcon, "桥涵名称", "");
        mDept.setData(deptIcon, "所属机构", "");
        mTime.setData(timeIcon, "安装时间", "");
        mStatus.setData(statusIcon, "布防状态", "");
        mBreak.setData(breakIcon, "故障状态", "");
        mCamera.setData(cameraIcon, "摄像头状态", "");
        // Only the three expandable rows show an arrow; cutArrow later flips it to match the open
        // state.
        mCamera.setArrowVisible();
        mSensor.setData(sensorIcon, "传感器状态", "");
        mSensor.setArrowVisible();
        mBattery.setData(batteryIcon, "电池状态", "");
        mBattery.setArrowVisible();
        mLocal.setData(localIcon, "当前位置", "");
        mPicture.setData(pictureIcon, "现场照片", "");
        cameraVisible = sensorVisible = batteryVisible = false;

        mCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is flipped before use, so the first click opens the list and the second
                // hides it. GONE, not INVISIBLE, so a hidden list takes no space in the layout.
                cameraVisible = !cameraVisible;
                mCamera.cutArrow(cameraVisible);
                if (cameraVisible) {
                    mCameraRecycler.setVisibility(View.VISIBLE);
                } else {
                    mCameraRecycler.setVisibility(View.GONE);
                }
            }
        });

        mSensor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sensorVisible = !sensorVisible;
                mSensor.cutArrow(sensorVisible);
                if (sensorVisible) {
                    mSensorRecycler.setVisibility(View.VISIBLE);
                } else {
                    mSensorRecycler.setVisibility(View.GONE);
                }
            }
        });

        mBattery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                batteryVisible = !batteryVisible;
                mBattery.cutArrow(batteryVisible);
                if (batteryVisible) {
                    mBatteryRecycler.setVisibility(View.VISIBLE);
                } else {
                    mBatteryRecycler.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Copies the bridge fields into the rows, then gives each device recycler its own filtered
     * list.
     */
    private void initData() {
        mCode.setText(mBridge.getCode());
        mName.setText(mBridge.getName());
        mDept.setText(mBridge.getAddress());
        mTime.setText(mBridge.getCreateTime());
        // A missing status counts the same as 1. Only that branch sets a colour, so any other
        // value, for example 0, keeps the default text colour.
        if (mBridge.getStatus() == null || mBridge.getStatus() == 1) {
            mStatus.setTextColor("#00BB7A");
            mStatus.setText("布防");
        } else {
            mStatus.setText("撤防");
        }
        // This text is fixed and does not depend on the devices.
        mBreak.setText("未故障");
        // The location row shows the bridge's highway field.
        mLocal.setText(mBridge.getHighway());

        // Camera RecyclerView
        mCameraRecycler.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        // The three model id sets do not overlap, so a device lands in at most one list. For ids
        // [73, 66, 99], cameras get the 73, sensors get the 66, and the 99 is shown in none.
        List<Device> cameras = mDevices.stream().filter(device -> device.getModelId() == 73).collect(Collectors.toList());
        MonitorAdapter cameraAdapter = new MonitorAdapter(cameras);
        mCameraRecycler.setAdapter(cameraAdapter);
        cameraAdapter.notifyDataSetChanged();

        // Sensor RecyclerView
        mSensorRecycler.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        // Sensors match either of two model ids.
        List<Device> sensors = mDevices.stream().filter(device -> device.getModelId() == 66 || device.getModelId() == 76).collect(Collectors.toList());
        MonitorAdapter sensorAdapter = new MonitorAdapter(sensors);
        mSensorRecycler.setAdapter(sensorAdapter);
        sensorAdapter.notifyDataSetChanged();

        // Battery RecyclerView
        mBatteryRecycler.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        // Batteries likewise match either of two ids.
        List<Device> batteries = mDevices.stream().filter(device -> device.getModelId() == 74 || device.getModelId() == 80).collect(Collectors.toList());
        MonitorAdapter batteryAdapter = new MonitorAdapter(batteries);
        mBatteryRecycler.setAdapter(batteryAdapter);
        batteryAdapter.notifyDataSetChanged();

        // Picture RecyclerView
        mPictureRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        initImage();
    }

    /**
     * The fetch and the bitmap downloads run on a new thread because Android does not allow
     * network calls on the main thread. Only adapter changes are posted back to the UI thread.
     */
    private void initImage() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Blocks this thread until the profile response body is read; parseImage then
                    // fills the shared mEventImages.
                    String imageMessage = imageUrl(mBridge.getId());
                    parseImage(imageMessage);

                    // 获取桥梁对应图片
                    for (int i = 0; i < mEventImages.size(); i++) {
                        Bitmap bitmap = BitmapUtil.getBitmap(mEventImages.get(i).getUrl());
                        mEventImages.get(i).setBitmap(bitmap);

                        // UI更新
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    PictureAdapter pictureAdapter = new PictureAdapter(mEventImages);
                                    mPictureRecycler.setAdapter(pictureAdapter);
                                    pictureAdapter.notifyDataSetChanged();

                                }
                            });

                        }

                    }
                } catch (Exception e) {
                    // Any exception in the fetch, the parse or a download ends the loop. Pictures
                    // already posted stay on screen.
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * The bridge id is appended directly to the base URL, and the raw response body is returned
     * for parseImage. Request failures propagate to the caller as exceptions.
     */
    private String imageUrl(Long bridgeId) throws Exception {
        return HttpRequest.get(ConfigFile.BRIDGE_PROFILE + bridgeId)
                .header("Authorization", mToken)
                .execute().body();
    }

    /**
     * Expects a JSON object whose "data" object holds an "images" array. The list is cleared first
     * so a repeated call does not duplicate entries. If "images" is absent, the list is left empty
     * and no pictures are shown.
     */
    private void parseImage(String imageMessage) {
        mEventImages.clear();

        JSONObject rootObj = JSONUtil.parseObj(imageMessage);
        JSONArray imagesArray = rootObj.getJSONObject("data").getJSONArray("images");
        if (imagesArray != null) {
            for (int i = 0; i < imagesArray.size(); i++) {
                EventImage eventImage = new EventImage();

                JSONObject imageObj = imagesArray.getJSONObject(i);
                // Each field is copied one by one; the bitmap is filled in later by the download
                // loop in initImage.
                eventImage.setId(imageObj.getLong("id"));
                eventImage.setName(imageObj.getStr("name"));
                eventImage.setUrl(imageObj.getStr("url"));
                eventImage.setResolution(imageObj.getStr("resolution"));
                eventImage.setTimestamp(imageObj.getStr("timestamp"));
                mEventImages.add(eventImage);
            }

        }
    }

    /**
     * 设备列表Adapter
     */
    private class MonitorAdapter extends RecyclerView.Adapter<MonitorHolder> {

        /**
         * Holds the filtered list passed in, one adapter per device category.
         */
        private List<Device> mDevices;

        public MonitorAdapter(List<Device> devices) {
            mDevices = devices;
        }

        @NonNull
        @Override
        public MonitorHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Rows are inflated without attaching; the RecyclerView adds them itself.
            View v = LayoutInflater.from(getActivity()).inflate(R.layout.item_monitor_device, parent, false);
            return new MonitorHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull MonitorHolder holder, int position) {
            // The position indexes straight into the filtered list, which getItemCount sizes.
            holder.bind(mDevices.get(position));
        }

        @Override
        public int getItemCount() {
            return mDevices.size();
        }
    }

    /**
     * 设备列表Holder
     */
    private class MonitorHolder extends RecyclerView.ViewHolder {

        private TextView mModel;
        private TextView mCode;
        private TextView mStatus;

        public MonitorHolder(@NonNull View itemView) {
            super(itemView);
            mModel = itemView.findViewById(R.id.item_model);
            mCode = itemView.findViewById(R.id.item_code);
            mStatus = itemView.findViewById(R.id.item_status);

        }

        public void bind(Device device) {
            mModel.setText("型号：" + device.getModelName());
            mCode.setText("序列号：" + device.getDeviceSeq());

            // 状态非1为离线
            String status = (device.getStatus() == null || (device.getStatus() == 1)) ? "在线" : "离线";
            mStatus.setText("状态：" + status);
        }
    }

    /**
     * 现场照片Adapter
     */
    private class PictureAdapter extends RecyclerView.Adapter<PictureHolder> {
        /**
         * This is the fragment's own mEventImages list, so bitmaps set on those objects by the
         * download thread show on the next bind.
         */
        private List<EventImage> mEventImages;

        public PictureAdapter(List<EventImage> eventImages) {
            mEventImages = eventImages;
        }

        @NonNull
        @Override
        public PictureHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(getActivity()).inflate(R.layout.item_monitor_picture, parent, false);
            return new PictureHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull PictureHolder holder, int position) {
            // The bitmap may still be null if its download has not finished.
            holder.bind(mEventImages.get(position).getBitmap());
        }

        @Override
        public int getItemCount() {
            return mEventImages.size();
        }
    }

    /**
     * 现场照片Holder
     */
    private class PictureHolder extends RecyclerView.ViewHolder {

        private ImageView mImageView;

        public PictureHolder(@NonNull View itemView) {
            super(itemView);
            mImageView = itemView.findViewById(R.id.item_monitor_image);
        }

        public void bind(Bitmap bitmap) {
            // A null bitmap clears the image view rather than failing.
            mImageView.setImageBitmap(bitmap);
        }
    }
}
