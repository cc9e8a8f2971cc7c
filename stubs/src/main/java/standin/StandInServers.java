/* Starts the stand-in servers of this machine (not the maker's services): see README.md. */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Starts the sign-in stand-in on port 8180 and the cloud sync replacement on port 8181, keeping
 * their data in {@code -Dstandin.data} (default {@code stand-in-data}). Arguments: the access and
 * refresh token lifetimes in seconds (default 300 and 1800).
 */
public class StandInServers {

    public static void main(String[] args) throws Exception {
        File data = new File(System.getProperty("standin.data", "stand-in-data"));
        long accessLifetime = args.length > 0 ? Long.parseLong(args[0]) : 300;
        long refreshLifetime = args.length > 1 ? Long.parseLong(args[1]) : 1800;
        new SignInServer(8180, data, accessLifetime, refreshLifetime).start();
        new CloudSyncServer(8181, data).start();
        System.out.println("Stand-in servers: sign-in http://localhost:8180/realms/<realm>, cloud sync http://localhost:8181/sync, data in " + data.getAbsolutePath());
    }

    /** A server on the loopback address whose handler failures answer HTTP 500. */
    static HttpServer serve(int port, String path, Handler handler) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(path, exchange -> {
            try {
                handler.handle(exchange);
            } catch (Exception ex) {
                sendText(exchange, 500, "text/plain", ex.toString());
            }
        });
        return server;
    }

    interface Handler {

        void handle(HttpExchange exchange) throws Exception;
    }

    static Map<String, String> parseForm(String encoded) {
        Map<String, String> params = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static void sendText(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        send(exchange, status, contentType + "; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
    }
}
