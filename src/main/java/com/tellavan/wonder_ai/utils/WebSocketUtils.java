package com.tellavan.wonder_ai.utils;

import android.util.Log;

import com.tellavan.wonder_ai.connect.JWebSocketClient;

public class WebSocketUtils {
    private static final String TAG = "WebSocketUtils";

    /**
     * Wait before connecting, so the socket the previous screen closed is gone on the robot.
     */
    public static final int sleepMs = 500;

    /**
     * Closes the screen's client. The caller keeps its reference; once closing has begun
     * isOpen() is false, so the callers' send checks drop further messages.
     */
    public static void disconnectAllSocket(JWebSocketClient client) {
        try {
            if (client != null) {
                client.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "close failed", e);
        }
    }
}
