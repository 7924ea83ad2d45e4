/*
 * Bound service whose binder starts file downloads. startDownload runs download on a new thread,
 * sending the token as the Authorization header and streaming the body to the given path; the
 * outcome is reported by toast on the caller's activity. For type "apk" the finished file is
 * opened with the package installer through a FileProvider content URI.
 */
package com.velrevan.qhweishi.utils.download;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Bound service that downloads a file with the user's token; an apk is handed to the package
 * installer once it is on disk.
 */
public class DownloadService extends Service {
    /**
     * FileProvider.getUriForFile throws IllegalArgumentException unless a provider with this
     * authority is declared and its paths cover the file.
     */
    private static final String AUTHORITY = "com.example.sentinel.fileprovider";

    /**
     * One binder per service instance, returned to every client that binds.
     */
    private DownloadBinder mBinder = new DownloadBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public class DownloadBinder extends Binder {

        /**
         * Downloads the address to the path on a worker thread, the token sent as the
         * Authorization header, and tells the outcome with a toast on the activity. For type "apk"
         * the finished file is opened with the package installer.
         */
        public void startDownload(final Activity activity, final String url, final String path, final String token, final String type) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The success toast comes only after the whole body is written and the
                        // file closed.
                        File file = download(url, path, token);
                        toast(activity, "下载完成");
                        // The installer intent is started from the UI thread; other types stop
                        // after the toast.
                        if ("apk".equals(type)) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    install(activity, file);
                                }
                            });
                        }
                    } catch (Exception e) {
                        // Any failure, HTTP status or I/O, ends in the single failure toast.
                        e.printStackTrace();
                        toast(activity, "下载失败");
                    }
                }
            }).start();
        }
    }

    private static File download(String url, String path, String token) throws IOException {
        Request request = new Request.Builder()
                .url(url)
                .addHeader("Authorization", token)
                .build();
        // try-with-resources closes the response, and with it the body stream, even when writing
        // fails.
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            if (!response.isSuccessful()) {
                // A non-2xx answer is thrown before any file is created or overwritten.
                throw new IOException("HTTP " + response.code() + " " + url);
            }
            File file = new File(path);
            // Creates missing parent folders; an existing file at the path is overwritten by
            // FileOutputStream.
            file.getParentFile().mkdirs();
            try (InputStream in = response.body().byteStream();
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int len;
                // Copies in 8 KB chunks until read returns -1, so the body is never held in memory
                // whole.
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
            }
            return file;
        }
    }

    // 调起系统安装器，通过 FileProvider 授予读取权限
    private static void install(Activity activity, File apk) {
        // A content URI instead of a file URI, since the installer can only read the file with the
        // grant added below.
        Uri uri = FileProvider.getUriForFile(activity, AUTHORITY, apk);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(intent);
    }

    private static void toast(final Activity activity, final String text) {
        // Called from the worker thread, so the toast is posted to the activity's UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
