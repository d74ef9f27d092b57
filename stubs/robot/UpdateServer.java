/*
 * STAND-IN: a plain fake of the vendor's update server that MainActivity.checkVersion() asks
 * (outside code, not part of the app). HTTP on 127.0.0.1, a free port; every GET is answered
 * {"data":{"version":V,"download_url":"https://www.vendor.example/..."}} with the version given to
 * it. The download URL is only a link the update dialog shows; nothing fetches it.
 */
package robot;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class UpdateServer {
    private volatile String version;
    private HttpServer server;

    public UpdateServer(String version) {
        this.version = version;
    }

    /** The version it announces as the newest. */
    public void setVersion(String version) {
        this.version = version;
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(StandInRobot.HOST, 0), 0);
        server.createContext("/", exchange -> {
            try {
                JsonObject data = new JsonObject();
                data.addProperty("version", version);
                data.addProperty("download_url", "https://www.vendor.example/downloads/WonderAi-" + version + ".apk");
                JsonObject reply = new JsonObject();
                reply.add("data", data);
                byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, bytes.length);
                exchange.getResponseBody().write(bytes);
            } finally {
                exchange.close();
            }
        });
        server.start();
    }

    /** The URL to put in the "update_url" setting. */
    public String url() {
        return "http://" + StandInRobot.HOST + ":" + server.getAddress().getPort()
                + "/downloads-getNewVersion?soft_name=WonderAi";
    }
}
