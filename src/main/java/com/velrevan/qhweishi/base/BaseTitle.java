/*
 * Compound title bar that inflates the base_title layout into itself, paints a fixed background
 * colour and makes the back icon close the hosting screen. Callers then fill or hide its parts
 * through the public setters, which only change the child views found in the constructor.
 */
package com.velrevan.qhweishi.base;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velrevan.qhweishi.R;

public class BaseTitle extends LinearLayout {

    private ImageView mBackImage;
    private TextView mTitleText;
    private TextView mUserShow;
    private TextView mUserText;

    public BaseTitle(Context context) {
        this(context, null);
    }

    public BaseTitle(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * 初始化界面
     * @param context 上下文
     * @param attrs 配置属性
     */
    public BaseTitle(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // 加载布局文件
        LayoutInflater.from(context).inflate(R.layout.base_title, this);

        // Applied after inflation as the default; setBackground(String) can replace it at any time
        // afterwards.
        setBackgroundColor(Color.parseColor("#193062"));

        mBackImage = findViewById(R.id.base_back);
        mTitleText = findViewById(R.id.base_title);
        mUserShow = findViewById(R.id.base_user_test);
        mUserText = findViewById(R.id.base_user);

        // The cast requires the view to be built with an Activity context; with any other Context
        // the click throws ClassCastException.
        mBackImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Activity) getContext()).finish();
            }
        });
    }

    public void hideImage() {
        mBackImage.setVisibility(GONE);
    }

    /**
     * Hides only the base_user_test view; the text set through setUser stays visible.
     */
    public void hideUser() {
        mUserShow.setVisibility(GONE);
    }

    /**
     * 设置界面标题
     * @param title 标题
     */
    public void setTitle(String title) {
        mTitleText.setText(title);
    }

    /**
     * 设置用户信息
     *
     * @param user 用户
     */
    public void setUser(String user) {
        mUserText.setText(user);
    }

    /**
     * 设置背景颜色
     * @param color 背景颜色
     */
    public void setBackground(String color) {
        // Color.parseColor accepts forms such as #RRGGBB or #AARRGGBB and throws
        // IllegalArgumentException on a string it cannot parse.
        setBackgroundColor(Color.parseColor(color));
    }
}
