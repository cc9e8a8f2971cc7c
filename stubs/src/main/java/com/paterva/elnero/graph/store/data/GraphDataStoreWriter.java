/* Stands in for the Elnero host program (not rebuilt here): see README.md. */
package com.paterva.elnero.graph.store.data;

import com.paterva.elnero.core.ElneroEntity;
import com.paterva.elnero.core.Guid;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The entities of one graph, kept in memory in the order they were added.
 */
public class GraphDataStoreWriter {

    private final Map<Guid, ElneroEntity> entities = new LinkedHashMap<>();

    public synchronized void updateEntity(ElneroEntity entity) {
        entities.put(entity.getID(), entity);
    }

    public synchronized List<ElneroEntity> getEntities() {
        return new ArrayList<>(entities.values());
    }
}
