/*
 * Holds the logged-in user with every field as a String, filled by UserLab from the login or
 * user-info answer. Apart from the setters, getters exist only for username, nickname, email,
 * phone, department name and token, so those are the only values other code can read.
 */
package com.velrevan.qhweishi.entity;

/**
 * The logged-in user as UserLab parses it from the login or user-info answer. Every value is kept
 * as text.
 */
public class User {
    /**
     * Text even for a numeric id, so comparisons must use string equality, not numeric order.
     */
    private String mId;
    private String mUsername;
    private String mNickName;
    private String mEmail;
    private String mPhone;
    private String mGender;
    private String mAvatarName;
    private String mAvatarPath;
    private String mEnabled;
    private String mPwdResetTime;
    private String mCreateBy;
    private String mUpdateBy;
    private String mCreateTime;
    private String mUpdateTime;
    /**
     * mDeptId comes from the nested dept object, mDeptid from the top-level deptId field.
     */
    private String mDeptId;
    private String mDeptid;
    private String mDeptName;
    private String mRolesId;
    private String mRolesName;
    private String mRolesLevel;
    private String mDateScope;
    private String mJobsId;
    private String mJobsName;
    /**
     * Null until setToken runs; getToken returns it as stored, with no check.
     */
    private String mToken;

    public void setId(String id) {
        mId = id;
    }

    /**
     * The title bars of DeviceActivity and EventActivity show this value.
     */
    public String getUsername() {
        return mUsername;
    }

    public void setUsername(String username) {
        mUsername = username;
    }

    public String getNickName() {
        return mNickName;
    }

    public void setNickName(String nickName) {
        mNickName = nickName;
    }

    public String getEmail() {
        return mEmail;
    }

    public void setEmail(String email) {
        mEmail = email;
    }

    public String getPhone() {
        return mPhone;
    }

    public void setPhone(String phone) {
        mPhone = phone;
    }

    public void setGender(String gender) {
        mGender = gender;
    }

    public void setAvatarName(String avatarName) {
        mAvatarName = avatarName;
    }

    public void setAvatarPath(String avatarPath) {
        mAvatarPath = avatarPath;
    }

    public void setEnabled(String enabled) {
        mEnabled = enabled;
    }

    public void setPwdResetTime(String pwdResetTime) {
        mPwdResetTime = pwdResetTime;
    }

    public void setCreateBy(String createBy) {
        mCreateBy = createBy;
    }

    public void setUpdateBy(String updateBy) {
        mUpdateBy = updateBy;
    }

    public void setCreateTime(String createTime) {
        mCreateTime = createTime;
    }

    public void setUpdateTime(String updateTime) {
        mUpdateTime = updateTime;
    }

    public void setDeptId(String deptId) {
        mDeptId = deptId;
    }

    public void setDeptid(String deptid) {
        mDeptid = deptid;
    }

    /**
     * Department name, stored apart from both department ids; setting an id does not fill it.
     */
    public String getDeptName() {
        return mDeptName;
    }

    public void setDeptName(String deptName) {
        mDeptName = deptName;
    }

    public void setRolesId(String rolesId) {
        mRolesId = rolesId;
    }

    public void setRolesName(String rolesName) {
        mRolesName = rolesName;
    }

    public void setRolesLevel(String rolesLevel) {
        mRolesLevel = rolesLevel;
    }

    public void setDateScope(String dateScope) {
        mDateScope = dateScope;
    }

    public void setJobsId(String jobsId) {
        mJobsId = jobsId;
    }

    public void setJobsName(String jobsName) {
        mJobsName = jobsName;
    }

    public String getToken() {
        return mToken;
    }

    public void setToken(String token) {
        mToken = token;
    }
}
