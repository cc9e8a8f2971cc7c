/*
 * Tests SaveToCloudAction on local graphs. The first test walks the naming dialog: cancel or an
 * empty name saves nothing, while a named save writes version 1 with graph JSON, attachments and a
 * lock, renames the data object and clears its modified flag. The graph is also recorded in the
 * recent list, a second save writes version 2 without asking again, and closing the window removes
 * the lock. The second test switches the active window during the upload and checks that only the
 * graph the save began on is renamed and cleared, with its property changes fired on the event
 * thread.
 */
package com.elnero.cloud.ui.save;

import static com.elnero.cloud.ui.CloudTestSupport.graphFile;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elnero.cloud.CloudGraphRegistry;
import com.elnero.cloud.ui.CloudTestSupport;
import com.elnero.cloud.ui.TestDialogDisplayer;
import com.paterva.elnero.core.GraphID;
import com.paterva.elnero.ui.graph.GraphTopComponent;
import com.paterva.elnero.ui.graph.data.GraphDataObject;
import com.paterva.elnero.ui.graph.data.RecentCloudGraphs;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.SwingUtilities;
import javax.swing.event.ChangeListener;

import org.junit.jupiter.api.Test;
import org.openide.awt.StatusDisplayer;
import org.openide.util.actions.SystemAction;

class SaveToCloudActionTest {

    @Test
    void newGraphAsksForANameThenSavesAgainWithoutTheDialog() throws Exception {
        CloudTestSupport.signedIn();
        GraphTopComponent tc = CloudTestSupport.openLocalGraph();
        GraphID id = tc.getGraphID();
        SaveToCloudAction save = SystemAction.get(SaveToCloudAction.class);
        List<String> status = new CopyOnWriteArrayList<>();
        // Records each status text, so the progress messages of the upload can be checked
        // afterwards.
        StatusDisplayer.getDefault().addChangeListener(e -> status.add(StatusDisplayer.getDefault().getStatusText()));

        // Cancel, or an empty name, saves nothing.
        TestDialogDisplayer.answer = TestDialogDisplayer.type("Trip", "Cancel");
        SwingUtilities.invokeAndWait(save::performAction);
        TestDialogDisplayer.answer = TestDialogDisplayer.type("", "Save To Cloud");
        SwingUtilities.invokeAndWait(save::performAction);
        // A skipped save leaves nothing to wait for, so a fixed pause gives any unwanted upload
        // time to show up before checking.
        Thread.sleep(500);
        // With an empty path the helper gives the graph's own place in the store, so its absence
        // means nothing was written.
        assertFalse(graphFile(id, "").exists());

        TestDialogDisplayer.answer = TestDialogDisplayer.type("Trip", "Save To Cloud");
        SwingUtilities.invokeAndWait(save::performAction);
        GraphDataObject gdo = tc.getLookup().lookup(GraphDataObject.class);
        // The rename happens after the upload, so this polls until it is seen.
        CloudTestSupport.waitFor(() -> "Trip".equals(gdo.getName()));
        assertFalse(gdo.isModified());
        // Version 1 holds the graph JSON, and the attachments are stored as att0.png and att1.txt
        // in the graph's order.
        assertTrue(Files.readString(graphFile(id, "1/graph.json").toPath()).contains("\"name\":\"Trip\""));
        assertArrayEquals(CloudTestSupport.PNG, Files.readAllBytes(graphFile(id, "1/att0.png").toPath()));
        assertArrayEquals(CloudTestSupport.TEXT, Files.readAllBytes(graphFile(id, "1/att1.txt").toPath()));
        assertEquals(CloudTestSupport.EMAIL, Files.readString(graphFile(id, "lock").toPath()));
        // The collected texts are the failure message, so a failing run shows which progress steps
        // were reported.
        assertTrue(status.contains("Save To Cloud - 100%"), status.toString());
        assertTrue(CloudGraphRegistry.getDefault().isEditable(id));
        // Looked up by position because the recent list may also hold graphs from other tests.
        int at = Arrays.asList(RecentCloudGraphs.getDefault().getCloudGraphIds()).indexOf(id.toString());
        assertEquals("Trip", RecentCloudGraphs.getDefault().getCloudGraphNames()[at]);

        // Counted before the second save so that any dialog it shows would change the count.
        int dialogs = TestDialogDisplayer.SHOWN.size();
        SwingUtilities.invokeAndWait(save::performAction);
        // The second save of an already-named graph writes version 2.
        CloudTestSupport.waitFor(() -> graphFile(id, "2/graph.json").exists());
        assertEquals(dialogs, TestDialogDisplayer.SHOWN.size());

        // Closing the window of an editable cloud graph releases its lock.
        SwingUtilities.invokeAndWait(tc::close);
        // The lock is removed asynchronously after the window closes.
        CloudTestSupport.waitFor(() -> !graphFile(id, "lock").exists());
    }

    @Test
    void theSavedGraphIsMarkedOnTheEventThreadWhenTheUserActivatesAnotherGraphDuringTheUpload() throws Exception {
        CloudTestSupport.signedIn();
        GraphTopComponent saved = CloudTestSupport.openLocalGraph();
        GraphTopComponent other = CloudTestSupport.openLocalGraph();
        GraphDataObject savedGdo = saved.getLookup().lookup(GraphDataObject.class);
        GraphDataObject otherGdo = other.getLookup().lookup(GraphDataObject.class);
        List<Boolean> onEventThread = new CopyOnWriteArrayList<>();
        // Expects exactly two property changes on the saved graph, both on the event thread.
        savedGdo.addPropertyChangeListener(e -> onEventThread.add(SwingUtilities.isEventDispatchThread()));
        // Each progress step of the upload activates the other graph's window first.
        ChangeListener userActivatesOther = e -> {
            try {
                // Wrapped because a ChangeListener cannot throw checked exceptions.
                SwingUtilities.invokeAndWait(other::requestActive);
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        };
        StatusDisplayer.getDefault().addChangeListener(userActivatesOther);
        try {
            TestDialogDisplayer.answer = TestDialogDisplayer.type("Saved", "Save To Cloud");
            // Activated in the same event as the action, so no late focus event of the other
            // window comes between them.
            SwingUtilities.invokeAndWait(() -> {
                saved.requestActive();
                SystemAction.get(SaveToCloudAction.class).performAction();
            });
            CloudTestSupport.waitFor(() -> "Saved".equals(savedGdo.getName()));
        } finally {
            // Removed in finally so status changes in later tests do not keep switching windows.
            StatusDisplayer.getDefault().removeChangeListener(userActivatesOther);
        }
        assertFalse(savedGdo.isModified());
        assertEquals(List.of(true, true), onEventThread);
        // The other graph, active for most of the upload, keeps its "Local" name and stays
        // modified.
        assertEquals("Local", otherGdo.getName());
        assertTrue(otherGdo.isModified());
        // Both windows are closed on the event thread so later tests start without them.
        SwingUtilities.invokeAndWait(() -> {
            saved.close();
            other.close();
        });
    }
}
