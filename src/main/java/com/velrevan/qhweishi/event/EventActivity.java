/*
 * Hosts the alarm list screen. It sets the status bar colour, hides the action bar, fills the
 * title bar with its title and the user's name, and adds one AlarmFragment.
 */
package com.velrevan.qhweishi.event;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;

import com.velrevan.qhweishi.R;
import com.velrevan.qhweishi.alarm.AlarmFragment;
import com.velrevan.qhweishi.base.BaseActivity;
import com.velrevan.qhweishi.base.BaseTitle;
import com.velrevan.qhweishi.entity.lab.UserLab;

/**
 * 事件列表，内容为AlarmFragment
 */
public class EventActivity extends BaseActivity {

    public static Intent newIntent(Context context) {
        return new Intent(context, EventActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(Color.parseColor("#193062"));
        setContentView(R.layout.activity_event);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Hidden so that only the BaseTitle view heads the screen.
            actionBar.hide();
        }

        BaseTitle baseTitle = findViewById(R.id.event_base_title);
        baseTitle.setTitle("事件列表");
        baseTitle.setUser(UserLab.getUser(this, null).getUsername());

        // Only on first creation, since after a restore the fragment manager brings back the
        // AlarmFragment itself and a second add would stack another.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.event_container, new AlarmFragment()).commit();
        }
    }
}
