package com.elnero.cloud.ui.open;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

import org.netbeans.api.sendopts.CommandException;
import org.netbeans.spi.sendopts.Env;
import org.netbeans.spi.sendopts.Option;
import org.netbeans.spi.sendopts.OptionProcessor;
import org.openide.util.RequestProcessor;
import org.openide.util.actions.SystemAction;

/**
 * Example:
 * <pre>
 * elnero.exe elnero://cloud/open/{cloudGraphId}?{versionId}
 * elnero.exe elnero://cloud/edit/{cloudGraphId}?{versionId}
 * </pre>
 */
public class CloudGraphOptionProcessor extends OptionProcessor {

    private static final Logger LOG = Logger.getLogger(CloudGraphOptionProcessor.class.getName());

    private static final String ELNERO_PROTOCOL = "elnero://";
    private static final String CLOUD_VIEW_URL_PREFIX = ELNERO_PROTOCOL + "cloud/open/";
    private static final String CLOUD_EDIT_URL_PREFIX = ELNERO_PROTOCOL + "cloud/edit/";

    /**
     * The option requires a value; process reads only the first element of its argument array.
     */
    private static final Option CLOUD_GRAPH = Option.requiredArgument('c', "cloud");

    @Override
    protected Set<Option> getOptions() {
        return Collections.singleton(CLOUD_GRAPH);
    }

    @Override
    protected void process(Env env, Map<Option, String[]> maps) throws CommandException {
        String[] args = maps.get(CLOUD_GRAPH);
        if ((args != null) && args.length > 0) {
            String url = args[0];
            openCloudGraph(url);
        }
    }

    private static void openCloudGraph(String url) {
        LOG.log(Level.INFO, "Cloud graph URL protocol argument: {0}", url);
        if (!url.matches("^(" + CLOUD_VIEW_URL_PREFIX + "|" + CLOUD_EDIT_URL_PREFIX + ")[^/]+$")) {
            // The report is posted with a 30 ms delay and then run on the event thread, so the
            // exception is thrown there rather than out of process.
            RequestProcessor.getDefault().post(() -> {
                SwingUtilities.invokeLater(() -> {
                    // A URL that is only the protocol, ignoring case and surrounding whitespace,
                    // is just logged as a warning.
                    if (ELNERO_PROTOCOL.equalsIgnoreCase(url.trim())) {
                        LOG.log(Level.WARNING, "Empty URL protocol {0}", url.trim());
                    } else {
                        throw new IllegalArgumentException("Invalid cloud graph open URL: " + url);
                    }
                });
            }, 30);

        } else {

            String[] remainder = null;
            String cloudGraphId;

            Boolean editable;
            if (url.contains(CLOUD_VIEW_URL_PREFIX)) {
                remainder = url.replace(CLOUD_VIEW_URL_PREFIX, "").trim().split("\\?");
                editable = false;
            } else {
                remainder = url.replace(CLOUD_EDIT_URL_PREFIX, "").trim().split("\\?");
                editable = true;
            }

            cloudGraphId = remainder[0];

            LOG.log(Level.INFO, "Opening cloud graph with ID {0}", cloudGraphId);

            // SystemAction.get returns the shared instance, so these setters stage state that
            // actionPerformed reads and then clears.
            OpenFromCloudAction action = SystemAction.get(OpenFromCloudAction.class);
            action.setCloudGraphId(cloudGraphId);
            if (remainder.length > 1) {
                action.setCloudGraphVersion(remainder[1]);
            }
            action.setEditable(editable);
            action.actionPerformed(null);
        }
    }
}
