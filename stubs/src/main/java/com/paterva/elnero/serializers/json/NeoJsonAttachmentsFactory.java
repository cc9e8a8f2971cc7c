/* Stands in for the Elnero host program (not rebuilt here): see README.md. */
package com.paterva.elnero.serializers.json;

import com.paterva.elnero.core.ElneroEntity;
import com.paterva.elnero.core.GraphID;
import com.paterva.elnero.core.Guid;
import com.paterva.elnero.graph.wrapper.GraphStoreHelper;
import com.paterva.elnero.typing.types.Attachments;

import java.util.LinkedHashMap;
import java.util.Map;

public class NeoJsonAttachmentsFactory {

    /**
     * The attachments of each entity that has any, numbered on across the entities in graph order.
     */
    public Map<Guid, NeoJsonAttachments> getAttachments(GraphID graphID) {
        Map<Guid, NeoJsonAttachments> result = new LinkedHashMap<>();
        int index = 0;
        for (ElneroEntity entity : GraphStoreHelper.getGraphStore(graphID).getDataStoreWriter().getEntities()) {
            Object value = entity.getValue(NeoSpecialProperty.ATTACHMENTS.toDisplayDescriptor());
            if (value instanceof Attachments && !((Attachments) value).isEmpty()) {
                result.put(entity.getID(), new NeoJsonAttachments(index, (Attachments) value));
                index += ((Attachments) value).size();
            }
        }
        return result;
    }
}
