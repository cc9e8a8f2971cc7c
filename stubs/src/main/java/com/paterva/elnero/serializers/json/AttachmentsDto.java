/* Stands in for the Elnero host program (not rebuilt here): see README.md. */
package com.paterva.elnero.serializers.json;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.util.ArrayList;
import java.util.List;

/**
 * An entity's attachments in the graph JSON; primary is the index of the primary image, or -1.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class AttachmentsDto {

    private int primary = -1;
    private final List<AttachmentDto> attachments = new ArrayList<>();

    public int getPrimary() {
        return primary;
    }

    void setPrimary(int primary) {
        this.primary = primary;
    }

    public List<AttachmentDto> getAttachments() {
        return attachments;
    }
}
