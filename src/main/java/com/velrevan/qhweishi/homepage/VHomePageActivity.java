/*
 * Hosts the signed-in home screen: three fragments in a ViewPager kept in step with a bottom
 * RadioGroup, a bound DownloadService and a background version check. onCreate first hands the
 * login response from its intent to UserLab, then builds the pager and radio row, binds the
 * service and starts the check. The binder captured by mConnection is passed to ForceUpdateDialog
 * when the server demands an upgrade, so the update downloads through the service. onDestroy
 * releases the binding made in onCreate.
 */
package com.velrevan.qhweishi.homepage;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import cn.hutool.http.HttpUtil;

import com.velrevan.qhweishi.BuildConfig;
import com.velrevan.qhweishi.R;
import com.velrevan.qhweishi.alarm.AlarmFragment;
import com.velrevan.qhweishi.base.BaseActivity;
import com.velrevan.qhweishi.base.ConfigFile;
import com.velrevan.qhweishi.entity.Version;
import com.velrevan.qhweishi.entity.lab.UserLab;
import com.velrevan.qhweishi.monitor.MonitorFragment;
import com.velrevan.qhweishi.register.ForceUpdateDialog;
import com.velrevan.qhweishi.utils.download.DownloadService;

import java.util.Arrays;
import java.util.List;

/**
 * Home after password login: dashboard, monitor list and alarm list as pages switched by the
 * bottom radio row. Checks the app version at start.
 */
public class VHomePageActivity extends BaseActivity {
    /**
     * Extra key shared by newIntent, which writes the raw login response, and onCreate, which
     * reads it back.
     */
    private static final String LOGIN_RESPONSE = "login_response";

    private RadioGroup mRadioGroup;
    private ViewPager mViewPager;
    /**
     * Null until the service connects, which happens asynchronously after bindService; the version
     * check reads whatever value it holds when it shows the dialog.
     */
    private DownloadService.DownloadBinder mBinder;

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mBinder = (DownloadService.DownloadBinder) service;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    /**
     * Builds the intent that carries the raw login response string as a single extra.
     */
    public static Intent newIntent(Context context, String response) {
        Intent intent = new Intent(context, VHomePageActivity.class);
        intent.putExtra(LOGIN_RESPONSE, response);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Parsed before super.onCreate, which may already restore fragments that read the user.
        UserLab.getUser(this, getIntent().getStringExtra(LOGIN_RESPONSE));
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(Color.parseColor("#193062"));
        setContentView(R.layout.activity_v_home_page);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        mViewPager = findViewById(R.id.v_home_pager);
        mRadioGroup = findViewById(R.id.v_home_radio);
        // List order fixes the page indices, 0 home, 1 monitor and 2 alarm, and must match the
        // order of the radio buttons in the layout, because both listeners treat a page index and
        // a child index as the same.
        final List<Fragment> fragments = Arrays.asList(new HomepageFragment(), new MonitorFragment(), new AlarmFragment());
        // Hands back the same three instances on every call, so the pager shows exactly these
        // objects.
        mViewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @NonNull
            @Override
            public Fragment getItem(int position) {
                return fragments.get(position);
            }

            @Override
            public int getCount() {
                return fragments.size();
            }
        });
        // A swipe checks the radio button at the same index, which fires the checked listener
        // below; that listener then sets the pager to the page already shown.
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                ((RadioButton) mRadioGroup.getChildAt(position)).setChecked(true);
            }
        });
        // Child index and page index are the same.
        mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Walks every child: the checked button turns blue and the rest gray, and its
                // index becomes the pager page, e.g. checking the third button shows AlarmFragment
                // at index 2.
                for (int i = 0; i < group.getChildCount(); i++) {
                    RadioButton button = (RadioButton) group.getChildAt(i);
                    button.setTextColor(button.getId() == checkedId ? Color.parseColor("#3894FF") : Color.GRAY);
                    if (button.getId() == checkedId) {
                        mViewPager.setCurrentItem(i);
                    }
                }
            }
        });
        // Checking the home button here runs the listener once, so the first colors are set and
        // page 0 is shown before any touch.
        mRadioGroup.check(R.id.v_home_radio_homepage);

        // BIND_AUTO_CREATE creates the service if it is not running; the binder arrives later
        // through mConnection.
        bindService(new Intent(this, DownloadService.class), mConnection, BIND_AUTO_CREATE);
        checkVersion();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the bindService in onCreate.
        unbindService(mConnection);
    }

    /**
     * Asks the version server off the main thread; a forced upgrade to another version shows
     * ForceUpdateDialog with the download service's binder.
     */
    private void checkVersion() {
        // The HTTP call blocks, so it runs on its own thread, and the dialog is shown back on the
        // UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final Version version = UserLab.getVersion(BuildConfig.VERSION_NAME, HttpUtil.get(ConfigFile.VERSION_CHECK_URL));
                    // Boolean.TRUE.equals treats a missing flag as false; a forced upgrade to the
                    // version already installed shows nothing.
                    if (Boolean.TRUE.equals(version.getForceUpgrade()) && !BuildConfig.VERSION_NAME.equals(version.getNewVersion())) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                new ForceUpdateDialog(version, mBinder).show(getSupportFragmentManager(), "update");
                            }
                        });
                    }
                } catch (Exception e) {
                    // Any failure, network or parsing, is only logged and the home screen carries
                    // on without a check.
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
