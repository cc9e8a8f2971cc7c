/*
 * Declares an abstract cloud authentication service with one shared instance found through the
 * default Lookup. Callers get it from getDefault and then use it to initialise, log in, build an
 * authorization URL, switch cloud auth on or off, and read the sync URL and the current access
 * token.
 */
package com.elnero.cloud;

import org.keycloak.representations.AccessToken;
import org.openide.util.Lookup;

public abstract class CloudAuth {
    public static final int NO_REFRESH_RETRIES = 0;
    public static final int TWO_REFRESH_RETRIES = 2;
    /**
     * Set only by getDefault after the first successful lookup and never cleared, so registrations
     * added to Lookup later are not picked up.
     */
    private static CloudAuth INSTANCE;
    
    /**
     * Looks up the implementation once and caches it; synchronized so concurrent first calls
     * cannot race. Throws if no CloudAuth implementation is registered in the default Lookup.
     */
    public static synchronized CloudAuth getDefault(){
        if(INSTANCE == null){
            INSTANCE = Lookup.getDefault().lookup(CloudAuth.class);
            if (INSTANCE == null) {
                throw new RuntimeException("CloudAuth instance not found");
            }
        }
        return INSTANCE;
    }
    
    public abstract void init(boolean showCloudUiUrl);
    public abstract void login(boolean canResetRetriesForFailedRefresh, boolean useSystemBrowser, boolean showCloudUiUrl, boolean enforceReAuthentication) throws Exception;
    public abstract String getAuthUrl(boolean showCloudUiUrl, boolean enforceReAuthentication);
    public abstract boolean isAuthorized();
    public abstract boolean isCloudAuthEnabled();
    public abstract void setCloudAuthEnabled(boolean enabled);
    public abstract String getCloudSyncUrl();
    public abstract AccessToken getAccessToken();
    public abstract String getAccessTokenString();
}
