/* Stands in for the sign-in service (an OpenID Connect server) on this machine: see README.md. */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.keycloak.TokenVerifier;
import org.keycloak.common.crypto.CryptoIntegration;
import org.keycloak.jose.jwk.JSONWebKeySet;
import org.keycloak.jose.jwk.JWK;
import org.keycloak.jose.jwk.JWKBuilder;
import org.keycloak.jose.jws.JWSBuilder;
import org.keycloak.representations.AccessToken;
import org.keycloak.representations.AccessTokenResponse;
import org.keycloak.representations.IDToken;
import org.keycloak.representations.RefreshToken;
import org.keycloak.util.JsonSerialization;

/**
 * Realm path {@code /realms/<realm>}: the discovery document, a login form asking for an email,
 * the token endpoint (authorization code with the PKCE verifier checked, refresh token) and the
 * JWKS. Tokens are RS256 JWTs; the signing key is kept in the data folder, so refresh tokens stay
 * valid across restarts until they expire.
 */
public class SignInServer {

    private final HttpServer server;
    private final KeyPair keys;
    private final String kid;
    private final long accessLifetime;
    private final long refreshLifetime;
    /**
     * Codes stay in this map until they are redeemed and have no expiry, unlike an OpenID Connect
     * server such as Keycloak, whose authorization codes lapse after a short lifespan.
     */
    private final Map<String, PendingCode> codes = new ConcurrentHashMap<>();

    private static class PendingCode {
        String email, clientId, redirectUri, challenge;
        long authTime;
    }

    public SignInServer(int port, File dataDir, long accessLifetime, long refreshLifetime) throws Exception {
        CryptoIntegration.init(SignInServer.class.getClassLoader());
        this.accessLifetime = accessLifetime;
        this.refreshLifetime = refreshLifetime;
        this.keys = loadKeys(dataDir);
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(keys.getPublic().getEncoded());
        this.kid = Base64.getUrlEncoder().withoutPadding().encodeToString(digest).substring(0, 16);
        server = StandInServers.serve(port, "/realms/", this::handle);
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

    private static KeyPair loadKeys(File dataDir) throws Exception {
        File priv = new File(dataDir, "sign-in-key.private");
        File pub = new File(dataDir, "sign-in-key.public");
        KeyFactory factory = KeyFactory.getInstance("RSA");
        if (priv.exists() && pub.exists()) {
            return new KeyPair(factory.generatePublic(new X509EncodedKeySpec(Files.readAllBytes(pub.toPath()))),
                    factory.generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(priv.toPath()))));
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        Files.createDirectories(dataDir.toPath());
        Files.write(pub.toPath(), pair.getPublic().getEncoded());
        Files.write(priv.toPath(), pair.getPrivate().getEncoded());
        return pair;
    }

    private void handle(HttpExchange exchange) throws Exception {
        // /realms/<realm>/<rest>
        String[] path = exchange.getRequestURI().getPath().split("/", 4);
        if (path.length < 4) {
            StandInServers.sendText(exchange, 404, "text/plain", "Not found");
            return;
        }
        String issuer = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/realms/" + path[2];
        String oidc = issuer + "/protocol/openid-connect";
        String method = exchange.getRequestMethod();
        switch (path[3]) {
            // Only these fields are served, whereas a full OpenID Connect discovery document also
            // lists response_types_supported, subject_types_supported and
            // id_token_signing_alg_values_supported, so clients that read those find them absent
            // here.
            case ".well-known/openid-configuration":
                StandInServers.sendText(exchange, 200, "application/json", JsonSerialization.writeValueAsString(Map.of(
                        "issuer", issuer, "authorization_endpoint", oidc + "/auth", "token_endpoint", oidc + "/token",
                        "jwks_uri", oidc + "/certs", "end_session_endpoint", oidc + "/logout",
                        "code_challenge_methods_supported", new String[]{"S256"})));
                break;
            case "protocol/openid-connect/auth":
                if ("POST".equals(method)) {
                    submitLogin(exchange, StandInServers.parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
                } else {
                    showLoginForm(exchange, StandInServers.parseForm(exchange.getRequestURI().getRawQuery()));
                }
                break;
            case "protocol/openid-connect/token":
                token(exchange, issuer, StandInServers.parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
                break;
            case "protocol/openid-connect/certs":
                JWK jwk = JWKBuilder.create().kid(kid).algorithm("RS256").rsa(keys.getPublic());
                JSONWebKeySet set = new JSONWebKeySet();
                set.setKeys(new JWK[]{jwk});
                StandInServers.sendText(exchange, 200, "application/json", JsonSerialization.writeValueAsString(set));
                break;
            // The logout path advertised above as end_session_endpoint ends up here and gets a
            // 404, whereas a real OpenID Connect server ends the session and redirects the
            // browser.
            default:
                StandInServers.sendText(exchange, 404, "text/plain", "Not found");
        }
    }

    private void showLoginForm(HttpExchange exchange, Map<String, String> params) throws IOException {
        if (!"S256".equals(params.get("code_challenge_method")) || params.get("redirect_uri") == null) {
            StandInServers.sendText(exchange, 400, "text/plain", "redirect_uri and a S256 code_challenge are required");
            return;
        }
        StringBuilder html = new StringBuilder("<!doctype html><html><head><title>Sign in</title></head><body>"
                + "<h1>Sign in (sign-in stand-in)</h1><form method=\"post\">");
        for (String name : new String[]{"client_id", "redirect_uri", "state", "code_challenge"}) {
            html.append("<input type=\"hidden\" name=\"").append(name).append("\" value=\"").append(escape(params.getOrDefault(name, ""))).append("\">");
        }
        // Only an email is asked for, and any non-blank address signs in with no password, unlike
        // a real sign-in service, which checks the user's credentials.
        html.append("<label>Email <input name=\"email\" autofocus></label> <button type=\"submit\">Sign in</button></form></body></html>");
        StandInServers.sendText(exchange, 200, "text/html", html.toString());
    }

    private void submitLogin(HttpExchange exchange, Map<String, String> form) throws IOException {
        String email = form.getOrDefault("email", "").trim();
        String redirect = form.get("redirect_uri");
        String state = URLEncoder.encode(form.getOrDefault("state", ""), StandardCharsets.UTF_8);
        String separator = redirect.contains("?") ? "&" : "?";
        // A blank email sends error=access_denied straight back to the client instead of showing
        // the form again with a message, as Keycloak does.
        if (email.isEmpty()) {
            redirect += separator + "error=access_denied&state=" + state;
        } else {
            PendingCode pending = new PendingCode();
            pending.email = email;
            pending.clientId = form.get("client_id");
            pending.redirectUri = redirect;
            pending.challenge = form.get("code_challenge");
            pending.authTime = now();
            String code = UUID.randomUUID().toString();
            codes.put(code, pending);
            redirect += separator + "code=" + code + "&state=" + state;
        }
        exchange.getResponseHeaders().set("Location", redirect);
        exchange.sendResponseHeaders(302, -1);
        exchange.close();
    }

    private void token(HttpExchange exchange, String issuer, Map<String, String> form) throws Exception {
        String email;
        String clientId;
        long authTime;
        if ("authorization_code".equals(form.get("grant_type"))) {
            PendingCode pending = codes.remove(form.getOrDefault("code", ""));
            if (pending == null || !pending.redirectUri.equals(form.get("redirect_uri"))
                    || !pending.clientId.equals(form.get("client_id")) || form.get("code_verifier") == null
                    || !pending.challenge.equals(s256(form.get("code_verifier")))) {
                invalidGrant(exchange, "Code not valid");
                return;
            }
            email = pending.email;
            clientId = pending.clientId;
            authTime = pending.authTime;
        } else if ("refresh_token".equals(form.get("grant_type"))) {
            RefreshToken refresh;
            try {
                refresh = TokenVerifier.create(form.get("refresh_token"), RefreshToken.class)
                        .publicKey(keys.getPublic()).realmUrl(issuer).tokenType(List.of("Refresh")).checkActive(true).verify().getToken();
            } catch (Exception ex) {
                invalidGrant(exchange, "Invalid refresh token");
                return;
            }
            email = refresh.getEmail();
            clientId = refresh.getIssuedFor();
            authTime = refresh.getAuth_time();
        } else {
            StandInServers.sendText(exchange, 400, "application/json", "{\"error\":\"unsupported_grant_type\"}");
            return;
        }
        AccessTokenResponse response = new AccessTokenResponse();
        response.setToken(sign(fill(new AccessToken(), issuer, email, clientId, authTime, "Bearer", accessLifetime)));
        response.setIdToken(sign(fill(new IDToken(), issuer, email, clientId, authTime, "ID", accessLifetime).audience(clientId)));
        response.setRefreshToken(sign(fill(new RefreshToken(new AccessToken()), issuer, email, clientId, authTime, "Refresh", refreshLifetime)));
        response.setExpiresIn(accessLifetime);
        response.setRefreshExpiresIn(refreshLifetime);
        response.setTokenType("Bearer");
        // The scope is fixed, whatever the authorization request asked for, because the request's
        // scope parameter is never read or stored with the code.
        response.setScope("openid email");
        StandInServers.sendText(exchange, 200, "application/json", JsonSerialization.writeValueAsString(response));
    }

    private static <T extends IDToken> T fill(T token, String issuer, String email, String clientId, long authTime, String type, long lifetime) {
        token.id(UUID.randomUUID().toString());
        token.issuer(issuer);
        token.subject(UUID.nameUUIDFromBytes(email.getBytes(StandardCharsets.UTF_8)).toString());
        token.type(type);
        token.issuedFor(clientId);
        token.setEmail(email);
        token.iat(now());
        token.exp(now() + lifetime);
        token.setAuth_time(authTime);
        return token;
    }

    private String sign(Object token) {
        return new JWSBuilder().kid(kid).type("JWT").jsonContent(token).rsa256(keys.getPrivate());
    }

    private static void invalidGrant(HttpExchange exchange, String description) throws IOException {
        StandInServers.sendText(exchange, 400, "application/json",
                "{\"error\":\"invalid_grant\",\"error_description\":\"" + description + "\"}");
    }

    private static String s256(String verifier) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
        return Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
