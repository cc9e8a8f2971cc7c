/* Stands in for the Elnero host program (not rebuilt here): see README.md. */
package com.paterva.elnero.licensing.ui.product;

public enum ProductSelectionResult {
    RUN_CE
}
