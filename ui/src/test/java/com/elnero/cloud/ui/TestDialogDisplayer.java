/*
 * Replaces the dialog displayer so dialogs are answered without a user: notify records each
 * descriptor in SHOWN and returns whatever the static answer function yields, OK by default. type
 * builds an answer that fills the first text field found in the dialog's message component, and
 * messages joins the recorded messages so tests can search them.
 */
package com.elnero.cloud.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import javax.swing.JTextField;

import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;

/**
 * Answers dialogs as a user would: the test sets the answer, and every dialog is recorded.
 */
public class TestDialogDisplayer extends DialogDisplayer {

    public static final List<NotifyDescriptor> SHOWN = new CopyOnWriteArrayList<>();
    /**
     * volatile because tests set it on their own thread while dialogs may be raised on the event
     * thread.
     */
    public static volatile Function<NotifyDescriptor, Object> answer = d -> NotifyDescriptor.OK_OPTION;

    /** Types the text into the dialog's text field and presses the button. */
    public static Function<NotifyDescriptor, Object> type(String text, Object button) {
        return d -> {
            // Dialogs whose message is not a component, such as plain text notices, are simply
            // answered with OK.
            if (!(d.getMessage() instanceof Component)) {
                return NotifyDescriptor.OK_OPTION;
            }
            findField((Component) d.getMessage()).setText(text);
            return button;
        };
    }

    /**
     * Depth-first search returning the first text field found, or null when there is none.
     */
    private static JTextField findField(Component c) {
        if (c instanceof JTextField) {
            return (JTextField) c;
        }
        for (Component child : c instanceof Container ? ((Container) c).getComponents() : new Component[0]) {
            JTextField field = findField(child);
            if (field != null) {
                return field;
            }
        }
        return null;
    }

    public static String messages() {
        StringBuilder text = new StringBuilder();
        SHOWN.forEach(d -> text.append(d.getMessage()).append('\n'));
        return text.toString();
    }

    @Override
    public Object notify(NotifyDescriptor descriptor) {
        SHOWN.add(descriptor);
        Object value = answer.apply(descriptor);
        // The value is also stored in the descriptor, for callers that read getValue instead of
        // the return value.
        descriptor.setValue(value);
        return value;
    }

    @Override
    public Dialog createDialog(DialogDescriptor descriptor) {
        throw new UnsupportedOperationException();
    }
}
