/* Stands in for the Elnero host program (not rebuilt here): see README.md. */
package com.paterva.elnero.util;

public class Version {

    private static final Version CURRENT = new Version();

    public static Version getCurrent() {
        return CURRENT;
    }

    public boolean isDevBuild() {
        return Boolean.getBoolean("elnero.dev");
    }
}
