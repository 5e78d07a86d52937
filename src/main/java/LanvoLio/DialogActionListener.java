package LanvoLio;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards action events to the Dialog for processing.
 */

final class DialogActionListener implements ActionListener {

    private Dialog dialog;

    DialogActionListener( Dialog dialog) {
        this.dialog = dialog;
    }

    /**
     * Passes every event through unchanged; the dialog decides what each command does.
     */
    public final void actionPerformed( ActionEvent ae) {
        dialog.actionPerformed( ae);
    }
}
