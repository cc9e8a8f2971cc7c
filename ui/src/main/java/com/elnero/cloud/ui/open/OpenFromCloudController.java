/*
 * Builds the Open From Cloud dialog body, a labelled text field, and reads the entered id back.
 * Each getComponent call wraps the same field, so getCloudGraphId returns what was typed in
 * whichever panel was last shown.
 */
package com.elnero.cloud.ui.open;

import com.paterva.elnero.util.ui.dialog.EditDialogController;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

/**
 * The Open From Cloud dialog: one field for the cloud graph id.
 */
public class OpenFromCloudController implements EditDialogController {

    private final JTextField idField = new JTextField(36);

    @Override
    public JComponent getComponent() {
        JPanel panel = new JPanel(new BorderLayout(10, 0));
        panel.setBorder(new EmptyBorder(15, 10, 15, 10));
        panel.add(new JLabel("Cloud Graph ID"), BorderLayout.WEST);
        panel.add(idField, BorderLayout.CENTER);
        return panel;
    }

    public String getCloudGraphId() {
        // Trimmed, so surrounding spaces are dropped; an empty field gives an empty string.
        return idField.getText().trim();
    }
}
