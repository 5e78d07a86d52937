package LanvoLio;

import com.jme3.collision.CollisionResult;
import com.jme3.collision.CollisionResults;
import com.jme3.input.controls.AnalogListener;
import com.jme3.math.FastMath;
import com.jme3.math.Ray;
import com.jme3.math.Vector2f;
import com.jme3.math.Vector3f;

/**
 * Handles the rotation and translation of probe. Detection of probe-tip
 * collision is checked in this listener.
 */

final class MainAnalogListener implements AnalogListener {

    private Main main;

    MainAnalogListener( final Main mainArg) {

        main = mainArg;
    }

    /**
     * This runs for each active analog mapping on each frame. Rotations scale with tpf, so turn
     * speed is per second. For example, rotationSpeed 100 with tpf 0.02 turns 2 degrees, which rotate
     * receives in radians.
     */
    public final void onAnalog( String name, float value, float tpf) {

        /**
         * Yaw of the probe in degrees. Its sign decides the direction in
         * which the probe is angulated.
         */

        float xYawRotation = ( main.probeAssembly.getLocalRotation().getY() * FastMath.RAD_TO_DEG);
        float angulationStep;
        // Only the sign of xYawRotation is used. It flips the angulation direction and leaves the
        // magnitude at tpf.
        if ( xYawRotation <= 0.0f) {

            angulationStep = tpf;
        } else {

            angulationStep = -tpf;
        }

        /**
         * Angulate probe
         */

        if ( ( name.equals( "MoveUp") && main.dragging) || ( name.equals( "AngulateUp"))) {

            main.probeAssembly.rotate( angulationStep * -main.rotationSpeed * FastMath.DEG_TO_RAD, 0.0f, 0.0f);
        } else if ( ( name.equals( "MoveDown") && main.dragging) || ( name.equals( "AngulateDown"))) {

            main.probeAssembly.rotate( angulationStep * main.rotationSpeed * FastMath.DEG_TO_RAD, 0.0f, 0.0f);
        } else if ( ( name.equals( "MoveRight") && main.dragging) || ( name.equals( "AngulateRight"))) {

            main.probeAssembly.rotate( 0.0f, 0.0f, angulationStep * -main.rotationSpeed * FastMath.DEG_TO_RAD);
        } else if ( ( name.equals( "MoveLeft") && main.dragging) || ( name.equals( "AngulateLeft"))) {

            main.probeAssembly.rotate( 0.0f, 0.0f, angulationStep * main.rotationSpeed * FastMath.DEG_TO_RAD);

        // Swivel probe
        } else if ( ( name.equals( "RotateClockwise") && main.dragging) || ( name.equals( "RotateCWKey"))) {

            // Swivel uses tpf directly rather than angulationStep, so its direction does not
            // depend on the sign above.
            main.probeAssembly.rotate( 0.0f, tpf * -main.rotationSpeed * FastMath.DEG_TO_RAD, 0.0f);
        } else if ( ( name.equals( "RotateCounterClockwise") && main.dragging) || ( name.equals( "RotateCCWKey"))) {

            main.probeAssembly.rotate( 0.0f, tpf * main.rotationSpeed * FastMath.DEG_TO_RAD, 0.0f);

        // Swivel input outside of click mode shows the dialog.
        } else if ( ( name.equals( "RotateClockwise") && ! main.dragging) || ( name.equals( "RotateCWKey"))) {

            // The key names were already matched by the swivel branches above. Only mouse swivel
            // outside click mode reaches here.
            main.showDialog();
        } else if ( ( name.equals( "RotateCounterClockwise") && ! main.dragging) || ( name.equals( "RotateCCWKey"))) {

            main.showDialog();

        // Translate the probe to the point of the torso under the cursor.
        } else if ( name.contains( "Move")) {

            // Reset results list.
            CollisionResults results = new CollisionResults();
            // Aim the ray from cam loc to cam direction.
            Vector2f click2d = main.getInputManager().getCursorPosition();
            // Reached only for Move inputs outside click mode. The cursor is unprojected at depth
            // 0 and depth 1, and the difference between the two points gives the ray direction.
            Vector3f click3d = main.getCamera().getWorldCoordinates( click2d, 0f);
            Vector3f dir = main.getCamera().getWorldCoordinates( click2d, 1f).subtractLocal( click3d).normalizeLocal();
            // Aim the ray from the clicked spot forwards.
            Ray ray = new Ray( click3d, dir);
            // Collect intersections between ray and all nodes in results list.
            main.torso.collideWith( ray, results);
            if ( results.size() > 0) {

                // The closest collision point is what was truly hit.
                CollisionResult closest = results.getClosestCollision();
                // Lifted 0.005 along y so the probe sits just above the contact point.
                main.probeAssembly.setLocalTranslation( closest.getContactPoint().x, closest.getContactPoint().y + 0.005f, closest.getContactPoint().z);
            }
        }

        /**
         * Cast a short ray from the probe tip toward the probe assembly. If it hits
         * the ribs while they are shown, the artifact geometry is placed at the
         * window position. Otherwise the artifact geometry is moved off screen and
         * the view follows the probe.
         */

        Ray ray = new Ray( main.probeTip.getWorldTranslation(), main.probeAssembly.getWorldTranslation().subtract( main.probeTip.getWorldTranslation()).normalizeLocal());
        // Only rib surfaces within 0.05 of the tip count as a hit.
        ray.setLimit( 0.05f);
        CollisionResults results = new CollisionResults();
        main.ribcage.collideWith( ray, results);
        // A hit and visible ribs are both required. Returning here also skips the view update
        // below, so the view stays put while the tip touches the ribs.
        if ( ( results.size() > 0) && ( main.ribsVisible)) {

            main.artifactGeometry.setLocalTranslation( main.windowPosition.x, main.windowPosition.y - 0.1f, main.windowPosition.z);
            return;
        }

        main.artifactGeometry.setLocalTranslation( 10.0f, 10.0f, 10.0f); // move the artifact geometry off screen

        // Offset the heart node by the probe's displacement from the heart and
        // counter-rotate the probe holder.
        float dx = main.probeAssembly.getLocalTranslation().x - main.outerPosition.x;
        float dy = main.probeAssembly.getLocalTranslation().y - main.outerPosition.y;
        float dz = main.probeAssembly.getLocalTranslation().z - main.outerPosition.z;
        // The heart node moves opposite to the probe by the same amount. For example, a probe 0.3
        // along x from the heart puts the heart node at -0.3.
        main.heartNode.setLocalTranslation( -dx, -dy, -dz);
        // The inverse rotation makes the holder cancel the probe's rotation.
        main.probeHolder.setLocalRotation( main.probeAssembly.getLocalRotation().inverse());
    }
}
