/* Stands in for the Elnero host program (not rebuilt here): see README.md. */
package com.paterva.elnero.serializers.json;

import com.paterva.elnero.typing.PropertyDescriptor;

public enum NeoSpecialProperty {
    ATTACHMENTS("attachments");

    private final PropertyDescriptor descriptor;

    NeoSpecialProperty(String name) {
        this.descriptor = new PropertyDescriptor(name);
    }

    public PropertyDescriptor toDisplayDescriptor() {
        return descriptor;
    }
}
