/* Stands in for the Elnero host program (not rebuilt here): see README.md. */
package com.paterva.elnero.typing.types;

import com.paterva.elnero.util.FastURL;
import com.paterva.elnero.util.FileStore;

public class Attachment {

    private final int id;
    private final FastURL source;

    public Attachment(int id, FastURL source) {
        this.id = id;
        this.source = source;
    }

    public int getId() {
        return id;
    }

    public FastURL getSource() {
        return source;
    }

    public String getFileName() {
        return FileStore.getDefault().get(id).getName();
    }
}
