/* Stands in for the Elnero host program (not rebuilt here): see README.md. */
package com.paterva.elnero.graph.wrapper;

import com.paterva.elnero.core.GraphID;
import com.paterva.elnero.graph.store.GraphStore;
import com.paterva.elnero.graph.store.GraphStoreRegistry;

public class GraphStoreHelper {

    public static GraphStore getGraphStore(GraphID graphID) {
        return GraphStoreRegistry.getDefault().getOrCreate(graphID);
    }
}
