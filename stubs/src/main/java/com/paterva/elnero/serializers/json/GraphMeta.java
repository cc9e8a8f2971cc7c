/* Stands in for the Elnero host program (not rebuilt here): see README.md. */
package com.paterva.elnero.serializers.json;

public class GraphMeta {

    private GraphLock lock;

    public GraphMeta() {
    }

    public GraphMeta(GraphLock lock) {
        this.lock = lock;
    }

    public GraphLock getLock() {
        return lock;
    }

    public void setLock(GraphLock lock) {
        this.lock = lock;
    }
}
