/*
 * Maps graph identifiers to cloud graph records and answers whether a graph is a cloud graph and
 * whether it is editable. getDefault hands out one shared instance, and each registry listens for
 * graphs closing so it can release the lock of a registered graph through the CloudGraphLock in
 * the global lookup.
 */
package com.elnero.cloud;

import com.paterva.elnero.core.GraphID;
import com.paterva.elnero.graph.GraphLifeCycleManager;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;

import org.openide.util.Lookup;

public class CloudGraphRegistry {

    private static CloudGraphRegistry instance;
    private final HashMap<GraphID, CloudGraph> cloudGraphs = new HashMap<GraphID, CloudGraph>();

    /**
     * Synchronized so that two concurrent first calls cannot create two instances.
     */
    public static synchronized CloudGraphRegistry getDefault() {
        if (instance == null) {
            instance = new CloudGraphRegistry();
        }
        return instance;
    }

    public CloudGraphRegistry() {
        GraphLifeCycleManager.getDefault().addPropertyChangeListener(new GraphClosingListener());
    }

    public void addCloudGraph(GraphID graphID, CloudGraph cloudGraph) {
        cloudGraphs.put(graphID, cloudGraph);
    }

    public void removeCloudGraph(GraphID graphID) {
        cloudGraphs.remove(graphID);
    }

    public boolean isCloudGraph(GraphID graphID) {
        return cloudGraphs.keySet().contains(graphID);
    }

    public boolean isEditable(GraphID graphID) {
        // A null or false flag counts as not editable, and checking membership first makes an
        // unknown id return false.
        return isCloudGraph(graphID) && Boolean.TRUE.equals(cloudGraphs.get(graphID).isEditable());
    }

    private class GraphClosingListener implements PropertyChangeListener {

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            if ("graphClosing".equals(evt.getPropertyName())) {
                Object graphIDObject = evt.getNewValue();
                if (graphIDObject instanceof GraphID && isCloudGraph((GraphID) graphIDObject)) {
                    CloudGraphLock cloudGraphLock = Lookup.getDefault().lookup(CloudGraphLock.class);
                    cloudGraphLock.unlock((GraphID) graphIDObject);
                }
            }
        }
    }
}
