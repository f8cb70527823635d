/*
 * Stand-in for the request builder of the HTTP helper com.hdl.myhttputils, which no package registry serves.
 * Written from its callers in this app: a GET off the main thread, answered on the main thread.
 */
package com.hdl.myhttputils;

import android.os.Handler;
import android.os.Looper;

import com.hdl.myhttputils.callback.HttpCallback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class MyHttpUtils {

    private String url;

    public MyHttpUtils url(String url) {
        this.url = url;
        return this;
    }

    public void doGet(final HttpCallback callback) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                Object result;
                try {
                    result = get();
                } catch (Exception e) {
                    result = e;
                }
                final Object answer = result;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (answer instanceof Throwable) {
                            callback.onFailed((Throwable) answer);
                        } else {
                            callback.onSuccess(answer);
                        }
                    }
                });
            }
        }).start();
    }

    private String get() throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            int code = conn.getResponseCode();
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " from " + url);
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                body.write(buffer, 0, len);
            }
            return body.toString("UTF-8");
        } finally {
            conn.disconnect();
        }
    }
}
