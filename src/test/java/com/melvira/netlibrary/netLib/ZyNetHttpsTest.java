/*
 * Tests ZyNetHttps's JSON-RPC builder against an in-process HTTP server on a free loopback port.
 * Each request is recorded as its method and body, then answered with the current status and reply
 * fields, which a test may change first. The recorder callback logs success, failure and finish
 * events. waitForEvents runs the main looper so that callbacks posted there actually execute. The
 * checks cover the JSON-RPC fields sent, the order of a result before its finish, and the code -1
 * when no server answers.
 */
package com.melvira.netlibrary.netLib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.melvira.netlibrary.netLib.response.StrResponseHandler;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class ZyNetHttpsTest {
    private HttpServer server;
    private String url;
    /**
     * Server handler threads append to bodies and events while the test thread reads them, so both
     * lists are copy-on-write.
     */
    private final List<String> bodies = new CopyOnWriteArrayList<>();
    /**
     * These are volatile because the server thread reads them on each request after a test sets
     * them.
     */
    private volatile int status = 200;
    private volatile String reply = "{\"result\":[true,\"1\",\"RunAction\"]}";
    private final List<String> events = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; url then takes the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws java.io.IOException {
                InputStream in = ex.getRequestBody();
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                int n;
                byte[] b = new byte[1024];
                while ((n = in.read(b)) != -1) buf.write(b, 0, n);
                bodies.add(ex.getRequestMethod() + " " + buf.toString("UTF-8"));
                byte[] out = reply.getBytes(StandardCharsets.UTF_8);
                // The declared length is the UTF-8 byte count of the reply, not its character
                // count.
                ex.sendResponseHeaders(status, out.length);
                OutputStream os = ex.getResponseBody();
                os.write(out);
                os.close();
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void tearDown() {
        // The null check is needed because the failure test stops the server and clears it itself.
        if (server != null) server.stop(0);
    }

    private StrResponseHandler recorder() {
        return new StrResponseHandler() {
            @Override
            public void onSuccess(int code, String response) {
                // Under Robolectric the main looper runs on the test thread, so a failure here is
                // thrown from the idle() call that ran the callback.
                assertTrue(Looper.myLooper() == Looper.getMainLooper());
                events.add("success " + code + " " + response);
            }

            @Override
            public void onFailure(int code, String response) {
                events.add("failure " + code);
            }

            @Override
            public void onFinish(int code) {
                events.add("finish " + code);
            }
        };
    }

    /**
     * This polls every 20 ms for up to 5 s, running the main looper each round. It then demands
     * exactly count events, so an extra event fails too, with the list shown.
     */
    private void waitForEvents(int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (events.size() < count && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(events.toString(), count, events.size());
    }

    @Test
    public void postsJsonRpcAndHandsTheReplyToTheCallbackOnTheMainThread() throws Exception {
        // type 2: the string array is the params (RunAction), the others are ignored.
        ZyNetHttps.getInstances().newBuilder(url, "RunAction").tag(this).type(2)
                .params_array(new int[]{9}, new String[]{"1", "0"}, null).callBack(recorder()).RPC();
        waitForEvents(2);
        assertEquals("success 200 " + reply, events.get(0));
        assertEquals("finish 200", events.get(1));
        assertTrue(bodies.get(0).startsWith("POST "));
        // substring(5) drops the "POST " prefix that the handler put in front of the body.
        JSONObject rpc = new JSONObject(bodies.get(0).substring(5));
        assertEquals("2.0", rpc.getString("jsonrpc"));
        assertEquals("RunAction", rpc.getString("method"));
        // With type 2 the int array is left out of the params; only the strings are sent.
        assertEquals("[\"1\",\"0\"]", rpc.getJSONArray("params").toString());
        assertTrue(rpc.has("id"));

        // type 1: the int array; no callback is fine.
        ZyNetHttps.getInstances().newBuilder(url, "LoadFunc").tag(this).type(1)
                .params_array(new int[]{1}, null, null).RPC();
        // Without a callback there are no events, so this waits on the recorded bodies instead.
        long end = System.currentTimeMillis() + 5000;
        while (bodies.size() < 2 && System.currentTimeMillis() < end) Thread.sleep(20);
        assertEquals("[1]", new JSONObject(bodies.get(1).substring(5)).getJSONArray("params").toString());
    }

    @Test
    public void errorStatusAndNoServerGoToOnFailure() throws Exception {
        // The server still sends its reply body, but status 500 must reach onFailure with that
        // code.
        status = 500;
        ZyNetHttps.getInstances().newBuilder(url, "Heartbeat").tag(this).type(1)
                .params_array(new int[]{}, null, null).callBack(recorder()).RPC();
        waitForEvents(2);
        assertEquals("failure 500", events.get(0));
        assertEquals("finish 500", events.get(1));

        // Once the server is stopped and cleared, the same url refuses connections, and tearDown
        // skips it.
        server.stop(0);
        server = null;
        ZyNetHttps.getInstances().newBuilder(url, "Heartbeat").tag(this).type(1)
                .params_array(new int[]{}, null, null).callBack(recorder()).RPC();
        // Events accumulate across both calls, so this call's two events sit at indices 2 and 3.
        waitForEvents(4);
        assertEquals("failure -1", events.get(2));
        assertEquals("finish -1", events.get(3));
    }
}
