/*
 * Test fixture that runs the sign-in and cloud sync servers in-process once per test JVM and
 * points the plug-in at them through cloud-debug.conf in the user directory. start has to run
 * before writeConfig or replaceSignInKey, which read the servers' ports. signIn fetches the login
 * URL, finishes the login on a background thread and plays the browser with HttpClient; signedIn,
 * openLocalGraph and savedGraph build on one another to give tests a session and graphs saved to
 * the cloud data directory. waitFor polls for results that appear on other threads.
 */
package com.elnero.cloud.ui;

import com.elnero.cloud.CloudAuth;

import com.elnero.cloud.ui.save.SaveToCloudAction;
import com.paterva.elnero.core.ElneroEntity;
import com.paterva.elnero.core.GraphID;
import com.paterva.elnero.core.Guid;
import com.paterva.elnero.graph.store.data.GraphDataStoreWriter;
import com.paterva.elnero.graph.wrapper.GraphStoreHelper;
import com.paterva.elnero.serializers.json.NeoSpecialProperty;
import com.paterva.elnero.typing.types.Attachment;
import com.paterva.elnero.typing.types.Attachments;
import com.paterva.elnero.ui.graph.GraphTopComponent;
import com.paterva.elnero.ui.graph.data.GraphDataObject;
import com.paterva.elnero.ui.graph.data.GraphDataUtils;
import com.paterva.elnero.util.FastURL;
import com.paterva.elnero.util.FileStore;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.SwingUtilities;

import org.openide.modules.Places;
import org.openide.util.actions.SystemAction;

import standin.CloudSyncServer;
import standin.SignInServer;

/**
 * Starts the stand-in servers once for the test JVM on free ports, points the plug-in at them with
 * {@code <userdir>/etc/cloud-debug.conf}, and plays the browser of a sign-in.
 */
public class CloudTestSupport {

    public static final String EMAIL = "ann@example.org";
    public static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
    public static final byte[] TEXT = "notes".getBytes(StandardCharsets.UTF_8);
    /**
     * Shared with CloudSyncServer, so graphFile can find what the sync server wrote.
     */
    public static final File DATA = new File("target/stand-in-data");
    /**
     * Holds &, quotes and angle brackets, so the sign-in page test can check that the link is
     * HTML-escaped.
     */
    public static final String VAULT_URL = "http://localhost/vault?a=1&b='x'<y>";
    /**
     * Null until start; the null check there makes start run only once.
     */
    private static SignInServer signInServer;
    public static CloudSyncServer syncServer;

    /**
     * synchronized so test classes starting at the same time still create one pair of servers;
     * port 0 picks free ports, read back later through getPort.
     */
    public static synchronized void start() throws Exception {
        if (signInServer == null) {
            signInServer = new SignInServer(0, DATA, 300, 1800);
            signInServer.start();
            syncServer = new CloudSyncServer(0, DATA);
            syncServer.start();
            writeConfig("");
        }
    }

    /**
     * Rewrites the whole file, so extras from an earlier call are dropped; for example
     * writeConfig("token-refresh-seconds=1\n") adds that line after cloud-ui-url, and
     * writeConfig("") restores the defaults.
     */
    public static void writeConfig(String extra) throws IOException {
        File conf = new File(Places.getUserDirectory(), "etc/cloud-debug.conf");
        Files.createDirectories(conf.getParentFile().toPath());
        Files.writeString(conf.toPath(), "keycloak-issuer-url-prefix=http://localhost:" + signInServer.getPort() + "\n"
                + "cloud-sync-url=http://localhost:" + syncServer.getPort() + "/sync\n"
                + "cloud-ui-url=" + VAULT_URL + "\n" + extra);
    }

    /** Restarts the sign-in stand-in with a new key, so it refuses the tokens it gave before. */
    public static void replaceSignInKey() throws Exception {
        int port = signInServer.getPort();
        signInServer.stop();
        // Same port, so the configured issuer URL still reaches it; a new temporary directory is
        // given in place of DATA.
        signInServer = new SignInServer(port, Files.createTempDirectory("other-key").toFile(), 300, 1800);
        signInServer.start();
    }

    /** Signs in through the login URL as a browser would; returns the page the browser shows. */
    public static String signIn(CloudAuth auth, String email) throws Exception {
        // login runs on its own thread so that browse can complete the sign-in while login waits
        // for it.
        String authUrl = auth.getAuthUrl(true, false);
        // One-element array lets the lambda hand its exception back to this thread.
        Exception[] failure = new Exception[1];
        Thread login = new Thread(() -> {
            try {
                auth.login(false, false, true, false);
            } catch (Exception ex) {
                failure[0] = ex;
            }
        });
        login.start();
        String page = browse(authUrl, email);
        // Waits at most 10 seconds for the login to finish.
        login.join(10000);
        // With an empty email the sign-in is expected to fail, so the failure is not thrown and
        // only the page is returned.
        if (failure[0] != null && !email.isEmpty()) {
            throw failure[0];
        }
        return page;
    }

    private static String browse(String authUrl, String email) throws Exception {
        // Following redirects means the returned body is the page at the end of the redirect chain
        // after the POST.
        HttpClient browser = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build();
        String form = browser.send(HttpRequest.newBuilder(URI.create(authUrl)).build(), HttpResponse.BodyHandlers.ofString()).body();
        StringBuilder fields = new StringBuilder("email=" + URLEncoder.encode(email, StandardCharsets.UTF_8));
        // Copies every hidden name and value of the login form, turning &amp; back into & before
        // URL encoding; value="a&amp;b" is sent as a%26b.
        Matcher hidden = Pattern.compile("name=\"(\\w+)\" value=\"([^\"]*)\"").matcher(form);
        while (hidden.find()) {
            fields.append('&').append(hidden.group(1)).append('=').append(URLEncoder.encode(hidden.group(2).replace("&amp;", "&"), StandardCharsets.UTF_8));
        }
        // Posts to the same URL the form was fetched from, with the email first and the hidden
        // fields after it.
        HttpRequest post = HttpRequest.newBuilder(URI.create(authUrl)).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(fields.toString())).build();
        return browser.send(post, HttpResponse.BodyHandlers.ofString()).body();
    }

    /** Signs the registered CloudAuth in once, with cloud auth enabled as the host does. */
    public static CloudAuth signedIn() throws Exception {
        start();
        CloudAuth auth = CloudAuth.getDefault();
        auth.setCloudAuthEnabled(true);
        // Signs the shared default instance in only once per JVM; later calls reuse that session.
        if (!auth.isAuthorized()) {
            signIn(auth, EMAIL);
        }
        return auth;
    }

    /** Opens a local graph of three entities, the first with two attachments, as the host does. */
    public static GraphTopComponent openLocalGraph() throws Exception {
        GraphID graphID = new GraphID();
        Attachments attachments = new Attachments();
        attachments.add(new Attachment(FileStore.getDefault().add(new ByteArrayInputStream(PNG), "photo.png"), new FastURL("file:/photo.png")));
        attachments.add(new Attachment(FileStore.getDefault().add(new ByteArrayInputStream(TEXT), "notes.txt"), new FastURL("file:/notes.txt")));
        // The first attachment, the image, becomes the primary image.
        attachments.setPrimaryImage(attachments.get(0));
        GraphDataStoreWriter writer = GraphStoreHelper.getGraphStore(graphID).getDataStoreWriter();
        // Type and value of each entity; only the Person entity gets the attachments.
        String[][] entities = {{"Person", "Ann"}, {"Domain", "example.org"}, {"Phrase", "hello"}};
        for (String[] e : entities) {
            ElneroEntity entity = new ElneroEntity(new Guid(), e[0], e[1]);
            if (e[0].equals("Person")) {
                entity.setValue(NeoSpecialProperty.ATTACHMENTS.toDisplayDescriptor(), attachments);
            }
            writer.updateEntity(entity);
        }
        GraphTopComponent[] tc = new GraphTopComponent[1];
        // Opened on the event thread and awaited; the array carries the component out of the
        // lambda.
        SwingUtilities.invokeAndWait(() -> tc[0] = (GraphTopComponent) GraphDataUtils.openGraph(graphID, "Local", true));
        return tc[0];
    }

    /** Saves a new local graph to the cloud under the given name and closes its window. */
    public static GraphID savedGraph(String name) throws Exception {
        signedIn();
        GraphTopComponent tc = openLocalGraph();
        // Answers the next dialog by typing the name into its text field and choosing Save To
        // Cloud.
        TestDialogDisplayer.answer = TestDialogDisplayer.type(name, "Save To Cloud");
        SwingUtilities.invokeAndWait(SystemAction.get(SaveToCloudAction.class)::performAction);
        GraphDataObject gdo = tc.getLookup().lookup(GraphDataObject.class);
        // The save counts as done once the data object bears the given name; waitFor polls for
        // that.
        waitFor(() -> name.equals(gdo.getName()));
        SwingUtilities.invokeAndWait(tc::close);
        return tc.getGraphID();
    }

    public static File graphFile(GraphID graphID, String path) {
        // Location of a file the sync server keeps under DATA/graphs/<graph id>/.
        return new File(DATA, "graphs/" + graphID + "/" + path);
    }

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 200 polls 50 ms apart, about 10 seconds; the condition is tested once more after
        // the loop, so a success on the last sleep still passes.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("Condition not reached in 10 seconds");
        }
    }
}
