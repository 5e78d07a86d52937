package LanvoLio;

import com.jme3.input.controls.ActionListener;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.lwjgl.input.Mouse;

/**
 * Handles the key and mouse button actions of the main application.
 */

final class MainKeyActionListener implements ActionListener {

    private Main main;

    MainKeyActionListener( Main mainArg) {

        main = mainArg;
    }

    public final void onAction( String name, boolean isPressed, float tpf) {

        /**
         * On click, angulation and swivel turn mode is engaged and the cursor
         * location is stored. On release, the cursor is put back at the stored
         * location and the mode is left.
         */

        if ( name.equals( "Click")) {

            // Zoom sensitivity is 0 while the button is held, so the wheel cannot zoom the chase
            // camera during an angulation or swivel drag.
            if ( isPressed) {

                // The press position is stored so that the release branch can put the cursor back
                // where the drag began.
                main.dragStartX = main.getInputManager().getCursorPosition().x;
                main.dragStartY = main.getInputManager().getCursorPosition().y;
                main.dragging = true;
                main.chaseCam.setZoomSensitivity( 0.0f);
            } else {

                // Mouse.setCursorPosition takes ints, so the stored float coordinates are rounded.
                // Zoom is set back to 0.1 when the drag ends.
                Mouse.setCursorPosition( Math.round( main.dragStartX), Math.round( main.dragStartY));
                main.dragging = false;
                main.chaseCam.setZoomSensitivity( 0.1f);
            }
            return;
        }

        /**
         * Print out the current position and rotation of the probe. Only useful
         * for debugging.
         */

        if ( name.equals( "triggerMat")) {

            // Most commands act only on release (isPressed false), so holding a key acts once.
            if ( ! isPressed) {

                System.out.println( main.probeAssembly.getLocalTranslation() + " rot: " + main.probeAssembly.getLocalRotation());
            }
            return;
        }

        /**
         * Show the dialog.
         */

        if ( name.equals( "transparentTorso")) {

            if ( ! isPressed) {

                main.showDialog();
            }
            return;
        }

        if ( name.equals( "ribs")) {

            if ( ! isPressed) {

                main.showDialog();
            }
            return;
        }

        if ( name.equals( "sector")) {

            if ( ! isPressed) {

                main.showDialog();
            }
            return;
        }

        if ( name.equals( "guides")) {

            if ( ! isPressed) {

                main.showDialog();
            }
            return;
        }

        /**
         * Shrink the probe holder by 0.2.
         */

        if ( name.equals( "increaseDepth")) {

            if ( ! isPressed) {

                // echoScale is the uniform scale of the probe holder. For example, one
                // press from 1.0 gives a scale of 0.8, and the scale stops falling at 0.2.
                if ( main.echoScale > 0.3f) {

                    main.echoScale -= 0.2f;
                }
                main.probeHolder.setLocalScale( main.echoScale);
            }
            return;
        }

        /**
         * Enlarge the probe holder by 0.2.
         */

        if ( name.equals( "decreaseDepth")) {

            if ( ! isPressed) {

                main.echoScale += 0.2f;
                main.probeHolder.setLocalScale( main.echoScale);
            }
            return;
        }

        /**
         * Increase the sensitivity of the rotation of the probe by 20, up to
         * a limit.
         */

        if ( name.equals( "sensitivityUp")) {

            if ( ! isPressed) {

                // The limit is checked before adding. From 400, one more press gives 420, and
                // after that the value stops rising.
                if ( main.rotationSpeed <= 400.0f) {

                    main.rotationSpeed += 20;
                }
            }
            return;
        }

        /**
         * Reduce the sensitivity of the rotation of the probe by 20, down to
         * a limit.
         */

        if ( name.equals( "sensitivityDown")) {

            if ( ! isPressed) {

                // The check comes before subtracting. A value that starts on a multiple of 20
                // stops at 0, for example 20 becomes 0.
                if ( main.rotationSpeed >= 20) {

                    main.rotationSpeed -= 20;
                }
            }
            return;
        }

        /**
         * Shows the dialog unless the transparent torso is on.
         */

        if ( name.equals( "snap")) {

            // The torso flag is checked first, so while it is on, neither a press nor a release
            // shows the dialog.
            if ( ! main.transparentTorsoOn) {

                if ( ! isPressed) {

                    main.showDialog();
                }
            }
            return;
        }

        if ( name.equals( "help")) {

            if ( ! isPressed) {

                String topicPath = "file:///" + System.getProperty( "user.dir").replace( "\\", "/").replace( " ", "%20") + "/help/welcome.htm";

                // On Mac the fixed web address replaces the local help file.
                if ( System.getProperty( "os.name").contains( "Mac")) {

                    topicPath = "http://helpdocs.example/help_topics/";
                }

                System.out.println( System.getProperty( "user.dir"));

                // Both checked failures are logged at SEVERE and not rethrown.
                try {

                    Desktop.getDesktop().browse( new URI( topicPath));
                } catch ( IOException ex) {

                    Logger.getLogger( Main.class.getName()).log( Level.SEVERE, null, ex);
                } catch ( URISyntaxException ex) {

                    Logger.getLogger( Main.class.getName()).log( Level.SEVERE, null, ex);
                }
            }
            return;
        }
    }
}
