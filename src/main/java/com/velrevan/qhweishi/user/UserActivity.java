/*
 * Shows the signed-in user's name, nickname, phone, email and department as labelled text rows
 * under a title bar that also carries the username.
 */
package com.velrevan.qhweishi.user;

import android.graphics.Color;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.velrevan.qhweishi.R;
import com.velrevan.qhweishi.base.BaseActivity;
import com.velrevan.qhweishi.base.BaseTitle;
import com.velrevan.qhweishi.entity.User;
import com.velrevan.qhweishi.entity.lab.UserLab;

/**
 * 当前登录用户的信息
 */
public class UserActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(Color.parseColor("#193062"));
        setContentView(R.layout.activity_user);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        // Unlike the home screen, no login response string is handed to UserLab here; the user's
        // getters are called at once, so it must be non-null.
        User user = UserLab.getUser(this, null);
        BaseTitle baseTitle = findViewById(R.id.user_base_title);
        baseTitle.setTitle("用户信息");
        baseTitle.setUser(user.getUsername());

        ((TextView) findViewById(R.id.user_name)).setText("用户名：" + user.getUsername());
        ((TextView) findViewById(R.id.user_nick_name)).setText("昵称：" + user.getNickName());
        ((TextView) findViewById(R.id.user_phone)).setText("手机号：" + user.getPhone());
        ((TextView) findViewById(R.id.user_email)).setText("邮箱：" + user.getEmail());
        ((TextView) findViewById(R.id.user_dept)).setText("部门：" + user.getDeptName());
    }
}
