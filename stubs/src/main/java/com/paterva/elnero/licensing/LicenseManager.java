/* Stands in for the Elnero host program (not rebuilt here): see README.md. */
package com.paterva.elnero.licensing;

import com.paterva.elnero.licensing.mode.A;

/**
 * The host's licensing; the names are the host's own. This stand-in holds no licence, so its mode
 * is always the unpaid community one.
 */
public class LicenseManager {

    private static final LicenseManager DEFAULT = new LicenseManager();

    public static LicenseManager A() {
        return DEFAULT;
    }

    public A A(boolean refresh) {
        return new A();
    }
}
