/* Stands in for the Elnero host program (not rebuilt here): see README.md. */
package com.paterva.elnero.util.ui;

import java.awt.Cursor;

import org.openide.windows.WindowManager;

public class WindowUtil {

    public static void showWaitCursor() {
        WindowManager.getDefault().getMainWindow().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    }

    public static void hideWaitCursor() {
        WindowManager.getDefault().getMainWindow().setCursor(Cursor.getDefaultCursor());
    }
}
