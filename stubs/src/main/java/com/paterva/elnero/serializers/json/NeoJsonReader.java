/* Stands in for the Elnero host program (not rebuilt here): see README.md. */
package com.paterva.elnero.serializers.json;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.paterva.elnero.core.ElneroEntity;
import com.paterva.elnero.core.GraphID;
import com.paterva.elnero.core.Guid;
import com.paterva.elnero.graph.store.data.GraphDataStoreWriter;
import com.paterva.elnero.graph.wrapper.GraphStoreHelper;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads the JSON of {@link NeoJsonWriter} into the graph store of the given graph.
 */
public class NeoJsonReader {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private final GraphID graphID;
    private final boolean editable;
    private final Map<ElneroEntity, AttachmentsDto> attachmentProperties = new LinkedHashMap<>();
    private String graphName;

    public NeoJsonReader(GraphID graphID, boolean editable) {
        this.graphID = graphID;
        this.editable = editable;
    }

    public void readFromString(String json) throws IOException {
        JsonNode graph = MAPPER.readTree(json);
        graphName = graph.path("name").asText(null);
        GraphDataStoreWriter writer = GraphStoreHelper.getGraphStore(graphID).getDataStoreWriter();
        for (JsonNode node : graph.path("entities")) {
            ElneroEntity entity = new ElneroEntity(new Guid(node.get("id").asText()), node.path("type").asText(), node.path("value").asText());
            writer.updateEntity(entity);
            if (node.has("attachments")) {
                attachmentProperties.put(entity, MAPPER.treeToValue(node.get("attachments"), AttachmentsDto.class));
            }
        }
    }

    public GraphID getGraphID() {
        return graphID;
    }

    public String getGraphName() {
        return graphName;
    }

    public Map<ElneroEntity, AttachmentsDto> getAttachmentProperties() {
        return attachmentProperties;
    }

    public boolean isEditable() {
        return editable;
    }
}
