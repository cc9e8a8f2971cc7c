/* Stands in for the Elnero host program (not rebuilt here): see README.md. */
package com.paterva.elnero.graph.store.data;

public class GraphStoreException extends Exception {

    public GraphStoreException(String message) {
        super(message);
    }
}
