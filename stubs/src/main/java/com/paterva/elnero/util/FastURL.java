/* Stands in for the Elnero host program (not rebuilt here): see README.md. */
package com.paterva.elnero.util;

public class FastURL {

    private final String url;

    public FastURL(String url) {
        this.url = url;
    }

    @Override
    public String toString() {
        return url;
    }
}
