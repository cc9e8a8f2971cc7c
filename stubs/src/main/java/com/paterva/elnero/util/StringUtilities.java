/* Stands in for the Elnero host program (not rebuilt here): see README.md. */
package com.paterva.elnero.util;

public class StringUtilities {

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
