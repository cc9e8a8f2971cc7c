/* Replaces the maker's cloud sync server on this machine: see README.md. */
package standin;

import com.paterva.elnero.serializers.json.GraphLock;
import com.paterva.elnero.serializers.json.GraphMeta;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.PublicKey;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.keycloak.TokenVerifier;
import org.keycloak.common.crypto.CryptoIntegration;
import org.keycloak.jose.jwk.JSONWebKeySet;
import org.keycloak.jose.jwk.JWK;
import org.keycloak.jose.jwk.JWKParser;
import org.keycloak.representations.AccessToken;
import org.keycloak.util.JsonSerialization;

/**
 * Base {@code /sync}. Every call needs a bearer token signed by its issuer's JWKS; the user is the
 * token's email. Graphs are kept in {@code <data>/graphs/<id>/<version>/} (graph.json and the
 * att&lt;N&gt;.&lt;ext&gt; files, versions from 1), the lock owner in {@code <data>/graphs/<id>/lock}.
 */
public class CloudSyncServer {

    private static final Pattern ROUTE = Pattern.compile(
            "/sync/(graphs/([\\w-]+)(/lock)?|upload/graph/([\\w-]+)|download/graph/([\\w-]+)|download/attachment/([\\w-]+)/(\\d+))");

    private final HttpServer server;
    private final File graphs;
    private final Map<String, PublicKey> issuerKeys = new ConcurrentHashMap<>();

    public CloudSyncServer(int port, File dataDir) throws IOException {
        CryptoIntegration.init(CloudSyncServer.class.getClassLoader());
        this.graphs = new File(dataDir, "graphs");
        server = StandInServers.serve(port, "/sync/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private synchronized void handle(HttpExchange exchange) throws Exception {
        String user = authenticate(exchange);
        Matcher route = ROUTE.matcher(exchange.getRequestURI().getPath());
        String method = exchange.getRequestMethod();
        String version = exchange.getRequestURI().getRawQuery();
        if (user == null) {
            StandInServers.sendText(exchange, 401, "text/plain", "Bearer token required");
        } else if (!route.matches()) {
            StandInServers.sendText(exchange, 404, "text/plain", "Not found");
        } else if (route.group(2) != null) {
            File graph = new File(graphs, route.group(2));
            File lock = new File(graph, "lock");
            String owner = lock.exists() ? Files.readString(lock.toPath()) : null;
            if (!graph.isDirectory()) {
                StandInServers.sendText(exchange, 404, "text/plain", "Unknown graph");
                return;
            }
            if (route.group(3) != null && "PUT".equals(method) && (owner == null || owner.equals(user))) {
                Files.writeString(lock.toPath(), user);
                owner = user;
            } else if (route.group(3) != null && "DELETE".equals(method) && user.equals(owner)) {
                Files.delete(lock.toPath());
                owner = null;
            } else if (route.group(3) != null ? !"PUT".equals(method) && !"DELETE".equals(method) : !"GET".equals(method)) {
                StandInServers.sendText(exchange, 405, "text/plain", "Method not allowed");
                return;
            }
            GraphMeta meta = new GraphMeta(owner == null ? null : new GraphLock(owner));
            StandInServers.sendText(exchange, 200, "application/json", JsonSerialization.writeValueAsString(meta));
        } else if (!"POST".equals(method)) {
            StandInServers.sendText(exchange, 405, "text/plain", "Method not allowed");
        } else if (route.group(4) != null) {
            upload(exchange, new File(graphs, route.group(4)), user);
        } else {
            File graph = new File(graphs, route.group(5) != null ? route.group(5) : route.group(6));
            File dir = new File(graph, version != null ? version : Integer.toString(latestVersion(graph)));
            File file = new File(dir, "graph.json");
            if (route.group(7) != null) {
                String prefix = "att" + route.group(7) + ".";
                File[] matches = dir.listFiles((d, name) -> name.startsWith(prefix) || name.equals("att" + route.group(7)));
                file = matches == null || matches.length == 0 ? null : matches[0];
            }
            if (file == null || !file.isFile() || !dir.getParentFile().equals(graph)) {
                StandInServers.sendText(exchange, 404, "text/plain", "Not found");
            } else {
                StandInServers.send(exchange, 200, route.group(7) != null ? "application/octet-stream" : "application/json; charset=UTF-8", Files.readAllBytes(file.toPath()));
            }
        }
    }

    /**
     * Stores the multipart parts (graph and attachments) as a new version and locks the graph for
     * the uploader; refused while another user holds the lock.
     */
    private void upload(HttpExchange exchange, File graph, String user) throws IOException {
        File lock = new File(graph, "lock");
        if (lock.exists() && !Files.readString(lock.toPath()).equals(user)) {
            StandInServers.sendText(exchange, 423, "text/plain", "Graph is locked by another user");
            return;
        }
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType == null ? "" : contentType);
        if (!boundary.find()) {
            StandInServers.sendText(exchange, 400, "text/plain", "multipart/form-data expected");
            return;
        }
        byte[] body = exchange.getRequestBody().readAllBytes();
        byte[] delimiter = ("\r\n--" + boundary.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        int version = latestVersion(graph) + 1;
        File dir = new File(graph, Integer.toString(version));
        Files.createDirectories(dir.toPath());
        boolean hasGraph = false;
        // The body starts with the delimiter less its leading CRLF.
        int start = indexOf(body, Arrays.copyOfRange(delimiter, 2, delimiter.length), 0) + delimiter.length - 2;
        while (start >= delimiter.length - 2 && start + 2 <= body.length && body[start] == '\r') {
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int end = indexOf(body, delimiter, headersEnd);
            if (headersEnd < 0 || end < 0) {
                break;
            }
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            Matcher filename = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            byte[] content = Arrays.copyOfRange(body, headersEnd + 4, end);
            if (name.find() && "graph".equals(name.group(1))) {
                Files.write(new File(dir, "graph.json").toPath(), content);
                hasGraph = true;
            } else if (filename.find() && filename.group(1).matches("att\\d+(\\.\\w+)?")) {
                Files.write(new File(dir, filename.group(1)).toPath(), content);
            }
            start = end + delimiter.length;
        }
        if (!hasGraph) {
            for (File f : dir.listFiles()) {
                Files.delete(f.toPath());
            }
            Files.delete(dir.toPath());
            StandInServers.sendText(exchange, 400, "text/plain", "Part 'graph' missing");
            return;
        }
        Files.writeString(lock.toPath(), user);
        StandInServers.sendText(exchange, 200, "application/json", "{\"id\":\"" + graph.getName() + "\",\"version\":" + version + "}");
    }

    private static int latestVersion(File graph) {
        int version = 0;
        while (new File(graph, Integer.toString(version + 1)).isDirectory()) {
            version++;
        }
        return version;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            int j = 0;
            while (j < pattern.length && data[i + j] == pattern[j]) {
                j++;
            }
            if (j == pattern.length) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The email of a bearer token that verifies against its issuer's JWKS and is active, else null.
     */
    private String authenticate(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Bearer ")) {
            return null;
        }
        try {
            TokenVerifier<AccessToken> verifier = TokenVerifier.create(header.substring(7), AccessToken.class);
            String issuer = verifier.getToken().getIssuer();
            String kid = verifier.getHeader().getKeyId();
            PublicKey key = issuerKeys.get(issuer + "#" + kid);
            if (key == null) {
                JSONWebKeySet set = JsonSerialization.readValue(new URL(issuer + "/protocol/openid-connect/certs").openStream(), JSONWebKeySet.class);
                for (JWK jwk : set.getKeys()) {
                    issuerKeys.put(issuer + "#" + jwk.getKeyId(), JWKParser.create(jwk).toPublicKey());
                }
                key = issuerKeys.get(issuer + "#" + kid);
            }
            return verifier.publicKey(key).checkActive(true).verify().getToken().getEmail();
        } catch (Exception ex) {
            return null;
        }
    }
}
