package com.velrevan.qhweishi.utils;

import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class HttpUtils {
    private static final OkHttpClient sClient = new OkHttpClient();

    /**
     * Blocking GET with the token as the Authorization header; returns the body text. Run it off
     * the main thread. A network failure or an answer other than 2xx is thrown to the caller.
     */
    public static String get(String url, String token) throws IOException {
        Request request = new Request.Builder()
                .url(url)
                .addHeader("Authorization", token)
                .build();
        try (Response response = sClient.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + " " + url);
            }
            return response.body().string();
        }
    }

    /**
     * For a list whose load failed on a worker thread: stops its spinner and shows the network
     * error toast, on the UI thread. The list keeps what it showed.
     */
    public static void loadFailed(final SwipeRefreshLayout swipe) {
        swipe.post(new Runnable() {
            @Override
            public void run() {
                swipe.setRefreshing(false);
                Toast.makeText(swipe.getContext(), "网络异常！", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
