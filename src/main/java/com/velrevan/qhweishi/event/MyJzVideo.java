/*
 * Wraps a JzvdStd player in an overlay with refresh and recover buttons, a circular progress view
 * and a hint label, all inflated from one layout. setUp, setLinearVisible, setProgress and setText
 * post their work through runOnUiThread, so they can be called from any thread. That only works
 * when the context is an Activity, because otherwise the cast fails. setProgress and setText each
 * show either the progress view or the label and hide the other, so the last call decides which
 * one is visible.
 */
package com.velrevan.qhweishi.event;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.jzvd.JzvdStd;

import com.bumptech.glide.Glide;
import com.velrevan.qhweishi.R;
import com.velrevan.qhweishi.base.CircularProgressView;

/**
 * 功能描述：视频播放类
 */
public class MyJzVideo extends LinearLayout implements View.OnClickListener {
    //上下文
    private Context mContext;
    //存放videoPlayer
    private JzvdStd mJzvdStd;
    //存放recover和refresh
    private LinearLayout mLinearLayout;
    //重新加载
    public TextView mRefresh;
    //恢复
    public TextView mRecover;
    //进度条
    private CircularProgressView mProgress;
    //提示文本
    private TextView mTextView;

    public MyJzVideo(Context context) {
        // Chains to the three-argument constructor, so every way of creating the view inflates the
        // same layout and wires the same click handlers.
        this(context, null);
    }

    public MyJzVideo(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MyJzVideo(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        //将布局加载为view
        View view = LayoutInflater.from(context).inflate(R.layout.my_jz_video, null);
        //获取到播放器
        mJzvdStd = view.findViewById(R.id.my_video);
        mLinearLayout = view.findViewById(R.id.surface_linear);
        mRefresh = view.findViewById(R.id.video_refresh);
        mRecover = view.findViewById(R.id.video_recover);
        mProgress = view.findViewById(R.id.video_progress);
        mTextView = view.findViewById(R.id.video_text);
        //注册点击事件
        mRefresh.setOnClickListener(this);
        mRecover.setOnClickListener(this);
        //将view添加到视图中
        addView(view);
    }

    // 设置播放信息
    public void setUp(final String path, final String title) {
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mJzvdStd.setUp(path, title);
            }
        });
    }

    // 设置重放线性布局是否显示
    public void setLinearVisible(final int visible) {
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mLinearLayout.setVisibility(visible);
            }
        });
    }

    // 设置封面的路径
    public void setPosterImage(String path, Context context) {
        // Loads the poster with the given context, not mContext, into the player's own poster
        // view. Unlike the other setters, it does not post to the main thread.
        Glide.with(context)
                .load(path)
                .into(mJzvdStd.posterImageView);
    }

    // 点击事件
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.video_refresh:
                mProgress.setProgress(10, "10.00%");
                break;
            case R.id.video_recover:
                mLinearLayout.setVisibility(GONE);
            default:
                break;
        }
    }

    //获取到底部视图
    public ViewGroup getBottomView() {
        // Returns the player's own bottom control container rather than a copy, so any change a
        // caller makes to it shows on the live player.
        return mJzvdStd.bottomContainer;
    }

    //设置进度条
    public void setProgress(final float progress) {
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mTextView.setVisibility(GONE);
                mProgress.setVisibility(VISIBLE);
                // The integer part drives the ring and the raw float goes into the label: 42.5f
                // gives progress 42 with the text "42.5%".
                mProgress.setProgress((int) progress, progress + "%");
            }
        });
    }

    //设置提示信息
    public void setText(final String text) {
        ((Activity) mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgress.setVisibility(GONE);
                mTextView.setVisibility(VISIBLE);
                mTextView.setText(text);
            }
        });
    }
}
