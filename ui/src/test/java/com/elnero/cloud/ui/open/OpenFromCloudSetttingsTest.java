/*
 * Checks the RecentCloudGraphs list. Entries keep insertion order, a repeated ID keeps its first
 * position and first name, an ID added without a name gets a default one, removing an entry shifts
 * the later ones forward, and clearing empties the list.
 */
package com.elnero.cloud.ui.open;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import com.elnero.cloud.CloudAuth;
import com.paterva.elnero.ui.graph.data.RecentCloudGraphs;

import org.junit.jupiter.api.Test;

class OpenFromCloudSetttingsTest {

    @Test
    void recentGraphsKeepOrderIgnoreDuplicatesRenumberOnRemoveAndClear() {
        CloudAuth.getDefault().setCloudAuthEnabled(true);
        RecentCloudGraphs recent = RecentCloudGraphs.getDefault();
        // Cleared first because the default instance can still hold entries from earlier tests.
        recent.clearCloudGraphIds();
        recent.addCloudGraph("id-1", "One");
        recent.addCloudGraph("id-2", "Two");
        // The repeated ID is ignored, so its name stays "One" rather than "Again".
        recent.addCloudGraph("id-1", "Again");
        // Added without a name, so "Unnamed Graph" is expected.
        recent.addCloudGraphId("id-3");
        assertArrayEquals(new String[]{"id-1", "id-2", "id-3"}, recent.getCloudGraphIds());
        assertArrayEquals(new String[]{"One", "Two", "Unnamed Graph"}, recent.getCloudGraphNames());

        recent.removeCloudGraph("id-1");
        assertArrayEquals(new String[]{"id-2", "id-3"}, recent.getCloudGraphIds());
        assertArrayEquals(new String[]{"Two", "Unnamed Graph"}, recent.getCloudGraphNames());

        recent.clearCloudGraphIds();
        assertArrayEquals(new String[0], recent.getCloudGraphIds());
    }
}
