/*
 * Tests DefaultCloudAuth against the in-process servers: a failed then successful browser sign-in,
 * the refresh token kept in preferences, restoring the session at start-up, timer refreshes, and
 * clearing the session once the server's key changes. The second test sets a one-second refresh
 * interval in the config and writes the default back at its end.
 */
package com.elnero.cloud.ui.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elnero.cloud.CloudAuth;
import com.elnero.cloud.ui.CloudTestSupport;
import com.elnero.cloud.ui.TestDialogDisplayer;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.openide.util.NbPreferences;

class DefaultCloudAuthTest {

    /**
     * Read straight from the module preferences, so it has to match the key DefaultCloudAuth
     * stores the refresh token under.
     */
    private static final String PREF_REFRESH_TOKEN = "elnero.auth.refresh.token";

    @BeforeAll
    static void servers() throws Exception {
        CloudTestSupport.start();
    }

    private static String storedToken() {
        return NbPreferences.forModule(DefaultCloudAuth.class).get(PREF_REFRESH_TOKEN, "");
    }

    @Test
    void signInShowsThePageAndStoresTheToken() throws Exception {
        CloudAuth auth = new DefaultCloudAuth();
        // An empty email makes the sign-in fail; signIn then returns the error page without
        // throwing.
        String failure = CloudTestSupport.signIn(auth, "");
        assertTrue(failure.contains("Authentication failed"), failure);
        assertFalse(auth.isAuthorized());

        String page = CloudTestSupport.signIn(auth, "ann@example.org");
        assertTrue(page.contains("Authentication complete"));
        // The vault URL from CloudTestSupport appears with its &, quotes and angle brackets
        // HTML-escaped.
        assertTrue(page.contains("<a href='http://localhost/vault?a=1&amp;b=&#39;x&#39;&lt;y&gt;'>Open Vault</a>"), page);
        assertTrue(auth.isAuthorized());
        assertEquals("ann@example.org", auth.getAccessToken().getEmail());
        assertFalse(storedToken().isEmpty());
    }

    @Test
    void storedTokenRestoresTheSessionAndRefusedTokenClearsIt() throws Exception {
        CloudTestSupport.writeConfig("token-refresh-seconds=1\n");
        CloudAuth first = new DefaultCloudAuth();
        CloudTestSupport.signIn(first, "bob@example.org");
        String firstToken = first.getAccessTokenString();
        // The timer refreshes after token-refresh-seconds.
        CloudTestSupport.waitFor(() -> !firstToken.equals(first.getAccessTokenString()));

        // A new instance with init(true) acts as a restart that restores the session from the
        // stored token.
        CloudAuth restarted = new DefaultCloudAuth();
        restarted.init(true);
        assertTrue(restarted.isAuthorized());
        assertEquals("bob@example.org", restarted.getAccessToken().getEmail());

        TestDialogDisplayer.SHOWN.clear();
        CloudTestSupport.replaceSignInKey();
        // The timer's refresh is refused: the session and the stored token are cleared.
        CloudTestSupport.waitFor(() -> !first.isAuthorized() && storedToken().isEmpty());
        CloudTestSupport.waitFor(() -> TestDialogDisplayer.messages().contains("RUN_CE"));

        // On start-up, a stored token that the server refuses (HTTP 400) hands over to the wizard.
        TestDialogDisplayer.SHOWN.clear();
        CloudAuth refused = new DefaultCloudAuth();
        // Stores a token the server will not accept as a refresh token before init runs.
        NbPreferences.forModule(DefaultCloudAuth.class).put(PREF_REFRESH_TOKEN, restarted.getAccessTokenString());
        refused.init(true);
        assertFalse(refused.isAuthorized());
        CloudTestSupport.waitFor(() -> TestDialogDisplayer.messages().contains("RUN_CE"));
        // Restores the default config for the tests that follow.
        CloudTestSupport.writeConfig("");
    }
}
