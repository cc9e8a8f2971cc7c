/* Stands in for the Elnero host program (not rebuilt here): see README.md. */
package com.paterva.elnero.util.ui.dialog;

import org.openide.DialogDescriptor;

/**
 * A dialog showing the controller's component with OK / Cancel.
 */
public class EditDialogDescriptor extends DialogDescriptor {

    public EditDialogDescriptor(String title, EditDialogController controller) {
        super(controller.getComponent(), title, true, OK_CANCEL_OPTION, OK_OPTION, null);
    }
}
