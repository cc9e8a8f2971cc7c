/*
 * Uploads the active graph to a cloud sync service as JSON plus its attachment files, gated by the
 * cloud auth feature flag. When actionPerformed runs, save checks the graph: a graph not yet in
 * the cloud registry first gets a modal dialog asking for its name, while a registered but
 * read-only graph is refused. saveToCloudInBackground then serializes the graph on the calling
 * thread and starts a worker thread that logs in, checks the cloud lock, posts a multipart request
 * and records the graph as a cloud graph. Results and errors are passed back to the Swing event
 * thread through invokeLater.
 */
package com.elnero.cloud.ui.save;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.elnero.cloud.CloudAuth;
import com.elnero.cloud.CloudGraph;
import com.elnero.cloud.CloudGraphRegistry;
import com.elnero.cloud.ui.lock.CloudGraphLockUtils;
import com.paterva.elnero.certificates.rest.MultipartWriter;
import com.paterva.elnero.core.GraphID;
import com.paterva.elnero.core.Guid;
import com.paterva.elnero.serializers.json.NeoJsonAttachments;
import com.paterva.elnero.serializers.json.NeoJsonAttachmentsFactory;
import com.paterva.elnero.serializers.json.NeoJsonWriter;
import com.paterva.elnero.typing.types.Attachment;
import com.paterva.elnero.ui.graph.actions.TopGraphAction;
import com.paterva.elnero.ui.graph.data.GraphDataObject;
import com.paterva.elnero.ui.graph.data.RecentCloudGraphs;
import com.paterva.elnero.ui.graph.util.GraphUtils;
import com.paterva.elnero.util.FileStore;
import com.paterva.elnero.util.ElneroUrl;
import com.paterva.elnero.util.NormalException;
import com.paterva.elnero.util.ui.HtmlUIUtils;
import com.paterva.elnero.util.ui.components.LabelWithBackground;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BoxLayout;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FilenameUtils;
import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.awt.StatusDisplayer;
import org.openide.util.HelpCtx;
import org.openide.windows.TopComponent;

/**
 * Menu or toolbar action for the top graph; the registry it shares with the upload code decides
 * whether a graph counts as new or as an existing cloud graph.
 */
public class SaveToCloudAction extends TopGraphAction {

    private static final Logger LOG = Logger.getLogger(SaveToCloudAction.class.getName());

    /**
     * Both collaborators are taken once from their defaults in the constructor; the worker thread
     * uses them as well as the event thread.
     */
    private final CloudAuth cloudAuth;
    private final CloudGraphRegistry cloudGraphRegistry;

    public SaveToCloudAction() {
        cloudAuth = CloudAuth.getDefault();
        cloudGraphRegistry = CloudGraphRegistry.getDefault();
        
        putValue("visible", false);
    }

    @Override
    public String getName() {
        return "Save To Cloud";
    }

    protected String iconResource() {
        return "com/elnero/cloud/ui/save/SaveToCloud.png";
    }

    @Override
    protected boolean isEnabled(TopComponent tc) {
        // A graph that is not yet in the cloud stays enabled so it can be saved for the first
        // time; only a registered cloud graph that the registry reports as not editable disables
        // the action.
        boolean enabled = super.isEnabled(tc);
        if (enabled) {
            GraphID graphID = getTopGraphID();
            if (cloudGraphRegistry.isCloudGraph(graphID)) {
                if (!cloudGraphRegistry.isEditable(graphID)) {
                    enabled = false;
                }
            }
        }
        return enabled;
    }

    @Override
    protected void actionPerformed(TopComponent tc) {
        if (cloudAuth.isCloudAuthEnabled()) {//feature flag, if false do nothing
            try {
                GraphID graphID = getTopGraphID();
                save(graphID);
            } catch (Exception ex) {
                // Only failures raised on this thread reach here, such as a read-only graph or a
                // serialization error; failures on the background thread get their own dialog with
                // a different prefix.
                displayErrorDialog(ex);
            }
        }
    }

    void save(GraphID graphID) throws Exception {
        if (cloudAuth.isCloudAuthEnabled()) {//feature flag, if false do nothing
            // With no top graph the call returns quietly, without a dialog.
            if (graphID == null) {
                return;
            }

            TopComponent topComponent = getTopComponent();

            // "Cloud Graph" is passed as the fallback name to the name lookup; the dialog then
            // shows that name for the user to edit.
            String graphName = GraphUtils.getTopGraphName(topComponent, "Cloud Graph");
            boolean save = true;
            if (!cloudGraphRegistry.isCloudGraph(graphID)) {
                String saveToCloudResult = showSaveToCloudDialog(graphName);
                // Cancel or closing the dialog gives null, and clearing the field gives an empty
                // name; both skip the upload without an error.
                if (saveToCloudResult == null || saveToCloudResult.isEmpty()) {
                    save = false;
                } else {
                    graphName = saveToCloudResult;
                }
            } else if (!cloudGraphRegistry.isEditable(graphID)) {
                throw new IllegalStateException("Graph is Read Only!");
            }
            if (save) {
                saveToCloudInBackground(graphID, graphName, topComponent);
            }
        }
    }

    private String showSaveToCloudDialog(String graphName) {
        String saveOption = "Save To Cloud";
        String cancelOption = "Cancel";
        Object[] options = new Object[] { saveOption, cancelOption };
        String description = "Do you want to save your graph to the cloud?<br>" +
                "<br>" +
                "You will be prompted to log in with your Elnero account in your System Browser.<br>" +
                "<br>" +
                "If you do not have an online Elnero account yet you can sign up " +
                "<a href='" + ElneroUrl.getCurrent().getGotoVaultUi() + "'>here</a>.";
        String title = "Save To Cloud";

        JEditorPane htmlPane = HtmlUIUtils.getHtmlPane(description);
        htmlPane.setBackground(new JPanel().getBackground());// make transparent/match containing component

        JPanel formPane = new JPanel();
        formPane.setLayout(new GridBagLayout());

        JLabel graphNameLabel = new LabelWithBackground("Graph Name");
        JTextField graphNameField = new JTextField();
        graphNameField.setText(graphName);
        // The one constraints object is reused: the label sits in column 0 with weightx 0, and the
        // field in column 1 gets weightx 1, so the field takes all spare width.
        GridBagConstraints gbc = new GridBagConstraints(0, 0, 1, 1, 0, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(15, 10, 15, 10), 0, 0);
        formPane.add(graphNameLabel, gbc);
        gbc.gridx = 1;
        gbc.weightx = 1;
        formPane.add(graphNameField, gbc);

        JPanel wrapperPane = new JPanel();
        wrapperPane.setLayout(new BoxLayout(wrapperPane, BoxLayout.Y_AXIS));
        wrapperPane.add(htmlPane);
        wrapperPane.add(formPane);

        DialogDescriptor dd = new DialogDescriptor(wrapperPane, title, true, options, saveOption, DialogDescriptor.DEFAULT_ALIGN, HelpCtx.DEFAULT_HELP, null);

        DialogDisplayer.getDefault().notify(dd);
        // Any value other than the save option, including the one NetBeans sets when the window is
        // closed, counts as cancel.
        return dd.getValue().equals(saveOption) ? graphNameField.getText() : null;
    }

    private void saveToCloudInBackground(GraphID graphID, String graphName, TopComponent topComponent) throws JsonProcessingException {
        // The JSON and attachment map are built here, before the thread starts, so the upload
        // holds the graph as it was when the action ran; a JsonProcessingException goes up to
        // actionPerformed.
        NeoJsonAttachmentsFactory attsFactory = new NeoJsonAttachmentsFactory();
        Map<Guid, NeoJsonAttachments> attachments = attsFactory.getAttachments(graphID);
        NeoJsonWriter jsonWriter = new NeoJsonWriter(graphID, graphName, attachments);
        String graphJson = jsonWriter.writeToString();
        LOG.finer(graphJson);
        new Thread(() -> {
            try {
                cloudAuth.login(false, true, true, false);
                // If the user is still not authorized after login, the thread ends without an
                // upload, a rename or any message.
                if (cloudAuth.isAuthorized()) {
                    saveToCloud(graphID, graphJson, attachments, graphName);
                    GraphDataObject gdo = topComponent.getLookup().lookup(GraphDataObject.class);
                    // The graph that was saved, even if another window is active by now, is
                    // marked unmodified and renamed on the event thread, only after the upload
                    // returns without throwing.
                    SwingUtilities.invokeLater(() -> {
                        gdo.setModified(false);
                        gdo.rename(graphName);
                    });
                }
            } catch (Exception ex) {
                // Login, lock and upload failures are shown on the event thread with a
                // cloud-specific prefix, and the data object is left modified.
                SwingUtilities.invokeLater(() -> displayErrorDialog(graphID.toString(), ex, "Cloud Graph could not be saved: "));
            }
        }, "Save To Cloud").start();
    }

    private void saveToCloud(GraphID graphID, String graphJson, Map<Guid, NeoJsonAttachments> attachments, String graphName) throws Exception {
        // The upload only goes ahead when the lock lookup returns true; otherwise the
        // IllegalStateException is turned into an error dialog by the worker thread's catch block.
        boolean hasLock = CloudGraphLockUtils.findGraph(cloudAuth, graphID);
        if (hasLock) {
            postGraph(graphID, graphJson, attachments, graphName);
        } else {
            LOG.log(Level.FINE, "Cloud graph does not have lock: {0}", graphID);
            throw new IllegalStateException("Cloud graph does not have lock!");
        }
    }

    private void postGraph(GraphID graphID, String graphJson, Map<Guid, NeoJsonAttachments> attachments, String graphName) throws Exception {
        // The target URL is the sync base URL followed by "/upload/graph/" and the graph ID's
        // string form.
        URL url = new URL(cloudAuth.getCloudSyncUrl() + "/upload/graph/" + graphID);
        // try-with-resources closes the writer whether post succeeds or throws, and the registry
        // updates below run only after post returns normally.
        try (MultipartWriter writer = new MultipartWriter(url)) {
            String accessToken = cloudAuth.getAccessTokenString();
            writer.getHttpAgent().setAccessToken(accessToken);
            writer.queueText("graph", graphName, graphJson);
            queueAttachments(writer, attachments);

            // Starting at -1 makes sure the first callback, normally 0%, is shown; after that the
            // status bar changes only when the whole percent changes. For example, with totalBytes
            // 2000, callbacks at 1500 and 1510 both give 75, so only the first updates the status
            // text.
            AtomicLong prevProgress = new AtomicLong(-1);
            long totalBytes = writer.getTotalBytesToWrite();
            writer.setBytesWrittenCallback((bytesWritten) -> {
                long progressPercent = (100L * bytesWritten) / totalBytes;
                if (progressPercent != (prevProgress.getAndSet(progressPercent))) {
                    StatusDisplayer.getDefault().setStatusText("Save To Cloud - " + progressPercent + "%");
                }
            });
            String result = writer.post();
            LOG.log(Level.FINE, "Result: {0}", result);

            // Once registered, later saves skip the name dialog, and isEnabled starts to check
            // editability for this graph.
            cloudGraphRegistry.addCloudGraph(graphID, new CloudGraph(graphName, true));
            RecentCloudGraphs.getDefault().addCloudGraph(graphID.toString(), graphName);
        }
    }

    private void queueAttachments(MultipartWriter writer, Map<Guid, NeoJsonAttachments> attachments) throws IOException {
        // Numbering restarts at each group's first index and goes up by one for each attachment; a
        // group whose first index is 3 with two attachments uploads att3 and att4, both under the
        // "attachments" part name.
        for (NeoJsonAttachments atts : attachments.values()) {
            int attNum = atts.getFirstIndex();
            for (Attachment attachment : atts.getAttachments()) {
                int id = attachment.getId();
                // The file content is read from the file store by the attachment's id, while the
                // stored file name is used only for its extension.
                File file = FileStore.getDefault().get(id);
                Path filePath = file.toPath();
                String filename = attachment.getFileName();
                //rename to att + number, keeping the extension
                String uploadFilename = getUploadFilename(filename, attNum++);
                writer.queueFile("attachments", uploadFilename, filePath);
            }
        }
    }

    private String getUploadFilename(String filename, int attNum) {
        // Only the last extension is kept: "photo.jpg" with 3 gives "att3.jpg", "a.tar.gz" gives
        // "att3.gz", and "notes" gives "att3".
        String ext = FilenameUtils.getExtension(filename);
        if (!ext.isEmpty()) {
            ext = "." + ext;
        }
        return "att" + attNum + ext;
    }

    private void displayErrorDialog(Exception ex) {
        // Used for errors thrown on the calling thread, with the generic "Error: " prefix.
        displayErrorDialog("", ex, "Error: ");
    }

    private void displayErrorDialog(String cloudGraphId, Exception ex, String errorPrefix) {
        // The text is prefix, the simple class name, then the message, for example "Error:
        // IllegalStateException: Graph is Read Only!".
        NotifyDescriptor.Message msg = new NotifyDescriptor.Message(errorPrefix + ex.getClass().getSimpleName() + ": " + ex.getMessage());
        msg.setMessageType(NotifyDescriptor.ERROR_MESSAGE);
        msg.setTitle(getName());
        DialogDisplayer.getDefault().notify(msg);
        // DialogDisplayer.notify blocks until the message is dismissed, so the stack trace is
        // logged after the user closes the dialog.
        NormalException.logStackTrace(ex);
    }
}
