/* Stands in for the Elnero host program (not rebuilt here): see README.md. */
package com.paterva.elnero.util;

import java.util.logging.Level;
import java.util.logging.Logger;

public class NormalException {

    public static void logStackTrace(Throwable t) {
        Logger.getLogger(NormalException.class.getName()).log(Level.INFO, t.toString(), t);
    }
}
