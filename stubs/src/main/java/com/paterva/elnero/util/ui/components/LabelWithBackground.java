/* Stands in for the Elnero host program (not rebuilt here): see README.md. */
package com.paterva.elnero.util.ui.components;

import javax.swing.JLabel;

public class LabelWithBackground extends JLabel {

    public LabelWithBackground(String text) {
        super(text);
        setOpaque(true);
    }
}
