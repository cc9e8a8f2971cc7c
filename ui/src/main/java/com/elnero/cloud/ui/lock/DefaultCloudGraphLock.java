/*
 * Implements the cloud graph lock interface: unlock asks CloudGraphLockUtils to delete the graph's
 * lock using the default cloud auth and only prints failures, while lock throws
 * UnsupportedOperationException.
 */
package com.elnero.cloud.ui.lock;

import com.elnero.cloud.CloudGraphLock;
import com.paterva.elnero.core.GraphID;

import org.openide.util.Exceptions;

public class DefaultCloudGraphLock implements CloudGraphLock {

    @Override
    public void lock(GraphID graphID) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void unlock(GraphID graphID) {
        try {
            CloudGraphLockUtils.removeLock(graphID);
        } catch (Exception ex) {
            Exceptions.printStackTrace(ex);
        }
    }

}
