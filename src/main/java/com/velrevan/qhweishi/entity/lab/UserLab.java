package com.velrevan.qhweishi.entity.lab;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.velrevan.qhweishi.entity.User;
import com.velrevan.qhweishi.entity.Version;

public class UserLab {
    private static User user;
    private static Version version;

    public static void clearUser() {
        user = null;
    }

    /**
     * Builds the user only on the first call. Later calls return the cached user, ignoring the
     * message, until clearUser. The user data is expected nested twice,
     * {"user":{"user":{...}},"token":...}.
     */
    public static User getUser(final Activity activity, String userMessage) {
        try {
            if (user == null) {
                user = new User();
                JSONObject object = JSONUtil.parseObj(userMessage);

                JSONObject userObject = object.getJSONObject("user");
                // A missing outer "user" throws here. The catch below returns the empty User
                // without keeping it, so a later call parses again.
                userObject = userObject.getJSONObject("user");
                if (userObject != null) {
                    user.setCreateBy(userObject.getStr("createBy"));
                    user.setUpdateBy(userObject.getStr("updateBy"));
                    user.setCreateTime(userObject.getStr("createTime"));
                    user.setUpdateTime(userObject.getStr("updateTime"));
                    user.setId(userObject.getStr("id"));

                    JSONObject subObject = userObject.getJSONObject("dept");
                    if (subObject != null) {
                        user.setDeptId(subObject.getStr("id"));
                        user.setDeptName(subObject.getStr("name"));
                    }
                    // The dept id is stored twice: from dept.id above and from the top-level
                    // deptId here, through separate setters.
                    user.setDeptid(userObject.getStr("deptId"));
                    user.setUsername(userObject.getStr("username"));
                    user.setNickName(userObject.getStr("nickName"));
                    user.setEmail(userObject.getStr("email"));
                    user.setPhone(userObject.getStr("phone"));
                    user.setGender(userObject.getStr("gender"));
                    user.setAvatarName(userObject.getStr("avatarName"));
                    user.setAvatarPath(userObject.getStr("avatarPath"));
                    user.setEnabled(userObject.getStr("enabled"));
                    user.setPwdResetTime(userObject.getStr("pwdResetTime"));
                    // The token sits at the top level of the message, beside "user", not inside
                    // it.
                    user.setToken(object.getStr("token"));

                    // The token is saved to the private "account" preferences. apply writes
                    // asynchronously, so the call does not block.
                    SharedPreferences preferences = activity.getSharedPreferences("account", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("token", object.getStr("token"));
                    editor.apply();
                }
            }
        } catch (Exception e) {
            // Failures are only printed. The returned user may be empty or partly filled, and is
            // not kept.
            e.printStackTrace();
            User failed = user;
            user = null;
            return failed;
        }
        return user;
    }

    /**
     * Same caching as getUser, but here the user object sits one level deep and the token comes
     * from the caller rather than the message. The token is not saved to preferences, and with no
     * try/catch, parse errors reach the caller, before any user is kept.
     */
    public static User getTokenUser(final Activity activity, String userMessage, String token) {
        if (user == null) {
            JSONObject object = JSONUtil.parseObj(userMessage);
            user = new User();

            JSONObject userObject = object.getJSONObject("user");
            if (userObject != null) {
                user.setCreateBy(userObject.getStr("createBy"));
                user.setUpdateBy(userObject.getStr("updateBy"));
                user.setCreateTime(userObject.getStr("createTime"));
                user.setUpdateTime(userObject.getStr("updateTime"));
                user.setId(userObject.getStr("id"));

                JSONObject subObject = userObject.getJSONObject("roles");
                if (subObject != null) {
                    user.setRolesId(subObject.getStr("id"));
                    user.setRolesName(subObject.getStr("name"));
                    user.setRolesLevel(subObject.getStr("level"));
                    user.setDateScope(subObject.getStr("dataScope"));
                }

                subObject = userObject.getJSONObject("jobs");
                if (subObject != null) {
                    user.setJobsId(subObject.getStr("id"));
                    user.setJobsName(subObject.getStr("name"));
                }

                subObject = userObject.getJSONObject("dept");
                if (subObject != null) {
                    user.setDeptId(subObject.getStr("id"));
                    user.setDeptName(subObject.getStr("name"));
                }
                user.setDeptid(userObject.getStr("deptId"));
                user.setUsername(userObject.getStr("username"));
                user.setNickName(userObject.getStr("nickName"));
                user.setEmail(userObject.getStr("email"));
                user.setPhone(userObject.getStr("phone"));
                user.setGender(userObject.getStr("gender"));
                user.setAvatarName(userObject.getStr("avatarName"));
                user.setAvatarPath(userObject.getStr("avatarPath"));
                user.setEnabled(userObject.getStr("enabled"));
                user.setPwdResetTime(userObject.getStr("pwdResetTime"));
                user.setToken(token);
            }
        }
        return user;
    }

    /**
     * Parses only on the first call. Later calls only update currentVersion, and only when it is
     * non-null. A message without "data" throws on the getStr call below, and no Version is
     * kept, so a later call parses again.
     */
    public static Version getVersion(String currentVersion, String message) {
        if (version == null) {
            Version parsed = new Version();
            JSONObject object = JSONUtil.parseObj(message);

            object = object.getJSONObject("data");
            parsed.setNewVersion(object.getStr("appVersion"));
            parsed.setUpgrade(object.getBool("upgrade"));
            parsed.setForceUpgrade(object.getBool("forceUpgrade"));
            parsed.setUpgradeLog(object.getStr("upgradeLog"));
            parsed.setApkUrl(object.getStr("apkUrl"));
            parsed.setApkSize(object.getLong("apkSize"));
            parsed.setApkMd5(object.getStr("apkMd5"));
            version = parsed;
        }
        if (currentVersion != null) {
            version.setCurrentVersion(currentVersion);
        }
        return version;
    }
}
