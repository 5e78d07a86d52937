package LanvoLio;

/**
 * Shows the dialog on top of other windows and gives it focus.
 */

final class WindowShowTask implements Runnable {

    private Main main;

    WindowShowTask(Main mainArg) {

        main = mainArg;
    }

    /**
     * Visibility comes first, because focus requests only succeed on a displayed window.
     */
    public final void run() {

        main.dialog.setAlwaysOnTop( true);
        main.dialog.setVisible( true);
        Dialog.shown = true;
        main.dialog.toFront();
        main.dialog.requestFocus();
    }
}
