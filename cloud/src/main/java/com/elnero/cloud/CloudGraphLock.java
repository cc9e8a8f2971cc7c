/*
 * Lets callers lock and unlock a graph by its identifier.
 */
package com.elnero.cloud;

import com.paterva.elnero.core.GraphID;

public interface CloudGraphLock {
    
    void lock(GraphID graphID);
    
    void unlock(GraphID graphID);
}
