/* Stands in for the Elnero host program (not rebuilt here): see README.md. */
package com.paterva.elnero.util;

/**
 * The host's service addresses; these defaults point at the stand-in servers on this machine.
 */
public class ElneroUrl {

    private static final ElneroUrl CURRENT = new ElneroUrl();

    public static ElneroUrl getCurrent() {
        return CURRENT;
    }

    public String getAuthIssuerPrefix() {
        return "http://localhost:8180";
    }

    public String getAuthRealm() {
        return "elnero";
    }

    public String getAuthClientId() {
        return "elnero-desktop";
    }

    public String getCloudSync() {
        return "http://localhost:8181/sync";
    }

    public String getGotoVaultUi() {
        return "http://localhost:8181/vault";
    }
}
