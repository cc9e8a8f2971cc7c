/* Stands in for the Elnero host program (not rebuilt here): see README.md. */
package com.paterva.elnero.ui.graph.data;

import com.paterva.elnero.core.GraphID;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * The file side of an open graph: its name and whether it has unsaved changes.
 */
public class GraphDataObject {

    private final PropertyChangeSupport support = new PropertyChangeSupport(this);
    private final GraphID graphID;
    private String name;
    private boolean modified;

    public GraphDataObject(GraphID graphID, String name, boolean modified) {
        this.graphID = graphID;
        this.name = name;
        this.modified = modified;
    }

    public GraphID getGraphID() {
        return graphID;
    }

    public String getName() {
        return name;
    }

    public boolean isModified() {
        return modified;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
        support.firePropertyChange("modified", null, modified);
    }

    public void rename(String name) {
        this.name = name;
        support.firePropertyChange("name", null, name);
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        support.addPropertyChangeListener(listener);
    }
}
