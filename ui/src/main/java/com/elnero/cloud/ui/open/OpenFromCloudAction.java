/*
 * Opens a cloud graph in the application, taking the id either from a dialog or from values staged
 * through the package-private setters by callers such as the URL option handler. If the graph is
 * already open in a window, that window is activated. Otherwise a background thread logs in,
 * decides editability from the lock service, downloads the graph JSON and every attachment over
 * HTTP with the user's access token, and then opens the graph on the Swing thread and records it
 * in the cloud graph registry. Failures are shown to the user as dialogs.
 */
package com.elnero.cloud.ui.open;

import com.elnero.cloud.CloudAuth;
import com.elnero.cloud.CloudGraph;
import com.elnero.cloud.CloudGraphRegistry;
import com.elnero.cloud.ui.lock.CloudGraphLockUtils;
import com.paterva.elnero.certificates.HttpAgent;
import com.paterva.elnero.core.GraphID;
import com.paterva.elnero.core.ElneroEntity;
import com.paterva.elnero.graph.store.GraphStoreRegistry;
import com.paterva.elnero.graph.store.data.GraphDataStoreWriter;
import com.paterva.elnero.graph.store.data.GraphStoreException;
import com.paterva.elnero.graph.wrapper.GraphStoreHelper;
import com.paterva.elnero.serializers.json.AttachmentDto;
import com.paterva.elnero.serializers.json.AttachmentsDto;
import com.paterva.elnero.serializers.json.NeoJsonReader;
import com.paterva.elnero.serializers.json.NeoSpecialProperty;
import com.paterva.elnero.typing.PropertyDescriptor;
import com.paterva.elnero.typing.types.Attachment;
import com.paterva.elnero.typing.types.Attachments;
import com.paterva.elnero.ui.graph.data.GraphDataUtils;
import com.paterva.elnero.util.FastURL;
import com.paterva.elnero.util.FileStore;
import com.paterva.elnero.util.NormalException;
import com.paterva.elnero.util.ui.WindowUtil;
import com.paterva.elnero.util.ui.dialog.EditDialogDescriptor;

import java.awt.event.ActionEvent;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.Objects;

import javax.swing.SwingUtilities;

import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.awt.StatusDisplayer;
import org.openide.util.Exceptions;
import org.openide.util.HelpCtx;
import org.openide.util.actions.SystemAction;
import org.openide.windows.TopComponent;

/**
 * Action which shows the OpenFromCloud dialog.
 *
 */
public class OpenFromCloudAction extends SystemAction {

    /**
     * When true, the background thread still logs in but skips downloading and opening the graph.
     */
    private static final boolean TEST_OPENED_FROM_NETBEANS = false;

    /**
     * Taken once from CloudAuth.getDefault() and used for login, server URLs and access tokens.
     */
    private final CloudAuth cloudAuth;

    /**
     * A non-null staged id makes actionPerformed skip the dialog; all three staged fields are set
     * back to null once consumed.
     */
    private String cloudGraphId;
    private String cloudGraphVersion;
    private Boolean editable;

    public OpenFromCloudAction() {
        cloudAuth = CloudAuth.getDefault();

        putValue("visible", false);
    }

    @Override
    public String getName() {
        return "Open From Cloud";
    }

    @Override
    protected String iconResource() {
        return "com/elnero/cloud/ui/save/SaveToCloud.png";
    }

    @Override
    public HelpCtx getHelpCtx() {
        return HelpCtx.DEFAULT_HELP;
    }

    void setCloudGraphId(String cloudGraphId) {
        this.cloudGraphId = cloudGraphId;
    }

    void setCloudGraphVersion(String cloudGraphVersion) {
        this.cloudGraphVersion = cloudGraphVersion;
    }

    void setEditable(Boolean editable) {
        this.editable = editable;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        // With cloud auth disabled nothing happens, and any staged id, version and flag stay in
        // place.
        if (cloudAuth.isCloudAuthEnabled()) {

            if (cloudGraphId == null) {

                OpenFromCloudController controller = new OpenFromCloudController();
                EditDialogDescriptor descriptor = new EditDialogDescriptor(getName(), controller);
                DialogDisplayer displayer = DialogDisplayer.getDefault();
                // Only OK opens; edit flag and version are both passed as null, so editability is
                // decided from the lock state.
                if (DialogDescriptor.OK_OPTION.equals(displayer.notify(descriptor))) {
                    openFromCloud(controller.getCloudGraphId(), null, null, displayer, getName());
                }
            } else {
                // Staged values are copied and cleared before opening, so a later plain invocation
                // shows the dialog instead of reusing this id.
                String tmpId = cloudGraphId;
                cloudGraphId = null;

                String tmpVersion = cloudGraphVersion;
                cloudGraphVersion = null;

                Boolean tmpEditable = editable;
                editable = null;

                openFromCloud(tmpId, tmpEditable, tmpVersion, DialogDisplayer.getDefault(), getName());
            }
        }
    }

    private void openFromCloud(String cloudGraphId, Boolean editable, String cloudGraphVersion, DialogDisplayer displayer, String errorDialogTitle) {
        try {
            // A null id raises NullPointerException here, which the GraphStoreException handler
            // below does not catch, so it reaches the caller.
            Objects.requireNonNull(cloudGraphId, "cloudGraphId must not be null");
            final GraphID graphID = GraphID.parse(cloudGraphId);

            // An open graph with a window is brought forward and nothing is downloaded; an open
            // graph without a window falls through to a fresh download.
            if (GraphStoreRegistry.getDefault().isExistingAndOpen(graphID)) {
                TopComponent topComponent = GraphDataUtils.getTopComponent(graphID);
                if (topComponent != null) {
                    topComponent.requestActive();
                    StatusDisplayer.getDefault().setStatusText("Graph already open");
                    return;
                }
            }

            // Login and network work run off the calling thread, and results and errors go back to
            // the Swing thread through invokeLater.
            new Thread(() -> {
                try {
                    // After login the graph is only opened if the user is authorized; otherwise
                    // the thread ends without any message.
                    cloudAuth.login(false, true, true, false);

                    if (cloudAuth.isAuthorized()) {
                        if (!TEST_OPENED_FROM_NETBEANS) {
                            // Open the graph
                            openFromCloud(cloudGraphId, editable, cloudGraphVersion);
                        }
                    }
                } catch (Exception ex) {
                    // Any failure in login, lock check, download or parsing appears as a warning
                    // dialog with the exception class and message.
                    SwingUtilities.invokeLater(() -> {
                        NotifyDescriptor.Message msg = new NotifyDescriptor.Message("Cloud Graph could not open: " + ex.getClass().getSimpleName() + ": " + ex.getMessage());
                        msg.setMessageType(NotifyDescriptor.WARNING_MESSAGE);
                        msg.setTitle(errorDialogTitle);
                        displayer.notify(msg);
                        NormalException.logStackTrace(ex);
                    });
                }
            }, "Open From Cloud").start();
        } catch (GraphStoreException ex) {
            // A GraphStoreException raised before the background thread starts is shown as an
            // error dialog.
            SwingUtilities.invokeLater(() -> {
                NotifyDescriptor.Message msg = new NotifyDescriptor.Message("Error: " + ex.getClass().getSimpleName() + ": " + ex.getMessage());
                msg.setMessageType(NotifyDescriptor.ERROR_MESSAGE);
                msg.setTitle(errorDialogTitle);
                displayer.notify(msg);
                NormalException.logStackTrace(ex);
            });
        }
    }

    private void openFromCloud(String cloudGraphId, Boolean editable, String cloudGraphVersion) throws Exception {
        GraphID graphID = GraphID.parse(cloudGraphId);
        // With no flag, the PUT on the lock path decides: true when the current user owns the lock
        // or the server reports the lock-graph 404 error.
        if (editable == null) {
            editable = CloudGraphLockUtils.canEdit(cloudAuth, graphID);
        } else if (Boolean.TRUE.equals(editable)) { // if a editing graph is requested, the lock must be checked
            // An explicit edit request needs the GET on the graph to report a lock owned by the
            // current user, or the lock-graph 404; otherwise opening stops. An explicit false
            // skips both checks.
            if (!CloudGraphLockUtils.findGraph(cloudAuth, graphID)) {
                throw new IllegalStateException("Cloud graph does not have lock!");
            }
        }

        // The reader carries the resolved edit flag, which openGraph later records through
        // reader.isEditable().
        final NeoJsonReader reader = new NeoJsonReader(graphID, editable);

        // The graph is read first because attachment download works from the attachment properties
        // the reader collected while parsing.
        downloadGraph(reader, cloudGraphId, cloudGraphVersion);
        downloadAttachments(reader, cloudGraphId, cloudGraphVersion);

        // Opening runs on the event thread; the wait cursor is hidden even if opening throws, and
        // such errors are printed, not shown in the warning dialog.
        SwingUtilities.invokeLater(() -> {
            try {
                WindowUtil.showWaitCursor();
                openGraph(reader);
            } catch (Exception ex) {
                Exceptions.printStackTrace(ex);
            } finally {
                WindowUtil.hideWaitCursor();
            }
        });
    }

    private void downloadGraph(final NeoJsonReader reader, String cloudGraphId, String cloudGraphVersion) throws Exception {
        StatusDisplayer.getDefault().setStatusText("Syncing graph...");

        // The version, when given, is appended as the raw query string, e.g. graph g1 with version
        // v3 becomes .../download/graph/g1?v3.
        HttpAgent httpAgent = createHttpAgent(cloudAuth.getCloudSyncUrl() + "/download/graph/" + cloudGraphId + (cloudGraphVersion == null ? "" : ("?" + cloudGraphVersion)));
        // The download is a POST with an empty text/plain body, and the whole graph JSON is held
        // in memory as one string.
        String response = httpAgent.doPostString("text/plain", "");
        reader.readFromString(response);
    }

    private void downloadAttachments(final NeoJsonReader reader, String cloudGraphId, String cloudGraphVersion) throws Exception {
        // Now try to download the attachments
        GraphID graphID = reader.getGraphID();
        Map<ElneroEntity, AttachmentsDto> attachmentProps = reader.getAttachmentProperties();

        // Count the number of attachments
        int attCount = attachmentProps.values().stream().mapToInt(atts -> atts.getAttachments().size()).sum();

        // Entities are written to this graph's data store, so a graph store for the id must
        // already exist.
        GraphDataStoreWriter dataStoreWriter = GraphStoreHelper.getGraphStore(graphID).getGraphDataStore().getDataStoreWriter();
        for (Map.Entry<ElneroEntity, AttachmentsDto> entry : attachmentProps.entrySet()) {
            ElneroEntity entity = entry.getKey();
            AttachmentsDto attsDto = entry.getValue();

            // The primary image is chosen by matching the attachment's index field, not its
            // position in the list; with no match, no primary is set.
            int primary = attsDto.getPrimary();
            Attachments attachments = new Attachments();
            for (AttachmentDto attDto : attsDto.getAttachments()) {
                Attachment attachment = downloadAttachment(cloudGraphId, cloudGraphVersion, attDto, attCount);
                attachments.add(attachment);

                if (primary == attDto.getIndex()) {
                    attachments.setPrimaryImage(attachment);
                }
            }

            PropertyDescriptor attProp = NeoSpecialProperty.ATTACHMENTS.toDisplayDescriptor();
            entity.setValue(attProp, attachments);

            // Each entity is written once with its complete new Attachments value.
            dataStoreWriter.updateEntity(entity);
            StatusDisplayer.getDefault().setStatusText("Downloaded graph");
        }
    }

    private Attachment downloadAttachment(String cloudGraphId, String cloudGraphVersion, AttachmentDto attachment, int attachmentCount) throws Exception {
        int attachmentNum = attachment.getIndex();

        // Progress shows the attachment index plus one over the total across all entities, e.g.
        // index 2 with 5 attachments shows 3/5.
        StatusDisplayer.getDefault().setStatusText("Syncing attachment " + (attachmentNum + 1) + "/" + attachmentCount);

        String filename = attachment.getFilename();
        String source = attachment.getSource();

        // Attachments are fetched by graph id and index, with the same optional version query as
        // the graph.
        HttpAgent httpAgent = createHttpAgent(cloudAuth.getCloudSyncUrl() + "/download/attachment/" + cloudGraphId + "/" + attachmentNum + (cloudGraphVersion == null ? "" : ("?" + cloudGraphVersion)));
        httpAgent.doPost("text/plain", "");
        int id;
        // The response body is streamed into the file store under the original filename, and the
        // stream is closed even if storing fails; the returned file id becomes the attachment's
        // reference.
        try (InputStream inputStream = httpAgent.getInputStream()) {
            id = FileStore.getDefault().add(inputStream, filename);
        }
        return new Attachment(id, new FastURL(source));
    }

    private void openGraph(final NeoJsonReader reader) {
        GraphID graphID = reader.getGraphID();
        String graphName = reader.getGraphName();

        CloudGraphOpenAction openAction = SystemAction.get(CloudGraphOpenAction.class);
        openAction.setGraph(graphID, graphName);
        // The graph is recorded after the open action runs, with its name and whether it was
        // opened editable.
        openAction.performAction();

        CloudGraphRegistry.getDefault().addCloudGraph(graphID, new CloudGraph(graphName, reader.isEditable()));
    }

    /**
     * The token string is read for every request, so each download uses the token current at that
     * moment.
     */
    private HttpAgent createHttpAgent(String urlStr) throws Exception {
        String accessToken = cloudAuth.getAccessTokenString();

        URL url = new URL(urlStr);
        HttpAgent httpAgent = new HttpAgent(url);
        httpAgent.setAccessToken(accessToken);
        return httpAgent;
    }

}
