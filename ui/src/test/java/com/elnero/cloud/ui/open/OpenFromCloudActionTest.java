package com.elnero.cloud.ui.open;

import static com.elnero.cloud.ui.CloudTestSupport.graphFile;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elnero.cloud.CloudGraphRegistry;
import com.elnero.cloud.ui.CloudTestSupport;
import com.elnero.cloud.ui.TestDialogDisplayer;
import com.elnero.cloud.ui.lock.CloudGraphLockUtils;
import com.elnero.cloud.ui.save.SaveToCloudAction;
import com.paterva.elnero.core.ElneroEntity;
import com.paterva.elnero.core.GraphID;
import com.paterva.elnero.graph.wrapper.GraphStoreHelper;
import com.paterva.elnero.serializers.json.NeoSpecialProperty;
import com.paterva.elnero.typing.types.Attachments;
import com.paterva.elnero.ui.graph.data.GraphDataUtils;
import com.paterva.elnero.util.FileStore;

import java.nio.file.Files;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.netbeans.api.sendopts.CommandLine;
import org.openide.DialogDescriptor;
import org.openide.awt.StatusDisplayer;
import org.openide.util.actions.SystemAction;

class OpenFromCloudActionTest {

    private static void opened(GraphID id) throws Exception {
        // The window appears asynchronously, so this polls from the test thread; the empty
        // invokeAndWait then returns only after every event already queued on the event thread has
        // run.
        CloudTestSupport.waitFor(() -> GraphDataUtils.getTopComponent(id) != null);
        SwingUtilities.invokeAndWait(() -> { });
    }

    @Test
    void dialogOpensTheGraphEditableWithItsAttachments() throws Exception {
        GraphID id = CloudTestSupport.savedGraph("Opened");
        // The dialog answer types the graph ID and presses OK.
        TestDialogDisplayer.answer = TestDialogDisplayer.type(id.toString(), DialogDescriptor.OK_OPTION);
        SwingUtilities.invokeAndWait(() -> SystemAction.get(OpenFromCloudAction.class).actionPerformed(null));
        opened(id);

        List<ElneroEntity> entities = GraphStoreHelper.getGraphStore(id).getDataStoreWriter().getEntities();
        // savedGraph stores three entities, and the first one carries the attachments checked
        // below.
        assertEquals(3, entities.size());
        Attachments attachments = (Attachments) entities.get(0).getValue(NeoSpecialProperty.ATTACHMENTS.toDisplayDescriptor());
        assertEquals("photo.png", attachments.getPrimaryImage().getFileName());
        // The second attachment's bytes come back from the file store, matching the text saved
        // with the graph.
        assertArrayEquals(CloudTestSupport.TEXT, Files.readAllBytes(FileStore.getDefault().get(attachments.get(1).getId()).toPath()));
        assertTrue(CloudGraphRegistry.getDefault().isEditable(id));
        // Opening through the dialog takes the lock for the signed-in user.
        assertEquals(CloudTestSupport.EMAIL, Files.readString(graphFile(id, "lock").toPath()));

        // The same dialog answer is still set, so this asks for the same graph again and is
        // answered with a status message instead of a second window.
        SwingUtilities.invokeAndWait(() -> SystemAction.get(OpenFromCloudAction.class).actionPerformed(null));
        assertEquals("Graph already open", StatusDisplayer.getDefault().getStatusText());
        SwingUtilities.invokeAndWait(GraphDataUtils.getTopComponent(id)::close);
    }

    @Test
    void linkOpensReadOnlyOrEditsOnlyWithTheLock() throws Exception {
        GraphID id = CloudTestSupport.savedGraph("Linked");
        // An open link loads the graph read-only: there is no lock file, and Save To Cloud stays
        // disabled.
        CommandLine.getDefault().process("--cloud", "elnero://cloud/open/" + id + "?1");
        opened(id);
        assertFalse(CloudGraphRegistry.getDefault().isEditable(id));
        assertFalse(graphFile(id, "lock").exists());
        SwingUtilities.invokeAndWait(() -> assertFalse(SystemAction.get(SaveToCloudAction.class).isEnabled()));
        SwingUtilities.invokeAndWait(GraphDataUtils.getTopComponent(id)::close);

        // Cleared so that messages only holds what this edit attempt shows.
        TestDialogDisplayer.SHOWN.clear();
        CommandLine.getDefault().process("--cloud", "elnero://cloud/edit/" + id);
        // An edit link for a graph without a lock opens no window and only shows this message.
        CloudTestSupport.waitFor(() -> TestDialogDisplayer.messages().contains("Cloud graph does not have lock!"));

        // Asserted before the second edit link, which then opens the graph editable where the same
        // link failed above.
        assertTrue(CloudGraphLockUtils.canEdit(CloudTestSupport.signedIn(), id));
        CommandLine.getDefault().process("--cloud", "elnero://cloud/edit/" + id);
        opened(id);
        assertTrue(CloudGraphRegistry.getDefault().isEditable(id));
        SwingUtilities.invokeAndWait(GraphDataUtils.getTopComponent(id)::close);
    }
}
