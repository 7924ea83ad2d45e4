// Stand-in for Xiaomi push's MiPushClient: no push service on this machine, so registration is only logged.
package com.xiaomi.mipush.sdk;

import android.content.Context;

public class MiPushClient {
    public static void registerPush(Context context, String appId, String appKey) {
        Logger.log("registerPush " + context.getPackageName() + " app " + appId + ": no push service on this device");
    }
}
