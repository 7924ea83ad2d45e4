// Stand-in for Xiaomi push's Logger: keeps the app's logger for the push stand-in's messages (android Log until one is set).
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.util.Log;

import com.xiaomi.channel.commonutils.logger.LoggerInterface;

public class Logger {
    private static LoggerInterface sLogger;

    public static void setLogger(Context context, LoggerInterface logger) {
        sLogger = logger;
    }

    static void log(String content) {
        if (sLogger != null) sLogger.log(content);
        else Log.d("MiPush", content);
    }
}
