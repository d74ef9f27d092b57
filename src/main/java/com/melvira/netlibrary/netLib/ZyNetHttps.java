/*
 * Sends JSON-RPC 2.0 calls as HTTP POSTs and hands each reply back on the main thread. A caller
 * gets the shared instance, opens a Builder with newBuilder, sets tag, type, parameter arrays and
 * callback, then calls RPC. RPC builds the JSON body on the caller's thread and queues the POST on
 * one background thread. That thread passes status and body to deliver, which posts onSuccess or
 * onFailure, then onFinish, to the main looper. All builders share the executor and the id
 * counter.
 */
package com.melvira.netlibrary.netLib;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.melvira.netlibrary.netLib.response.StrResponseHandler;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * JSON-RPC over HTTP POST (the robot's port 9030). Requests go out one after another on a
 * background thread; the reply is handed to the callback on the main thread.
 */
public class ZyNetHttps {
    private static final String TAG = "ZyNetHttps";
    private static final int TIMEOUT_MS = 3000;
    /**
     * Created lazily by getInstances; every builder from it shares the executor and id counter
     * below.
     */
    private static ZyNetHttps instance;

    /**
     * One worker thread, so POSTs run one at a time in the order RPC was called; a slow or
     * timing-out request holds up the ones after it.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Request ids start at 1 and keep counting across all builders and methods.
     */
    private final AtomicInteger nextId = new AtomicInteger(1);

    public static synchronized ZyNetHttps getInstances() {
        if (instance == null) {
            instance = new ZyNetHttps();
        }
        return instance;
    }

    /**
     * Each call returns a fresh Builder, so settings from one request never carry over to the
     * next.
     */
    public Builder newBuilder(String url, String method) {
        return new Builder(url, method);
    }

    public class Builder {
        private final String url;
        private final String method;
        private Object tag;
        /**
         * Left at 0 unless type() is called, which selects the float array.
         */
        private int type;
        private int[] intParams;
        private String[] strParams;
        private float[] floatParams;
        private StrResponseHandler handler;

        Builder(String url, String method) {
            this.url = url;
            this.method = method;
        }

        /** Who made the request (the calling screen); shown in the log. */
        public Builder tag(Object tag) {
            this.tag = tag;
            return this;
        }

        /** Which array becomes "params": 1 the ints, 2 the strings, otherwise the floats. */
        public Builder type(int type) {
            this.type = type;
            return this;
        }

        public Builder params_array(int[] ints, String[] strings, float[] floats) {
            this.intParams = ints;
            this.strParams = strings;
            this.floatParams = floats;
            return this;
        }

        public Builder callBack(StrResponseHandler handler) {
            this.handler = handler;
            return this;
        }

        /**
         * Posts {"jsonrpc":"2.0","method":...,"params":[...],"id":n}. A 2xx reply goes to
         * onSuccess(status, body), anything else (or no reply, status -1) to onFailure; onFinish
         * follows either way.
         */
        public void RPC() {
            // Built before queuing, so a JSON error is caught here on the caller's thread and
            // nothing is sent.
            final String body;
            try {
                JSONArray params = new JSONArray();
                if (type == 1) {
                    if (intParams != null) for (int v : intParams) params.put(v);
                } else if (type == 2) {
                    if (strParams != null) for (String v : strParams) params.put(v);
                } else {
                    // Floats are widened to double, so 0.1f goes out as 0.10000000149011612.
                    if (floatParams != null) for (float v : floatParams) params.put((double) v);
                }
                JSONObject json = new JSONObject();
                json.put("jsonrpc", "2.0");
                json.put("method", method);
                json.put("params", params);
                json.put("id", nextId.getAndIncrement());
                body = json.toString();
            } catch (Exception e) {
                Log.e(TAG, "bad params for " + method, e);
                return;
            }
            // Copied into a final local so the background task uses the handler set when RPC was
            // called.
            final StrResponseHandler callback = handler;
            Log.d(TAG, tag + " -> " + url + " " + body);
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // Stays -1 when the request fails before a status line arrives, e.g. a connect
                    // timeout.
                    int status = -1;
                    String reply;
                    boolean ok = false;
                    HttpURLConnection conn = null;
                    try {
                        conn = (HttpURLConnection) new URL(url).openConnection();
                        // Both the connect and the read wait at most 3000 ms, so an unreachable
                        // robot fails within a few seconds.
                        conn.setConnectTimeout(TIMEOUT_MS);
                        conn.setReadTimeout(TIMEOUT_MS);
                        conn.setRequestMethod("POST");
                        conn.setDoOutput(true);
                        conn.setRequestProperty("Content-Type", "application/json");
                        OutputStream os = conn.getOutputStream();
                        os.write(body.getBytes(StandardCharsets.UTF_8));
                        os.close();
                        status = conn.getResponseCode();
                        ok = status >= 200 && status < 300;
                        // A non-2xx body is read from the error stream, which may be null; the
                        // reply is then "".
                        InputStream in = ok ? conn.getInputStream() : conn.getErrorStream();
                        reply = in == null ? "" : readAll(in);
                    } catch (Exception e) {
                        // The exception text becomes the reply and ok stays false, so onFailure
                        // gets it; status may already hold a real code if only reading the body
                        // failed.
                        reply = e.toString();
                    } finally {
                        if (conn != null) conn.disconnect();
                    }
                    Log.d(TAG, method + " <- " + status + " " + reply);
                    if (callback != null) {
                        // Runs on the worker thread, so deliver moves the callbacks to the main
                        // thread before any UI is touched.
                        deliver(callback, ok, status, reply);
                    }
                }
            });
        }
    }

    private void deliver(final StrResponseHandler callback, final boolean ok, final int status, final String reply) {
        // Posting to the main looper lets callbacks update views; they run in the order the
        // requests finished.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (ok) {
                    callback.onSuccess(status, reply);
                } else {
                    callback.onFailure(status, reply);
                }
                // Called after onSuccess or onFailure in both cases, so cleanup such as hiding a
                // spinner belongs here.
                callback.onFinish(status);
            }
        });
    }

    private static String readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        // Collects raw bytes in 4096-byte chunks and decodes once at the end, so a multi-byte
        // UTF-8 character split across two reads is not corrupted.
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }
}
