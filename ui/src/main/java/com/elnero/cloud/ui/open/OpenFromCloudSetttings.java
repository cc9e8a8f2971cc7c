/*
 * Keeps a list of cloud graphs in NetBeans module preferences and lets a listed graph be reopened
 * through the shared OpenFromCloudAction. Reads walk indices from zero up to the stored count and
 * stop at the first missing or empty id; writes append at the next index, then raise the count,
 * and skip ids already listed. Removal rebuilds the whole list by clearing the preference node and
 * re-adding the remaining graphs in order. While cloud auth is disabled, reads return empty
 * arrays.
 */
package com.elnero.cloud.ui.open;

import com.elnero.cloud.CloudAuth;
import com.paterva.elnero.ui.graph.data.RecentCloudGraphs;
import com.paterva.elnero.util.StringUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.openide.util.NbPreferences;
import org.openide.util.actions.SystemAction;

/**
 * Recent cloud graphs are kept in module preferences. The count is under
 * "elnero.openfromcloud.count", ids under "elnero.openfromcloud.<index>", and each name under
 * the graph id itself.
 */
public class OpenFromCloudSetttings extends RecentCloudGraphs {

    private static final String PREF_OPEN_FROM_CLOUD = "elnero.openfromcloud";
    private static final String PREF_CLOUD_GRAPHS_COUNT = PREF_OPEN_FROM_CLOUD + ".count";

    private final CloudAuth cloudAuth;

    public OpenFromCloudSetttings() {
        cloudAuth = CloudAuth.getDefault();
    }

    @Override
    public String[] getCloudGraphIds() {
        List<String> ids = new ArrayList<>();
        // With cloud auth disabled the stored entries are left untouched and an empty array is
        // returned.
        if (cloudAuth.isCloudAuthEnabled()) {
            Preferences prefs = getPreferences();

            int count = getCount(prefs);
            for (int i = 0; i < count; i++) {
                String id = getCloudGraphId(prefs, i);
                // A gap ends the list, so ids after a missing or empty one are not returned even
                // if the count is larger.
                if (StringUtilities.isNullOrEmpty(id)) {
                    break;
                }
                ids.add(id);
            }
        }
        return ids.toArray(new String[ids.size()]);
    }

    @Override
    public String[] getCloudGraphNames() {
        String[] names = new String[0];
        if (cloudAuth.isCloudAuthEnabled()) {
            Preferences prefs = getPreferences();

            String[] ids = getCloudGraphIds();
            names = new String[ids.length];
            for (int i = 0; i < ids.length; i++) {
                // Names are stored with the id itself as key; an id added without a name reads as
                // "Unnamed Graph".
                final String name = prefs.get(ids[i], null);
                if (name == null) {
                    names[i] = "Unnamed Graph";
                } else {
                    names[i] = name;
                }
            }
        }
        return names;
    }

    @Override
    public void addCloudGraphId(String id) {
        if (!StringUtilities.isNullOrEmpty(id)) {
            // A new id goes at index ids.length, the first slot after the readable entries, and
            // the count becomes one more; a duplicate returns without writing.
            String[] ids = getCloudGraphIds();

            // Sanity check to ensure that the ID is unique
            for (String otherId : ids) {
                if (id.equals(otherId)) {
                    return;
                }
            }

            Preferences prefs = getPreferences();

            setCloudGraphId(prefs, ids.length, id);
            setCount(prefs, ids.length + 1);
        }
    }

    public void clearCloudGraphIds() {
        try {
            // Removes every key in this module's preference node, names included; a backing-store
            // failure is ignored.
            getPreferences().clear();
        } catch (BackingStoreException bse) {
            // Ignore
        }
    }

    /**
     * Stages the id with no version and no edit flag, so the action decides editability from the
     * lock state.
     */
    public void open(String cloudGraphId) {
        OpenFromCloudAction action = SystemAction.get(OpenFromCloudAction.class);
        action.setCloudGraphId(cloudGraphId);
        action.setCloudGraphVersion(null);
        action.setEditable(null);
        action.actionPerformed(null);
    }

    protected int getCount(Preferences prefs) {
        return prefs.getInt(PREF_CLOUD_GRAPHS_COUNT, 0);
    }

    protected void setCount(Preferences prefs, int count) {
        prefs.putInt(PREF_CLOUD_GRAPHS_COUNT, count);
    }

    protected String getCloudGraphId(Preferences prefs, int index) {
        return prefs.get(getIdKey(index), null);
    }

    protected void setCloudGraphId(Preferences prefs, int index, String id) {
        prefs.put(getIdKey(index), id);
    }

    protected void setCloudGraphName(Preferences prefs, String id, String name) {
        prefs.put(id, name);
    }

    private static String getIdKey(int index) {
        return PREF_OPEN_FROM_CLOUD + "." + index;
    }

    protected Preferences getPreferences() {
        return NbPreferences.forModule(OpenFromCloudSetttings.class);
    }

    @Override
    public void addCloudGraph(String id, String name) {
        if (!StringUtilities.isNullOrEmpty(id)) {
            String[] ids = getCloudGraphIds();

            // Sanity check to ensure that the ID is unique
            for (String otherId : ids) {
                if (id.equals(otherId)) {
                    return;
                }
            }

            Preferences prefs = getPreferences();

            setCloudGraphId(prefs, ids.length, id);
            setCloudGraphName(prefs, id, name);
            setCount(prefs, ids.length + 1);
        }
    }

    public void removeCloudGraph(String idParam) {

        if (!StringUtilities.isNullOrEmpty(idParam)) {

            boolean found = false;
            List<String> ids = new ArrayList<>();
            Collections.addAll(ids, getCloudGraphIds());

            List<String> cloudGraphNames = new ArrayList<>();
            Collections.addAll(cloudGraphNames, getCloudGraphNames());

            // index follows the position in ids so the same position is removed from the parallel
            // names list; only the first match is removed.
            int index = 0;
            for (Iterator<String> iter = ids.iterator(); iter.hasNext();) {
                if (idParam.equals(iter.next())) {
                    found = true;
                    iter.remove();

                    cloudGraphNames.remove(index);
                    break;
                }
                index++;
            }
            if (found) {
                // Rebuilding writes the remaining graphs from index 0, e.g. removing b from [a, b,
                // c] stores a at 0, c at 1 and count 2; names read as "Unnamed Graph" are written
                // back with that text.
                clearCloudGraphIds();
                for (int i = 0; i < ids.size(); i++) {
                    addCloudGraph(ids.get(i), cloudGraphNames.get(i));
                }
            }
        }
    }
}
