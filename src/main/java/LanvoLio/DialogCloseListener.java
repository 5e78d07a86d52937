package LanvoLio;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Lets the dialog be shown again once it has closed.
 */

final class DialogCloseListener extends WindowAdapter {

    DialogCloseListener( Dialog dialog) {
    }

    /**
     * Reached after each dispose: No Thanks, the Pro button and the close box.
     */
    @Override
    public final void windowClosed( WindowEvent we) {
        Dialog.shown = false;
    }
}
