/*
 * Checks the morph machinery both through files read by XmlMeshLoader and through poses, frames
 * and tracks built by hand. Each test gets its own asset manager, so no loaded model is shared;
 * vertex reads a position straight from the first mesh's buffer, and play sets an animation to a
 * time and applies it at once. The cases cover offsets of loaded poses, each frame starting from
 * the rest shape, weighting by the channel, a binary save and reload, deep cloning of tracks, and
 * the refusal of strip meshes.
 */
package LanvoLio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jme3.animation.AnimChannel;
import com.jme3.animation.AnimControl;
import com.jme3.asset.AssetManager;
import com.jme3.asset.DesktopAssetManager;
import com.jme3.asset.ModelKey;
import com.jme3.export.binary.BinaryExporter;
import com.jme3.export.binary.BinaryImporter;
import com.jme3.math.Vector3f;
import com.jme3.scene.Geometry;
import com.jme3.scene.Mesh;
import com.jme3.scene.Node;
import com.jme3.scene.VertexBuffer;
import com.jme3.scene.plugins.ogre.MeshLoader;
import com.jme3.util.BufferUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.FloatBuffer;

import org.junit.Test;

/**
 * The heartbeat: Ogre XML meshes loaded with their pose animations, played, saved and read back.
 */
public final class XmlMeshLoaderTest {

    /** An asset manager with the loader registered as Main registers it. */
    static AssetManager assets() {

        // true loads the engine's default loader configuration, which includes its own Ogre mesh
        // loader.
        AssetManager assetManager = new DesktopAssetManager( true);
        // Removed so that mesh.xml files go to XmlMeshLoader instead.
        assetManager.unregisterLoader( MeshLoader.class);
        assetManager.registerLoader( XmlMeshLoader.class, new String[]{ "mesh.xml"});
        return assetManager;
    }

    static Vector3f vertex( Node model, int index) {

        // Always the first child, so only submesh 0 of a model is read.
        Mesh mesh = ( ( Geometry) model.getChild( 0)).getMesh();
        Vector3f position = new Vector3f();
        // Reads the live buffer, so the value reflects whatever morph was last applied.
        BufferUtils.populateFromBuffer( position, ( FloatBuffer) mesh.getBuffer( VertexBuffer.Type.Position).getData(), index);
        return position;
    }

    /** Plays the animation at the given time of its track. */
    static void play( Node model, String animation, float time) {

        AnimControl control = model.getControl( AnimControl.class);
        // Reuses channel 0 on later calls, so repeated plays do not stack channels.
        AnimChannel channel = control.getNumChannels() > 0 ? control.getChannel( 0) : control.createChannel();
        // Blend time 0, so the animation takes over fully at once.
        channel.setAnim( animation, 0);
        channel.setTime( time);
        // An update of 0 seconds applies the set time without advancing it.
        control.update( 0);
    }

    @Test
    public final void innerBeatMovesThePosedVerticesByTheirOffsets() {

        Node inner = ( Node) assets().loadModel( "Models/inner.mesh.xml");
        Vector3f posed = vertex( inner, 1), pole = vertex( inner, 0);
        play( inner, "innerBeat", 0.3f);
        // The file's first offset is for vertex 1; the key frame at 0.3 has the pose at influence 1.
        assertEquals( posed.add( 0.0546f, 0.0265f, 0), vertex( inner, 1));
        // Vertex 0 has no offset in the pose, so it stays put.
        assertEquals( pole, vertex( inner, 0));
    }

    @Test
    public final void eachPoseStartsFromTheRestShape() {

        Node model = ( Node) assets().loadModel( "Models/cube.mesh.xml");
        MorphPose first = new MorphPose( "first", 0, new Vector3f[]{ new Vector3f( 1, 0, 0)}, new int[]{ 0});
        MorphPose second = new MorphPose( "second", 0, new Vector3f[]{ new Vector3f( 0, 1, 0)}, new int[]{ 5});
        MorphPose third = new MorphPose( "third", 0, new Vector3f[]{ new Vector3f( 0, 0, 1)}, new int[]{ 0});
        // Keys at 0.5, 1 and 1.5 seconds: the first frame moves vertex 0 by x and vertex 5 by y,
        // the second keeps only the vertex 0 offset, and the third moves vertex 0 by z.
        MorphFrame[] frames = {
            new MorphFrame( new MorphPose[]{ first, second}, new float[]{ 1, 1}),
            new MorphFrame( new MorphPose[]{ first, second}, new float[]{ 1, 0}),
            new MorphFrame( new MorphPose[]{ third}, new float[]{ 1})};
        com.jme3.animation.Animation beat = new com.jme3.animation.Animation( "beat", 1.5f);
        beat.addTrack( new MorphTrack( 0, new float[]{ 0.5f, 1, 1.5f}, frames));
        AnimControl control = new AnimControl();
        control.addAnim( beat);
        model.addControl( control);
        Vector3f rest = vertex( model, 5), corner = vertex( model, 0);
        // Time 0 lies before the first key, where the first frame is expected to hold.
        play( model, "beat", 0);
        assertEquals( rest.add( 0, 1, 0), vertex( model, 5));
        play( model, "beat", 1);
        // At the second key the second pose has weight 0, so vertex 5 is back at rest rather than
        // keeping the earlier offset.
        assertEquals( rest, vertex( model, 5));
        // The third pose is first used while the first still moves vertex 0.
        play( model, "beat", 1.5f);
        // Only z: the first pose's x offset from the earlier frames is not kept.
        assertEquals( corner.add( 0, 0, 1), vertex( model, 0));
    }

    @Test
    public final void aKeyFrameIsAppliedAtTheChannelWeight() {

        Node model = ( Node) assets().loadModel( "Models/cube.mesh.xml");
        AnimControl control = new AnimControl();
        model.addControl( control);
        MorphPose pose = new MorphPose( "pose", 0, new Vector3f[]{ new Vector3f( 0, 2, 0)}, new int[]{ 5});
        MorphFrame frame = new MorphFrame( new MorphPose[]{ pose}, new float[]{ 1});
        Vector3f rest = vertex( model, 5);
        // Between two keys on a channel blended in at half weight, as AnimControl calls it.
        new MorphTrack( 0, new float[]{ 0, 1}, new MorphFrame[]{ frame, frame}).setTime( 0.5f, 0.5f, control, null, null);
        // Pose offset 2 times channel weight 0.5 gives 1.
        assertEquals( rest.add( 0, 1, 0), vertex( model, 5));
        // A track of one key, at that key's time.
        new MorphTrack( 0, new float[]{ 0.5f}, new MorphFrame[]{ frame}).setTime( 0.5f, 1, control, null, null);
        // Full weight on a single key gives the whole offset of 2.
        assertEquals( rest.add( 0, 2, 0), vertex( model, 5));
    }

    @Test
    public final void savedMorphAnimationReadsBackAndPlays() throws Exception {

        AssetManager assetManager = assets();
        Node outer = ( Node) assetManager.loadModel( "Models/outer.mesh.xml");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Saved to memory with the binary exporter and read back through the same asset manager.
        BinaryExporter.getInstance().save( outer, out);
        BinaryImporter importer = BinaryImporter.getInstance();
        importer.setAssetManager( assetManager);
        Node read = ( Node) importer.load( new ByteArrayInputStream( out.toByteArray()));
        Vector3f rest = vertex( read, 1);
        play( read, "outerBeat", 0.3f);
        // The reloaded outer mesh moves vertex 1 by the file's offsets at 0.3 seconds.
        assertEquals( rest.add( 0.0582f, 0.0306f, 0), vertex( read, 1));

        MorphTrack track = ( MorphTrack) read.getControl( AnimControl.class).getAnim( "outerBeat").getTracks()[0];
        // frames is private, so it is read by reflection.
        java.lang.reflect.Field frames = MorphTrack.class.getDeclaredField( "frames");
        frames.setAccessible( true);
        MorphPose pose = ( ( MorphFrame[]) frames.get( track))[1].poses[0];
        MorphPose copied = ( ( MorphFrame[]) frames.get( track.clone()))[1].poses[0];
        // The clone holds its own pose objects, so changing a copied offset leaves the original's
        // x below 1.
        assertNotSame( pose, copied);
        copied.offsets[0].set( 9, 9, 9);
        assertTrue( pose.offsets[0].x < 1);
    }

    @Test
    public final void stripsAndFansAreRefused() {

        // A minimal document whose only submesh is a triangle strip; it is refused at the faces
        // element, before any face is read.
        String strip = "<mesh><submeshes><submesh operationtype=\"triangle_strip\"><faces count=\"1\">"
                + "<face v1=\"0\" v2=\"1\" v3=\"2\"/></faces></submesh></submeshes></mesh>";
        try {

            ( ( DesktopAssetManager) assets()).loadAssetFromStream( new ModelKey( "strip.mesh.xml"), new ByteArrayInputStream( strip.getBytes()));
            fail( "a triangle strip was read");
        } catch ( Exception ex) {

            // The loader's message is expected to survive as the cause's message.
            assertTrue( ex.toString(), String.valueOf( ex.getCause().getMessage()).contains( "Strips and fans are not read"));
        }
    }
}
