/*
 * Starts a local Java-WebSocket server, connects a JWebSocketClient to it, and checks that
 * WebSocketUtils.disconnectAllSocket leaves the client closed. It also checks that a second call
 * on the closed client and a call with null return without throwing. The server is stopped in
 * finally so its thread does not outlive the test.
 */
package com.tellavan.wonder_ai.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tellavan.wonder_ai.connect.JWebSocketClient;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class WebSocketUtilsTest {

    @Test
    public void disconnectAllSocketClosesSoSendsAreDropped() throws Exception {
        // Binding port 0 and closing again yields a port the system just handed out, so the server
        // is likely to get a free one.
        ServerSocket probe = new ServerSocket(0);
        int port = probe.getLocalPort();
        probe.close();
        // The test waits on this latch until the server is listening, because connecting earlier
        // could be refused.
        final CountDownLatch started = new CountDownLatch(1);
        WebSocketServer server = new WebSocketServer(new InetSocketAddress("127.0.0.1", port)) {
            @Override public void onOpen(WebSocket conn, ClientHandshake handshake) { }
            @Override public void onClose(WebSocket conn, int code, String reason, boolean remote) { }
            @Override public void onMessage(WebSocket conn, String message) { }
            @Override public void onError(WebSocket conn, Exception ex) { }
            @Override public void onStart() { started.countDown(); }
        };
        server.start();
        try {
            assertTrue(started.await(5, TimeUnit.SECONDS));
            // Only onMessage must be supplied here; the server sends nothing.
            JWebSocketClient client = new JWebSocketClient(URI.create("ws://127.0.0.1:" + port)) {
                @Override
                public void onMessage(String message) { }
            };
            // connectBlocking waits up to 5 s for the handshake and returns false on timeout.
            assertTrue(client.connectBlocking(5, TimeUnit.SECONDS));
            WebSocketUtils.disconnectAllSocket(client);
            assertFalse(client.isOpen());
            // onDestroy calls it again on the closed client, and screens that never connected pass null.
            WebSocketUtils.disconnectAllSocket(client);
            WebSocketUtils.disconnectAllSocket(null);
        } finally {
            // The server gets up to 1000 ms to close its connections and stop.
            server.stop(1000);
        }
    }
}
