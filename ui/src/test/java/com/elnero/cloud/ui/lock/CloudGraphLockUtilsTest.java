/*
 * Tests the lock queries of CloudGraphLockUtils against an in-process HTTP server that replies
 * with whatever status and body the test last set through answer. AUTH points the sync URL at that
 * server's port and gives a token carrying the test email, so a lock owner can either match the
 * signed-in user or not. The server and the reply are shared static state, so answer must run
 * before each call whose reply matters.
 */
package com.elnero.cloud.ui.lock;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elnero.cloud.ui.CloudTestSupport;
import com.elnero.cloud.ui.auth.DefaultCloudAuth;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.paterva.elnero.core.GraphID;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.keycloak.representations.AccessToken;

class CloudGraphLockUtilsTest {

    private static HttpServer server;
    /**
     * Volatile because the server's handler thread reads these while the test thread writes them.
     */
    private static volatile int status;
    private static volatile String body;

    /** The signed-in user, against a cloud sync server that answers what the test sets. */
    private static final DefaultCloudAuth AUTH = new DefaultCloudAuth() {
        @Override
        public String getCloudSyncUrl() {
            // Built on each call because the port is only known once startServer has bound the
            // server; calling this earlier would hit a null server.
            return "http://localhost:" + server.getAddress().getPort() + "/sync";
        }

        @Override
        public AccessToken getAccessToken() {
            AccessToken token = new AccessToken();
            // A lock owner equal to this email is what the second test expects canEdit to accept.
            token.setEmail(CloudTestSupport.EMAIL);
            return token;
        }

        @Override
        public String getAccessTokenString() {
            return "token";
        }
    };

    @BeforeAll
    static void startServer() throws Exception {
        // Port 0 lets the system pick a free port, and a backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer there is no body, since 0 would mean a chunked body
            // of unknown length.
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
    }

    private static void answer(int newStatus, String newBody) {
        status = newStatus;
        body = newBody;
    }

    @Test
    void notFoundCountsAsSuccessForGetAndPutOnly() throws Exception {
        // With a 404 both findGraph and canEdit answer true, while a 500 makes canEdit answer
        // false.
        answer(404, "");
        assertTrue(CloudGraphLockUtils.findGraph(AUTH, new GraphID()));
        assertTrue(CloudGraphLockUtils.canEdit(AUTH, new GraphID()));
        answer(500, "");
        assertFalse(CloudGraphLockUtils.canEdit(AUTH, new GraphID()));
    }

    @Test
    void lockOwnerDecidesAndNoLockOnlyCountsForDelete() throws Exception {
        answer(200, "{\"lock\":{\"owner\":\"" + CloudTestSupport.EMAIL + "\"}}");
        assertTrue(CloudGraphLockUtils.canEdit(AUTH, new GraphID()));
        answer(200, "{\"lock\":{\"owner\":\"other@example.org\"}}");
        assertFalse(CloudGraphLockUtils.canEdit(AUTH, new GraphID()));
        // A null lock makes findGraph answer false.
        answer(200, "{\"lock\":null}");
        assertFalse(CloudGraphLockUtils.findGraph(AUTH, new GraphID()));

        // DELETE goes through the registered CloudAuth, against the cloud sync replacement.
        GraphID saved = CloudTestSupport.savedGraph("Unlocked");
        assertTrue(CloudGraphLockUtils.removeLock(saved));
    }

    @Test
    void malformedBodyPropagates() {
        answer(200, "{not json");
        // Unparseable JSON is not turned into false; the parser's exception reaches the caller.
        assertThrows(JsonProcessingException.class, () -> CloudGraphLockUtils.findGraph(AUTH, new GraphID()));
    }
}
