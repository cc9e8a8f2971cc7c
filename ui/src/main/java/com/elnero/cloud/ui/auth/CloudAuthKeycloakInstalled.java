/*
 * Runs a desktop OAuth authorization-code login with PKCE against a Keycloak deployment and keeps
 * the tokens it yields. getLoginDesktopUrl starts a CallbackListener on a loopback port and builds
 * the authorization URL from its state, redirect URI and code challenge. loginDesktop may open
 * that URL in the system browser, then blocks until the listener's latch is released by the
 * browser's redirect, stops the listener, checks the error and state, and exchanges the code plus
 * verifier for tokens. parseTokens verifies and stores the tokens, and refreshToken replaces them
 * by the same path. The callback and authUrl fields carry one login from the URL call to the
 * finishing call.
 */
package com.elnero.cloud.ui.auth;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Desktop;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.keycloak.OAuth2Constants;
import org.keycloak.OAuthErrorException;
import org.keycloak.adapters.KeycloakDeployment;
import org.keycloak.adapters.ServerRequest;
import org.keycloak.adapters.rotation.AdapterTokenVerifier;
import org.keycloak.common.VerificationException;
import org.keycloak.common.util.KeycloakUriBuilder;
import org.keycloak.representations.AccessToken;
import org.keycloak.representations.AccessTokenResponse;

/**
 * Desktop login client: an authorization-code login with PKCE in the system browser, answered on a
 * callback listener on a free localhost port, and the token refresh.
 */
public class CloudAuthKeycloakInstalled {

    private static final Logger LOG = Logger.getLogger(CloudAuthKeycloakInstalled.class.getName());

    /**
     * Supplies the authorization URL, client id and token endpoint for the code exchange and
     * refresh, and the keys that parseTokens verifies against.
     */
    private final KeycloakDeployment deployment;

    /**
     * Picks the Content-Type of the callback page, text/html when true and text/plain otherwise;
     * the message strings are sent unchanged in both cases.
     */
    private boolean isMessageHTML;
    private String messageLoginSuccess = "Login successful. You may close this window.";
    private String messageError = "Login failed. You may close this window.";
    /**
     * Only its language is sent, as ui_locales; null leaves the parameter out.
     */
    private Locale locale;

    /**
     * These four are set together by parseTokens, and only after verification succeeds, so a
     * failed verification leaves the previous tokens in place.
     */
    private AccessTokenResponse tokenResponse;
    private String tokenString;
    private String refreshToken;
    private AccessToken token;

    // The login that getLoginDesktopUrl started and loginDesktop finishes.
    private CallbackListener callback;
    /**
     * The URL built for the listener now held in callback; loginDesktop browses to it or logs it.
     */
    private String authUrl;

    public CloudAuthKeycloakInstalled(KeycloakDeployment deployment) {
        this.deployment = deployment;
    }

    public void setIsMessageHTML(boolean isMessageHTML) {
        this.isMessageHTML = isMessageHTML;
    }

    public void setMessageLoginSuccess(String messageLoginSuccess) {
        this.messageLoginSuccess = messageLoginSuccess;
    }

    public void setMessageError(String messageError) {
        this.messageError = messageError;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    /**
     * Starts the callback listener and gives the login URL, with state and a PKCE S256 challenge;
     * prompt=login when re-authentication is enforced.
     */
    public String getLoginDesktopUrl(boolean enforceReAuthentication) throws IOException {
        // Stops the listener of an earlier unfinished login before replacing it, which frees its
        // port.
        if (callback != null) {
            callback.stop();
        }
        callback = new CallbackListener();
        // Works on a clone so the parameters added here are not added to the deployment's own
        // builder and do not pile up across calls.
        KeycloakUriBuilder builder = deployment.getAuthUrl().clone()
                .queryParam(OAuth2Constants.RESPONSE_TYPE, OAuth2Constants.CODE)
                .queryParam(OAuth2Constants.CLIENT_ID, deployment.getResourceName())
                .queryParam(OAuth2Constants.REDIRECT_URI, callback.redirectUri)
                .queryParam(OAuth2Constants.STATE, callback.state)
                .queryParam(OAuth2Constants.SCOPE, OAuth2Constants.SCOPE_OPENID)
                .queryParam(OAuth2Constants.CODE_CHALLENGE, callback.codeChallenge())
                .queryParam(OAuth2Constants.CODE_CHALLENGE_METHOD, OAuth2Constants.PKCE_METHOD_S256);
        if (locale != null) {
            builder.queryParam(OAuth2Constants.UI_LOCALES_PARAM, locale.getLanguage());
        }
        if (enforceReAuthentication) {
            builder.queryParam(OAuth2Constants.PROMPT, "login");
        }
        authUrl = builder.build().toString();
        return authUrl;
    }

    /**
     * Waits for the browser's callback, answers it, and exchanges the code for verified tokens. The
     * system browser is opened on a new login URL when asked; otherwise the login of the last
     * {@link #getLoginDesktopUrl(boolean)} is finished.
     */
    public void loginDesktop(boolean useSystemBrowser, boolean enforceReAuthentication) throws Exception {
        // A new URL and listener are made when the browser is to be opened or none is pending;
        // with useSystemBrowser false and a pending listener, the URL of the earlier
        // getLoginDesktopUrl call is kept, with that call's re-authentication choice, and the
        // argument here has no effect.
        if (useSystemBrowser || callback == null) {
            getLoginDesktopUrl(enforceReAuthentication);
        }
        if (useSystemBrowser) {
            Desktop.getDesktop().browse(new URI(authUrl));
        } else {
            LOG.log(Level.INFO, "Waiting for the login at {0}", authUrl);
        }
        // Kept in a local because the finally block clears the field, while the checks below still
        // need this listener's results.
        CallbackListener listener = callback;
        try {
            // await has no time limit, so this returns only after the callback releases the latch,
            // or throws InterruptedException on an interrupt.
            listener.done.await();
        } finally {
            // Stopping in finally frees the port even when the wait is interrupted; clearing
            // callback makes the next loginDesktop build a fresh URL.
            listener.stop();
            callback = null;
        }
        // An error redirect is reported before the state check; when no description came back, the
        // error code is used as the message.
        if (listener.error != null) {
            throw new OAuthErrorException(listener.error, listener.errorDescription == null ? listener.error : listener.errorDescription);
        }
        // state is never null, so a callback that carries no state parameter (returnedState null)
        // fails here too.
        if (!listener.state.equals(listener.returnedState)) {
            throw new VerificationException("Invalid state");
        }
        // The code goes with the same redirect URI that was in the authorization URL and with the
        // verifier whose S256 hash was sent as the challenge.
        parseTokens(ServerRequest.invokeAccessCodeToToken(deployment, listener.code, listener.redirectUri, null, listener.codeVerifier));
    }

    /**
     * Uses the refresh token stored by the last successful login or refresh.
     */
    public void refreshToken() throws IOException, ServerRequest.HttpFailure, VerificationException {
        refreshToken(refreshToken);
    }

    /**
     * Any refresh token may be given, such as one restored from storage; on success every token
     * field is replaced from the response.
     */
    public void refreshToken(String refreshToken) throws IOException, ServerRequest.HttpFailure, VerificationException {
        parseTokens(ServerRequest.invokeRefresh(deployment, refreshToken));
    }

    private void parseTokens(AccessTokenResponse response) throws VerificationException {
        // Verifies the access and ID tokens against the deployment before any field changes; a
        // VerificationException leaves the old tokens.
        token = AdapterTokenVerifier.verifyTokens(response.getToken(), response.getIdToken(), deployment).getAccessToken();
        tokenResponse = response;
        tokenString = response.getToken();
        refreshToken = response.getRefreshToken();
    }

    public AccessToken getToken() {
        return token;
    }

    public String getTokenString() {
        return tokenString;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public AccessTokenResponse getTokenResponse() {
        return tokenResponse;
    }

    /**
     * Listens on a free localhost port for the one redirect of the browser that carries the code or
     * the error, and answers it with the success or error message.
     */
    private class CallbackListener {

        /**
         * Random UUID sent as the state parameter and compared in loginDesktop with the state the
         * redirect returns.
         */
        final String state = UUID.randomUUID().toString();
        /**
         * 32 random bytes in base64url without padding give 43 characters, the shortest length
         * PKCE allows for a verifier.
         */
        final String codeVerifier;
        final String redirectUri;
        /**
         * Released once, by handle; loginDesktop waits on it.
         */
        final CountDownLatch done = new CountDownLatch(1);
        private final HttpServer server;
        /**
         * Written on the HTTP server's handler thread and read by the thread waiting on done.
         */
        volatile String code;
        volatile String error;
        volatile String errorDescription;
        volatile String returnedState;

        CallbackListener() throws IOException {
            byte[] random = new byte[32];
            new SecureRandom().nextBytes(random);
            codeVerifier = Base64.getUrlEncoder().withoutPadding().encodeToString(random);
            // Port 0 lets the system pick a free port; binding to the loopback address keeps the
            // listener off other network interfaces.
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            // Every path is routed to handle, which itself turns away requests that carry neither
            // code nor error.
            server.createContext("/", this::handle);
            // Started before the URL is handed out, so the redirect can be received as soon as the
            // browser is sent there.
            server.start();
            // The port is read only after binding, since it is unknown until then.
            redirectUri = "http://localhost:" + server.getAddress().getPort() + "/";
        }

        /**
         * S256 challenge: base64url without padding of the SHA-256 digest of the verifier's ASCII
         * bytes; the 32-byte digest gives 43 characters.
         */
        String codeChallenge() {
            try {
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(codeVerifier.getBytes(StandardCharsets.US_ASCII));
                return Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
            } catch (Exception ex) {
                // SHA-256 must be present on every Java platform, so the checked exception is
                // wrapped instead of declared.
                throw new IllegalStateException(ex);
            }
        }

        private void handle(HttpExchange exchange) throws IOException {
            Map<String, String> params = new HashMap<>();
            // The raw query keeps its percent-escapes, so each name and value is decoded after
            // splitting on & and the first =; a name without = maps to an empty string. Example:
            // code=ab%26c&state=s1 gives code ab&c and state s1.
            String query = exchange.getRequestURI().getRawQuery();
            if (query != null) {
                for (String pair : query.split("&")) {
                    String[] kv = pair.split("=", 2);
                    params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
                }
            }
            // Any other request to the port gets 404 without releasing the latch, so the login
            // keeps waiting for the real redirect.
            if (!params.containsKey(OAuth2Constants.CODE) && !params.containsKey(OAuth2Constants.ERROR)) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            code = params.get(OAuth2Constants.CODE);
            error = params.get(OAuth2Constants.ERROR);
            errorDescription = params.get(OAuth2Constants.ERROR_DESCRIPTION);
            returnedState = params.get(OAuth2Constants.STATE);
            // The page depends only on whether error is present; state and code are checked
            // afterwards, in loginDesktop.
            byte[] body = (error == null ? messageLoginSuccess : messageError).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", (isMessageHTML ? "text/html" : "text/plain") + "; charset=UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
            // Counted down only after the response is fully written, so stopping the server in
            // loginDesktop does not cut the page off.
            done.countDown();
        }

        void stop() {
            // Delay 0 closes the server at once, without waiting for open exchanges.
            server.stop(0);
        }
    }
}
