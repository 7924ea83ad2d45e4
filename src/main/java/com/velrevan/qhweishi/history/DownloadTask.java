/*
 * Downloads one URL to fileDir + fileName on an AsyncTask and resumes from the bytes already on
 * disk. doInBackground first asks the server for the full length, then requests the rest with a
 * Range header and appends it, publishing a percentage after each chunk. onProgressUpdate passes
 * on only rises in the percentage, and onPostExecute turns the TYPE_ result code into one
 * DownloadListener call on the main thread. pauseDownload sets a flag that the read loop checks
 * between chunks.
 */
package com.velrevan.qhweishi.history;

import android.os.AsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 功能描述：下载任务
 * 第一个参数：用于表示在执行时需要传入的参数
 * 第二个参数：在后台任务执行时，如果需要在界面上显示执行进度，则在这个参数指定
 * 第三个参数：在执行完后台任务后，如果需要返回执行的结果，则在这个参数指定
 */
public class DownloadTask extends AsyncTask<String, Integer, Integer> {
    /**
     * Result codes that doInBackground returns and onPostExecute dispatches to the listener.
     */
    public static final int TYPE_SUCCESS = 0;
    public static final int TYPE_FAILED = 1;
    public static final int TYPE_PAUSED = 2;
    public static final int TYPE_CANCELED = 3;
    private DownloadListener mListener;
    private boolean isCanceled = false;
    private boolean isPaused = false;
    /**
     * Highest percentage already reported; lower or equal values are dropped.
     */
    private int lastProgress;
    //文件的存储目录
    private String fileDir;
    //文件的名字
    private String fileName;

    //DownloadTask 的构造函数，将其回调的实例传入
    public DownloadTask(DownloadListener listener, String fileDir, String fileName) {
        this.mListener = listener;
        this.fileDir = fileDir;
        this.fileName = fileName;
    }

    @Override
    //后台具体执行的逻辑
    protected Integer doInBackground(String... params) {
        InputStream is = null;
        RandomAccessFile saveFile = null;
        File file = null;
        try {
            // Resume offset; it stays 0 when no file exists yet. The local path is fileDir and
            // fileName joined as they are, so fileDir must end with a separator.
            long downloadedLength = 0;
            //拿到url
            String downloadUrl = params[0];
            //要保存到本地的文件路径
            file = new File(fileDir + fileName);
            //如果文件存在
            if (file.exists()) {
                //记录文件的下载长度
                downloadedLength = file.length();
            }
            //得到下载文件的长度
            long contentLength = getContentLength(downloadUrl);
            //如果长度为0是失败
            if (contentLength == 0) {
                // getContentLength gives 0 for an unsuccessful response. If the lengths match,
                // nothing is fetched: 5000 bytes on disk and a contentLength of 5000 returns
                // TYPE_SUCCESS without a second request.
                return TYPE_FAILED;
            } else if (contentLength == downloadedLength) {
                //如果两个长度是一样的话，我们就认为已经下载成功了
                return TYPE_SUCCESS;
            }

            //使用这个来实现断点续传的功能
            OkHttpClient client = new OkHttpClient();
            // The Range header asks only for the bytes after those on disk. The seek below uses
            // the same offset when the server answers with that range (206).
            Request request = new Request.Builder()
                    .addHeader("RANGE", "bytes=" + downloadedLength + "-")
                    .url(downloadUrl)
                    .build();
            //返回的内容
            Response response = client.newCall(request).execute();
            // An error status fails. A 200 instead of 206 means the server ignored the range and
            // sends the whole file, so it is written again from the start.
            if (response != null && response.isSuccessful()) {
                if (response.code() != 206) {
                    downloadedLength = 0;
                }
                //将数据转换成输入流
                is = response.body().byteStream();
                //从file的已下载的文件末尾开始写入数据
                saveFile = new RandomAccessFile(file, "rw");
                // setLength cuts off anything past the offset. A full rewrite after a 200
                // therefore starts from an empty file, and a resumed one keeps exactly the first
                // downloadedLength bytes.
                saveFile.setLength(downloadedLength);
                saveFile.seek(downloadedLength);
                //缓存数组
                byte[] b = new byte[1024];
                //本次总共读取了多少个字节
                int total = 0;
                //每次读取了多少个字节
                int len;
                // The flags are checked before each chunk is written, so a pause leaves the bytes
                // written so far on disk for the next run to resume from.
                while ((len = is.read(b)) != -1) {
                    //如果取消或暂停下载的话
                    if (isCanceled) {
                        return TYPE_CANCELED;
                    } else if (isPaused) {
                        return TYPE_PAUSED;
                    } else {
                        // The percentage includes earlier bytes and is measured against the whole
                        // file: with 2000 bytes saved before, 1000 read now and a 10000-byte
                        // total, it is (1000 + 2000) * 100 / 10000 = 30. The sum is a long, so
                        // multiplying by 100 before dividing does not overflow for large files.
                        total += len;
                        saveFile.write(b, 0, len);
                        //计算已下载的百分比
                        int progress = (int) ((total + downloadedLength) * 100 / contentLength);
                        //通知下载进度
                        publishProgress(progress);
                    }
                }
                response.body().close();
                return TYPE_SUCCESS;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                //关闭资源
                if (is != null) {
                    is.close();
                }
                if (saveFile != null) {
                    saveFile.close();
                }
                // The file is deleted only on cancel. A pause or a failure keeps the partial file,
                // and a later run resumes from its length.
                if (isCanceled && file != null) {
                    file.delete();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Reached after any exception, a null response or an error status.
        return TYPE_FAILED;
    }

    @Override
    //在界面上更新当前的下载进度
    protected void onProgressUpdate(Integer... progress) {
        // This runs on the main thread. Many chunks can produce the same percentage, but only a
        // value above lastProgress reaches the listener, so each percent is reported once.
        int progressIndex = progress[0];
        //如果当前进度大于上次的进度
        if (progressIndex > lastProgress) {
            //通知进度的更新试图
            mListener.onProgress(progressIndex);
            lastProgress = progressIndex;
        }
    }

    @Override
    //做下载完成之后的事，通过判断status 的值来知道结果是成功，失败还是取消
    protected void onPostExecute(Integer status) {
        // Each status code leads to exactly one listener call.
        switch (status) {
            case TYPE_SUCCESS:
                mListener.onSuccess();
                break;
            case TYPE_FAILED:
                mListener.onFailed();
                break;
            case TYPE_PAUSED:
                mListener.onPaused();
                break;
            case TYPE_CANCELED:
                mListener.onCanceled();
            default:
                break;
        }
    }

    //暂停操作
    public void pauseDownload() {
        // Only sets the flag. It takes effect when the next chunk is read, after which
        // doInBackground returns TYPE_PAUSED and onPostExecute calls onPaused.
        isPaused = true;
    }

    //下载的长度
    private long getContentLength(String downloadUrl) throws IOException {
        // Makes a separate GET without a Range header, so the length is that of the whole file.
        // The response is closed without reading the body, and any unsuccessful status gives 0.
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(downloadUrl)
                .build();
        Response response = client.newCall(request).execute();
        if (response != null && response.isSuccessful()) {
            //下载的长度
            long contentLength = response.body().contentLength();
            //关闭资源
            response.close();
            return contentLength;
        }
        return 0;

    }
}
