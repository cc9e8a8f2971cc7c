/* Stands in for the Elnero host program (not rebuilt here): see README.md. */
package com.paterva.elnero.graph.store;

import com.paterva.elnero.graph.store.data.GraphDataStoreWriter;

/**
 * One graph in memory; it serves as its own data store.
 */
public class GraphStore {

    private final GraphDataStoreWriter writer = new GraphDataStoreWriter();

    public GraphStore getGraphDataStore() {
        return this;
    }

    public GraphDataStoreWriter getDataStoreWriter() {
        return writer;
    }
}
