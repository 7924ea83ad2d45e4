/*
 * Shows one alarm event looked up by id. A background thread loads the event, starts separate
 * threads for its images and videos, and then loads the event's bridge and the first camera device
 * listed for that bridge. Images are downloaded as bitmaps into the list from EventImageLab and
 * shown in a five-column grid. Each video row polls the video endpoint every second until the
 * clip's percent reaches "100.0", and it can download the clip to the public Downloads folder. A
 * finished download is recorded in the local videos table, and later binds play that local file.
 * The date-picker callback writes pending rows to the same table and opens the history screen, so
 * it needs the bridge to have loaded.
 */
package com.velrevan.qhweishi.event;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.hutool.http.HttpRequest;
import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.velrevan.qhweishi.R;
import com.velrevan.qhweishi.base.BaseActivity;
import com.velrevan.qhweishi.base.ConfigFile;
import com.velrevan.qhweishi.base.VideoCursorWrapper;
import com.velrevan.qhweishi.entity.Bridge;
import com.velrevan.qhweishi.entity.Device;
import com.velrevan.qhweishi.entity.Event;
import com.velrevan.qhweishi.entity.EventImage;
import com.velrevan.qhweishi.entity.EventVideo;
import com.velrevan.qhweishi.entity.User;
import com.velrevan.qhweishi.entity.Video;
import com.velrevan.qhweishi.entity.lab.EventImageLab;
import com.velrevan.qhweishi.entity.lab.UserLab;
import com.velrevan.qhweishi.entity.lab.VideoDbLab;
import com.velrevan.qhweishi.history.DownloadListener;
import com.velrevan.qhweishi.history.DownloadTask;
import com.velrevan.qhweishi.history.HistoryDatePickerFragment;
import com.velrevan.qhweishi.history.HistoryDetailActivity;
import com.velrevan.qhweishi.monitor.MyMonitorLinear;
import com.velrevan.qhweishi.utils.BitmapUtil;
import com.velrevan.qhweishi.utils.TimeUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class EventDetailActivity extends BaseActivity implements HistoryDatePickerFragment.HistoryDateListener {

    /**
     * Extra key for the event id. newIntent writes it as a Long and onCreate reads it back with a
     * default of 0.
     */
    private static final String EVENT_DETAIL_INTENT="EventDetailIntent";

    private TextView mLiveText;
    private TextView mTimeText;
    private TextView mEventDeal;


    /**
     * Label-and-value rows. initView gives each one its icon, its label and an empty value, and
     * initEvent's UI-thread runnable later fills in the value.
     */
    private MyMonitorLinear mCode;
    private MyMonitorLinear mEvent;
    private MyMonitorLinear mTime;
    private MyMonitorLinear mDept;
    private MyMonitorLinear mLicense;
    private MyMonitorLinear mDescription;

    private TextView mEventLicense;


    private RecyclerView mImageRecycler;
    private RecyclerView mVideoRecycler;

    private ImageAdapter mAdapter;
    private VideoAdapter mVideoAdapter;

    private List<Bitmap> mBitmaps;
    /**
     * Set in onCreate from EventImageLab. parseImage appends to it, initImage attaches bitmaps to
     * its entries, and every ImageAdapter is built on it.
     */
    private List<EventImage> mEventImages;
    /**
     * Assigned by initVideo's thread before the video adapter is built on the UI thread.
     */
    private List<EventVideo> mEventVideos;

    private User mUser;
    private String mToken;

    /**
     * The event id from the intent, or 0 when the extra is absent. Every request scoped to an
     * event appends it to a base URL.
     */
    private Long mEventId;

    /**
     * Stays null until parseEvent finds a data object. It is written on a background thread and
     * read by click handlers, by VideoHolder.bind and by the download listener.
     */
    private Event event;
    /**
     * mBridge and mDevice are set only after the event has loaded, by parseBridge and parseDevice.
     * Each stays null if its response has no usable data. sendContent checks only mBridge, so
     * mDevice can be passed on as null.
     */
    private Bridge mBridge;
    private Device mDevice;

    /**
     * Database that holds the "videos" table, written by insertDb and by a successful download.
     */
    private SQLiteDatabase mDatabase;

    /**
     * Polling threads in VideoHolder read this on every pass. onStop clears it, so polls end while
     * the activity is stopped; onRestart sets it again and rebinds the videos to poll again.
     */
    private boolean mPolling = true;

    /**
     * Builds the launch intent. The id is stored as a Long extra, which onCreate reads with
     * getLongExtra.
     */
    public static Intent newIntent(Context packageContext, Long id){
        Intent intent=new Intent(packageContext,EventDetailActivity.class);
        intent.putExtra(EVENT_DETAIL_INTENT,id);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_detail);
        mDatabase= VideoDbLab.getVideoDb(EventDetailActivity.this);

        mCode=findViewById(R.id.event_detail_code);
        mEvent=findViewById(R.id.event_detail_event);
        mTime=findViewById(R.id.event_detail_time);
        mDept=findViewById(R.id.event_detail_dept);
        mLicense=findViewById(R.id.event_detail_license);
        mDescription=findViewById(R.id.event_detail_description);

        mImageRecycler=findViewById(R.id.event_detail_image_recyclerview);
        mVideoRecycler=findViewById(R.id.event_detail_video_recyclerview);
        mEventDeal=findViewById(R.id.event_detail_event_deal);
        mLiveText=findViewById(R.id.event_live_text);
        mTimeText=findViewById(R.id.event_live_time);
        mEventImages= EventImageLab.getEventImages();

        mUser= UserLab.getUser(EventDetailActivity.this,null);
        // Read once here. Each request sends it unchanged as the Authorization header.
        mToken=mUser.getToken();

        mEventId=getIntent().getLongExtra(EVENT_DETAIL_INTENT,0L);

        // Images appear in a grid five columns wide; videos appear in a single vertical list.
        mImageRecycler.setLayoutManager(new GridLayoutManager(EventDetailActivity.this,5));
        mVideoRecycler.setLayoutManager(new LinearLayoutManager(EventDetailActivity.this));
        // Labels are set before the network thread starts, so values never arrive on unlabeled
        // rows.
        initView();

        initEvent();

        // Opens the date picker. Its chosen times come back through sendContent.
        mTimeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fragmentManager=getSupportFragmentManager();
                HistoryDatePickerFragment fragment=new HistoryDatePickerFragment();
                fragment.show(fragmentManager,"EventDialog");
            }
        });
        mLiveText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // event is null before the load finishes or after it has failed, and the live
                // screen needs its bridge id.
                if(event==null){
                    return;
                }
                Intent intent=EventLiveActivity.newIntent(EventDetailActivity.this,event.getBridgeId());
                startActivity(intent);
            }
        });
        mEventDeal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses mEventId rather than event, so this works even before the event has loaded.
                Intent intent=EventDealActivity.newIntent(EventDetailActivity.this,mEventId);
                startActivity(intent);
            }
        });



    }

    @Override
    protected void onStop() {
        super.onStop();
        // Each poll thread tests this flag before every pass. A thread already in a pass finishes
        // its request and then exits.
        mPolling = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Threads that ended while the activity was stopped do not come back. Rebinding makes each
        // visible row run bind again, and bind starts a new poll thread.
        mPolling = true;
        if(mVideoAdapter!=null){
            mVideoAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // mAdapter is null until the first image bitmap has been fetched. The refresh picks up
        // bitmaps that arrived while another screen was in front.
        if(mAdapter!=null){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mAdapter.notifyDataSetChanged();
                }
            });
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back clears the shared image list as it leaves. parseImage appends to that list, so
        // without this clear, images from the last event would stay in it.
        if(keyCode==KeyEvent.KEYCODE_BACK){
            EventImageLab.clearEventImages();
        }
        return super.onKeyDown(keyCode, event);
    }
    /**
     * All network work runs on one worker thread. Any exception, including a missing event, ends
     * it with a single toast.
     */
    private void initEvent(){

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String eventResponse=eventUrl(mEventId);

                    parseEvent(eventResponse);
                    // An answer without data, such as an error body, leaves no event to show.
                    if(event==null){
                        throw new IllegalStateException(eventResponse);
                    }

                    // Images and videos start only after event is known to be non-null, because
                    // VideoHolder.bind and the download listener read its codes.
                    initImage();
                    initVideo();

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mCode.setText(event.getBridgeCode());
                            mEvent.setText(event.getCode());
                            mTime.setText(event.getAlarmTime());
                            mDept.setText(event.getAddress());
                            mLicense.setText(event.getVehicleInfo());
                            mDescription.setText(event.getDescription());
                        }
                    });

                    // The bridge and camera lookups both use the event's bridge id. They run one
                    // after the other on this thread, after the UI update has been posted.
                    String bridgeResponse=bridgeUrl(event.getBridgeId());
                    String cameraResponse=cameraUrl(event.getBridgeId());

                    // Both responses are fetched before either is parsed. If either fetch fails,
                    // neither mBridge nor mDevice is set.
                    parseBridge(bridgeResponse);

                    parseDevice(cameraResponse);

                } catch (Exception e) {
                    e.printStackTrace();
                    // The Toast is shown on the UI thread, so this thread ends after the error.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(EventDetailActivity.this, "网络异常！", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }).start();
    }
    /**
     * Gives each row its icon and label, with an empty value until the event loads.
     */
    private void initView(){

        Drawable codeDrawable=getResources().getDrawable(R.drawable.monitor_detail_code);
        Drawable nameDrawable=getResources().getDrawable(R.drawable.monitor_detail_name);
        Drawable timeDrawable=getResources().getDrawable(R.drawable.monitor_detail_time);
        Drawable deptDrawable=getResources().getDrawable(R.drawable.monitor_detail_dept);
        Drawable licenseDrawable=getResources().getDrawable(R.drawable.monitor_detail_license);
        Drawable descriptionDrawable=getResources().getDrawable(R.drawable.monitor_detail_description);

        mCode.setData(codeDrawable,"桥涵编号","");
        mEvent.setData(nameDrawable,"事件编号","");
        mTime.setData(timeDrawable,"报警时间","");
        mDept.setData(deptDrawable,"所属机构","");
        mLicense.setData(licenseDrawable,"肇事车辆信息","");
        mDescription.setData(descriptionDrawable,"描述","");
    }

    /**
     * Runs on its own thread. It fetches the image list and then downloads each image in order.
     */
    private void initImage(){

        new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    String imageResponse=imageUrl(mEventId);
                    parseImage(imageResponse);

                    for(int i=0;i<mEventImages.size();i++){
                        // Image URLs in the response are relative and are joined to the host
                        // prefix.
                        Bitmap bitmap=BitmapUtil.getBitmap(ConfigFile.HOST_URL+mEventImages.get(i).getUrl());

                        mEventImages.get(i).setBitmap(bitmap);
                        // The adapter is rebuilt after every bitmap, so each image appears without
                        // waiting for the rest. For example, three images produce three adapter
                        // swaps. An exception stops the loop, and the images after it keep no
                        // bitmap.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mAdapter=new ImageAdapter(mEventImages);
                                mImageRecycler.setAdapter(mAdapter);
                                mAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }


    /**
     * One fetch of the clip list on its own thread. If it fails, mVideoAdapter stays null and
     * onRestart skips its refresh.
     */
    private void initVideo(){

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String videoResponse=videoUrl(mEventId);
                    mEventVideos=parseVideo(videoResponse);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            mVideoAdapter=new VideoAdapter(mEventVideos);
                            mVideoRecycler.setAdapter(mVideoAdapter);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();

    }

    /*
    查询事件详情
     */
    private String eventUrl(Long eventId) throws Exception {

        // Sends a GET with the id appended and the token attached, and returns the body text. The
        // status is not checked here; parseEvent decides from the "data" field.
        return HttpRequest.get(ConfigFile.EVENT_ID_URL+eventId)
                .header("Authorization",mToken)
                .execute()
                .body();
    }

    /*
    查询桥梁详情
   */
    private String bridgeUrl(Long bridgeId) throws Exception {
        // Same pattern as eventUrl, keyed by bridge id.
        return HttpRequest.get(ConfigFile.BRIDGE_URL+bridgeId)
                .header("Authorization",mToken)
                .execute()
                .body();
    }

    /*
    查询设备信息
     */
    private String cameraUrl(Long bridgeId) throws Exception {
        // Same pattern, keyed by bridge id. The response lists devices, and parseDevice keeps only
        // the first.
        return HttpRequest.get(ConfigFile.DEVICE_URL+bridgeId)
                .header("Authorization",mToken)
                .execute()
                .body();
    }



    /*
    查询图片列表信息
     */
    private String imageUrl(Long eventId) throws Exception {

        // Same pattern, keyed by event id. The body is parsed by parseImage.
        return HttpRequest.get(ConfigFile.IMAGE_EVENT_URL+eventId)
                .header("Authorization",mToken)
                .execute()
                .body();
    }

    private String videoUrl(Long eventId) throws Exception {

        // Also called every second by each video row's poll thread, so its response drives the
        // progress display.
        return HttpRequest.get(ConfigFile.VIDEO_EVENT_URL+eventId)
                .header("Authorization",mToken)
                .execute()
                .body();
    }

    private void parseEvent(String eventResponse) {
        // A body that is not JSON makes parseObj throw, and initEvent catches it. A body without
        // "data" leaves event as it was, which is null on the first load.
        JSONObject jsonObject= JSONUtil.parseObj(eventResponse).getJSONObject("data");

        if(jsonObject!=null){
            event=new Event();
            event.setId(jsonObject.getLong("id"));
            event.setCode(jsonObject.getStr("code"));
            event.setAlarmTime(jsonObject.getStr("alarmTime"));
            event.setAlarmType(jsonObject.getStr("alarmType"));
            event.setBridgeId(jsonObject.getLong("bridgeId"));
            event.setBridgeCode(jsonObject.getStr("bridgeCode"));
            event.setDeviceId(jsonObject.getLong("deviceId"));
            event.setDeviceModel(jsonObject.getStr("deviceModel"));
            event.setIgnored(jsonObject.getBool("ignored"));
            event.setHandled(jsonObject.getBool("handled"));
            event.setHandledBy(jsonObject.getStr("handledBy"));
            event.setHandledTime(jsonObject.getStr("handledTime"));
            event.setStatus(jsonObject.getInt("status"));
            event.setAlarmLocation(jsonObject.getStr("alarmLocation"));
            event.setVehicleInfo(jsonObject.getStr("vehicleInfo"));
            event.setAddress(jsonObject.getStr("address"));
            event.setDescription(jsonObject.getStr("description"));
        }
    }

    private void parseBridge(String bridgeResponse) {
        // Fills mBridge from the "data" object. When that object is missing, mBridge stays null
        // and sendContent refuses to continue.
        JSONObject jsonObject= JSONUtil.parseObj(bridgeResponse).getJSONObject("data");

        if(jsonObject!=null){
            mBridge=new Bridge();
            mBridge.setId(jsonObject.getLong("id"));
            mBridge.setName(jsonObject.getStr("name"));
            mBridge.setCode(jsonObject.getStr("code"));
            mBridge.setStatus(jsonObject.getInt("status"));
            mBridge.setHeight(jsonObject.getStr("height"));
            mBridge.setWidth(jsonObject.getStr("width"));
            mBridge.setLength(jsonObject.getStr("length"));
            mBridge.setLongitude(jsonObject.getStr("longitude"));
            mBridge.setLatitude(jsonObject.getStr("latitude"));
            mBridge.setRailway(jsonObject.getStr("railway"));
            mBridge.setXgjCount(jsonObject.getStr("xgjCount"));
            mBridge.setDefence(jsonObject.getBool("defence"));
            mBridge.setStructure(jsonObject.getStr("structure"));
            mBridge.setProvince(jsonObject.getStr("province"));
            mBridge.setCity(jsonObject.getStr("city"));
            mBridge.setDistrict(jsonObject.getStr("district"));
            mBridge.setDescription(jsonObject.getStr("description"));
            mBridge.setCreateTime(jsonObject.getStr("createTime"));
        }
    }

    private void parseDevice(String cameraResponse) {
        // "data" is an array here. Only element 0 is used, and a missing or empty array leaves
        // mDevice null.
        JSONArray jsonArray=JSONUtil.parseObj(cameraResponse).getJSONArray("data");

        if(jsonArray!=null&&!jsonArray.isEmpty()){
            JSONObject jsonObject=jsonArray.getJSONObject(0);

            if(jsonObject!=null){
                mDevice=new Device();
                mDevice.setId(jsonObject.getLong("id"));
                mDevice.setCode(jsonObject.getStr("code"));
                mDevice.setName(jsonObject.getStr("name"));
                mDevice.setDeviceSeq(jsonObject.getStr("deviceSeq"));
                mDevice.setModelId(jsonObject.getInt("modelId"));
                mDevice.setModelName(jsonObject.getStr("modelName"));
                mDevice.setModelName(jsonObject.getStr("modelName"));
                mDevice.setBridgeId(jsonObject.getInt("bridgeId"));
                mDevice.setLocation(jsonObject.getStr("location"));
                mDevice.setPosition(jsonObject.getStr("position"));
            }
        }
    }

    /**
     * Appends to the shared list rather than replacing it, so every call adds entries. Only the
     * Back key clears them.
     */
    private void parseImage(String imageResponse) {
        JSONArray jsonArray=JSONUtil.parseObj(imageResponse).getJSONArray("data");
        List<Long> ids=new ArrayList<>();
        List<Bitmap> bitmaps=new ArrayList<>();
        if(jsonArray!=null){
            for(int i=0;i<jsonArray.size();i++){
                EventImage bean=new EventImage();
                JSONObject jsonObject=jsonArray.getJSONObject(i);
                bean.setId(jsonObject.getLong("id"));
                bean.setName(jsonObject.getStr("name"));
                bean.setUrl(jsonObject.getStr("url"));
                bean.setResolution(jsonObject.getStr("resolution"));
                bean.setTimestamp(jsonObject.getStr("timestamp"));

                mEventImages.add(bean);
            }
        }
    }


    /**
     * Returns a new list on every call, and an empty one when "data" is missing. Ids are strings
     * and are matched with equals in the poll loop.
     */
    private List<EventVideo> parseVideo(String videoResponse) {

        JSONArray jsonArray=JSONUtil.parseObj(videoResponse).getJSONArray("data");
        List<EventVideo> eventVideos=new ArrayList<>();
        if(jsonArray!=null){
            for(int i=0;i<jsonArray.size();i++){
                JSONObject jsonObject=jsonArray.getJSONObject(i);
                EventVideo eventVideo=new EventVideo();
                eventVideo.setId(jsonObject.getStr("id"));
                eventVideo.setName(jsonObject.getStr("name"));
                eventVideo.setUrl(jsonObject.getStr("url"));
                eventVideo.setPoster(jsonObject.getStr("poster"));
                eventVideo.setStartTime(jsonObject.getStr("startTime"));
                eventVideo.setEndTime(jsonObject.getStr("endTime"));
                eventVideo.setType(jsonObject.getStr("type"));
                eventVideo.setPercent(jsonObject.getStr("percent"));
                eventVideo.setMsg(jsonObject.getStr("msg"));
                eventVideos.add(eventVideo);
            }
        }
        return eventVideos;
    }

    /**
     * Date-picker callback that receives the chosen start times.
     */
    @Override
    public void sendContent(List<String> list) {
        // The bridge is loaded only after the event; before then, or when its request failed,
        // there is no bridge to look up or open.
        if(mBridge==null){
            Toast.makeText(EventDetailActivity.this, "网络异常！", Toast.LENGTH_SHORT).show();
            return;
        }
        // Reverses the caller's list in place, so rows are inserted in the opposite order from the
        // one given.
        Collections.reverse(list);
        for( String time:list){
            EventVideo eventVideo=new EventVideo();
            eventVideo.setStartTime(time);
            // Times already stored for this bridge are skipped with a toast, and the history
            // screen still opens.
            insertDb(eventVideo);
        }
        /*
        进入查看视频
         */
        Intent intent=HistoryDetailActivity.newIntent(EventDetailActivity.this,mBridge,mDevice);
        startActivity(intent);
    }

    /**
     * Reads every row for the bridge code and compares each stored time with the new start time.
     * For example, if "T" is already stored and "T" is picked again, a toast shows and nothing is
     * inserted. Otherwise a pending row is added.
     */
    private void insertDb(EventVideo eventVideo) {

        VideoCursorWrapper cursor=VideoDbLab.queryVideos("bridge = ?",new String[]{mBridge.getCode()});
        List<Video> videos=new ArrayList<>();
        try{
            cursor.moveToFirst();
            while (!cursor.isAfterLast()){
                Video video=cursor.getVideo();
                videos.add(video);
                cursor.moveToNext();
            }
        }finally {
            cursor.close();
        }

        for(Video video:videos){
            if(video.getTime().equals(eventVideo.getStartTime())){
                Toast.makeText(EventDetailActivity.this,"该时段已存在视频",Toast.LENGTH_SHORT).show();
                return;
            }
        }
        ContentValues values=new ContentValues();

        values.put("time",eventVideo.getStartTime());
        values.put("bridge",event.getBridgeCode());

        // Both flags start false, which marks the row as not yet fetched.
        values.put("completed",false);
        values.put("downloaded",false);

        mDatabase.insert("videos",null,values);
    }
    /*
    视频holder，一个holder中包含一个视频控件，一个进度条，一个下载图标
     */
    private class VideoHolder extends RecyclerView.ViewHolder{

        /**
         * Views and download state for one row. They are rebound each time the adapter binds this
         * holder.
         */
        private MyJzVideo mJzvdStd;
        private ContentLoadingProgressBar mProgressBar;
        private TextView mTextView;
        private ImageView mDownloadView;



        /**
         * mEventVideo and mFile are set when a download starts, so onSuccess can record which clip
         * was saved and where.
         */
        private DownloadTask mDownloadTask;
        private DownloadBinder mBinder=new DownloadBinder();
        private EventVideo mEventVideo;
        private File mFile;



        /**
         * Reports this holder's download. On success it records the file under the same event code
         * and converted time that bind queries, so the next bind plays the local copy.
         */
        private DownloadListener mListener=new DownloadListener() {
            @Override
            public void onProgress(int progress) {
                mProgressBar.setProgress(progress);
            }

            @Override
            public void onSuccess() {
                ContentValues values=new ContentValues();

                values.put("eventCode",event.getCode());
                values.put("bridge",event.getBridgeCode());
                // Same conversion as bind's query, so the stored key matches the later lookup.
                values.put("time", TimeUtils.timeReverse(mEventVideo.getStartTime()));
                values.put("url",mEventVideo.getUrl());

                values.put("path",mFile.getAbsolutePath());
                values.put("completed",true);
                values.put("downloaded",true);

                mDatabase.insert("videos",null,values);

                Toast.makeText(EventDetailActivity.this,"下载成功",Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailed() {
                Toast.makeText(EventDetailActivity.this,"下载失败",Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onPaused() {
            }

            @Override
            public void onCanceled() {
            }
        };


        /**
         * Views are looked up in bind, not here.
         */
        public VideoHolder(@NonNull View itemView) {
            super(itemView);

        }
        /**
         * Percent states: "100.0" hides the overlay, "0.0" shows the server message, and any other
         * value is parsed as progress, so "42.5" becomes 42.5f. A null percent leaves the overlay
         * alone, and no poll runs.
         */
        public void bind(EventVideo eventVideo){
            mJzvdStd=itemView.findViewById(R.id.item_event_video);
            mProgressBar=itemView.findViewById(R.id.item_event_progress);
            try{
                // Downloads go to Downloads/Sentinel/<bridge code>.
                String directory=Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath()+"/Sentinel/"+event.getBridgeCode();
                // The substring keeps the last slash, so ".../clips/a.mp4" gives "/a.mp4". A null
                // URL gives an empty name.
                String fileName=eventVideo.getUrl()!=null?eventVideo.getUrl().substring(eventVideo.getUrl().lastIndexOf("/")):"";

                if(eventVideo.getPercent()!=null){
                    if(eventVideo.getPercent().equals("100.0")){
                        mJzvdStd.setLinearVisible(View.GONE);
                    }else if(eventVideo.getPercent().equals("0.0")){
                        mJzvdStd.setLinearVisible(View.VISIBLE);
                        mJzvdStd.setText(eventVideo.getMsg());
                    }else {
                        mJzvdStd.setLinearVisible(View.VISIBLE);
                        mJzvdStd.setProgress(Float.parseFloat(eventVideo.getPercent()));
                    }
                }

                // Polls for this row until the clip is ready. Each bind starts one such thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Holds the latest server entry for this clip. If a fresh entry has no
                        // percent, the loop test then fails and polling stops.
                        EventVideo latest=eventVideo;
                        boolean waiting=true;
                        // poll the video list every second until this video is ready or the activity stops
                        while (latest.getPercent()!=null&&mPolling&&waiting){
                            try {
                                Thread.sleep(1000);
                                String videoResponse=videoUrl(mEventId);
                                List<EventVideo> list=parseVideo(videoResponse);
                                for(EventVideo eventVideo:list){
                                    // Only the entry with the same id is used. If that entry has
                                    // no percent, the call below throws, the catch prints it, and
                                    // the next loop test ends the thread.
                                    if(eventVideo.getId().equals(latest.getId())){
                                        latest=eventVideo;
                                        if(eventVideo.getPercent().equals("100.0")){
                                            mJzvdStd.setLinearVisible(View.GONE);
                                            Log.d("BaseActivity", "run: 得到的连接地址："+eventVideo.getUrl());
                                            String url=eventVideo.getUrl();
                                            // Addresses outside the media host are treated as
                                            // relative and get the host prefix.
                                            if(!url.startsWith("http://www.media-host.example")){
                                                url=ConfigFile.HOST_URL+url;
                                            }
                                            // A local copy, whose download icon bind hid, keeps playing.
                                            if(mDownloadView.getVisibility()==View.VISIBLE){
                                                mJzvdStd.setUp(url,null);
                                            }
                                            // Ends the loop after this pass, so a ready clip is
                                            // not polled again.
                                            waiting=false;
                                        }else if(eventVideo.getPercent().equals("0.0")){
                                            mJzvdStd.setText(eventVideo.getMsg());
                                        }else {
                                            // A percent other than "100.0" or "0.0", such as
                                            // "63.0", is parsed and shown as progress.
                                            mJzvdStd.setProgress(Float.parseFloat(eventVideo.getPercent()));
                                        }
                                    }
                                }
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                    }
                }).start();


                // A new download icon is built on each bind and added to the player's bottom bar.
                final ImageView imageView = new ImageView(EventDetailActivity.this);
                final ViewGroup bottomView= mJzvdStd.getBottomView();

                imageView.setImageResource(R.drawable.ic_item_image_download);
                // A rebound row drops the icon of its previous bind.
                bottomView.removeView(mDownloadView);
                mDownloadView=imageView;
                bottomView.addView(imageView);


                // Looks up a local copy saved under this event code and the converted start time.
                // Only the first match is used.
                VideoCursorWrapper cursor = VideoDbLab.queryVideos("eventCode = ? and time = ?", new String[]{event.getCode(), TimeUtils.timeReverse(eventVideo.getStartTime())});

                Video video = null;
                try{
                    cursor.moveToFirst();
                    if(!cursor.isAfterLast()){
                        video=cursor.getVideo();
                    }
                }finally {
                    cursor.close();
                }

                // A local copy plays from its path with the icon hidden. Otherwise the remote URL
                // plays and the icon is shown.
                if(video!=null){
                    mJzvdStd.setUp(video.getPath(),null);
                    mJzvdStd.setPosterImage(video.getPath(),EventDetailActivity.this);
                    imageView.setVisibility(View.GONE);
                }else{
                    mJzvdStd.setUp(eventVideo.getUrl(),null);
                    mJzvdStd.setPosterImage(eventVideo.getUrl(),EventDetailActivity.this);
                    imageView.setVisibility(View.VISIBLE);
                }
                // Refresh and recover both send the clip id to the server through videoRequest.
                mJzvdStd.mRefresh.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        videoRequest(ConfigFile.REFRESH_URL+eventVideo.getId(), "刷新成功");
                    }
                });
                mJzvdStd.mRecover.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        videoRequest(ConfigFile.RECOVER_URL+eventVideo.getId(), "请求成功");
                    }
                });



                // Creates the target folder if needed, starts the download and hides the icon, so
                // this row cannot start the same download again.
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        File root=new File(directory);
                        if(!root.exists()){
                            root.mkdirs();
                        }
                        if(mBinder==null){
                            return;
                        }
                        mBinder.startDownload(eventVideo,directory, fileName);
                        imageView.setVisibility(View.GONE);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        /**
         * Stores the clip and target file in the holder before the task runs, because the
         * listener's onSuccess reads them.
         */
        private class DownloadBinder extends Binder{
            public void startDownload(EventVideo eventVideo,String directory, String fileName) {
                mEventVideo=eventVideo;
                mFile=new File(directory,fileName);
                mDownloadTask=new DownloadTask(mListener,directory,fileName);
                mDownloadTask.execute(eventVideo.getUrl());
                mProgressBar.setVisibility(View.VISIBLE);
                Toast.makeText(EventDetailActivity.this,"开始下载",Toast.LENGTH_SHORT).show();
            }
        }
    }
    /**
     * Each onBindViewHolder call runs bind, which starts a new poll thread for that row.
     */
    private class VideoAdapter extends RecyclerView.Adapter<VideoHolder>{

        List<EventVideo> mEventVideos;
        public VideoAdapter(List<EventVideo> eventVideos) {
            mEventVideos=eventVideos;
        }
        @NonNull
        @Override
        public VideoHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater=LayoutInflater.from(EventDetailActivity.this);
            View view=layoutInflater.inflate(R.layout.item_event_video,parent,false);
            return new VideoHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull VideoHolder holder, int position) {

            holder.bind(mEventVideos.get(position));
        }

        @Override
        public int getItemCount() {
            return mEventVideos.size();
        }
    }

    /**
     * Reads the shared image list, so its count grows as parseImage appends entries.
     */
    private class ImageAdapter extends RecyclerView.Adapter<ImageHolder>{

        public List<EventImage> mEventImages;
        public ImageAdapter(List<EventImage> eventImages) {
            mEventImages=eventImages;
        }
        @NonNull
        @Override
        public ImageHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater=LayoutInflater.from(EventDetailActivity.this);
            View view=layoutInflater.inflate(R.layout.item_event_image,parent,false);
            return new ImageHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ImageHolder holder, int position) {
            // The stored bitmap is scaled by 0.1f before it is shown as a grid thumbnail.
            Bitmap bitmap=BitmapUtil.bitmapScale(mEventImages.get(position).getBitmap(),0.1f);
            holder.bind(bitmap,position);
        }

        @Override
        public int getItemCount() {
            return mEventImages.size();
        }
    }

    /**
     * A click opens the image screen, passing this thumbnail's position in the list.
     */
    private class ImageHolder extends RecyclerView.ViewHolder{

        private ImageView mImageView;

        public ImageHolder(@NonNull View itemView) {
            super(itemView);
            mImageView=itemView.findViewById(R.id.item_event_image);
        }

        public void bind(Bitmap bitmap,int position){
            mImageView.setImageBitmap(bitmap);

            mImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent= EventImageActivity.newIntent(EventDetailActivity.this,position);
                    startActivity(intent);
                }
            });
        }

    }

    /**
     * Asks the video server to refresh or recover a clip, off the main thread. The response is not
     * used; the toast shows once the request has gone through.
     */
    private void videoRequest(final String url, final String done) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The body is read so that the request completes. On an exception no toast
                    // shows; the error is only printed.
                    HttpRequest.get(url)
                            .header("Authorization",mToken)
                            .execute()
                            .body();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(EventDetailActivity.this, done, Toast.LENGTH_SHORT).show();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /*
    传入事件id和状态，更新事件
     */
    private void updateEvent(Long id,Integer status) throws Exception {
        JSONObject jsonObject= new JSONObject();

        jsonObject.put("id",id);
        jsonObject.put("status",status);

        OkHttpClient client=new OkHttpClient();
        RequestBody body=RequestBody.create(MediaType.parse("application/json; charset=utf-8"),jsonObject.toString());
        Request request=new Request.Builder()
                .url(ConfigFile.EVENT_UPDATE_URL)
                .put(body)
                .addHeader("Authorization",mToken)
                .build();
        Response response=client.newCall(request).execute();
        String string=response.body().string();
    }


    private Bitmap getVideoThumb(String path){
        MediaMetadataRetriever retriever=new MediaMetadataRetriever();
        Bitmap bitmap=null;
        if(path!=null){
            retriever.setDataSource(EventDetailActivity.this, Uri.parse(path));

            bitmap=retriever.getFrameAtTime();
        }
        return bitmap;
    }
}
