/*
 * Shows one bridge in four swipeable pages (live view, details, events and sensors) under a row of
 * radio buttons that stays in step with the pager. The bridge comes from the static
 * MonitorFragment.sBridge field, so that field must be set before this activity starts. Fragments
 * and buttons are added in the same order, so a page change checks the button at that index and a
 * checked button moves the pager to its own index.
 */
package com.velrevan.qhweishi.monitor;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.velrevan.qhweishi.R;
import com.velrevan.qhweishi.base.BaseActivity;
import com.velrevan.qhweishi.bridge.CameraFragment;
import com.velrevan.qhweishi.entity.Bridge;
import com.velrevan.qhweishi.entity.Device;

import java.util.ArrayList;
import java.util.List;

public class MonitorDetailActivity extends BaseActivity {
    private RadioGroup mRadioGroup;
    private ViewPager mViewPager;
    /**
     * Extra key for the position passed through newIntent.
     */
    private static final String BRIDGE_POS="monitor_bridge_pos";
    private FragmentPagerAdapter mFragmentPagerAdapter;
    private List<Fragment> mFragments;
    private Bridge mBridge;
    private int mPos;
    private List<Device> mDevices;
    private List<Device> mCameras;
    /**
     * Builds the intent that opens this screen with the given position.
     */
    public static Intent newIntent(Context context,int pos){
        Intent intent = new Intent(context,MonitorDetailActivity.class);
        intent.putExtra(BRIDGE_POS,pos);
        return intent;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_monitor_detail);

        initData();
        initView();
    }

    private void initData() {
        // Falls back to -1 when the intent carries no position.
        mPos=getIntent().getIntExtra(BRIDGE_POS,-1);
        // Reads the bridge shared through a static field, not through the intent; its device list
        // feeds the camera and sensor pages.
        mBridge = MonitorFragment.sBridge;
        mDevices=mBridge.getDevices();
        mCameras=new ArrayList<>();
        for (Device d:mDevices
             ) {
            if(d.getModelId()==73){
                mCameras.add(d);
            }
        }
    }

    private void initView() {
        mViewPager=findViewById(R.id.monitor_fragment_container);
        mRadioGroup=findViewById(R.id.monitor_radio_group);
        mFragments=new ArrayList<>();
        // A width of 0 with weight 1 gives each of the four buttons an equal share of the row.
        RadioGroup.LayoutParams params=new RadioGroup.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT,1.0f);
        // Page order must match the order in which the buttons are added below, since both
        // listeners map index to index.
        mFragments.add(new CameraFragment(mDevices));
        mFragments.add(new MonitorDetailFragment(mBridge));
        mFragments.add(new MonitorEventFragment(mBridge));
        mFragments.add(new MonitorSensorFragment(mDevices));
        // Inflated with no parent, so the layout params are set by hand on each button.
        RadioButton camera = (RadioButton) getLayoutInflater().inflate(R.layout.radio_monitor_camera, null);
        camera.setLayoutParams(params);
        camera.setText("直播");
        // The first button starts checked to match page 0; the checked listener is not attached
        // yet, so this does not move the pager.
        camera.setChecked(true);
        RadioButton detail = (RadioButton) getLayoutInflater().inflate(R.layout.radio_monitor_detail, null);
        detail.setLayoutParams(params);
        detail.setText("详情");
        RadioButton event= (RadioButton) getLayoutInflater().inflate(R.layout.radio_monitor_event, null);
        event.setLayoutParams(params);
        event.setText("事件");
        RadioButton sensor = (RadioButton) getLayoutInflater().inflate(R.layout.radio_monitor_sensor, null);
        sensor.setLayoutParams(params);
        sensor.setText("传感");

        mRadioGroup.addView(camera);
        mRadioGroup.addView(detail);
        mRadioGroup.addView(event);
        mRadioGroup.addView(sensor);
        // The adapter returns the prebuilt fragments by position.
        mFragmentPagerAdapter=new MyFragmentPagerAdapter(getSupportFragmentManager(),mFragments);
        mViewPager.setAdapter(mFragmentPagerAdapter);
        mViewPager.addOnPageChangeListener(mOnPageChangeListener);
        mRadioGroup.setOnCheckedChangeListener(mOnCheckedChangeListener);

    }

    private ViewPager.OnPageChangeListener mOnPageChangeListener=new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // The child at the page's index is that page's button, and checking it fires the
            // checked listener, which asks the pager for the page it already shows.
            RadioButton radioButton= (RadioButton) mRadioGroup.getChildAt(position);
            radioButton.setChecked(true);
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };
    private RadioGroup.OnCheckedChangeListener mOnCheckedChangeListener=new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // Finds the index of the checked button by matching ids and moves the pager to that
            // index.
            for (int i = 0; i < group.getChildCount(); i++) {
                if (group.getChildAt(i).getId() == checkedId) {
                    mViewPager.setCurrentItem(i);
                    return;
                }
            }
        }
    };

    /**
     * Serves a fixed list of fragments, so its count and order never change after creation.
     */
    private class MyFragmentPagerAdapter extends FragmentPagerAdapter {
        private List<Fragment> mList;
        public MyFragmentPagerAdapter(@NonNull FragmentManager fm,List<Fragment> list) {
            super(fm);
            this.mList=list;
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            return mList.get(position);
        }

        @Override
        public int getCount() {
            return mList.size();
        }
    }

}
