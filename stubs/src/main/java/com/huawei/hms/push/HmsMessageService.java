// Stand-in for Huawei HMS's HmsMessageService: the push message service base; with no push service on this
// machine nothing delivers messages, so it only runs as a plain, unbound service.
package com.huawei.hms.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class HmsMessageService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
