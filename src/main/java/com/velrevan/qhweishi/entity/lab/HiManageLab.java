/*
 * Keeps a static registry of camera entries, each pairing a device code with a connected HiCamera,
 * plus one lazily created HiManageLib. registerCameras fills the registry from parsed device
 * groups, and getInstance looks an entry up by code. clearInstance drops the whole registry, so
 * the next registerCameras call creates and connects the cameras again.
 */
package com.velrevan.qhweishi.entity.lab;

import android.content.Context;

import com.hichip.control.HiCamera;
import com.hichip.sdk.HiManageLib;
import com.velrevan.qhweishi.entity.Device;

import java.util.ArrayList;
import java.util.List;

public class HiManageLab {
    // HiChip 总SDK
    private static HiManageLib sHiManageLib;
    // 实例集合
    private static List<HiManageLab> sHiManageLabs;
    // 实例标识
    private String mCode;
    // Hi摄像机
    private HiCamera mHiCamera;

    public static HiManageLib getHiManageLib() {
        if (sHiManageLib == null) {
            sHiManageLib = new HiManageLib();
        }
        return sHiManageLib;
    }

    public static List<HiManageLab> getHiManageLabs() {
        if (sHiManageLabs == null) {
            sHiManageLabs = new ArrayList<>();
        }
        return sHiManageLabs;
    }

    /**
     * Registers and connects a HiCamera for each camera (model 73) in the device lists, one list
     * per bridge. Runs only while the registry is empty, so the cameras are connected once.
     */
    public static void registerCameras(Context context, List<List<Device>> deviceList) {
        // Going through getHiManageLabs creates the registry if needed, so this also runs after
        // clearInstance.
        List<HiManageLab> hiManageLabs = getHiManageLabs();
        if (hiManageLabs.isEmpty()){
            for (List<Device> devices : deviceList){
                for (Device device : devices){
                    if (device.getModelId().equals(73)){
                        HiManageLab hiManageLab = new HiManageLab();
                        String code = device.getCode();
                        hiManageLab.setCode(code);
                        HiCamera hiCamera = new HiCamera(context,code,"admin","CAMERA_PASSWORD");
                        hiManageLab.setHiCamera(hiCamera);
                        // connect() is called as each camera is created and before it is added, so
                        // every registered entry has already been asked to connect.
                        hiCamera.connect();
                        hiManageLabs.add(hiManageLab);
                    }
                }
            }
        }
    }

    /**
     * Reads sHiManageLabs directly, so the registry must exist, meaning getHiManageLabs or
     * registerCameras has run since the last clearInstance. Returns the first entry whose code
     * equals the argument, or null if none matches.
     */
    public static HiManageLab getInstance(String code) {
        for (int i = 0; i < sHiManageLabs.size(); i++) {
            if (sHiManageLabs.get(i).getCode().equals(code)) {
                return sHiManageLabs.get(i);
            }
        }
        return null;
    }

    public static void clearInstance() {
        sHiManageLabs = null;
    }

    public String getCode() {
        return mCode;
    }

    public void setCode(String code) {
        mCode = code;
    }

    public HiCamera getHiCamera() {
        return mHiCamera;
    }

    public void setHiCamera(HiCamera hiCamera) {
        mHiCamera = hiCamera;
    }
}
