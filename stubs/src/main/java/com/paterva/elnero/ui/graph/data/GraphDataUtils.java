/* Stands in for the Elnero host program (not rebuilt here): see README.md. */
package com.paterva.elnero.ui.graph.data;

import com.paterva.elnero.core.GraphID;
import com.paterva.elnero.ui.graph.GraphTopComponent;

import org.openide.windows.TopComponent;

public class GraphDataUtils {

    public static TopComponent getTopComponent(GraphID graphID) {
        for (TopComponent tc : TopComponent.getRegistry().getOpened()) {
            if (tc instanceof GraphTopComponent && ((GraphTopComponent) tc).getGraphID().equals(graphID)) {
                return tc;
            }
        }
        return null;
    }

    /**
     * Opens the loaded graph in a graph window and activates it.
     */
    public static TopComponent openGraph(GraphID graphID, String name, boolean modified) {
        TopComponent tc = new GraphTopComponent(new GraphDataObject(graphID, name, modified));
        tc.open();
        tc.requestActive();
        return tc;
    }
}
