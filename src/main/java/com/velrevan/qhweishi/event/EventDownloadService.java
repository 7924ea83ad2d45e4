/*
 * Bound service that runs a DownloadTask and reports the outcome with toasts. A client binds,
 * receives the DownloadBinder, and calls startDownload with a URL, a target path and a file name.
 */
package com.velrevan.qhweishi.event;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.widget.Toast;

import com.velrevan.qhweishi.history.DownloadListener;
import com.velrevan.qhweishi.history.DownloadTask;

public class EventDownloadService extends Service {

    private DownloadTask mDownloadTask;

    private String mDownloadUrl;

    /**
     * Only success and failure give feedback. Cancel, pause and progress do nothing.
     */
    private DownloadListener mListener = new DownloadListener() {

        @Override
        public void onSuccess() {
            Toast.makeText(EventDownloadService.this, "下载成功", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onFailed() {
            Toast.makeText(EventDownloadService.this, "下载失败", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onCanceled() {

        }

        @Override
        public void onPaused() {

        }

        @Override
        public void onProgress(int progress) {

        }

    };

    private DownloadBinder mBinder = new DownloadBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    class DownloadBinder extends Binder{

        /**
         * Starts a task only when none exists yet. Nothing in this class sets mDownloadTask back
         * to null, so later calls on the same service instance do nothing.
         */
        public void startDownload(String url,String path,String fileName){
            if (mDownloadTask == null){
                mDownloadUrl = url;
                mDownloadTask = new DownloadTask(mListener,path,fileName);
                mDownloadTask.execute(mDownloadUrl);
                Toast.makeText(EventDownloadService.this, "下载中...", Toast.LENGTH_SHORT).show();

            }
        }
    }
}
