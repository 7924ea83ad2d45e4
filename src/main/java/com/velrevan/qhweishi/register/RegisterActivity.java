/*
 * Hosts the login screen under a custom BaseTitle bar, swapping between RegisterAccountFragment
 * (password) and RegisterCodeFragment (code) in register_container. FLAG records which one is
 * showing: 0 for password, 1 for code. A tab click restyles both tabs every time, but replaces the
 * fragment only when it switches to the other mode.
 */
package com.velrevan.qhweishi.register;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.velrevan.qhweishi.R;
import com.velrevan.qhweishi.base.BaseTitle;

/**
 * 登录界面的活动，主体为两个碎片（验证码显示和密码登录显示）
 */

public class RegisterActivity extends AppCompatActivity {
    private static final String TAG = "RegisterActivity";

    //两种登录方式的切换按钮
    private TextView mAccountText, mCodeText;
    //标题栏控件
    private BaseTitle mBaseTitle;
    //判断当前选中的为哪种登录方式
    private int FLAG;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //设置状态栏颜色
        getWindow().setStatusBarColor(Color.parseColor("#1240BB"));

        //设置布局
        setContentView(R.layout.activity_register);
        //不显示应用原标题栏
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null){
            // The built-in action bar is hidden because BaseTitle serves as the title bar.
            actionBar.hide();
        }

        //找到标题栏
        mBaseTitle = findViewById(R.id.register_base_title);
        initTitle();

        //找到密码登录的按钮和验证码登录的按钮
        mAccountText = findViewById(R.id.register_tx_account);
        mCodeText = findViewById(R.id.register_tx_code);

        //替换碎片，当前默认登录方式为密码
        replaceFragment(RegisterAccountFragment.newInstance());

        //点击切换为密码登录方式
        mAccountText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCodeText.setTextColor(Color.BLACK);
                mCodeText.setBackground(null);
                mAccountText.setTextColor(Color.parseColor("#195ED7"));
                mAccountText.setBackgroundResource(R.drawable.register_text_background);
                // Tapping the tab that is already active keeps the current fragment, so text
                // already typed stays.
                if (FLAG == 1){
                    replaceFragment(RegisterAccountFragment.newInstance());
                    FLAG = 0;
                }
            }
        });

        //点击切换为验证码登录方式
        mCodeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAccountText.setTextColor(Color.BLACK);
                mAccountText.setBackground(null);
                mCodeText.setTextColor(Color.parseColor("#195ED7"));
                mCodeText.setBackgroundResource(R.drawable.register_text_background);
                if (FLAG == 0){
                    replaceFragment(RegisterCodeFragment.newInstance());
                    FLAG = 1;
                }
            }
        });

    }

    //初始化标题栏
    private void initTitle() {
        mBaseTitle.setBackground("#1240BB");
        mBaseTitle.setTitle("桥梁卫士");
        mBaseTitle.hideUser();
    }

    private void replaceFragment(Fragment fragment){
        // commit() runs the transaction later on the main thread. Nothing is added to the back
        // stack, so Back leaves the activity instead of returning to the other tab.
        getSupportFragmentManager().beginTransaction().replace(R.id.register_container, fragment).commit();
    }
}
