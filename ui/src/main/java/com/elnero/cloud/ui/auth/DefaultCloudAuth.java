/*
 * Manages desktop sign-in to a Keycloak server for cloud access: it gets tokens through a browser
 * login, keeps them fresh on a background timer, and stores the refresh token in module
 * preferences so a later session can resume. init restores the stored refresh token, while login
 * tries a refresh once the recorded expiry has passed and otherwise runs the browser flow. Each
 * successful refresh schedules the next one on a single daemon Timer, so authResult and
 * nextTokenExpiration are shared between the caller's thread and the timer thread. Every new
 * client is built by createKeycloakClient, which applies overrides from an optional debug
 * properties file. When refreshing fails for good, state is cleared and, depending on a
 * license-mode check, the license wizard may run again.
 */
package com.elnero.cloud.ui.auth;

import com.elnero.cloud.CloudAuth;
import com.paterva.elnero.licensing.LicenseManager;
import com.paterva.elnero.licensing.mode.A;
import com.paterva.elnero.licensing.ui.LicenseWizardDisplayer;
import com.paterva.elnero.licensing.ui.product.ProductSelectionResult;
import com.paterva.elnero.licensing.ui.wizard.LicenseWizard;
import com.paterva.elnero.util.ElneroUrl;
import com.paterva.elnero.util.NormalException;
import com.paterva.elnero.util.StringUtilities;
import com.paterva.elnero.util.Version;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.keycloak.adapters.KeycloakDeployment;
import org.keycloak.adapters.KeycloakDeploymentBuilder;
import org.keycloak.adapters.ServerRequest;
import org.keycloak.jose.jws.JWSInputException;
import org.keycloak.representations.AccessToken;
import org.keycloak.representations.RefreshToken;
import org.keycloak.representations.adapters.config.AdapterConfig;
import org.keycloak.util.TokenUtil;
import org.openide.modules.Places;
import org.openide.util.Exceptions;
import org.openide.util.NbPreferences;

public class DefaultCloudAuth extends CloudAuth {
    /**
     * Class-level defaults are read once at class load from the current URL settings; the instance
     * fields below start from them.
     */
    private static final String CLOUD_SYNC_URL = ElneroUrl.getCurrent().getCloudSync();
    
    private static final String CLOUD_UI_URL = ElneroUrl.getCurrent().getGotoVaultUi();
    
    private static final String CLOUD_UI_NAME = "Open Vault";

    private static final String KEYCLOAK_ISSUER_URL_PREFIX = ElneroUrl.getCurrent().getAuthIssuerPrefix();
    private static final String KEYCLOAK_REALM = ElneroUrl.getCurrent().getAuthRealm();
    private static final String KEYCLOAK_CLIENT_ID = ElneroUrl.getCurrent().getAuthClientId();

    /**
     * Preference key for the persisted refresh token; an empty value means no token is stored.
     */
    private static final String PREF_REFRESH_TOKEN = "elnero.auth.refresh.token";

    // Number of seconds subtracted from the token expiry when scheduling a refresh.
    private static final int REFRESH_BUFFER_SECONDS = 90;
    
    private static final Logger LOG = Logger.getLogger(DefaultCloudAuth.class.getName());

    /**
     * Start at the defaults and are replaced each time createKeycloakClient reads the debug config
     * file; if that file later disappears, the last values read stay in place.
     */
    private String cloudSyncUrl = CLOUD_SYNC_URL;
    private String cloudUiUrl = CLOUD_UI_URL;
    private String cloudUiName = CLOUD_UI_NAME;
    
    /**
     * Only stored and returned by the setter and getter here; no other method in this class reads
     * it.
     */
    private boolean cloudAuthEnabled = false;
    
    /**
     * Current Keycloak client holding the latest token response; null while signed out or after a
     * failed refresh or login.
     */
    private CloudAuthKeycloakInstalled authResult;
    /**
     * Wall-clock time when the shorter of the access and refresh lifetimes ends, set after each
     * login or refresh; null while signed out.
     */
    private Instant nextTokenExpiration;

    /**
     * Upper bound in seconds on any scheduled refresh delay, overridable by the
     * token-refresh-seconds config key; with 60 and a 300-second token the refresh runs after 60
     * seconds.
     */
    private int refreshSeconds = 3600;

    /**
     * At most one pending refresh timer; scheduleRefresh cancels and replaces it.
     */
    private Timer timer;

    @Override
    public void init(final boolean showCloudUiUrl) {
        // Tries to resume a session from the stored refresh token; no browser is opened here.
        loadRefreshToken(showCloudUiUrl);
    }
    
    @Override
    public void setCloudAuthEnabled(boolean cloudAuthEnabled) {
        this.cloudAuthEnabled = cloudAuthEnabled;
    }

    @Override
    public boolean isCloudAuthEnabled() {
        return cloudAuthEnabled;
    }

    @Override
    public String getCloudSyncUrl() {
        return cloudSyncUrl;
    }
    
    @Override
    public boolean isAuthorized() {
        printTokenSpecs();
        // All checks must pass; because && short-circuits, getAccessToken is only reached once
        // authResult is known to be non-null.
        return this.authResult != null
                && this.nextTokenExpiration != null
                && Instant.now().isBefore(this.nextTokenExpiration)
                && getAccessToken() != null
                && getAccessToken().isActive();
    }
    
    @Override
    public AccessToken getAccessToken() {
        // Requires authResult to be non-null, which isAuthorized checks before calling it.
        return authResult.getToken();
    }
    
    @Override
    public String getAccessTokenString() {
        return authResult.getTokenString();
    }
    
    @Override
    public void login(final boolean canResetRetriesForFailedRefresh, final boolean useSystemBrowser, final boolean showCloudUiUrl, final boolean enforceReAuthentication) throws Exception {
        // Already holding a live token, so neither a refresh nor a browser login is needed.
        if (isAuthorized()) {
            return;
        }
        
        boolean refreshSuccess = false;
        // The retry budget comes from superclass constants and is passed through the refresh
        // scheduling chain.
        final int retriesForFailedRefresh = canResetRetriesForFailedRefresh ? TWO_REFRESH_RETRIES : NO_REFRESH_RETRIES;
        // A refresh is tried only when an expiry was recorded and has passed; an expiry still
        // ahead with an inactive token goes straight to the browser login.
        if (this.nextTokenExpiration != null && Instant.now().isAfter(this.nextTokenExpiration)) {
            refreshSuccess = tryRefreshAccessToken(canResetRetriesForFailedRefresh, retriesForFailedRefresh);
        }
        if (!refreshSuccess) {
            loginToKeycloakWithBrowser(canResetRetriesForFailedRefresh, retriesForFailedRefresh, useSystemBrowser, showCloudUiUrl, enforceReAuthentication);
            // The refresh path sets this inside tryRefreshAccessToken, so only the browser path
            // needs it here.
            this.nextTokenExpiration = getNextTokenExpiration();
        }
        
    }

    /**
     * Replaces authResult with a new client before building the URL, so a later login without the
     * system browser reuses this same client; returns null if either step throws.
     */
    public String getAuthUrl(final boolean showCloudUiUrl, final boolean enforceReAuthentication) {
        String authUrl = null;
        try {
            this.authResult = createKeycloakClient(showCloudUiUrl);
            authUrl = this.authResult.getLoginDesktopUrl(enforceReAuthentication);
        } catch (Exception ex) {
            NormalException.logStackTrace(ex);
        }
        return authUrl;
    }

    /**
     * Takes the refresh token from the current client and skips scheduling when it is empty or the
     * lifetime is zero or negative.
     */
    private void scheduleRefresh(final long expiresInSeconds, final boolean canResetRetriesForFailedRefresh, final int retriesForFailedRefresh) {
        final String refreshToken = this.authResult.getRefreshToken();
        if (StringUtilities.isNullOrEmpty(refreshToken) || expiresInSeconds <= 0) {
            return;
        }
        scheduleRefresh(refreshToken, expiresInSeconds, canResetRetriesForFailedRefresh, retriesForFailedRefresh);
    }

    private void scheduleRefresh(final String refreshToken, final long expiresInSeconds, final boolean canResetRetriesForFailedRefresh, final int retriesForFailedRefresh) {
        if (refreshToken == null || expiresInSeconds <= 0) {
            return;
        }

        // Refresh 90 seconds before expiry, capped at refreshSeconds; a lifetime of 90 seconds or
        // less refreshes at half of it. Example: expiresIn 300 with refreshSeconds 3600 gives 210
        // seconds; the timeout retry passes 120, giving 30 seconds; expiresIn 60 gives 30 seconds.
        final long delaySeconds = Math.min(this.refreshSeconds, expiresInSeconds > REFRESH_BUFFER_SECONDS
                ? expiresInSeconds - REFRESH_BUFFER_SECONDS : expiresInSeconds / 2);

        // Cancelling first keeps a single pending refresh; each new schedule replaces the earlier
        // one.
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }
        // A daemon timer does not keep the JVM running at exit.
        this.timer = new Timer("Token Refresh", true /* daemon */);
        this.timer.schedule(new TimerTask() {
            @Override
            public void run() {
                final boolean refreshSuccess = tryRefreshAccessToken(canResetRetriesForFailedRefresh, retriesForFailedRefresh);
                // Acts only on success or when no retries remain; a failure with retries left
                // changes nothing here and relies on the timeout retry that tryRefreshAccessToken
                // may have scheduled.
                if (refreshSuccess || retriesForFailedRefresh <= 0) {
                    if (!refreshSuccess) {
                        authResult = null;
                        nextTokenExpiration = null;
                    }
                    // After a final failure authResult is null, so an empty string is stored and
                    // the next init skips the refresh attempt.
                    saveRefreshToken();
                    if (!refreshSuccess) {
                        // Whether to start a fresh login depends on this license-mode check.
                        final A licenseMode = LicenseManager.A().A(false);
                        if (licenseMode.L()) {
                            redoLogin();
                        }
                    }
                }
            }
        }, delaySeconds * 1000);
    }

    /**
     * Returns false without a client; on success refreshAccessToken has already scheduled the next
     * refresh, and the expiry is then recomputed from the new response.
     */
    private boolean tryRefreshAccessToken(final boolean canResetRetriesForFailedRefresh, final int retriesForFailedRefresh) {
        if (authResult != null) {
            try {
                refreshAccessToken(canResetRetriesForFailedRefresh);
                this.nextTokenExpiration = getNextTokenExpiration();
            } catch (Exception ex) {
                final String msg = ex.getMessage();
                LOG.log(Level.WARNING, "Token could not be refreshed: {0}", msg);
                // Only a failure whose message contains "timed out" is retried, each time with one
                // retry fewer; a budget of 2 allows a retry at 1, then at 0, after which the timer
                // task gives up.
                if (retriesForFailedRefresh > 0 && !StringUtilities.isNullOrEmpty(msg) && msg.contains("timed out")) {
                    // Retry after a smaller delay.
                    scheduleRefresh(120, canResetRetriesForFailedRefresh, retriesForFailedRefresh - 1);
                }
                return false;
            }
            return true;
        }
        return false;
    }

    private void refreshAccessToken(final boolean canResetRetriesForFailedRefresh) throws Exception {
        // Uses the client's current refresh token; a successful refresh reschedules with the full
        // retry budget again, not the remaining one.
        this.authResult.refreshToken();
        LOG.info("Access token refreshed");
        if (canResetRetriesForFailedRefresh) {
            scheduleRefresh(getExpiresIn(), true, TWO_REFRESH_RETRIES);
        } else {
            scheduleRefresh(getExpiresIn(), false, NO_REFRESH_RETRIES);
        }
    }

    private void loginToKeycloakWithBrowser(
        final boolean canResetRetriesForFailedRefresh, 
        final int retriesForFailedRefresh, 
        final boolean useSystemBrowser, final boolean showCloudUiUrl, final boolean enforceReAuthentication) throws Exception {
        
        // The previous client is kept so loginToKeycloak can reuse it, while authResult stays null
        // during the login so a thrown failure leaves the session signed out.
        final CloudAuthKeycloakInstalled previousAuthResult = this.authResult;
        authResult = null;
        authResult = loginToKeycloak(previousAuthResult, useSystemBrowser, showCloudUiUrl, enforceReAuthentication);

        final String accessToken = this.authResult.getTokenString();
        
        // Saved before the access-token check, so the stored refresh token follows whatever the
        // login returned.
        saveRefreshToken();
        
        if (!StringUtilities.isNullOrEmpty(accessToken)) {
            LOG.info("Received access token");
            scheduleRefresh(getExpiresIn(), canResetRetriesForFailedRefresh, retriesForFailedRefresh);
        } else {
            LOG.severe("Did not receive access token");
        }
    }

    private CloudAuthKeycloakInstalled loginToKeycloak(
        CloudAuthKeycloakInstalled keycloak, 
        final boolean useSystemBrowser, final boolean showCloudUiUrl, final boolean enforceReAuthentication) throws Exception {
        
        // A new client is built when there is none or the system browser is used; otherwise the
        // existing client, such as one made by getAuthUrl, is reused.
        if (keycloak == null || useSystemBrowser) {
            keycloak = createKeycloakClient(showCloudUiUrl);
        }

        keycloak.loginDesktop(useSystemBrowser, enforceReAuthentication);
        return keycloak;
    }

    private void saveRefreshToken() {
        String refreshToken = "";
        if (this.authResult != null) {
            refreshToken = this.authResult.getRefreshToken();
        }
        LOG.log(Level.FINE, "Saving refresh token");
        NbPreferences.forModule(this.getClass()).put(PREF_REFRESH_TOKEN, refreshToken);
    }

    private void loadRefreshToken(final boolean showCloudUiUrl) {
        try {
            // Defaults to an empty string, which the check below treats as no stored token.
            final String refreshToken = NbPreferences.forModule(this.getClass()).get(PREF_REFRESH_TOKEN, "");
            LOG.log(Level.FINE, "Loaded refresh token");

            if (!StringUtilities.isNullOrEmpty(refreshToken)) {
                LOG.info("Refreshing access token");

                // A fresh client exchanges the stored refresh token for a new token response.
                this.authResult = createKeycloakClient(showCloudUiUrl);
                this.authResult.refreshToken(refreshToken);

                LOG.info("Access token refreshed");
                // Scheduling happens before the expiry is recorded; both read lifetimes from the
                // same new response.
                scheduleRefresh(getExpiresIn(), true, TWO_REFRESH_RETRIES);
                this.nextTokenExpiration = getNextTokenExpiration();
            } else {
                // With no stored token, this license-mode check decides whether to start a fresh
                // login.
                final A licenseMode = LicenseManager.A().A(false);
                if (licenseMode.L()) {
                    redoLogin();
                }
            }
        } catch (ServerRequest.HttpFailure ex) {
            // An HTTP failure from the server goes to redoLogin, which opens the wizard only for
            // status 400.
            redoLogin(ex);
        } catch (Exception ex) {
            // Any other failure leaves the session signed out without showing the wizard.
            authResult = null;
            nextTokenExpiration = null;
            Exceptions.printStackTrace(ex);
        }
    }
    
    private void redoLogin() {
        redoLogin(true);
    }
    
    private void redoLogin(final ServerRequest.HttpFailure ex) {
        // Only a 400 response shows the license wizard again
        final boolean showWizard = ex.getStatus() == 400;
        redoLogin(showWizard);
    }

    private void redoLogin(final boolean showWizard) {
        // State is cleared whether or not the wizard is shown.
        this.authResult = null;
        this.nextTokenExpiration = null;
        if (showWizard) {
            try {
                final LicenseManager licMan = LicenseManager.A();
                final A licenseMode = licMan.A(false);
                if (licenseMode.L()) {
                    // The product selection is preset before the wizard runs.
                    LicenseWizard.setProductSelectionResult(ProductSelectionResult.RUN_CE);
                    LicenseWizardDisplayer.getDefault().run();
                }
            } catch (Exception ex) {
                Exceptions.printStackTrace(ex);
            }
        }
    }

    private CloudAuthKeycloakInstalled createKeycloakClient(final boolean showCloudUiUrl) throws Exception {
        String keycloakIssuerUrlPrefix = KEYCLOAK_ISSUER_URL_PREFIX;
        String keycloakRealm = KEYCLOAK_REALM;
        String keycloakClientId = KEYCLOAK_CLIENT_ID;

        // Optional debug file under the user directory; when it is absent the class defaults are
        // used.
        final File configFile = new File(Places.getUserDirectory(), "etc/cloud-debug.conf");
        try (final FileInputStream in = new FileInputStream(configFile)) {
            final Properties properties = new Properties();
            properties.load(in);
            
            // Values are trimmed, and missing keys fall back to the class defaults, not to values
            // read earlier.
            cloudSyncUrl = properties.getProperty("cloud-sync-url", CLOUD_SYNC_URL).trim();
            cloudUiUrl = properties.getProperty("cloud-ui-url", CLOUD_UI_URL).trim();
            cloudUiName = properties.getProperty("cloud-ui-name", CLOUD_UI_NAME).trim();
    
            keycloakIssuerUrlPrefix = properties.getProperty("keycloak-issuer-url-prefix", KEYCLOAK_ISSUER_URL_PREFIX).trim();
            keycloakRealm = properties.getProperty("keycloak-realm", KEYCLOAK_REALM).trim();
            keycloakClientId = properties.getProperty("keycloak-client-id", KEYCLOAK_CLIENT_ID).trim();

            final String refreshSecondsStr = properties.getProperty("token-refresh-seconds", "").trim();
            if (!StringUtilities.isNullOrEmpty(refreshSecondsStr)) {
                try {
                    // An unparsable value is logged and the previous refreshSeconds kept.
                    this.refreshSeconds = Integer.parseInt(refreshSecondsStr);
                } catch (NumberFormatException ex) {
                    LOG.log(Level.SEVERE, "Failed to parse token refresh seconds: {0}", refreshSecondsStr);
                }
            }
            
        } catch (FileNotFoundException ex) {
            // A missing file is expected, so it is logged only at FINE.
            LOG.log(Level.FINE, "Cannot open Cloud Debug config file", ex);
        } catch (IOException ex) {
            LOG.log(Level.WARNING, "Error opening Cloud Debug config file", ex);
        }

        final AdapterConfig adapterConfig = new AdapterConfig();
        adapterConfig.setRealm(keycloakRealm);
        adapterConfig.setAuthServerUrl(keycloakIssuerUrlPrefix);
        adapterConfig.setResource(keycloakClientId);
        // A public client with PKCE sends no client secret; the code verifier protects the code
        // exchange.
        adapterConfig.setPublicClient(true);
        adapterConfig.setUseResourceRoleMappings(true);
        adapterConfig.setPkce(true);
        adapterConfig.setDisableTrustManager(false);

        // Built from the config on each call, so config file changes apply to the next client.
        final KeycloakDeployment deployment = KeycloakDeploymentBuilder.build(adapterConfig);
        
        final CloudAuthKeycloakInstalled keycloak = new CloudAuthKeycloakInstalled(deployment);
        
        // HTML pages shown in the browser after login succeeds or fails; the success page may
        // include the cloud UI link.
        keycloak.setIsMessageHTML(true);
        final String successHtml = CloudAuthHtmlUtil.getBrowserSuccessHtml(showCloudUiUrl, cloudUiUrl, cloudUiName);
        keycloak.setMessageLoginSuccess(successHtml);
        final String errorHtml = CloudAuthHtmlUtil.getBrowserErrorHtml();
        keycloak.setMessageError(errorHtml);

        keycloak.setLocale(Locale.ENGLISH);

        return keycloak;
    }

    private Instant getNextTokenExpiration() {
        // With a 300-second lifetime, the expiry is now plus 300 seconds.
        return Instant.now().plus(getExpiresIn(), ChronoUnit.SECONDS);
    }

    private long getExpiresIn() {
        // Uses the shorter of the two lifetimes, since a refresh needs the refresh token still
        // valid; access 300 and refresh 1800 give 300.
        return Math.min(this.authResult.getTokenResponse().getExpiresIn(), this.authResult.getTokenResponse().getRefreshExpiresIn());
    }

    private void printTokenSpecs() {
        // Runs only in dev builds with FINEST logging enabled and a token present, so normal runs
        // skip all decoding.
        if (Version.getCurrent().isDevBuild() 
                && LOG.isLoggable(Level.FINEST) 
            && authResult != null && getAccessToken() != null
        ) {

            LOG.log(Level.FINEST, "============");
            LOG.log(Level.FINEST, "Access Token");
            Long exp = getAccessToken().getExp();
            // Token times are seconds since the epoch; multiplying by 1000 gives the milliseconds
            // Date expects.
            LOG.log(Level.FINEST, "  exp (expiry time): {0}: {1}", new Object[]{exp, new Date(exp * 1000)});
            Long iat = getAccessToken().getIat();
            LOG.log(Level.FINEST, "  iat (issued at): {0}: {1}", new Object[]{iat, new Date(iat * 1000)});
            Long authTime = getAccessToken().getAuth_time();
            LOG.log(Level.FINEST, "  auth_time: {0}: {1}", new Object[]{authTime, new Date(authTime * 1000)});
            Long nbf = getAccessToken().getNbf();
            LOG.log(Level.FINEST, "  notBefore: {0}", nbf);
            // Lifespan counts from notBefore when present, else from issue time; iat 1000 and exp
            // 1300 give 300 seconds, printed as 5 minutes.
            Long lifespanSeconds = (nbf == null) ? (getAccessToken().getExp() - getAccessToken().getIat())
                    : (getAccessToken().getExp() - nbf);
            LOG.log(Level.FINEST, "  access token lifespan (seconds): {0}", lifespanSeconds);
            LOG.log(Level.FINEST, "  access token lifespan (minutes): {0}", lifespanSeconds / 60);
            LOG.log(Level.FINEST, "  access token expires in minutes: {0}", authResult.getTokenResponse().getExpiresIn() / 60);
            LOG.log(Level.FINEST, "  email: {0}", getAccessToken().getEmail());
            LOG.log(Level.FINEST, "  azp (Authorized Parties): {0}", getAccessToken().getIssuedFor());
            LOG.log(Level.FINEST, "  active: {0}", getAccessToken().isActive());
            LOG.log(Level.FINEST, "  isExpired: {0}", getAccessToken().isExpired());

            LOG.log(Level.FINEST, "-------------");
            LOG.log(Level.FINEST, "Refresh Token");
            String refreshTokenString = this.authResult.getRefreshToken();
            try {
                // The refresh token is decoded from its string form; a parse failure is printed
                // and the remaining refresh-token lines are skipped.
                RefreshToken refreshToken = TokenUtil.getRefreshToken(refreshTokenString);
                exp = refreshToken.getExp();
                LOG.log(Level.FINEST, "  exp (expiry time): {0}: {1}", new Object[]{exp, new Date(exp * 1000)});
                iat = refreshToken.getIat();
                LOG.log(Level.FINEST, "  iat (issued at): {0}: {1}", new Object[]{iat, new Date(iat * 1000)});
                nbf = refreshToken.getNbf();
                LOG.log(Level.FINEST, "  notBefore: {0}", nbf);
                lifespanSeconds = (nbf == null) ? (refreshToken.getExp() - refreshToken.getIat())
                        : (refreshToken.getExp() - nbf);
                LOG.log(Level.FINEST, "  refresh token lifespan (seconds): {0}", lifespanSeconds);
                LOG.log(Level.FINEST, "  refresh token lifespan (minutes): {0}", lifespanSeconds / 60);
                LOG.log(Level.FINEST, "  refresh token expires in minutes: {0}", authResult.getTokenResponse().getRefreshExpiresIn() / 60);

                LOG.log(Level.FINEST, "  azp (Authorized Parties): {0}", refreshToken.getIssuedFor());

            } catch (JWSInputException ex) {
                Exceptions.printStackTrace(ex);
            }

        }
    }
    
}
