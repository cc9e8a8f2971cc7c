/* Stands in for the Elnero host program (not rebuilt here): see README.md. */
package com.paterva.elnero.licensing.ui.wizard;

import com.paterva.elnero.licensing.ui.product.ProductSelectionResult;

public class LicenseWizard {

    private static ProductSelectionResult productSelectionResult;

    public static ProductSelectionResult getProductSelectionResult() {
        return productSelectionResult;
    }

    public static void setProductSelectionResult(ProductSelectionResult result) {
        productSelectionResult = result;
    }
}
