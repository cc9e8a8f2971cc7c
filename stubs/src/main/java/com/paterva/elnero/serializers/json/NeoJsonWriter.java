/* Stands in for the Elnero host program (not rebuilt here): see README.md. */
package com.paterva.elnero.serializers.json;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.paterva.elnero.core.ElneroEntity;
import com.paterva.elnero.core.GraphID;
import com.paterva.elnero.core.Guid;
import com.paterva.elnero.graph.wrapper.GraphStoreHelper;
import com.paterva.elnero.typing.types.Attachment;

import java.util.Map;

/**
 * Writes a graph as one plain JSON: id, name, and the entities with their attachments.
 */
public class NeoJsonWriter {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private final GraphID graphID;
    private final String name;
    private final Map<Guid, NeoJsonAttachments> attachments;

    public NeoJsonWriter(GraphID graphID, String name, Map<Guid, NeoJsonAttachments> attachments) {
        this.graphID = graphID;
        this.name = name;
        this.attachments = attachments;
    }

    public String writeToString() throws JsonProcessingException {
        ObjectNode graph = MAPPER.createObjectNode().put("id", graphID.toString()).put("name", name);
        for (ElneroEntity entity : GraphStoreHelper.getGraphStore(graphID).getDataStoreWriter().getEntities()) {
            ObjectNode node = graph.withArray("entities").addObject()
                    .put("id", entity.getID().toString()).put("type", entity.getType()).put("value", entity.getValue());
            NeoJsonAttachments atts = attachments.get(entity.getID());
            if (atts != null) {
                AttachmentsDto dto = new AttachmentsDto();
                int index = atts.getFirstIndex();
                for (Attachment attachment : atts.getAttachments()) {
                    if (attachment == atts.getAttachments().getPrimaryImage()) {
                        dto.setPrimary(index);
                    }
                    Object source = attachment.getSource();
                    dto.getAttachments().add(new AttachmentDto(index++, attachment.getFileName(), source == null ? null : source.toString()));
                }
                node.set("attachments", MAPPER.valueToTree(dto));
            }
        }
        return MAPPER.writeValueAsString(graph);
    }
}
