/* Stands in for the Elnero host program (not rebuilt here): see README.md. */
package com.paterva.elnero.core;

import java.util.UUID;

public final class GraphID {

    private final UUID uuid;

    public GraphID() {
        this(UUID.randomUUID());
    }

    private GraphID(UUID uuid) {
        this.uuid = uuid;
    }

    public static GraphID parse(String text) {
        return new GraphID(UUID.fromString(text.trim()));
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof GraphID && uuid.equals(((GraphID) obj).uuid);
    }

    @Override
    public int hashCode() {
        return uuid.hashCode();
    }

    @Override
    public String toString() {
        return uuid.toString();
    }
}
