/* The start: does the host program's part for this plug-in, and no more. See README.md. */
package com.elnero.example;

import com.elnero.cloud.CloudAuth;
import com.elnero.cloud.ui.open.OpenFromCloudAction;
import com.elnero.cloud.ui.save.SaveToCloudAction;
import com.paterva.elnero.core.ElneroEntity;
import com.paterva.elnero.core.GraphID;
import com.paterva.elnero.core.Guid;
import com.paterva.elnero.graph.store.data.GraphDataStoreWriter;
import com.paterva.elnero.graph.wrapper.GraphStoreHelper;
import com.paterva.elnero.serializers.json.NeoSpecialProperty;
import com.paterva.elnero.typing.types.Attachment;
import com.paterva.elnero.typing.types.Attachments;
import com.paterva.elnero.ui.graph.data.GraphDataUtils;
import com.paterva.elnero.ui.graph.data.RecentCloudGraphs;
import com.paterva.elnero.util.FastURL;
import com.paterva.elnero.util.FileStore;

import java.awt.BorderLayout;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import org.netbeans.api.sendopts.CommandException;
import org.netbeans.api.sendopts.CommandLine;
import org.openide.awt.StatusDisplayer;
import org.openide.util.actions.SystemAction;
import org.openide.windows.WindowManager;

/**
 * Arguments: local graph files (one entity a line: {@code type<TAB>value[<TAB>attachment file…]}),
 * and command-line options for the plug-in, such as {@code --cloud elnero://cloud/open/<id>}.
 */
public class Main {

    /**
     * Splits the arguments into two lists: each one that names an existing regular file is read as
     * a graph, and every other argument, including a mistyped path or a directory, goes to the
     * command-line processor. The window is built first, then the graphs are read and opened, and
     * the cloud session is started last.
     */
    public static void main(String[] args) throws Exception {
        // The NetBeans platform keeps its user directory at this property. It is set before the
        // first platform call below, and a value given with -D is kept as it is.
        if (System.getProperty("netbeans.user") == null) {
            System.setProperty("netbeans.user", new File(System.getProperty("user.home"), ".elnero-example").getPath());
        }
        List<File> graphFiles = new ArrayList<>();
        List<String> options = new ArrayList<>();
        for (String arg : args) {
            if (new File(arg).isFile()) {
                graphFiles.add(new File(arg));
            } else {
                options.add(arg);
            }
        }
        // invokeAndWait blocks until the main window is shown on the event thread, so graphs open
        // into an existing frame. An exception in showMainWindow comes back wrapped in an
        // InvocationTargetException and leaves main.
        SwingUtilities.invokeAndWait(Main::showMainWindow);
        for (File file : graphFiles) {
            // Files are read on the main thread. A file that fails to read throws out of main, so
            // the files after it and the cloud thread below never start.
            GraphID graphID = readGraph(file);
            // The tab title drops the last extension: "case.tsv" gives "case", "a.tar.gz" gives
            // "a.tar", and ".hidden" gives an empty name.
            SwingUtilities.invokeLater(() -> GraphDataUtils.openGraph(graphID, file.getName().replaceFirst("\\.[^.]*$", ""), true));
        }
        // The command line is handed on once the stored session is restored.
        CloudAuth cloudAuth = CloudAuth.getDefault();
        cloudAuth.setCloudAuthEnabled(true);
        // init and option processing run in order on this one background thread, so the options
        // are processed only after init returns. A CommandException is only printed, and the
        // window stays open.
        new Thread(() -> {
            cloudAuth.init(true);
            try {
                CommandLine.getDefault().process(options.toArray(new String[0]));
            } catch (CommandException ex) {
                System.err.println(ex.getMessage());
            }
        }, "Cloud Auth Init").start();
    }

    private static void showMainWindow() {
        // The platform's main window must be a JFrame here, or this cast throws a
        // ClassCastException.
        JFrame frame = (JFrame) WindowManager.getDefault().getMainWindow();
        frame.setTitle("Elnero");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        // A single space gives the label its height before any status text arrives.
        JLabel status = new JLabel(" ");
        // The change listener can be called off the event thread, so the update is posted to it.
        // The status text is read when the update runs, not when the event fires.
        StatusDisplayer.getDefault().addChangeListener(e -> SwingUtilities.invokeLater(
                () -> status.setText(StatusDisplayer.getDefault().getStatusText())));
        frame.getContentPane().add(status, BorderLayout.SOUTH);

        SaveToCloudAction save = SystemAction.get(SaveToCloudAction.class);
        JMenuItem saveItem = new JMenuItem(save.getName());
        saveItem.addActionListener(e -> save.performAction());
        JMenuItem openItem = new JMenuItem("Open From Cloud...");
        openItem.addActionListener(e -> SystemAction.get(OpenFromCloudAction.class).actionPerformed(e));
        JMenu recent = new JMenu("Recent Cloud Graphs");

        JMenu cloud = new JMenu("Cloud");
        cloud.add(saveItem);
        cloud.add(openItem);
        cloud.add(recent);
        // The menu is refreshed each time it opens, because nothing else keeps the Save item's
        // enabled state or the recent list in step.
        cloud.addMenuListener(new MenuListener() {
            @Override
            public void menuSelected(MenuEvent e) {
                saveItem.setEnabled(save.isEnabled());
                fillRecent(recent);
            }

            @Override
            public void menuDeselected(MenuEvent e) {
            }

            @Override
            public void menuCanceled(MenuEvent e) {
            }
        });
        JMenuBar bar = new JMenuBar();
        bar.add(cloud);
        frame.setJMenuBar(bar);
        frame.setSize(700, 450);
        frame.setVisible(true);
    }

    /**
     * removeAll comes first, or every opening would append the list again. The names array is
     * indexed with the ids array, so it needs at least as many entries. For example, ids ["a1"]
     * and names ["Case"] give a submenu "Case (a1)" holding Open and Remove.
     */
    private static void fillRecent(JMenu recent) {
        RecentCloudGraphs graphs = RecentCloudGraphs.getDefault();
        recent.removeAll();
        String[] ids = graphs.getCloudGraphIds();
        String[] names = graphs.getCloudGraphNames();
        for (int i = 0; i < ids.length; i++) {
            String id = ids[i];
            JMenu item = new JMenu(names[i] + " (" + id + ")");
            JMenuItem open = new JMenuItem("Open");
            open.addActionListener(e -> graphs.open(id));
            JMenuItem remove = new JMenuItem("Remove");
            remove.addActionListener(e -> graphs.removeCloudGraph(id));
            item.add(open);
            item.add(remove);
            recent.add(item);
        }
        JMenuItem clear = new JMenuItem("Clear");
        clear.addActionListener(e -> graphs.clearCloudGraphIds());
        // Clear is always shown, but it is disabled while the list is empty.
        clear.setEnabled(ids.length > 0);
        recent.add(clear);
    }

    /**
     * Reads a local graph file into a new graph store; attached files go into the FileStore.
     */
    private static GraphID readGraph(File file) throws Exception {
        // A line such as "Person<TAB>Alice<TAB>photo.png" gives an entity of type Person with
        // value Alice and one attachment. The attachment is photo.png, taken from the graph file's
        // folder. Each entity gets a fresh Guid, so two identical lines become two entities.
        GraphID graphID = new GraphID();
        GraphDataStoreWriter writer = GraphStoreHelper.getGraphStore(graphID).getDataStoreWriter();
        for (String line : Files.readAllLines(file.toPath())) {
            // split drops trailing empty fields, so "Person<TAB>" has one field and is skipped
            // like a blank line.
            String[] fields = line.split("\t");
            if (line.isBlank() || fields.length < 2) {
                continue;
            }
            ElneroEntity entity = new ElneroEntity(new Guid(), fields[0], fields[1]);
            Attachments attachments = new Attachments();
            for (int i = 2; i < fields.length; i++) {
                // getAbsoluteFile gives a bare file name such as "g.tsv" a parent folder.
                File attached = new File(file.getAbsoluteFile().getParentFile(), fields[i]);
                // A missing attachment throws here and ends the read of the whole file. The try
                // block closes the stream in either case.
                try (InputStream in = Files.newInputStream(attached.toPath())) {
                    attachments.add(new Attachment(FileStore.getDefault().add(in, attached.getName()), new FastURL(attached.toURI().toString())));
                }
            }
            // The attachments property is set only when the line named at least one file.
            if (!attachments.isEmpty()) {
                entity.setValue(NeoSpecialProperty.ATTACHMENTS.toDisplayDescriptor(), attachments);
            }
            writer.updateEntity(entity);
        }
        // The store stays registered under this id, which is how openGraph finds the entities.
        return graphID;
    }
}
