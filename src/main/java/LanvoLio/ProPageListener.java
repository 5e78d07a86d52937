/*
 * Handles the dialog's Pro button: it opens a fixed web address in the system browser through
 * java.awt.Desktop, then closes the dialog it was built with.
 */
package LanvoLio;

/**
Opens the Pro version page when the dialog's button is clicked.
*/
final class ProPageListener implements java.awt.event.ActionListener {
    private Dialog dialog;
    ProPageListener(Dialog dialog){
    this.dialog = dialog;
    }
    public final void actionPerformed(java.awt.event.ActionEvent evt) {
        try{
           java.awt.Desktop desktop = java.awt.Desktop.getDesktop();
        desktop.browse(new java.net.URI("http://vendor.example/purchase-pro/"));
        // Disposal comes after browse, so if the address is malformed or the browser cannot open
        // it, the error is logged and the dialog stays open.
        dialog.dispose();
        }

        catch(java.io.IOException e){
           java.util.logging.Logger.getLogger(Main.class.getName()).log(java.util.logging.Level.SEVERE, null, e);
        }
         catch(java.net.URISyntaxException es){
           java.util.logging.Logger.getLogger(Main.class.getName()).log(java.util.logging.Level.SEVERE, null, es);
        }
    }
}
