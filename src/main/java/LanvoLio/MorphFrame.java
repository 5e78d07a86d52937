/*
 * Holds one key frame of a morph track as parallel arrays, where weights[i] is the weight
 * MorphTrack gives poses[i] when it applies the frame. A frame can be deep-copied through copy or
 * clone, and saved or loaded through jME export capsules, with read rebuilding the typed pose
 * array from the saved Savable array.
 */
package LanvoLio;

import com.jme3.export.InputCapsule;
import com.jme3.export.JmeExporter;
import com.jme3.export.JmeImporter;
import com.jme3.export.OutputCapsule;
import com.jme3.export.Savable;

/**
 * A key frame of a morph track: a set of poses with their weights.
 */

public final class MorphFrame implements Savable, Cloneable {

    MorphPose[] poses;
    float[] weights;

    public MorphFrame( MorphPose[] poses, float[] weights) {

        this.poses = poses;
        this.weights = weights;
    }

    /**
     * Leaves both arrays null until read fills them.
     */
    public MorphFrame() {
    }

    /**
     * Make a deep-copy clone of this frame.
     *
     * @return The cloned frame
     */

    public final MorphFrame copy() {

        try {

            MorphFrame clone = ( MorphFrame) super.clone();
            // weights must be non-null here, while a null poses array stays null in the clone.
            clone.weights = weights.clone();
            if (poses != null) {

                clone.poses = new MorphPose[poses.length];
                for ( int i = 0; i < poses.length; i++) {

                    clone.poses[i] = poses[i].copy();
                }
            }
            return clone;
        } catch ( CloneNotSupportedException ex) {

            throw new AssertionError();
        }
    }

    public final void write( JmeExporter ex) throws java.io.IOException {

        OutputCapsule cap = ex.getCapsule( this);
        cap.write( poses, "poses", null);
        cap.write( weights, "weights", null);
    }

    public final void read( JmeImporter im) throws java.io.IOException {

        InputCapsule cap = im.getCapsule( this);
        weights = cap.readFloatArray( "weights", null);
        Savable[] save = cap.readSavableArray( "poses", null);
        if ( save != null) {

            poses = new MorphPose[save.length];
            // Each saved element must be a MorphPose or arraycopy throws ArrayStoreException; a
            // missing entry leaves poses unchanged.
            System.arraycopy( save, 0, poses, 0, save.length);
        }
    }

    @Override
    public final Object clone() {

        return copy();
    }
}
