/* Stands in for the Elnero host program (not rebuilt here): see README.md. */
package com.paterva.elnero.util.ui.dialog;

import javax.swing.JComponent;

/**
 * The form that an {@link EditDialogDescriptor} shows.
 */
public interface EditDialogController {

    JComponent getComponent();
}
