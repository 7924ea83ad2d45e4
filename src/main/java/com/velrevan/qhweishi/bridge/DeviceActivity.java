/*
 * Shows one device chosen by its place in the bridge and device lists that BridgeActivity cached.
 * newIntent packs a group position and a child position as extras. onCreate reads them back and
 * takes the bridge at the group position and the device at the child position inside that group.
 * It then puts the device code and the user's name into the title bar and adds one fragment picked
 * by the device's model id.
 */
package com.velrevan.qhweishi.bridge;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import com.velrevan.qhweishi.R;
import com.velrevan.qhweishi.base.BaseActivity;
import com.velrevan.qhweishi.base.BaseTitle;
import com.velrevan.qhweishi.entity.Bridge;
import com.velrevan.qhweishi.entity.Device;
import com.velrevan.qhweishi.entity.lab.BridgeLab;
import com.velrevan.qhweishi.entity.lab.DeviceLab;
import com.velrevan.qhweishi.entity.lab.UserLab;

/**
 * One device of the lists BridgeActivity loaded: live view for a camera, battery charts for a
 * battery, sensor charts for the others.
 */
public class DeviceActivity extends BaseActivity {
    /**
     * Extra keys shared by newIntent and onCreate; both positions default to 0 when an extra is
     * missing.
     */
    private static final String GROUP_POSITION = "device_group_position";
    private static final String CHILD_POSITION = "device_child_position";

    public static Intent newIntent(Context context, int groupPosition, int childPosition) {
        Intent intent = new Intent(context, DeviceActivity.class);
        intent.putExtra(GROUP_POSITION, groupPosition);
        intent.putExtra(CHILD_POSITION, childPosition);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(Color.parseColor("#193062"));
        setContentView(R.layout.activity_device);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        // The lists are the ones BridgeActivity cached and reordered; the argument is ignored then.
        int groupPosition = getIntent().getIntExtra(GROUP_POSITION, 0);
        // The group position indexes the bridge list and the outer device list alike, so both
        // lists must keep the same order; a position past either list's end throws
        // IndexOutOfBoundsException.
        Bridge bridge = BridgeLab.getBridgeList(null).get(groupPosition);
        Device device = DeviceLab.getDeviceList(null).get(groupPosition).get(getIntent().getIntExtra(CHILD_POSITION, 0));

        BaseTitle baseTitle = findViewById(R.id.device_base_title);
        baseTitle.setTitle(device.getCode());
        baseTitle.setUser(UserLab.getUser(this, null).getUsername());

        // Only on first creation: after a restore the fragment manager already holds the fragment,
        // and adding again would stack a second one on it.
        if (savedInstanceState == null) {
            Fragment fragment;
            Integer model = device.getModelId();
            // A null model id takes the sensor branch, as does any id other than 73 or 74.
            if (model != null && model == 73) {
                fragment = FullScreenFragment.newInstance(device.getCode());
            } else if (model != null && model == 74) {
                fragment = BatteryFragment.newInstance(bridge, device);
            } else {
                fragment = SensorFragment.newInstance(bridge, device);
            }
            getSupportFragmentManager().beginTransaction().add(R.id.device_container, fragment).commit();
        }
    }
}
