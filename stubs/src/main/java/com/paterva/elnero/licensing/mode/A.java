/* Stands in for the Elnero host program (not rebuilt here): see README.md. */
package com.paterva.elnero.licensing.mode;

/**
 * The licence mode; the names are the host's own. No licence exists here, so the mode is the
 * unpaid community one.
 */
public class A {

    public boolean L() {
        return true;
    }
}
