/*
 * Builds a modal, fixed-size notice window with one message and two buttons. One button's click
 * goes to ProPageListener, which opens a web page and then disposes this dialog; the other's goes
 * to DialogActionListener, which is handed this dialog. Main.showDialog creates one instance
 * lazily, keeps it, and checks the static shown flag before posting a task that displays it.
 */
package LanvoLio;

public class Dialog extends javax.swing.JDialog {

     private javax.swing.JButton proButton;
     private javax.swing.JButton noThanksButton;
     private javax.swing.JLabel messageLabel;
    
     /**
      * Static, so every instance shares one flag. Main.showDialog reads it to decide whether to
      * post the show task; nothing in this class ever sets it.
      */
     static boolean shown = false;
    public Dialog() {
        
          try {
            // Changes the look-and-feel for the whole Swing UI, not just this dialog. It runs
            // before any component below is created, so those components pick up the system look.
            javax.swing.UIManager.setLookAndFeel(javax.swing.UIManager.getSystemLookAndFeelClassName());
        } catch (ClassNotFoundException ex) {
            // Each of the four failures is logged, and construction goes on with the look-and-feel
            // that was already active.
            java.util.logging.Logger.getLogger(Dialog.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (InstantiationException ex) {
            java.util.logging.Logger.getLogger(Dialog.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (IllegalAccessException ex) {
            java.util.logging.Logger.getLogger(Dialog.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (javax.swing.UnsupportedLookAndFeelException ex) {
            java.util.logging.Logger.getLogger(Dialog.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        }

         
         
         messageLabel = new javax.swing.JLabel();
         proButton = new javax.swing.JButton();
        noThanksButton = new javax.swing.JButton();

        // Closing from the title bar releases the native window instead of only hiding it.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Feature disabled");
        setIconImage(null);
        setModal(true);
        setResizable(false);

        messageLabel.setText("View navigation, advanced controls, and guides are disabled in the trial version of LanvoLio.");

        proButton.setText("Tell me more about the Pro version!");
        proButton.addActionListener(new ProPageListener(this));

        noThanksButton.setText("No Thanks");
        noThanksButton.addActionListener(new DialogActionListener(this));

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // Horizontally there are two rows side by side: the label after a container gap, and the
        // buttons after a fixed 91-pixel indent with the platform's related spacing between them.
        // The dialog's width is the wider of the two rows plus the trailing gap.
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(messageLabel))
                    .addGroup(layout.createSequentialGroup()
                        .addGap(91, 91, 91)
                        .addComponent(proButton)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(noThanksButton)))
                .addContainerGap())
        );
        // Vertically, the label is followed by an 18-pixel gap and the baseline-aligned buttons.
        // The closing container gap can stretch, so extra height goes below the buttons.
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(messageLabel)
                .addGap(18, 18, 18)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(proButton)
                    .addComponent(noThanksButton))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // Must run before centering, because getSize() is zero until pack() computes the preferred
        // size.
        pack();
        
       
       setModal(true);
       // For example, a 1920x1080 screen and a 600x100 dialog give a location of (960-300, 540-50)
       // = (660, 490).
       java.awt.Dimension screenSize = java.awt.Toolkit.getDefaultToolkit().getScreenSize();
       // Center the window
        setLocation((screenSize.width/2)-(this.getSize().width /2), (screenSize.height/2)-(this.getSize().height /2));
        requestFocus();
        
       // Close events from the window frame go to a separate listener that is handed this dialog.
       this.addWindowListener(new DialogCloseListener(this));
       
    }

    /**
     * Closes the dialog; called by the "No Thanks" button's listener.
     */
    final void actionPerformed(java.awt.event.ActionEvent evt) {
        // dispose() frees the native window but keeps this object, so Main's cached instance can
        // be made visible again later.
        dispose();
    }

    public static void main(String args[]){};
  

}
