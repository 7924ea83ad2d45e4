package com.velrevan.qhweishi.utils;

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
}
