/*
 * Holds one morph pose as parallel arrays, where offsets[j] moves vertex indices[j]. Within this
 * class, name and meshIndex are used only by write and read. MorphTrack caches the original
 * position buffers in positionBuffers and uses the two scratch vectors while applying the pose.
 * copy and clone deep-copy indices and offsets.
 */
package LanvoLio;

import com.jme3.export.InputCapsule;
import com.jme3.export.JmeExporter;
import com.jme3.export.JmeImporter;
import com.jme3.export.OutputCapsule;
import com.jme3.export.Savable;
import com.jme3.math.Vector3f;

import java.util.ArrayList;

/**
 * MorphPose represents a list of offsets to manipulated vertices.
 */

public final class MorphPose implements Savable, Cloneable {

    private String name;
    private int meshIndex;
    public Vector3f[] offsets;

    public int[] indices;
    /**
     * These are reused for each vertex, so applying a pose allocates no vectors; transient keeps
     * them out of saves, and a clone shares them with its source.
     */
    public final transient Vector3f tempVectorA = new Vector3f();
    public final transient Vector3f tempVectorB = new Vector3f();
    /**
     * Holds one copied position VertexBuffer per mesh, set by MorphTrack on first use and never
     * written by write.
     */
    public ArrayList positionBuffers;

    public MorphPose( String name, int meshIndex, Vector3f[] offsets, int[] indices) {

        this.name = name;
        this.meshIndex = meshIndex;
        this.offsets = offsets;
        this.indices = indices;
    }

    public MorphPose() {
    }

    /**
     * Makes a deep-copy clone of this pose.
     *
     * @return The cloned pose
     */

    public final MorphPose copy() {

        try {

            MorphPose clone = ( MorphPose) super.clone();
            // indices must be non-null, while offsets may be null; positionBuffers is not copied,
            // so the clone shares the cached list.
            clone.indices = indices.clone();
            if ( offsets != null) {

                clone.offsets = new Vector3f[offsets.length];
                for ( int i = 0; i < offsets.length; i++) {

                    clone.offsets[i] = offsets[i].clone();
                }
            }
            return clone;
        } catch ( CloneNotSupportedException ex) {

            throw new AssertionError();
        }
    }

    public final void write( final JmeExporter ex) throws java.io.IOException {

        OutputCapsule cap = ex.getCapsule( this);
        cap.write( name, "name", "");
        // With -1 as the default, read yields -1 whenever the field is absent.
        cap.write( meshIndex, "meshIndex", -1);
        cap.write( offsets, "offsets", null);
        cap.write( indices, "indices", null);
    }

    public final void read( final JmeImporter im) throws java.io.IOException {

        InputCapsule cap = im.getCapsule( this);
        name = cap.readString( "name", "");
        meshIndex = cap.readInt( "meshIndex", -1);
        indices = cap.readIntArray( "indices", null);
        Savable[] save = cap.readSavableArray( "offsets", null);
        if ( save != null) {

            offsets = new Vector3f[save.length];
            System.arraycopy( save, 0, offsets, 0, save.length);
        }
    }

    @Override
    public final Object clone() {

        return copy();
    }
}
