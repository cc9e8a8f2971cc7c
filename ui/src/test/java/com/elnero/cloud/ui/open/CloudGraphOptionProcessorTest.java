/*
 * Checks how the --cloud command-line option handles bad URLs. A bare protocol only logs a
 * warning, while a URL with an unknown path fails with an exception that reaches the default
 * uncaught-exception handler rather than the test thread. Both outcomes arrive asynchronously, so
 * the test polls with waitFor before asserting.
 */
package com.elnero.cloud.ui.open;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elnero.cloud.ui.CloudTestSupport;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.netbeans.api.sendopts.CommandLine;

class CloudGraphOptionProcessorTest {

    @Test
    void invalidUrlIsRefusedAndABareProtocolOnlyWarns() throws Exception {
        List<Throwable> thrown = new CopyOnWriteArrayList<>();
        // Collects exceptions that escape any thread, since the failure is not thrown back from
        // process.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> thrown.add(e));
        List<String> warnings = new CopyOnWriteArrayList<>();
        // Only WARNING records are kept, so messages at other levels cannot end the wait early.
        Logger.getLogger(CloudGraphOptionProcessor.class.getName()).addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                if (record.getLevel() == Level.WARNING) {
                    warnings.add(record.getMessage());
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        try {
            CommandLine.getDefault().process("--cloud", "elnero://");
            CloudTestSupport.waitFor(() -> !warnings.isEmpty());
            // The bare-protocol case must warn without raising anything.
            assertTrue(thrown.isEmpty());

            CommandLine.getDefault().process("--cloud", "elnero://cloud/view/abc");
            CloudTestSupport.waitFor(() -> !thrown.isEmpty());
            // The message must name the rejected URL in full.
            assertTrue(thrown.get(0).getMessage().contains("Invalid cloud graph open URL: elnero://cloud/view/abc"));
        } finally {
            // Reset even when an assertion fails, so exceptions from later tests are not collected
            // into this list.
            Thread.setDefaultUncaughtExceptionHandler(null);
        }
    }
}
