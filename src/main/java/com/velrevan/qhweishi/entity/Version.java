/*
 * Holds one version-check result: the running version beside the server's newest version, the
 * upgrade and forced-upgrade flags, and the apk's address, size and checksum.
 */
package com.velrevan.qhweishi.entity;

/**
 * The version-check answer (newest version, upgrade flags, apk address) beside the running
 * version.
 */
public class Version {
    private String mCurrentVersion;
    private String mNewVersion;
    /**
     * Boxed flags, null when the answer omits them; if (getForceUpgrade()) then throws, so compare
     * with Boolean.TRUE.equals.
     */
    private Boolean mUpgrade;
    private Boolean mForceUpgrade;
    private String mUpgradeLog;
    private String mApkUrl;
    private Long mApkSize;
    private String mApkMd5;

    public void setCurrentVersion(String currentVersion) {
        mCurrentVersion = currentVersion;
    }

    public String getNewVersion() {
        return mNewVersion;
    }

    public void setNewVersion(String newVersion) {
        mNewVersion = newVersion;
    }

    public void setUpgrade(Boolean upgrade) {
        mUpgrade = upgrade;
    }

    public Boolean getForceUpgrade() {
        return mForceUpgrade;
    }

    public void setForceUpgrade(Boolean forceUpgrade) {
        mForceUpgrade = forceUpgrade;
    }

    public void setUpgradeLog(String upgradeLog) {
        mUpgradeLog = upgradeLog;
    }

    /**
     * Download address of the new apk; null until set.
     */
    public String getApkUrl() {
        return mApkUrl;
    }

    public void setApkUrl(String apkUrl) {
        mApkUrl = apkUrl;
    }

    public void setApkSize(Long apkSize) {
        mApkSize = apkSize;
    }

    public void setApkMd5(String apkMd5) {
        mApkMd5 = apkMd5;
    }
}
