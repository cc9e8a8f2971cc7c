/*
 * Opens a graph loaded from the cloud in a graph window through GraphDataUtils.openGraph with
 * false as its third argument. setGraph has to come first, since performAction uses whatever id
 * and name are stored; asynchronous returning false runs it on the calling thread.
 */
package com.elnero.cloud.ui.open;

import com.paterva.elnero.core.GraphID;
import com.paterva.elnero.ui.graph.data.GraphDataUtils;

import org.openide.util.HelpCtx;
import org.openide.util.actions.CallableSystemAction;

/**
 * Opens a graph that was loaded from the cloud in a graph window.
 */
public class CloudGraphOpenAction extends CallableSystemAction {

    /**
     * Both stay null until setGraph is called.
     */
    private GraphID graphID;
    private String graphName;

    public void setGraph(GraphID graphID, String graphName) {
        this.graphID = graphID;
        this.graphName = graphName;
    }

    @Override
    public void performAction() {
        GraphDataUtils.openGraph(graphID, graphName, false);
    }

    @Override
    public String getName() {
        return "Open Cloud Graph";
    }

    @Override
    public HelpCtx getHelpCtx() {
        return HelpCtx.DEFAULT_HELP;
    }

    @Override
    protected boolean asynchronous() {
        return false;
    }
}
