package LanvoLio;

import com.jme3.animation.AnimChannel;
import com.jme3.animation.AnimControl;
import com.jme3.animation.Track;
import com.jme3.export.InputCapsule;
import com.jme3.export.JmeExporter;
import com.jme3.export.JmeImporter;
import com.jme3.export.OutputCapsule;
import com.jme3.export.Savable;
import com.jme3.math.Vector3f;
import com.jme3.scene.Geometry;
import com.jme3.scene.Mesh;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.jme3.scene.VertexBuffer;
import com.jme3.util.BufferUtils;
import com.jme3.util.TempVars;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * A morph is a <code>Track</code> that represents a list of
 * animation targets to be played. A target is a pose that updates
 * position buffers in a mesh.<br> The track is played by using
 * a {@link com.jme3.animation.AnimControl} and creating a
 * {@link com.jme3.animation.AnimChannel}.
 *
 * @see com.jme3.animation.AnimControl
 */

public final class MorphTrack implements Track {

    private int meshIndex;
    private MorphFrame[] frames;
    private float[] times;

    /**
     * Creates a morphAnim track.
     *
     * @param meshIndex The index of the target mesh
     * @param times  Key frames timings
     * @param frames The animation key frames
     */

    public MorphTrack(int meshIndex, float[] times, MorphFrame[] frames) {

        this.meshIndex = meshIndex;
        this.times = times;
        this.frames = frames;
    }

    public MorphTrack() {
    }

    /**
     * All meshes are addressed as one concatenated vertex range. The first loop multiplies every
     * offset by 0, which writes each listed vertex back to its cached original, so the poses
     * applied next add to the rest shape rather than to the previous frame.
     */
    private void applyFrame( ArrayList meshes, int frameIndex, float weight) {

        MorphFrame frame = frames[frameIndex];

        // Put the vertices of each pose of the frame back to their original positions.
        for ( int i = 0; i < frame.poses.length; i++) {

            MorphPose pose = frame.poses[i];

            // Keep a copy of the original position buffers the first time this pose is used.
            ArrayList rawBuffers = new ArrayList();
            // The cache is copied from the current buffers the first time the track plays, before
            // any of its poses has moved a vertex, and every pose of the track shares it.
            if ( pose.positionBuffers == null) {

                pose.positionBuffers = new ArrayList();
                for ( Iterator it = meshes.iterator(); it.hasNext();) {

                    Mesh geom = ( Mesh) it.next();
                    pose.positionBuffers.add( geom.getBuffer( VertexBuffer.Type.Position).clone());
                }
                for ( int f = 0; f < frames.length; f++) {

                    for ( int p = 0; p < frames[f].poses.length; p++) {

                        if ( frames[f].poses[p].positionBuffers == null) {

                            frames[f].poses[p].positionBuffers = pose.positionBuffers;
                        }
                    }
                }
            }
            ArrayList startBuf = pose.positionBuffers;

            // Gather all the positions into a list so they can be accessed easily.
            for ( Iterator it = meshes.iterator(); it.hasNext();) {

                Mesh geom = ( Mesh) it.next();
                rawBuffers.add( geom.getBuffer( VertexBuffer.Type.Position));
            }

            for ( int j = 0; j < pose.indices.length; j++) {

                // This assures that the appropriate portion of the buffer
                // is being affected.
                //
                Vector3f off = pose.offsets[j];

                VertexBuffer buf = null;
                VertexBuffer startBuffer = null;

                int newInd = pose.indices[j];
                int idx = 0;
                // This turns a global index into a mesh-local one. With meshes of 100 and 50
                // vertices (300 and 150 floats), index 120 fails 360 < 300, drops to 20, and lands
                // in the second mesh.
                for ( Iterator it = rawBuffers.iterator(); it.hasNext();) {

                    VertexBuffer verbuf = ( VertexBuffer) it.next();
                    // If the index lies past every mesh, buf and startBuffer stay null and the
                    // calls below throw.
                    if ( newInd * 3 < verbuf.getData().capacity()) {

                        // Found the appropriate mesh
                        buf = verbuf;
                        startBuffer = ( VertexBuffer) startBuf.get( idx);
                        break;
                    }
                    newInd -= verbuf.getData().capacity() / 3;
                    idx++;
                }

                BufferUtils.populateFromBuffer( pose.tempVectorB, ( FloatBuffer) startBuffer.getData(), newInd);
                pose.tempVectorA.set(off).multLocal( 0.0f);
                pose.tempVectorB.addLocal(pose.tempVectorA);
                BufferUtils.setInBuffer( pose.tempVectorB, ( FloatBuffer) buf.getData(), newInd);
                // updateData marks the buffer as changed so that the new positions reach the GPU.
                buf.updateData(buf.getData());
            }
        }

        for ( int i = 0; i < frame.poses.length; i++) {

            // Each pose weight is scaled by the track weight. For example, a frame weight of 0.5
            // with a track weight of 0.8 gives 0.4.
            applyPose( frame.poses[i], frame.weights[i] * weight, meshes);
        }
    }

    /**
     * Applies a morphPose.
     *
     * @param pose     The morphPose to apply
     * @param weight   The weight to apply to the morphPose
     * @param meshes   The meshes to apply to
     */
    private static void applyPose(MorphPose pose, float weight, ArrayList meshes) {

        // Keep a copy of the original position buffers the first time this pose is used.
        ArrayList rawBuffers = new ArrayList();
        if ( pose.positionBuffers == null) {

            pose.positionBuffers = new ArrayList();
            for ( Iterator it = meshes.iterator(); it.hasNext();) {

                Mesh geom = ( Mesh) it.next();
                pose.positionBuffers.add( geom.getBuffer( VertexBuffer.Type.Position).clone());
            }
        }

        // The cache is filled before this return, so even a zero-weight pose records the
        // originals.
        if(weight == 0) return;

        ArrayList startBuf = pose.positionBuffers;

        // Gather all the positions into a list so they can be accessed easily.
        for ( Iterator it = meshes.iterator(); it.hasNext();) {

            Mesh geom = ( Mesh) it.next();
            rawBuffers.add( geom.getBuffer( VertexBuffer.Type.Position));
        }

        for ( int i = 0; i < pose.indices.length; i++) {

            // This assures that the appropriate portion of the buffer
            // is being affected.
            //
            Vector3f off = pose.offsets[i];

            VertexBuffer buf = null;
            VertexBuffer startBuffer = null;

            int newInd = pose.indices[i];
            int idx = 0;
            for ( Iterator it = rawBuffers.iterator(); it.hasNext();) {

                VertexBuffer verbuf = ( VertexBuffer) it.next();
                if ( newInd * 3 < verbuf.getData().capacity()) {

                    // Found the appropriate mesh
                    buf = verbuf;
                    startBuffer = ( VertexBuffer) startBuf.get( idx);
                    break;
                }
                newInd -= verbuf.getData().capacity() / 3;
                idx++;
            }

            // The result is the cached original plus weight times offset, so repeated calls do not
            // accumulate. For example, original (1,0,0) with offset (0,2,0) at weight 0.5 gives
            // (1,1,0).
            BufferUtils.populateFromBuffer( pose.tempVectorB, ( FloatBuffer) startBuffer.getData(), newInd);
            pose.tempVectorA.set(off).multLocal( weight);
            pose.tempVectorB.addLocal(pose.tempVectorA);
            BufferUtils.setInBuffer( pose.tempVectorB, ( FloatBuffer) buf.getData(), newInd);
            buf.updateData(buf.getData());
        }
    }

    /**
     * Sets the current time of the track. This method is called by an
     * {@link com.jme3.animation.AnimControl}.
     *
     * @param time        The time in second of the track
     * @param weight      The influence of this track on the result
     * @param control     The target control
     * @param channel The target channel (among the targets of the control)
     */

    public final void setTime( float time, float weight, AnimControl control, AnimChannel channel, TempVars vars) {

        Spatial target = control.getSpatial();

        // Geometries are gathered depth-first on every call. Their mesh order must match the order
        // that pose indices and cached buffers assume.
        ArrayList geoms = collectGeometries( target, null);
        ArrayList mesh = new ArrayList();

        for( Iterator it = geoms.iterator(); it.hasNext();) {

            mesh.add( (( Geometry)it.next()).getMesh());
        }

        // Times up to the first key use frame 0, and times after the last key use the last frame.
        if ( time <= times[0]) {

            applyFrame( mesh, 0, weight);
            return;
        }

        if ( time > times[times.length - 1]) {

            applyFrame( mesh, times.length - 1, weight);
            return;
        }

        // frameIndex ends at the last key strictly before time, and the frame after it is applied
        // at the track weight. For example, times {0,1,2} at 1.5 apply frame 2.
        int frameIndex = 0;

        for ( int i = 0; i < times.length; i++) {

            if ( times[i] < time) {

                frameIndex = i;
            }
        }

        applyFrame( mesh, frameIndex + 1, weight);
    }

    /**
     * Children are visited in index order. Spatials that are neither a Node nor a Geometry add
     * nothing.
     */
    private ArrayList collectGeometries( Spatial s, ArrayList list) {

        if ( list == null) {

            list = new ArrayList();
        }

        if ( s instanceof Node) {

            Node n = ( Node) s;
            for ( int i = 0; i < n.getQuantity(); i++) {

                collectGeometries( n.getChild( i), list);
            }
        } else if ( s instanceof Geometry) {

            list.add( s);
        }

        return list;
    }

    /**
     * Returns the length of this track. This is the time between the first
     * and the last key frame.
     *
     * @return The length of this track
     */

    public final float getLength() {

        // Returns 0 when times is null and throws when it is empty. For example, times {0.5, 2.0}
        // give a length of 1.5.
        return times == null ? 0 : times[times.length - 1] - times[0];
    }

    /**
     * Make a deep-copy clone of this track
     *
     * @return The cloned track
     */

    private MorphTrack copy() {

        try {

            // times must be non-null. Each frame is deep-copied, down to its poses.
            MorphTrack clone = ( MorphTrack) super.clone();
            clone.times = times.clone();
            if ( frames != null) {

                clone.frames = new MorphFrame[frames.length];
                for ( int i = 0; i < frames.length; i++) {

                    clone.frames[i] = frames[i].copy();
                }
            }
            return clone;
        } catch ( CloneNotSupportedException ex) {

            throw new AssertionError();
        }
    }

    public final void write( final JmeExporter ex) throws java.io.IOException {

        OutputCapsule cap = ex.getCapsule( this);
        // meshIndex defaults to 0 here, but to -1 in MorphPose.
        cap.write( meshIndex, "meshIndex", 0);
        cap.write( frames, "frames", null);
        cap.write( times, "times", null);
    }

    public final void read( final JmeImporter im) throws java.io.IOException {

        InputCapsule cap = im.getCapsule( this);
        meshIndex = cap.readInt( "meshIndex", 0);
        times = cap.readFloatArray( "times", null);
        Savable[] save = cap.readSavableArray( "frames", null);
        if ( save != null) {

            frames = new MorphFrame[save.length];
            System.arraycopy( save, 0, frames, 0, save.length);
        }
    }

    /**
     * Returns the key frame times of this track.
     */
    public final float[] getKeyFrameTimes() {

        return times;
    }

    /**
     * Creates a clone of the track.
     *
     * @return The clone track
     */
    @Override
    public final Track clone() {

        return copy();
    }
}
