/* Stands in for the Elnero host program (not rebuilt here): see README.md. */
package com.paterva.elnero.graph;

import com.paterva.elnero.core.GraphID;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

public class GraphLifeCycleManager {

    private static final GraphLifeCycleManager DEFAULT = new GraphLifeCycleManager();
    private final PropertyChangeSupport support = new PropertyChangeSupport(this);

    public static GraphLifeCycleManager getDefault() {
        return DEFAULT;
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        support.addPropertyChangeListener(listener);
    }

    public void fireGraphClosing(GraphID graphID) {
        support.firePropertyChange("graphClosing", null, graphID);
    }
}
