/* Stands in for the Elnero host program (not rebuilt here): see README.md. */
package com.paterva.elnero.serializers.json;

import com.paterva.elnero.typing.types.Attachments;

/**
 * One entity's attachments, numbered from its first index on.
 */
public class NeoJsonAttachments {

    private final int firstIndex;
    private final Attachments attachments;

    public NeoJsonAttachments(int firstIndex, Attachments attachments) {
        this.firstIndex = firstIndex;
        this.attachments = attachments;
    }

    public int getFirstIndex() {
        return firstIndex;
    }

    public Attachments getAttachments() {
        return attachments;
    }
}
