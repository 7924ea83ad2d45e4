/*
 * Shows live video from the camera attached to a bridge. onCreate binds the views, loads the
 * stored user for its token and name, and reads the bridge id from the intent built by newIntent.
 * initCamera then works on a background thread: it asks the server for the bridge's cameras,
 * builds a Device from the first entry, and connects a HiCamera with that device code. A
 * registered listener starts the stream and updates the status label on each session change.
 * onDestroy releases the camera through the shared mCamera field.
 */
package com.velrevan.qhweishi.event;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import cn.hutool.http.HttpRequest;
import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.hichip.callback.ICameraIOSessionCallback;
import com.hichip.control.HiCamera;
import com.hichip.control.HiGLMonitor;
import com.velrevan.qhweishi.R;
import com.velrevan.qhweishi.base.BaseTitle;
import com.velrevan.qhweishi.base.ConfigFile;
import com.velrevan.qhweishi.entity.Device;
import com.velrevan.qhweishi.entity.User;
import com.velrevan.qhweishi.entity.lab.UserLab;

/**
 * 功能描述：查看实时监控界面
 */
public class EventLiveActivity extends AppCompatActivity {
    /**
     * Intent extra key for the bridge id; newIntent writes it and onCreate reads it with a default
     * of 0.
     */
    private static final String EVENT_LIVE = "event_live";
    private BaseTitle mBaseTitle;
    private User mUser;
    private TextView mDeviceName;
    private TextView mDeviceCode;
    private TextView mDeviceStatus;
    private HiGLMonitor mGLMonitor;
    private Long mBridgeId;
    /**
     * Written by the background thread in initCamera and read on the main thread in onDestroy, so
     * it is volatile to make the created camera visible there. It stays null if the request or
     * parsing throws before the camera is built.
     */
    private volatile HiCamera mCamera;

    public static Intent newIntent(Context context, Long bridgeId) {
        Intent intent = new Intent(context, EventLiveActivity.class);
        intent.putExtra(EVENT_LIVE, bridgeId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //设置状态栏背景的颜色
        getWindow().setStatusBarColor(Color.parseColor("#193062"));
        setContentView(R.layout.activity_event_live);

        //将标题栏隐藏
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.hide();
        }

        mBaseTitle = findViewById(R.id.event_live_base_title);
        mGLMonitor = findViewById(R.id.event_live_video);
        mDeviceName = findViewById(R.id.event_live_name);
        mDeviceCode = findViewById(R.id.event_live_code);
        mDeviceStatus = findViewById(R.id.event_live_status);

        //获取用户的信息，以便使用token
        mUser = UserLab.getUser(this, null);

        //初始化标题栏
        initTitle();
        //获取数据
        mBridgeId = getIntent().getLongExtra(EVENT_LIVE, 0);
        //初始化摄像头
        initCamera();
    }

    private void initCamera() {
        // The HTTP request and the camera connect run off the main thread, where Android does not
        // allow network calls. Any exception is only printed, so the name, code and status labels
        // then keep their layout values.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String cameraResponse = cameraUrl(mBridgeId);
                    Device device = parseCamera(cameraResponse);
                    String code = device.getCode();
                    HiCamera camera = new HiCamera(EventLiveActivity.this, code, "admin", "<camera-password>");
                    // The field is set before connect() is called, so onDestroy can release a
                    // camera whose connection is still being set up.
                    mCamera = camera;
                    //连接
                    camera.connect();
                    //主线程设置摄像头
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mDeviceName.setText(device.getName());
                            mDeviceCode.setText(device.getCode());
                        }
                    });
                    //注册会话监听
                    camera.registerIOSessionListener(new ICameraIOSessionCallback() {
                        @Override
                        public void receiveSessionState(HiCamera hiCamera, int sessionState) {
                            //已登录时启动视频
                            if (hiCamera.getConnectState() == 4) {
                                hiCamera.startLiveShow(1, mGLMonitor);
                            }
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Maps each listed session code to its label text and color.
                                    // Any other code leaves the label as it was.
                                    switch (sessionState) {
                                        case 1:
                                            mDeviceStatus.setTextColor(Color.GREEN);
                                            mDeviceStatus.setText("连接中...");
                                            break;
                                        case 3:
                                            mDeviceStatus.setTextColor(Color.RED);
                                            mDeviceStatus.setText("密码错误");
                                            break;
                                        case 0:
                                            mDeviceStatus.setTextColor(Color.RED);
                                            mDeviceStatus.setText("离线");
                                            break;
                                        case -8:
                                            mDeviceStatus.setTextColor(Color.RED);
                                            mDeviceStatus.setText("UID错误");
                                            break;
                                        case 4:
                                            mDeviceStatus.setTextColor(Color.GREEN);
                                            mDeviceStatus.setText("在线");
                                            break;
                                    }
                                }
                            });
                        }

                        @Override
                        public void receiveIOCtrlData(HiCamera hiCamera, int i, byte[] bytes, int i1) {

                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the connection, live video and session listener that initCamera started.
        if (mCamera != null) {
            // The listener is removed first, so a late session callback cannot call startLiveShow
            // while the stream is being stopped and the camera disconnected.
            mCamera.unregisterIOSessionListener();
            mCamera.stopLiveShow();
            mCamera.disconnect(1);
        }
    }

    //获取摄像头信息
    private String cameraUrl(Long bridgeId) throws Exception {
        // The URL is built from the field mBridgeId rather than the parameter, and the user's
        // token goes in the Authorization header. The raw body text is returned as is.
        return HttpRequest.get(ConfigFile.CAMERA_URL + mBridgeId)
                .header("Authorization", mUser.getToken())
                .execute()
                .body();
    }

    //解析获取到的摄像头
    private Device parseCamera(String json) {
        // Expects an object whose "data" array holds camera entries, for example
        // {"data":[{"code":..,"name":..},{..}]}; only the first element becomes the Device. The
        // result is null when "data" is missing or empty, or when its first item is not an object.
        JSONObject jsonObject = JSONUtil.parseObj(json);
        //获取到数据
        JSONArray data = jsonObject.getJSONArray("data");
        //如果data的大小为空或者null,就说明获取的数据有异常
        if (data == null || data.isEmpty()) {
            return null;
        }
        JSONObject object = data.getJSONObject(0);
        if (object == null) {
            return null;
        }
        Device device = new Device();
        device.setId(object.getLong("id"));
        device.setCode(object.getStr("code"));
        device.setName(object.getStr("name"));
        device.setDeviceSeq(object.getStr("deviceSeq"));
        device.setModelId(object.getInt("modelId"));
        device.setModelName(object.getStr("modelName"));
        device.setBridgeId(object.getInt("bridgeId"));
        device.setLocation(object.getStr("location"));
        device.setStatus(object.getInt("status"));
        device.setPosition(object.getStr("position"));
        return device;
    }

    //初始化标题栏
    private void initTitle() {
        // Needs mUser to be loaded already, which is why onCreate reads the user before calling
        // initTitle.
        mBaseTitle.setTitle("实时监控");
        mBaseTitle.setUser(mUser.getUsername());
    }
}
