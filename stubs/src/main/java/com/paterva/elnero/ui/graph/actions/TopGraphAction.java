/* Stands in for the Elnero host program (not rebuilt here): see README.md. */
package com.paterva.elnero.ui.graph.actions;

import com.paterva.elnero.core.GraphID;
import com.paterva.elnero.ui.graph.GraphTopComponent;

import org.openide.util.HelpCtx;
import org.openide.util.actions.CallableSystemAction;
import org.openide.windows.TopComponent;

/**
 * An action on the active graph window.
 */
public abstract class TopGraphAction extends CallableSystemAction {

    protected boolean isEnabled(TopComponent tc) {
        return tc instanceof GraphTopComponent;
    }

    protected abstract void actionPerformed(TopComponent tc);

    @Override
    public boolean isEnabled() {
        return isEnabled(getTopComponent());
    }

    @Override
    public void performAction() {
        TopComponent tc = getTopComponent();
        if (isEnabled(tc)) {
            actionPerformed(tc);
        }
    }

    public GraphID getTopGraphID() {
        TopComponent tc = getTopComponent();
        return tc instanceof GraphTopComponent ? ((GraphTopComponent) tc).getGraphID() : null;
    }

    public TopComponent getTopComponent() {
        return TopComponent.getRegistry().getActivated();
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
