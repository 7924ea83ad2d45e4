/*
 * Full-screen player for one Video passed in the intent: it plays the downloaded file when a path
 * is stored, otherwise the server URL.
 */
package com.velrevan.qhweishi.history;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import cn.jzvd.JzvdStd;

import com.velrevan.qhweishi.R;
import com.velrevan.qhweishi.entity.Video;

public class TestActivity extends AppCompatActivity  {

    private static final String EXTRA_HISTORY_VIDEO = "extra_history_extra";

    private Video mVideo;
    private JzvdStd mJzvdStd;

    public static Intent newIntent(Context context, Video video){
        Intent intent = new Intent(context, TestActivity.class);
        intent.putExtra(EXTRA_HISTORY_VIDEO,video);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getSupportActionBar is dereferenced directly, so the activity's theme must provide an
        // action bar.
        getSupportActionBar().hide();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_test);

        // The Video arrives as a Serializable extra under the key that newIntent used.
        mVideo = (Video) getIntent().getSerializableExtra(EXTRA_HISTORY_VIDEO);

        mJzvdStd = findViewById(R.id.history_video);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            // The local path wins over the URL, so a clip that has been downloaded plays from
            // storage instead of the network.
            if (mVideo.getPath() != null) {
            mJzvdStd.setUp(mVideo.getPath(), null);
                } else if (mVideo.getUrl()!= null) {
            mJzvdStd.setUp(mVideo.getUrl(), null);
                }
            mJzvdStd.startVideo();
            }
        });

    }

}
