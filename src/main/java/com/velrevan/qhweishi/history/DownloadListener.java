/*
 * Callbacks through which DownloadTask reports the progress percentage and how a download ended.
 */
package com.velrevan.qhweishi.history;

/**
 * 功能描述：下载的监听器
 */
public interface DownloadListener {
    void onProgress(int progress);

    void onSuccess();

    void onFailed();

    void onPaused();

    void onCanceled();
}
