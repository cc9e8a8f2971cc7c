/* Stands in for the Elnero host program (not rebuilt here): see README.md. */
package com.paterva.elnero.typing.types;

import java.util.ArrayList;

public class Attachments extends ArrayList<Attachment> {

    private Attachment primaryImage;

    public Attachment getPrimaryImage() {
        return primaryImage;
    }

    public void setPrimaryImage(Attachment primaryImage) {
        this.primaryImage = primaryImage;
    }
}
