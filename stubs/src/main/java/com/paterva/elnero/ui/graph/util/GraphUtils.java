/* Stands in for the Elnero host program (not rebuilt here): see README.md. */
package com.paterva.elnero.ui.graph.util;

import com.paterva.elnero.ui.graph.data.GraphDataObject;

import org.openide.windows.TopComponent;

public class GraphUtils {

    public static String getTopGraphName(TopComponent tc, String defaultName) {
        GraphDataObject gdo = tc == null ? null : tc.getLookup().lookup(GraphDataObject.class);
        return gdo == null ? defaultName : gdo.getName();
    }
}
