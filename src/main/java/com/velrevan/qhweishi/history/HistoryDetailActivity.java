/*
 * Lists the history-video time slots stored for one bridge, lets the user add new slots through
 * two picker dialogs, and for each row asks the server to prepare the clip, downloads it and opens
 * it for playback. onCreate reads the Bridge and Device from the launching intent and loads the
 * bridge's rows from the "videos" table into mVideoFiles. The adapter is given that same list, so
 * adding to it and then calling notifyDataSetChanged is how rows appear. The pickers call
 * sendContent with time strings, which insertDb writes to the table and puts at the top of the
 * list. Each ProgressHolder polls the server on its own thread until the clip is ready, stores the
 * returned URL, then downloads the file into app storage and marks the row downloaded.
 */
package com.velrevan.qhweishi.history;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Binder;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.hutool.http.HttpUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.velrevan.qhweishi.R;
import com.velrevan.qhweishi.base.BaseActivity;
import com.velrevan.qhweishi.base.BaseTitle;
import com.velrevan.qhweishi.base.VideoCursorWrapper;
import com.velrevan.qhweishi.entity.Bridge;
import com.velrevan.qhweishi.entity.Device;
import com.velrevan.qhweishi.entity.User;
import com.velrevan.qhweishi.entity.Video;
import com.velrevan.qhweishi.entity.lab.UserLab;
import com.velrevan.qhweishi.entity.lab.VideoDbLab;
import com.velrevan.qhweishi.entity.lab.VideoFileLab;
import com.velrevan.qhweishi.utils.TimeUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 历史视频下载页面
 */
public class HistoryDetailActivity extends BaseActivity
        implements HistoryDatePickerFragment.HistoryDateListener {

    /**
     * Extra keys shared by newIntent and onCreate; both sides must use the same key for the Bridge
     * and the Device to come back out of the intent.
     */
    private static final String EXTRA_HISTORY_DETAIL_BRIDGE = "extra_history_detail_bridge";
    private static final String EXTRA_HISTORY_DETAIL_DEVICE = "extra_history_detail_device";
    /**
     * Endpoint each row polls with the dt, t1 and u parameters until the reply's code is "200", at
     * which point its data carries the mp4 address.
     */
    private static final String DOWNLOAD_URL = "http://download.video-server.example/sdupload4.php";
    private static final String TAG = "HistoryDetailActivity";

    private BaseTitle mBaseTitle;
    private User mUser;
    private TextView mBridgeText;
    private TextView mDateStart;
    private TextView mDateLong;
    private TextView mDataText;
    private RecyclerView mRecyclerView;
    private ProgressAdapter mAdapter;

    /**
     * Its code filters the rows loaded in initData, is written into every new row and is shown on
     * screen; onCreate dereferences it, so the intent must carry a Bridge.
     */
    Bridge mBridge;
    /**
     * Its code becomes each new row's uid and the u parameter of every poll. It is null when the
     * bridge has no bound camera, and onCreate then disables both picker buttons.
     */
    private Device mDevice;
    private SQLiteDatabase mDatabase;

    /**
     * The one list behind the adapter: rows loaded from the table keep their cursor order, and
     * rows added later go in at index 0.
     */
    private List<Video> mVideoFiles;


    /**
     * Both objects travel as Serializable extras and are read back with getSerializableExtra in
     * onCreate.
     */
    public static Intent newIntent(Context context,
                                   Bridge bridge,
                                   Device device) {
        Intent intent = new Intent(context, HistoryDetailActivity.class);
        intent.putExtra(EXTRA_HISTORY_DETAIL_BRIDGE, bridge);
        intent.putExtra(EXTRA_HISTORY_DETAIL_DEVICE, device);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setStatusBarColor(Color.parseColor("#193062"));
        setContentView(R.layout.activity_history_detail);

        ActionBar actionBar = getSupportActionBar();
        // The support action bar is hidden; the page title comes from mBaseTitle in the layout
        // instead.
        if (actionBar != null) actionBar.hide();

        mBaseTitle = findViewById(R.id.history_detail_base_title);
        mUser = UserLab.getUser(this, null);

        initTitle();

        mVideoFiles = new ArrayList<>();
        Intent intent = getIntent();
        mBridge = (Bridge) intent.getSerializableExtra(EXTRA_HISTORY_DETAIL_BRIDGE);
        mDevice = (Device) intent.getSerializableExtra(EXTRA_HISTORY_DETAIL_DEVICE);

        mBridgeText = findViewById(R.id.history_detail_bridge_code);
        mDateStart = findViewById(R.id.history_search_start);
        mDateLong = findViewById(R.id.history_search_long);
        mRecyclerView = findViewById(R.id.history_detail_recycler_view);
        mDataText = findViewById(R.id.history_data_text);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter keeps a reference to mVideoFiles itself, so initData and insertDb only need
        // to change the list and notify.
        mAdapter = new ProgressAdapter(mVideoFiles);
        mRecyclerView.setAdapter(mAdapter);

        // Used for the inserts and updates on the "videos" table; the initial load goes through
        // VideoDbLab.queryVideos instead.
        mDatabase = VideoDbLab.getVideoDb(this);
        initData();


        // With both picker buttons disabled, sendContent, which reads the device code, cannot be
        // reached from this page.
        if (mDevice == null) {
            mDateStart.setEnabled(false);
            mDateLong.setEnabled(false);
            Toast.makeText(this, "当前桥涵未绑定摄像头", Toast.LENGTH_SHORT).show();
        }

        mBridgeText.setText(mBridge.getCode());
        // The picker reports back through sendContent, because this activity implements
        // HistoryDatePickerFragment.HistoryDateListener.
        mDateStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fragmentManager = getSupportFragmentManager();
                HistoryDatePickerFragment datePickerFragment = new HistoryDatePickerFragment();
                datePickerFragment.show(fragmentManager, "HistoryDialog");
            }
        });

        // The long picker builds a nine-minute window from a chosen start and reports back through
        // the same sendContent.
        mDateLong.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fragmentManager = getSupportFragmentManager();
                HistoryLongPickerFragment longPickerFragment = new HistoryLongPickerFragment();
                longPickerFragment.show(fragmentManager, "HistoryLongDialog");
            }
        });
    }


    private void initTitle() {
        mBaseTitle.setTitle("历史视频");
        mBaseTitle.setUser(mUser.getUsername());
    }

    /**
     * Appends every row whose bridge column equals the bridge code, in cursor order. The
     * empty-state text is shown only when nothing was found. It is called from onCreate on the
     * main thread, where runOnUiThread runs its task at once.
     */
    private void initData() {
        VideoCursorWrapper cursor = VideoDbLab.queryVideos("bridge = ?",
                new String[]{mBridge.getCode()});
        try {
            // On an empty cursor moveToFirst fails and isAfterLast is already true, so the loop
            // body never runs.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Video video = cursor.getVideo();
                mVideoFiles.add(video);
                cursor.moveToNext();
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mVideoFiles.isEmpty()) mDataText.setVisibility(View.VISIBLE);
                    else mDataText.setVisibility(View.GONE);
                    mAdapter.notifyDataSetChanged();
                }
            });
        } finally {
            // Closing in finally releases the cursor even when reading a row throws.
            cursor.close();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        VideoFileLab.clearVideoFiles();
    }

    /**
     * Times arrive from a picker dialog. The list is reversed in place because insertDb puts each
     * new row at index 0: for [a, b, c] the reversed loop inserts c, then b, then a, so the list
     * reads [a, b, c, …] and the picker's order is kept at the top.
     */
    @Override
    public void sendContent(List<String> list) {
        Collections.reverse(list);
        for (String s : list) {
            Video video = new Video();
            video.setTime(s);
            video.setUid(mDevice.getCode());
            video.setBridge(mBridge.getCode());
            video.setUid(mDevice.getCode());
            // New rows start neither completed nor downloaded, which is the state that makes bind
            // start polling the server for them.
            video.setCompleted(false);
            video.setDownloaded(false);

            // insertDb skips a time this bridge already has, so repeated slots are dropped one by
            // one while the others are still added.
            insertDb(video);
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mDataText.setVisibility(View.GONE);
                mAdapter.notifyDataSetChanged();
            }
        });

    }

    /**
     * A time matching any row already in mVideoFiles, which holds only this bridge's rows, shows a
     * toast and writes nothing. Otherwise the row is inserted into the table with both flags false
     * and then prepended to the list; the caller notifies the adapter.
     */
    private void insertDb(Video video) {
        //防止重复
        for (Video v : mVideoFiles) {
            if (v.getTime().equals(video.getTime())) {
                Toast.makeText(this,
                        "已存在该时间段视频",
                        Toast.LENGTH_SHORT).show();
                return;
            }
        }

        ContentValues values = new ContentValues();
        values.put("time", video.getTime());
        values.put("bridge", video.getBridge());
        values.put("uid", video.getUid());
        values.put("completed", false);
        values.put("downloaded", false);

        mDatabase.insert("videos", null, values);
        mVideoFiles.add(0, video);
    }


    /**
     * Binds each position to the Video at the same index of the activity's list; getItemCount
     * follows that list's size.
     */
    private class ProgressAdapter extends RecyclerView.Adapter<ProgressHolder> {

        private List<Video> mVideos;

        public ProgressAdapter(List<Video> videoFiles) {
            mVideos = videoFiles;
        }

        @NonNull
        @Override
        public ProgressHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(HistoryDetailActivity.this);
            View view = inflater.inflate(R.layout.item_history_detail_progress,
                    parent,
                    false);
            return new ProgressHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ProgressHolder holder, int position) {
            holder.bind(mVideos.get(position));
        }

        @Override
        public int getItemCount() {
            return mVideos.size();
        }
    }

    /**
     * A holder is reused for different videos as rows scroll, so the state in its fields outlives
     * one bind. mVideo is the video shown now, mDownloading is the one a download was started for,
     * and mPoll is the thread allowed to keep polling. directory and fileName hold the most recent
     * download's target.
     */
    class ProgressHolder extends RecyclerView.ViewHolder {

        ContentLoadingProgressBar mProgressBar;
        private TextView mTimeText;

        /**
         * Compared by reference with a poll's or a download's video before either changes this
         * row's views.
         */
        Video mVideo;
        // The video of the running download, which a rebind of the holder leaves as it is.
        private Video mDownloading;
        // The thread polling the bound video; each bind replaces or clears it, so an earlier poll stops.
        private volatile Thread mPoll;
        Button mDownloadButton;
        private Button mStartButton;

        private DownloadTask mDownloadTask;
        /**
         * Set by the download click just before startDownload and read by onSuccess to build the
         * path it stores for the row.
         */
        String directory;
        String fileName;

        /**
         * View changes from these callbacks are posted with runOnUiThread.
         */
        private DownloadListener mListener = new DownloadListener() {

            @Override
            public void onProgress(int progress) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mProgressBar.setProgress(progress);
                    }
                });
            }

            @Override
            public void onSuccess() {
                // The saved file is rebuilt from directory and fileName as they stand when the
                // download finishes.
                final File file = new File(directory, fileName);
                Toast.makeText(HistoryDetailActivity.this,
                        "下载成功",
                        Toast.LENGTH_SHORT).show();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The holder may show another video by now: only its own row is marked.
                        if (mVideo == mDownloading) {
                            mProgressBar.setProgress(100);
                            mDownloadButton.setText("完成");
                        }
                        // The path and downloaded flag are written for mDownloading, keyed on
                        // bridge and time, even when the holder now shows another row. The
                        // in-memory Video is updated too, so the next bind of it lands in the
                        // finished state.
                        ContentValues values = new ContentValues();
                        values.put("path", file.getAbsolutePath());
                        values.put("downloaded", true);
                        mDatabase.update("videos",
                                values,
                                "bridge = ?  and time = ?",
                                new String[]{mDownloading.getBridge(), mDownloading.getTime()});
                        mDownloading.setPath(file.getAbsolutePath());
                        mDownloading.setDownloaded(true);
                    }
                });
            }

            @Override
            public void onFailed() {
                // A failed download only shows a toast; the row's buttons and flags stay as they
                // were.
                Toast.makeText(HistoryDetailActivity.this,
                        "下载失败",
                        Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onPaused() {

            }

            @Override
            public void onCanceled() {

            }
        };


        /**
         * One binder per holder; startDownload is the only way a download starts.
         */
        DownloadBinder mBinder = new DownloadBinder();

        class DownloadBinder extends Binder {
            private DownloadBinder() {
            }

            /**
             * Records the video as mDownloading before the task starts, because onSuccess reads
             * it. Each call makes a new DownloadTask with the URL stored when polling finished.
             */
            public void startDownload(Video video, String directory, String fileName) {
                mDownloading = video;
                mDownloadTask = new DownloadTask(mListener, directory, fileName);
                mDownloadTask.execute(video.getUrl());
                Toast.makeText(HistoryDetailActivity.this,
                        "开始下载",
                        Toast.LENGTH_SHORT).show();
            }
        }

        public ProgressHolder(@NonNull View itemView) {
            super(itemView);
        }

        /**
         * Views are looked up on every bind. The video's flags pick one of three states: neither
         * flag set starts a poll, completed without downloaded offers the download button, and any
         * downloaded video is shown as finished.
         */
        public void bind(final Video video) {
            mProgressBar = itemView.findViewById(R.id.history_detail_progress);
            mTimeText = itemView.findViewById(R.id.progress_time);
            mStartButton = itemView.findViewById(R.id.history_detail_start);
            mDownloadButton = itemView.findViewById(R.id.history_detail_download);
            mVideo = video;
            // Clearing mPoll first means a poll started by an earlier bind fails its mPoll ==
            // Thread.currentThread() check on its next loop and ends.
            mPoll = null;

            //服务器时间 转为 界面显示时间
            mTimeText.setText(TimeUtils.downloadTimeTrans(video.getTime()));

            //视频未获取到URL
            if (!video.getCompleted() && !video.getDownloaded()) {
                // First state: the server has not yet returned a URL, so the bar starts at zero
                // and a background thread polls, because HttpUtil.get blocks.
                mProgressBar.setProgress(0);
                //开启视频加载
                mPoll = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mDownloadButton.setText("视频加载中...");
                                mDownloadButton.setSelected(true);
                                mStartButton.setEnabled(false);
                                mDownloadButton.setEnabled(false);
                            }
                        });

                        // Each poll keeps its answer to itself, apart from other polls of this holder.
                        String code, mp4, r, result;
                        // Variables are local to this run, so two polls of the same holder never
                        // overwrite each other's reply.
                        try {
                            Map<String, Object> paramMap = new HashMap<>();
                            // Request parameters: dt is fixed at 1, t1 is the row's time and u is
                            // the camera code.
                            paramMap.put("dt", 1);
                            paramMap.put("t1", video.getTime());
                            paramMap.put("u", mDevice.getCode());
                            // The first request is made once; the loop below repeats it only while
                            // the code is not "200".
                            result = HttpUtil.get(DOWNLOAD_URL, paramMap);

                            JSONObject jsonMap = JSONUtil.parseObj(result);
                            code = jsonMap.getStr("code");
                            JSONObject jsonData = jsonMap.getJSONObject("data");
                            r = jsonData.getStr("r");      //加载进度
                            mp4 = jsonData.getStr("mp4");  //mp4文件地址

                            // A reply with no code ends the poll with nothing stored.
                            if (code != null) {
                                //如果 code 不为 200 每隔1s请求一次 直到code为200
                                // It stops early when the holder is bound again or the screen is closed.
                                while (!code.equals("200") && mPoll == Thread.currentThread() && !isDestroyed()) {
                                    // Example: the holder is bound to video A and A's poll runs;
                                    // the holder is rebound to B, which sets mPoll to null or to
                                    // B's thread, so A's loop stops after the request in progress.
                                    // Closing the page stops it the same way through isDestroyed.
                                    result = HttpUtil.get(DOWNLOAD_URL, paramMap);
                                    jsonMap = JSONUtil.parseObj(result);
                                    code = jsonMap.getStr("code");
                                    jsonData = jsonMap.getJSONObject("data");
                                    r = jsonData.getStr("r");
                                    mp4 = jsonData.getStr("mp4");

                                    // r must be copied into a final variable for the posted task
                                    // to read it.
                                    final String finalR = r;
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (finalR != null) {
                                                // The progress text is parsed as a double and
                                                // truncated, so "37.5" shows as 37.
                                                mProgressBar.setProgress((int) Double.parseDouble(finalR));
                                            }
                                        }
                                    });

                                    try {
                                        // Waits one second between requests.
                                        Thread.sleep(1000);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                }

                                // The loop may also have ended by a rebind or by closing the page,
                                // so the URL is stored only when the code really is "200".
                                if (code.equals("200")) {
                                    final String finalMp4 = mp4;
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Views change only if the holder still shows this
                                            // video. The URL and completed flag are stored on the
                                            // object and in the table regardless, so a later bind
                                            // of it goes straight to the download-ready state.
                                            if (mVideo == video) {
                                                mProgressBar.setProgress(100);
                                                mStartButton.setEnabled(true);
                                                mDownloadButton.setEnabled(true);
                                                mDownloadButton.setText("下载");
                                            }
                                            video.setUrl(finalMp4);
                                            video.setCompleted(true);
                                            ContentValues values = new ContentValues();
                                            values.put("completed", true);
                                            values.put("url", finalMp4);
                                            mDatabase.update("videos",
                                                    values,
                                                    "bridge = ?  and time = ?",
                                                    new String[]{video.getBridge(), video.getTime()});
                                        }
                                    });
                                }
                            }

                        } catch (Exception e) {
                            // Any failure in the requests or the parsing ends the poll with a
                            // toast, and the row keeps its loading look.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(HistoryDetailActivity.this, "网络异常！", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }

                    }
                });
                mPoll.start();

            }
            else if (video.getCompleted() && !video.getDownloaded()) {
                // Second state: the URL is known but nothing has been downloaded, so both buttons
                // are enabled and the bar is full.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mStartButton.setEnabled(true);
                        mProgressBar.setProgress(100); //视频可点击 进度条显示 100
                        mDownloadButton.setText("下载");
                        mDownloadButton.setEnabled(true);
                    }
                });
            }
            else {
                // Third state: any row already downloaded is shown as finished, with the download
                // button disabled.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mStartButton.setEnabled(true);
                        mProgressBar.setProgress(100);
                        mDownloadButton.setText("完成");
                        mDownloadButton.setEnabled(false);
                    }
                });
            }

            // The listener is set again on every bind, so it always uses the video of the latest
            // bind.
            mDownloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The time is cut at fixed positions: the day is characters 0–9, the
                            // hour 11–12, the minute 14–15 and the second 17–18. It must therefore
                            // be at least 19 characters long, or substring throws
                            // StringIndexOutOfBoundsException.
                            String day = video.getTime().substring(0, 10);
                            String hour = video.getTime().substring(11, 13);
                            String minute = video.getTime().substring(14, 16);
                            String second = video.getTime().substring(17, 19);
                            // 目标文件存储的文件夹路径: one per bridge and second, so no two videos share a file
                            String destFileDir = getExternalFilesDir("Videos").getPath() +
                                    File.separator +
                                    video.getBridge() +
                                    day +
                                    hour +
                                    minute +
                                    second;

                            // The folder is made inside the app's external "Videos" directory. Its
                            // name joins the bridge code, day, hour, minute and second, so each
                            // bridge and second gets its own folder.
                            destFileDir = destFileDir.replace("\\s+", "");
                            File dir = new File(destFileDir);
                            // The folder is created before the download so the task can write the
                            // file into it.
                            if (!dir.exists()) {
                                dir.mkdirs();
                            }
                            // 目标文件存储的文件名
                            String destFileName = day + ".mp4";

                            // Stored in the holder so onSuccess can rebuild the same file when the
                            // task reports success.
                            directory = dir.getAbsolutePath() + File.separator;
                            fileName = destFileName;
                            mBinder.startDownload(video, directory, fileName);
                        }
                    });
                }
            });

            // The player receives mVideo as it is when clicked and plays its local path if one is
            // set, otherwise its URL.
            mStartButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = TestActivity.newIntent(HistoryDetailActivity.this, mVideo);
                    startActivity(intent);
                }
            });

        }

    }
}
