package com.velrevan.qhweishi.entity.lab;

import com.hichip.control.HiCamera;
import com.hichip.sdk.HiManageLib;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds one shared HiManageLib and a registry of instances, each pairing a code with a HiCamera.
 */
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
     * Linear search that returns the first entry whose code matches, or null. getHiManageLabs must
     * have run first, because the list is read directly and is null before that and after
     * clearInstance. An entry with a null code makes equals throw.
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
