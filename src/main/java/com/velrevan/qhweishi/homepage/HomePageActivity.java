/*
 * Runs the home screen that opens after the user data has been passed in an intent extra. initData
 * builds mUser from that extra and fills the title and the time-of-day greeting. initSum and
 * initPushSdk then read mUser, so initData must run first. initSum fetches three totals on a
 * worker thread and posts them back to the UI thread. initPushSdk registers a push channel chosen
 * by the device manufacturer. The four cards open other activities, onDestroy disconnects every
 * managed camera, and Back needs a second press within two seconds to close the app.
 */
package com.velrevan.qhweishi.homepage;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.cardview.widget.CardView;

import cn.hutool.http.HttpUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.hichip.control.HiCamera;
import com.huawei.hms.aaid.HmsInstanceId;
import com.huawei.hms.common.ApiException;
import com.xiaomi.channel.commonutils.logger.LoggerInterface;
import com.xiaomi.mipush.sdk.Logger;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.velrevan.qhweishi.R;
import com.velrevan.qhweishi.base.ActivityCollector;
import com.velrevan.qhweishi.base.BaseActivity;
import com.velrevan.qhweishi.base.BaseTitle;
import com.velrevan.qhweishi.base.ConfigFile;
import com.velrevan.qhweishi.bridge.BridgeActivity;
import com.velrevan.qhweishi.entity.User;
import com.velrevan.qhweishi.entity.lab.HiManageLab;
import com.velrevan.qhweishi.entity.lab.UserLab;
import com.velrevan.qhweishi.event.EventActivity;
import com.velrevan.qhweishi.history.HistoryActivity;
import com.velrevan.qhweishi.user.UserActivity;
import com.velrevan.qhweishi.utils.HttpUtils;
import com.velrevan.qhweishi.utils.TimeUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class HomePageActivity extends BaseActivity {

    /**
     * Log tag shared by the Xiaomi logger bridge and the HMS token thread.
     */
    public static final String TAG="com.velrevan.qhweishi";

//    Xiaomi
    public static final String APP_ID = "YOUR_MIPUSH_APP_ID";
    /**
     * Passed with APP_ID to MiPushClient.registerPush, only on Xiaomi devices and only from the
     * main process.
     */
    public static final String APP_KEY = "YOUR_MIPUSH_APP_KEY";

    /**
     * Extra key written by newIntent and read by initData; both must use this same constant.
     */
    private static final String USER_MESSAGE="userMessage";

     private BaseTitle mBaseTitle;
    private CardView mUserButton;
    private CardView mEventButton;
    private CardView mOnlineButton;
    private CardView mHistoryButton;

    private TextView mAddressText;
    private TextView mUserText;

    private TextView mSensorSum;
    private TextView mCameraSum;
    private TextView mAlarmSum;

    /**
     * Assigned in initData and read by both worker threads started in initSum and getToken.
     */
    private User mUser;
    private String mManufacturer;
    private String mModel;
    private String mVersion;
    private String mAndroidId;

    /**
     * Time in milliseconds of the last Back press that showed the exit toast.
     */
    private long mExitTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(Color.parseColor("#193062"));
        setContentView(R.layout.activity_home_page);
        ActionBar actionBar=getSupportActionBar();
        if (actionBar!=null){
            actionBar.hide();
        }

        mBaseTitle=findViewById(R.id.home_base_title);
        mUserButton=findViewById(R.id.home_btn_user);
        mEventButton=findViewById(R.id.home_btn_evnet);
        mOnlineButton=findViewById(R.id.home_btn_online);
        mHistoryButton=findViewById(R.id.home_btn_history);
        mUserText=findViewById(R.id.home_title_user);
        mAddressText=findViewById(R.id.home_title_address);
        mSensorSum=findViewById(R.id.sensor_sum) ;
        mCameraSum=findViewById(R.id.camera_sum) ;
        mAlarmSum=findViewById(R.id.alarm_sum) ;

        // The order matters: initSum and initPushSdk dereference mUser, which initData sets.
        initData();
        initSum();
        initPushSdk();

        mEventButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i=EventActivity.newIntent(HomePageActivity.this);
                startActivity(i);
            }
        });

        mUserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(HomePageActivity.this,UserActivity.class);
                startActivity(intent);
            }
        });

        mOnlineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=BridgeActivity.newIntent(HomePageActivity.this);
                startActivity(intent);
            }
        });

        mHistoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(HomePageActivity.this,HistoryActivity.class);
                startActivity(intent);
            }
        });
    }

    // 判断主进程的辅助方法。
    private boolean shouldInit() {
        // Returns true only when a running process has this pid and the application's main process
        // name, so secondary processes of the app skip push registration.
        ActivityManager am = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE));
        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
        String mainProcessName = getApplicationInfo().processName;
        int myPid = android.os.Process.myPid();
        for (ActivityManager.RunningAppProcessInfo info : processInfos) {
            if (info.pid == myPid && mainProcessName.equals(info.processName)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 结束摄像头访问
        List<HiManageLab> hiManageLabs=HiManageLab.getHiManageLabs();
        for (HiManageLab hiManageLab:hiManageLabs){
            // The camera is captured in a final local before the thread starts, so the
            // clearInstance call below does not take it away from the running thread.
            final HiCamera hiCamera=hiManageLab.getHiCamera();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    hiCamera.disconnect(1);
                }
            }).start();

        }
        HiManageLab.clearInstance();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed and routed to exit(), so it never finishes this activity directly.
        // Other keys, such as volume, keep their default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exit();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Wraps the caller's raw response string under USER_MESSAGE; initData later hands it to
     * UserLab.getUser.
     */
    public static Intent newIntent(Context packContext,String response){
        Intent i=new Intent(packContext,HomePageActivity.class);
        i.putExtra(USER_MESSAGE,response);
        return i;
    }

    //初始化主页面信息
    private void initData(){
        // The result is dereferenced right away for the title and the greeting, with no null
        // check.
        mUser=UserLab.getUser(this,getIntent().getStringExtra(USER_MESSAGE));

        mBaseTitle.setTitle("主页");
        mBaseTitle.setUser(mUser.getUsername());


        Calendar calendar=Calendar.getInstance();
        int hour=calendar.get(Calendar.HOUR_OF_DAY);
        String hello="";
        String name=mUser.getUsername();
        // Hours 6 to 12 give the morning greeting, 13 to 18 the afternoon one, and every other
        // hour the evening one. At 12:40 the hour is 12, so the morning greeting shows; at 05:30
        // the hour is 5, so the evening one shows.
        if (hour>=6 && hour<=12){
            hello=name+",上午好";
        }else if (hour >12 && hour<=18){
            hello=name+",下午好";
        }else {
            hello=name+",晚上好";
        }
        mUserText.setText(hello);
        mAddressText.setText(mUser.getDeptName());
    }

    private void initPushSdk(){
        // The device details go into ConfigFile statics, which the getToken thread reads to build
        // its device record, so they are set before getToken is called.
        ConfigFile.MANUFACTURER=Build.MANUFACTURER;
        ConfigFile.MODEL=Build.MODEL;
        ConfigFile.VERSION=Build.VERSION.RELEASE;
        ConfigFile.ANDROID_ID=Settings.Secure.getString(this.getContentResolver(),Settings.Secure.ANDROID_ID);

        // This is an exact, case-sensitive comparison with Build.MANUFACTURER; any other
        // manufacturer registers no push channel.
        if (ConfigFile.MANUFACTURER.equals("HUAWEI")){
            getToken();
        }else if (ConfigFile.MANUFACTURER.equals("Xiaomi")){
            // 仅在主进程中注册push服务
            if (shouldInit()) {
                MiPushClient.registerPush(this, APP_ID, APP_KEY);
            }
            // The logger is installed on every Xiaomi start, even when shouldInit skips
            // registration, and sends SDK output to Log.d under TAG.
            Logger.setLogger(this, new LoggerInterface() {
                @Override
                public void setTag(String tag) {
                    // ignore
                }
                @Override
                public void log(String content, Throwable t) {
                    Log.d(TAG, content, t);
                }
                @Override
                public void log(String content) {
                    Log.d(TAG, content);
                }
            });

        }
    }

    private void initSum(){
        new Thread(){
            @Override
            public void run() {
                try{
                    // The two GETs run one after the other; if either throws, the catch below
                    // skips the UI post, and none of the three totals is shown.
                    final String sensorStr=HttpUtils.get(ConfigFile.SENSOR_SUM_URL,mUser.getToken());
                    final String cameraStr=HttpUtils.get(ConfigFile.CAMERA_SUM_URL,mUser.getToken());
                    // getAlarmSum handles its own errors and returns an empty string, which
                    // parseSum turns into an empty alarm total.
                    final String alarmStr=getAlarmSum();

                    // TextViews may only be touched on the UI thread, so the parsed totals are
                    // posted back to it.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mSensorSum.setText(parseSum(sensorStr));
                            mCameraSum.setText(parseSum(cameraStr));
                            mAlarmSum.setText(parseSum(alarmStr));
                        }
                    });
                }catch (Exception e){
                    e.printStackTrace();
                }

            }
        }.start();
    }

    /**
     * Blocking call, run only from the initSum worker thread. It POSTs a JSON filter covering the
     * TimeUtils start and end times, with the user token in the Authorization header, and returns
     * the raw body, or an empty string on any exception.
     */
    private String getAlarmSum(){
        String res="";
        try{
            JSONObject jsonObject=new JSONObject();
            jsonObject.put("sortField","createTime");
            jsonObject.put("sortOrder","dascend");
            jsonObject.put("alarmTimeStart",TimeUtils.getStartTime());
            jsonObject.put("alarmTimeEnd",TimeUtils.getEndTime());

            OkHttpClient client=new OkHttpClient();
            RequestBody body=RequestBody.create(MediaType.parse("application/json; charset=utf-8"),jsonObject.toString());
            Request request=new Request.Builder()
                    .url(ConfigFile.EVENT_URL)
                    .post(body)
                    .addHeader("Authorization",mUser.getToken())
                    .build();

            Response response=client.newCall(request).execute();
            res=response.body().string();
        }catch (Exception e){
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Reads data.total as a string; for example {"data":{"total":7}} gives "7". Empty input, a
     * missing data object, or any other parse failure gives an empty string.
     */
    private String parseSum(String data){
        String sum="";

        try{
            JSONObject jsonObject=JSONUtil.parseObj(data);
            JSONObject result=jsonObject.getJSONObject("data");
            sum=result.getStr("total");
        }catch (Exception e){
            e.printStackTrace();
        }

        return sum;
    }

    // 处理返回键
    private void exit(){
        // mExitTime starts at 0, so the first press always shows the toast. Presses at t and
        // t+1500 ms exit; presses at t and t+2500 ms only show the toast again.
        if ((System.currentTimeMillis() - mExitTime) > 2000){
            Toast.makeText(HomePageActivity.this, "再按一次退出应用", Toast.LENGTH_SHORT).show();
            mExitTime = System.currentTimeMillis();
        } else {
            // The second press within 2000 ms closes every activity held by ActivityCollector, not
            // only this one.
            ActivityCollector.finishAll();
        }
    }

    /**
     * The HMS token lookup blocks, so it runs on its own thread. The device record is posted to
     * NOTICE_HOST/notice/device whether or not the token is empty.
     */
    private void getToken() {
        // get token
        new Thread() {
            @Override
            public void run() {
                try {
                    String appId = "YOUR_HMS_APP_ID";
                    String pushToken = HmsInstanceId.getInstance(HomePageActivity.this).getToken(appId, "HCM");
                    Log.i(TAG, "get token: " + (TextUtils.isEmpty(pushToken) ? "empty" : "ok"));

                    Map<String,Object> map=new HashMap<>();
                    map.put("appName",ConfigFile.APP_NAME);
                    map.put("branch",ConfigFile.BRANCH);
                    map.put("manufacturer","HUAWEI");
                    map.put("model",ConfigFile.MODEL);
                    // pushToken may be empty or null here and is sent as it is.
                    map.put("token",pushToken);
                    map.put("version",ConfigFile.VERSION);
                    map.put("username",mUser.getUsername());
                    map.put("androidId",ConfigFile.ANDROID_ID);
                    map.put("login",true);
                    map.put("loginTime",new Date());

                    String url=ConfigFile.NOTICE_HOST + "/notice/device";
                    String json= JSONUtil.toJsonStr(map);
                    HttpUtil.post(url,json);


                    // Only a non-empty token is passed on to sendRegTokenToServer.
                    if(!TextUtils.isEmpty(pushToken)) {
                        sendRegTokenToServer(pushToken);
                    }
                } catch (ApiException e) {
                    Log.e(TAG, "get token failed, " + e);
                }
            }
        }.start();
    }

    /**
     * Writes an info log line; the token itself is not logged.
     */
    private void sendRegTokenToServer(String token) {
        Log.i(TAG, "sending token to server.");
    }


}
