/* Stands in for the Elnero host program (not rebuilt here): see README.md. */
package com.paterva.elnero.licensing.ui;

import com.paterva.elnero.licensing.ui.wizard.LicenseWizard;

import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;

/**
 * A plain dialog in place of the host's licence wizard, naming the preset product selection.
 */
public class LicenseWizardDisplayer {

    private static final LicenseWizardDisplayer DEFAULT = new LicenseWizardDisplayer();

    public static LicenseWizardDisplayer getDefault() {
        return DEFAULT;
    }

    public void run() {
        DialogDisplayer.getDefault().notifyLater(new NotifyDescriptor.Message(
                "Licence wizard (host stand-in): product selection " + LicenseWizard.getProductSelectionResult()));
    }
}
