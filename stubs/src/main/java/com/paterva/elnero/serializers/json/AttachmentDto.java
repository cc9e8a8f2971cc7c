/* Stands in for the Elnero host program (not rebuilt here): see README.md. */
package com.paterva.elnero.serializers.json;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

/**
 * One attachment in the graph JSON; its index is global across the graph and names the uploaded
 * file {@code att<index>.<ext>}.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class AttachmentDto {

    private int index;
    private String filename;
    private String source;

    AttachmentDto() {
    }

    AttachmentDto(int index, String filename, String source) {
        this.index = index;
        this.filename = filename;
        this.source = source;
    }

    public int getIndex() {
        return index;
    }

    public String getFilename() {
        return filename;
    }

    public String getSource() {
        return source;
    }
}
