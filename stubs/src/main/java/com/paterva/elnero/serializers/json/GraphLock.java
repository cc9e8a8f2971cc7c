/* Stands in for the Elnero host program (not rebuilt here): see README.md. */
package com.paterva.elnero.serializers.json;

public class GraphLock {

    private String owner;

    public GraphLock() {
    }

    public GraphLock(String owner) {
        this.owner = owner;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }
}
