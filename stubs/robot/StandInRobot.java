/*
 * STAND-IN: a plain fake of the robot, a device these machines lack. It is not part of the app.
 * Started by the screen tests (ScreenHelper) and by hand (main, see README), all on 127.0.0.1:
 *   9090  WebSocket, rosbridge-style: answers every call_service with a service_response
 *   8080  HTTP video: stream?topic= and ?action=stream (MJPEG of its own frame), snapshot (a JPEG)
 *   9030  HTTP JSON-RPC (AiNex)
 *   9026  TCP Wi-Fi provisioning {"setwifi":{"ssid","passwd"}}
 *   9027  UDP device search: {"op":"search"} is answered with {"deviceid":"<id>"}
 * It keeps every message it received, in order, for the tests to read (and prints them when run
 * by hand). Its answers follow from what it received and what it keeps (colour ranges, picked
 * target colours, large-model keys), see ../shared/robot-protocol.md (relative to the project
 * root) sections 6-9 and 12.
 */
package robot;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

public class StandInRobot {
    /** 127.0.0.1, or another loopback address given as -Drobot.host (so that runs side by side don't share ports). */
    public static final String HOST = System.getProperty("robot.host", "127.0.0.1");
    public static final int WS_PORT = 9090, HTTP_PORT = 8080, RPC_PORT = 9030, WIFI_PORT = 9026, SEARCH_PORT = 9027;

    /** The frame it films: vertical bands of these colours, left to right. */
    public static final int[] BANDS = {0xFF0000, 0x00FF00, 0x0000FF, 0x000000, 0xFFFFFF};
    public static final int WIDTH = 640, HEIGHT = 480;

    /** One message the robot received, as parsed. */
    public static class Message {
        /** The port it came in on (9090, 9030, 9026, 9027, 8080). */
        public final int port;
        /** 9090: "call_service", "publish"...; 9030: "rpc"; 9026: "setwifi"; 9027: the datagram's op; 8080: "GET". */
        public final String op;
        /** 9090: service or topic, always with a leading '/'; 9030: the method; 8080: the path and query. */
        public final String name;
        /** 9090: args or msg ({} if absent); 9030: params; 9026: the setwifi object; 9027: the datagram. */
        public final JsonElement data;
        /** The whole message as parsed. */
        public final JsonObject json;

        Message(int port, String op, String name, JsonElement data, JsonObject json) {
            this.port = port;
            this.op = op;
            this.name = name;
            this.data = data;
            this.json = json;
        }

        @Override
        public String toString() {
            return port + " " + json;
        }
    }

    private final List<Message> messages = new ArrayList<>();
    private volatile String deviceId;
    private volatile String[] failing = {};
    private boolean print;

    // What it keeps. Ranges are {Lmin, Lmax, Amin, Amax, Bmin, Bmax}, LAB 0..255.
    private final Map<String, int[]> savedRanges = new LinkedHashMap<>();
    private final Map<String, int[]> ranges = new LinkedHashMap<>();
    private int[] liveRange;
    private final Map<String, double[]> targets = new HashMap<>();
    private String llmKey = "", vllmKey = "";

    private final BufferedImage frame;
    private final byte[] jpeg;

    public StandInRobot(String deviceId) {
        this.deviceId = deviceId;
        savedRanges.put("red", new int[]{0, 255, 150, 255, 130, 255});
        savedRanges.put("green", new int[]{47, 255, 0, 110, 135, 255});
        savedRanges.put("blue", new int[]{0, 255, 0, 255, 0, 110});
        savedRanges.put("black", new int[]{0, 40, 0, 255, 0, 255});
        savedRanges.put("white", new int[]{200, 255, 0, 255, 0, 255});
        copyRanges(savedRanges, ranges);

        System.setProperty("java.awt.headless", "true");
        frame = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < WIDTH; x++) {
            for (int y = 0; y < HEIGHT; y++) {
                frame.setRGB(x, y, BANDS[x * BANDS.length / WIDTH]);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(frame, "jpg", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        jpeg = out.toByteArray();
    }

    /** Opens all five ports; returns once they listen. */
    public void start() throws IOException {
        startWebSocket();
        startHttp();
        startRpc();
        startWifi();
        startSearch();
    }

    /** The id it announces to a device search. */
    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    /**
     * Failure switch: a call_service (or RPC method) whose name contains one of these parts is
     * answered result:false / success:false and changes nothing. No argument switches it off.
     */
    public void setFailing(String... nameParts) {
        failing = nameParts;
    }

    /** A copy of the messages received so far, in order. */
    public synchronized List<Message> messages() {
        return new ArrayList<>(messages);
    }

    /** Forgets the messages received so far (what it keeps otherwise stays). */
    public synchronized void clear() {
        messages.clear();
    }

    /** The first message received that matches, or null. */
    public synchronized Message find(Predicate<Message> p) {
        for (Message m : messages) {
            if (p.test(m)) {
                return m;
            }
        }
        return null;
    }

    /** Waits up to ms for a matching message; null if none came. */
    public Message await(Predicate<Message> p, long ms) throws InterruptedException {
        // Counted sleeps, not the clock: under Robolectric System.currentTimeMillis is its fake clock.
        for (long waited = 0; ; waited += 10) {
            Message m = find(p);
            if (m != null || waited >= ms) {
                return m;
            }
            Thread.sleep(10);
        }
    }

    private synchronized void record(Message m) {
        messages.add(m);
        if (print) {
            System.out.println(m);
        }
    }

    private boolean fails(String name) {
        for (String part : failing) {
            if (name.contains(part)) {
                return true;
            }
        }
        return false;
    }

    // ---------------------------------------------------------------- 9090 WebSocket

    private void startWebSocket() throws IOException {
        final CountDownLatch started = new CountDownLatch(1);
        final Exception[] error = new Exception[1];
        WebSocketServer server = new WebSocketServer(new InetSocketAddress(HOST, WS_PORT)) {
            @Override
            public void onOpen(WebSocket conn, ClientHandshake handshake) {
            }

            @Override
            public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            }

            @Override
            public void onMessage(WebSocket conn, String text) {
                String reply = handleWebSocket(text);
                if (reply != null) {
                    conn.send(reply);
                }
            }

            @Override
            public void onError(WebSocket conn, Exception ex) {
                if (conn == null) {
                    error[0] = ex;
                    started.countDown();
                }
            }

            @Override
            public void onStart() {
                started.countDown();
            }
        };
        server.setReuseAddr(true);
        server.setConnectionLostTimeout(0);
        server.start();
        try {
            started.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        if (error[0] != null) {
            throw new IOException("WebSocket port " + WS_PORT, error[0]);
        }
    }

    /** Records one WebSocket frame and returns the reply to send, or null. */
    synchronized String handleWebSocket(String text) {
        JsonObject json;
        try {
            json = JsonParser.parseString(text).getAsJsonObject();
        } catch (RuntimeException e) {
            System.out.println("9090 not a JSON object: " + text);
            return null;
        }
        String op = string(json, "op");
        String name = json.has("service") ? string(json, "service") : string(json, "topic");
        if (!name.startsWith("/")) {
            name = "/" + name;
        }
        JsonElement body = json.has("args") ? json.get("args") : json.get("msg");
        JsonObject args = body != null && body.isJsonObject() ? body.getAsJsonObject() : new JsonObject();
        record(new Message(WS_PORT, op, name, body != null ? body : args, json));
        if (!"call_service".equals(op)) {
            return null;
        }

        JsonObject reply = new JsonObject();
        reply.addProperty("op", "service_response");
        reply.addProperty("service", name);
        if (json.has("id")) {
            reply.add("id", json.get("id"));
        }
        if (fails(name)) {
            reply.add("values", values(false, "failed (stand-in failure switch)"));
            reply.addProperty("result", false);
        } else {
            reply.add("values", answer(name, args));
            reply.addProperty("result", true);
        }
        return reply.toString();
    }

    /** The values of a successful call, after applying what the call changes. */
    private JsonObject answer(String service, JsonObject args) {
        String node = service.substring(0, service.lastIndexOf('/'));
        String verb = service.substring(service.lastIndexOf('/') + 1);

        if (node.equals("/lab_config_manager")) {
            return labConfig(verb, args);
        }
        if (verb.equals("set_target_color")) {
            // T12 {"data":{"x":fx,"y":fy,"z":0}}: a point in fractions of the frame; -1 clears.
            JsonElement data = args.get("data");
            if (data != null && data.isJsonObject() && data.getAsJsonObject().has("x") && data.getAsJsonObject().has("y")) {
                double x = data.getAsJsonObject().get("x").getAsDouble();
                double y = data.getAsJsonObject().get("y").getAsDouble();
                if (x < 0 || y < 0) {
                    targets.remove(node);
                } else {
                    targets.put(node, new double[]{x, y});
                }
            }
            return values(true, "");
        }
        if (verb.equals("get_target_color")) {
            double[] target = targets.get(node);
            if (target == null) {
                return values(false, "no target colour set");
            }
            int px = Math.min(WIDTH - 1, (int) (target[0] * WIDTH));
            int py = Math.min(HEIGHT - 1, (int) (target[1] * HEIGHT));
            int rgb = frame.getRGB(px, py);
            return values(true, ((rgb >> 16) & 0xFF) + "," + ((rgb >> 8) & 0xFF) + "," + (rgb & 0xFF));
        }
        if (service.equals("/lm_app/check_api_key")) {
            JsonObject v = new JsonObject();
            v.addProperty("network", true);
            v.addProperty("llm_key", llmKey);
            v.addProperty("vllm_key", vllmKey);
            v.addProperty("language", "english");
            return v;
        }
        if (service.equals("/lm_app/set_api_key")) {
            String llm = string(args, "llm_key");
            if (llm.isEmpty()) {
                return values(false, "llm_key is empty");
            }
            llmKey = llm;
            if (args.has("vllm_key")) {
                vllmKey = string(args, "vllm_key");
            }
            return values(true, "ok");
        }
        // Any other service name, known or not, succeeds here with success true and an empty
        // message; a real rosbridge server instead answers a call to a service that does not exist
        // with result false.
        return values(true, "");
    }

    /**
     * Colour thresholds. enter reloads the ranges from "disk"; get_range answers the kept range of
     * the colour named in args; a call carrying a range (min/max arrays, or six numbers in the order
     * Lmin,Lmax,Amin,Amax,Bmin,Bmax) sets the live range; stash_range keeps the live range for the
     * colour named; save_to_disk writes the kept ranges to "disk".
     */
    private JsonObject labConfig(String verb, JsonObject args) {
        JsonObject v = values(true, "");
        if (verb.equals("enter")) {
            copyRanges(savedRanges, ranges);
            liveRange = null;
        } else if (verb.equals("get_all_color_name")) {
            JsonArray names = new JsonArray();
            for (String colour : ranges.keySet()) {
                names.add(colour);
            }
            v.add("color_names", names);
        } else if (verb.equals("get_range")) {
            int[] r = ranges.get(firstString(args));
            if (r != null) {
                v.add("min", ints(r[0], r[2], r[4]));
                v.add("max", ints(r[1], r[3], r[5]));
            } else {
                v = values(false, "unknown colour");
            }
        } else if (verb.equals("stash_range")) {
            String colour = firstString(args);
            if (liveRange != null && ranges.containsKey(colour)) {
                ranges.put(colour, liveRange.clone());
            }
        } else if (verb.equals("save_to_disk")) {
            copyRanges(ranges, savedRanges);
        } else {
            int[] r = range(args);
            if (r != null) {
                liveRange = r;
            }
        }
        return v;
    }

    private static int[] range(JsonObject args) {
        JsonElement min = args.get("min"), max = args.get("max");
        if (min != null && max != null && min.isJsonArray() && max.isJsonArray()
                && min.getAsJsonArray().size() == 3 && max.getAsJsonArray().size() == 3) {
            JsonArray a = min.getAsJsonArray(), b = max.getAsJsonArray();
            return new int[]{a.get(0).getAsInt(), b.get(0).getAsInt(), a.get(1).getAsInt(), b.get(1).getAsInt(),
                    a.get(2).getAsInt(), b.get(2).getAsInt()};
        }
        List<Integer> numbers = new ArrayList<>();
        collectNumbers(args, numbers);
        if (numbers.size() != 6) {
            return null;
        }
        int[] r = new int[6];
        for (int i = 0; i < 6; i++) {
            r[i] = numbers.get(i);
        }
        return r;
    }

    private static void collectNumbers(JsonElement e, List<Integer> out) {
        if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber()) {
            out.add(e.getAsInt());
        } else if (e.isJsonArray()) {
            for (JsonElement x : e.getAsJsonArray()) {
                collectNumbers(x, out);
            }
        } else if (e.isJsonObject()) {
            for (Map.Entry<String, JsonElement> x : e.getAsJsonObject().entrySet()) {
                collectNumbers(x.getValue(), out);
            }
        }
    }

    private static String firstString(JsonObject args) {
        for (Map.Entry<String, JsonElement> e : args.entrySet()) {
            if (e.getValue().isJsonPrimitive() && e.getValue().getAsJsonPrimitive().isString()) {
                return e.getValue().getAsString();
            }
        }
        return "";
    }

    private static void copyRanges(Map<String, int[]> from, Map<String, int[]> to) {
        to.clear();
        for (Map.Entry<String, int[]> e : from.entrySet()) {
            to.put(e.getKey(), e.getValue().clone());
        }
    }

    private static JsonObject values(boolean success, String message) {
        JsonObject v = new JsonObject();
        v.addProperty("success", success);
        v.addProperty("message", message);
        return v;
    }

    private static JsonArray ints(int... values) {
        JsonArray a = new JsonArray();
        for (int x : values) {
            a.add(x);
        }
        return a;
    }

    private static String string(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : "";
    }

    // ---------------------------------------------------------------- 8080 video

    private void startHttp() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(HOST, HTTP_PORT), 0);
        server.createContext("/", exchange -> {
            try {
                String path = exchange.getRequestURI().getPath();
                String query = exchange.getRequestURI().getRawQuery() == null ? "" : exchange.getRequestURI().getRawQuery();
                JsonObject json = new JsonObject();
                json.addProperty("op", "GET");
                json.addProperty("uri", exchange.getRequestURI().toString());
                record(new Message(HTTP_PORT, "GET", exchange.getRequestURI().toString(), json, json));
                if (path.equals("/stream") || (path.equals("/") && query.contains("action=stream"))) {
                    stream(exchange);
                } else if (path.equals("/snapshot") || (path.equals("/") && query.contains("action=snapshot"))) {
                    exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
                    exchange.sendResponseHeaders(200, jpeg.length);
                    exchange.getResponseBody().write(jpeg);
                } else {
                    exchange.sendResponseHeaders(404, -1);
                }
            } finally {
                exchange.close();
            }
        });
        server.setExecutor(Executors.newCachedThreadPool(StandInRobot::daemon));
        server.start();
    }

    /** MJPEG: the same frame, five times a second, until the viewer goes away. */
    private void stream(HttpExchange exchange) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "multipart/x-mixed-replace; boundary=frame");
        exchange.sendResponseHeaders(200, 0);
        OutputStream out = exchange.getResponseBody();
        byte[] head = ("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length + "\r\n\r\n")
                .getBytes(StandardCharsets.US_ASCII);
        try {
            while (true) {
                out.write(head);
                out.write(jpeg);
                out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                Thread.sleep(200);
            }
        } catch (IOException | InterruptedException e) {
            // the viewer closed the stream
        }
    }

    // ---------------------------------------------------------------- 9030 JSON-RPC (AiNex)

    private void startRpc() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(HOST, RPC_PORT), 0);
        server.createContext("/", exchange -> {
            try {
                String text = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
                byte[] reply = handleRpc(text).getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, reply.length);
                exchange.getResponseBody().write(reply);
            } finally {
                exchange.close();
            }
        });
        server.setExecutor(Executors.newCachedThreadPool(StandInRobot::daemon));
        server.start();
    }

    /**
     * Records one call; answers {"jsonrpc":"2.0","id":id,"result":[ok,"<params[0]>","<method>"]},
     * which for RunAction is the confirmation the AiNex control screen waits for.
     */
    private String handleRpc(String text) {
        JsonObject json;
        try {
            json = JsonParser.parseString(text).getAsJsonObject();
        } catch (RuntimeException e) {
            System.out.println("9030 not a JSON object: " + text);
            JsonObject error = new JsonObject();
            error.addProperty("error", "not a JSON object");
            return error.toString();
        }
        String method = string(json, "method");
        JsonElement params = json.has("params") ? json.get("params") : new JsonArray();
        record(new Message(RPC_PORT, "rpc", method, params, json));
        JsonArray result = new JsonArray();
        result.add(!fails(method));
        boolean hasFirst = params.isJsonArray() && params.getAsJsonArray().size() > 0
                && params.getAsJsonArray().get(0).isJsonPrimitive();
        result.add(hasFirst ? params.getAsJsonArray().get(0).getAsString() : "");
        result.add(method);
        JsonObject reply = new JsonObject();
        reply.addProperty("jsonrpc", "2.0");
        reply.add("id", json.has("id") ? json.get("id") : new JsonPrimitive(0));
        reply.add("result", result);
        return reply.toString();
    }

    // ---------------------------------------------------------------- 9026 Wi-Fi provisioning

    private void startWifi() throws IOException {
        final ServerSocket server = new ServerSocket(WIFI_PORT, 50, InetAddress.getByName(HOST));
        daemon(() -> {
            while (true) {
                try (Socket socket = server.accept()) {
                    String text = new String(readAll(socket.getInputStream()), StandardCharsets.UTF_8);
                    try {
                        JsonObject json = JsonParser.parseString(text).getAsJsonObject();
                        record(new Message(WIFI_PORT, "setwifi", "", json.get("setwifi"), json));
                    } catch (RuntimeException e) {
                        System.out.println("9026 not a JSON object: " + text);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    // ---------------------------------------------------------------- 9027 device search

    private void startSearch() throws IOException {
        final DatagramSocket socket = new DatagramSocket(new InetSocketAddress(HOST, SEARCH_PORT));
        daemon(() -> {
            byte[] buffer = new byte[2048];
            while (true) {
                try {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    socket.receive(packet);
                    String text = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                    JsonObject json;
                    try {
                        json = JsonParser.parseString(text).getAsJsonObject();
                    } catch (RuntimeException e) {
                        System.out.println("9027 not a JSON object: " + text);
                        continue;
                    }
                    record(new Message(SEARCH_PORT, string(json, "op"), "", json, json));
                    if ("search".equals(string(json, "op"))) {
                        JsonObject answer = new JsonObject();
                        answer.addProperty("deviceid", deviceId);
                        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
                        socket.send(new DatagramPacket(bytes, bytes.length, packet.getSocketAddress()));
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    // ----------------------------------------------------------------

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static Thread daemon(Runnable r) {
        Thread t = new Thread(r, "stand-in robot");
        t.setDaemon(true);
        return t;
    }

    /** Runs the stand-in by hand: args[0] is the device id it announces. Prints each message. */
    public static void main(String[] args) throws Exception {
        StandInRobot robot = new StandInRobot(args.length > 0 ? args[0] : "JETAUTO_ROS2");
        robot.print = true;
        robot.start();
        System.out.println("stand-in robot " + robot.deviceId + " on " + HOST + ": WebSocket " + WS_PORT
                + ", video http " + HTTP_PORT + ", JSON-RPC " + RPC_PORT + ", Wi-Fi " + WIFI_PORT
                + ", search udp " + SEARCH_PORT);
        Thread.currentThread().join();
    }
}
