/*
 * Sends HTTP requests on a new thread per call, so neither call blocks its caller. postRequest
 * writes a JSON body and reports the outcome through the listener on that worker thread.
 * getRequest builds a query string from a map and only logs the status or the error. readAll
 * collects a reply body as UTF-8 text.
 */
package com.belvalix.returned;

import android.net.Uri;

import com.cyvebex.tool.Tool;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * HTTP requests, each on a thread of its own, off the main thread.
 */
public class NetworkUtils {

    /**
     * Called on the request's worker thread, not the main thread, so a listener that touches views
     * must post to the UI thread itself.
     */
    public interface OnRequestCompletedListener {
        void onRequestSuccess(String response);

        void onRequestFailed(String errorMessage);
    }

    /**
     * Posts the JSON body. A 2xx reply gives its body, any other status its number as the failure
     * message, and an exception its message.
     */
    public static void postRequest(String url, JSONObject body, OnRequestCompletedListener listener) {
        new Thread(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
                int status = connection.getResponseCode();
                // status / 100 == 2 keeps 200 to 299: 204 gives 2 and succeeds, while 304 gives 3
                // and fails with the message "304".
                if (status / 100 == 2) {
                    listener.onRequestSuccess(readAll(connection.getInputStream()));
                } else {
                    listener.onRequestFailed(String.valueOf(status));
                }
                connection.disconnect();
            } catch (Exception e) {
                // An IOException from reading the reply ends up here as well; getMessage can be
                // null.
                listener.onRequestFailed(e.getMessage());
            }
        }).start();
    }

    /**
     * Sends a GET with the params as query parameters; the reply is not read.
     */
    public static void getRequest(String url, HashMap<String, String> params) {
        new Thread(() -> {
            try {
                // appendQueryParameter encodes each key and value, and the HashMap's iteration
                // order sets the order of the parameters.
                Uri.Builder builder = Uri.parse(url).buildUpon();
                for (Map.Entry<String, String> param : params.entrySet()) {
                    builder.appendQueryParameter(param.getKey(), param.getValue());
                }
                HttpURLConnection connection =
                        (HttpURLConnection) new URL(builder.build().toString()).openConnection();
                // getResponseCode is what sends the request; the log shows the base url without
                // the parameters.
                Tool.log_v("", "GET " + url + " : " + connection.getResponseCode());
                connection.disconnect();
            } catch (Exception e) {
                Tool.log_e("", "GET " + url + " failed : " + e.getMessage());
            }
        }).start();
    }

    private static String readAll(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // Bytes are gathered before decoding, so a UTF-8 character split across two 4096-byte
            // reads is decoded whole; the try block closes the stream.
            while ((n = input.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }
}
