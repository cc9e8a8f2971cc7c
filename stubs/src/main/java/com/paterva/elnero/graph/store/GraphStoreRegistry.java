/* Stands in for the Elnero host program (not rebuilt here): see README.md. */
package com.paterva.elnero.graph.store;

import com.paterva.elnero.core.GraphID;
import com.paterva.elnero.graph.store.data.GraphStoreException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The graphs that are loaded; a graph's store is dropped when its window closes.
 */
public class GraphStoreRegistry {

    private static final GraphStoreRegistry DEFAULT = new GraphStoreRegistry();
    private final Map<GraphID, GraphStore> stores = new ConcurrentHashMap<>();

    public static GraphStoreRegistry getDefault() {
        return DEFAULT;
    }

    public boolean isExistingAndOpen(GraphID graphID) throws GraphStoreException {
        return stores.containsKey(graphID);
    }

    public GraphStore getOrCreate(GraphID graphID) {
        return stores.computeIfAbsent(graphID, id -> new GraphStore());
    }

    public void remove(GraphID graphID) {
        stores.remove(graphID);
    }
}
