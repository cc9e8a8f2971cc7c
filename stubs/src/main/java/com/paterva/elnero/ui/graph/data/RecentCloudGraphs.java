/* Stands in for the Elnero host program (not rebuilt here): see README.md. */
package com.paterva.elnero.ui.graph.data;

import org.openide.util.Lookup;

public abstract class RecentCloudGraphs {

    public static RecentCloudGraphs getDefault() {
        return Lookup.getDefault().lookup(RecentCloudGraphs.class);
    }

    public abstract String[] getCloudGraphIds();

    public abstract String[] getCloudGraphNames();

    public abstract void addCloudGraphId(String id);

    public abstract void addCloudGraph(String id, String name);

    public abstract void removeCloudGraph(String id);

    public abstract void clearCloudGraphIds();

    public abstract void open(String id);
}
