package com.velrevan.qhweishi.base;

import android.app.Application;

import com.velrevan.qhweishi.entity.lab.HiManageLab;

/**
 * The app's start: sets every endpoint and creates the camera SDK before any screen runs.
 */
public class SentinelApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        ConfigFile.initConfig();
        HiManageLab.getHiManageLib();
    }
}
