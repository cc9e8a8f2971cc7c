/* Stands in for the Elnero host program (not rebuilt here): see README.md. */
package com.paterva.elnero.core;

import java.util.UUID;

public final class Guid {

    private final String text;

    public Guid() {
        this(UUID.randomUUID().toString());
    }

    public Guid(String text) {
        this.text = text;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Guid && text.equals(((Guid) obj).text);
    }

    @Override
    public int hashCode() {
        return text.hashCode();
    }

    @Override
    public String toString() {
        return text;
    }
}
