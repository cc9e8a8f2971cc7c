/* Stands in for the Elnero host program (not rebuilt here): see README.md. */
package com.paterva.elnero.ui.graph;

import com.paterva.elnero.core.ElneroEntity;
import com.paterva.elnero.core.GraphID;
import com.paterva.elnero.graph.GraphLifeCycleManager;
import com.paterva.elnero.graph.store.GraphStoreRegistry;
import com.paterva.elnero.graph.wrapper.GraphStoreHelper;
import com.paterva.elnero.serializers.json.NeoSpecialProperty;
import com.paterva.elnero.typing.types.Attachment;
import com.paterva.elnero.typing.types.Attachments;
import com.paterva.elnero.ui.graph.data.GraphDataObject;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Window;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.openide.util.lookup.Lookups;
import org.openide.windows.TopComponent;
import org.openide.windows.WindowManager;

/**
 * A plain graph window: lists the graph's entities and the names of their attachments.
 */
public class GraphTopComponent extends TopComponent {

    private final GraphDataObject dataObject;
    private final DefaultListModel<String> lines = new DefaultListModel<>();

    public GraphTopComponent(GraphDataObject dataObject) {
        super(Lookups.singleton(dataObject));
        this.dataObject = dataObject;
        setLayout(new BorderLayout());
        add(new JScrollPane(new JList<>(lines)), BorderLayout.CENTER);
        dataObject.addPropertyChangeListener(e -> SwingUtilities.invokeLater(this::refresh));
        refresh();
    }

    public GraphID getGraphID() {
        return dataObject.getGraphID();
    }

    private void refresh() {
        setName(dataObject.getName() + (dataObject.isModified() ? " *" : ""));
        setDisplayName(getName());
        lines.clear();
        for (ElneroEntity entity : GraphStoreHelper.getGraphStore(getGraphID()).getDataStoreWriter().getEntities()) {
            StringBuilder line = new StringBuilder(entity.getType()).append(": ").append(entity.getValue());
            Object attachments = entity.getValue(NeoSpecialProperty.ATTACHMENTS.toDisplayDescriptor());
            if (attachments instanceof Attachments) {
                for (Attachment attachment : (Attachments) attachments) {
                    line.append("  [").append(attachment.getFileName()).append(']');
                }
            }
            lines.addElement(line.toString());
        }
    }

    @Override
    public int getPersistenceType() {
        return PERSISTENCE_NEVER;
    }

    @Override
    protected void componentOpened() {
        setPreferredSize(new Dimension(400, 200));
        SwingUtilities.invokeLater(() -> {
            Window window = SwingUtilities.getWindowAncestor(this);
            if (window != null) {
                Window main = WindowManager.getDefault().getMainWindow();
                window.pack();
                window.setLocation(main.getX() + main.getWidth(), main.getY());
            }
        });
    }

    @Override
    protected void componentClosed() {
        GraphLifeCycleManager.getDefault().fireGraphClosing(getGraphID());
        GraphStoreRegistry.getDefault().remove(getGraphID());
    }
}
