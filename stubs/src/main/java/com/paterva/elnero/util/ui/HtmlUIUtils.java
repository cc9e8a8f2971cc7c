/* Stands in for the Elnero host program (not rebuilt here): see README.md. */
package com.paterva.elnero.util.ui;

import java.awt.Desktop;
import java.net.URI;

import javax.swing.JEditorPane;
import javax.swing.event.HyperlinkEvent;

public class HtmlUIUtils {

    public static JEditorPane getHtmlPane(String html) {
        JEditorPane pane = new JEditorPane("text/html", html);
        pane.setEditable(false);
        pane.addHyperlinkListener(e -> {
            if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED && Desktop.isDesktopSupported()) {
                try {
                    Desktop.getDesktop().browse(URI.create(e.getDescription()));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        return pane;
    }
}
