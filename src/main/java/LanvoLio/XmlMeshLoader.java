/*
 * Builds a jME scene from an Ogre XML mesh document by SAX parsing: load resets the per-asset
 * state, hands the stream to a parser with this object as handler, and returns the Node that the
 * handler filled. startElement allocates and fills arrays as elements open, and endElement turns
 * them into engine objects as they close: a Mesh and Geometry per submesh, a MorphPose per pose, a
 * MorphFrame per keyframe, a MorphTrack per track and an Animation per animation. Because state
 * carries from one element to the next, the document must give geometry before its vertices,
 * submeshes before the poses that index them, and poses before any pose reference.
 */
package LanvoLio;

import com.jme3.animation.AnimControl;
import com.jme3.animation.Animation;
import com.jme3.asset.AssetInfo;
import com.jme3.asset.AssetLoader;
import com.jme3.math.Vector3f;
import com.jme3.scene.Geometry;
import com.jme3.scene.Mesh;
import com.jme3.scene.Node;
import com.jme3.scene.VertexBuffer;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Loads Ogre XML meshes with their poses and pose animations. Each submesh becomes a Geometry
 * under the returned Node; poses become MorphPoses and pose animations MorphTracks in one
 * AnimControl on that Node.
 */

public final class XmlMeshLoader extends DefaultHandler implements AssetLoader {

    /**
     * The result of the current load; its name also prefixes each Geometry's name.
     */
    private Node node;
    private Mesh mesh;
    /**
     * Index buffer of the current submesh, sized when faces opens and filled in order through
     * indexCount.
     */
    private int[] indices;
    private int indexCount;
    /**
     * Per-vertex arrays of the current geometry block; normals and texCoords stay null unless a
     * normal or texcoord element appears, so those buffers are set only when the file has them.
     */
    private float[] positions, normals, texCoords;
    /**
     * Zero-based number of the vertex being read; it starts at -1 so that the first vertex element
     * makes it 0.
     */
    private int vertex;
    /**
     * Vertex counts of the submeshes read so far, in child order; a pose's indices are shifted by
     * those before its own submesh, since MorphTrack addresses all meshes as one run of vertices.
     */
    private ArrayList vertexCounts;
    /**
     * Every pose read in this load, in document order; a poseref's poseindex picks from this list.
     */
    private ArrayList poses;
    private String poseName;
    /**
     * The submesh the current pose belongs to, and the sum of the vertex counts of the submeshes
     * before it.
     */
    private int poseMesh, poseShift;
    /**
     * Offsets and their shifted vertex numbers for the current pose, kept in step and cleared when
     * each pose opens; MorphPose receives arrays made from them, so reusing the lists leaves
     * finished poses as they were.
     */
    private ArrayList offsets = new ArrayList(), offsetIndices = new ArrayList();
    /**
     * Created on the first animation only, so a mesh with no animations returns a Node without an
     * AnimControl.
     */
    private AnimControl control;
    private Animation animation;
    private int trackMesh;
    /**
     * Key times and frames of the current track, one of each per keyframe: the time is added when
     * keyframe opens and the frame when it closes.
     */
    private ArrayList times = new ArrayList(), frames = new ArrayList();
    /**
     * Pose references and influences of the current keyframe, kept in step.
     */
    private ArrayList framePoses = new ArrayList(), frameWeights = new ArrayList();

    public final Object load( AssetInfo info) throws IOException {

        // The asset manager reuses a loader, so each load starts afresh.
        node = new Node( info.getKey().getName());
        // Only the per-load collections and the control are reset here; the other fields are set
        // by the elements that open each block.
        vertexCounts = new ArrayList();
        poses = new ArrayList();
        control = null;
        InputStream in = info.openStream();
        try {

            // A new parser for each load, with this handler receiving every element.
            SAXParserFactory.newInstance().newSAXParser().parse( in, this);
        } catch ( SAXException ex) {

            // Parse errors, including a refused strip or fan mode, reach the caller as an
            // IOException naming the asset, with the original exception as cause.
            throw new IOException( "Cannot read " + info.getKey() + ": " + ex.getMessage(), ex);
        } catch ( ParserConfigurationException ex) {

            throw new IOException( ex);
        } finally {

            // Closes the stream whether parsing succeeded or threw.
            in.close();
        }
        return node;
    }

    /**
     * Unboxes a list of Float into an array of the same length; an empty list gives an empty
     * array.
     */
    private static float[] floats( ArrayList list) {

        float[] values = new float[ list.size()];
        for ( int i = 0; i < values.length; i++) {

            values[i] = ( ( Float) list.get( i)).floatValue();
        }
        return values;
    }

    /**
     * Reads a required float attribute; a missing one makes parseFloat throw NullPointerException,
     * a malformed one NumberFormatException.
     */
    private static float attr( Attributes at, String name) {

        return Float.parseFloat( at.getValue( name));
    }

    @Override
    public final void startElement( String uri, String localName, String qName, Attributes at) throws SAXException {

        if ( qName.equals( "submesh")) {

            mesh = new Mesh();
            String type = at.getValue( "operationtype");
            // A missing operationtype means triangle_list, and any string not named here falls
            // through to TriangleFan.
            mesh.setMode( type == null || type.equals( "triangle_list") ? Mesh.Mode.Triangles
                    : type.equals( "line_list") ? Mesh.Mode.Lines
                    : type.equals( "point_list") ? Mesh.Mode.Points
                    : type.equals( "line_strip") ? Mesh.Mode.LineStrip
                    : type.equals( "triangle_strip") ? Mesh.Mode.TriangleStrip : Mesh.Mode.TriangleFan);
        } else if ( qName.equals( "faces")) {

            int perFace;
            // Takes the number of indices per face from the case that the lookup table gives for
            // the mesh's mode; any mode outside cases 1 to 3 is refused, which is how a
            // triangle_strip submesh fails before any face is read.
            switch ( MeshModeSwitchMap.CASE_BY_MODE[ mesh.getMode().ordinal()]) {

                case 1:
                    perFace = 3;
                    break;
                case 2:
                    perFace = 2;
                    break;
                case 3:
                    perFace = 1;
                    break;
                default:
                    throw new SAXException( "Strips and fans are not read: " + mesh.getMode());
            }
            // Sized as face count times indices per face: for example, count 4 with three per face
            // gives 12 slots.
            indices = new int[ Integer.parseInt( at.getValue( "count")) * perFace];
            indexCount = 0;
        } else if ( qName.equals( "face")) {

            // Takes v1, v2 and v3 in turn and stops at the first absent one, so a face with only
            // v1 adds one index.
            for ( int i = 1; i <= 3 && at.getValue( "v" + i) != null; i++) {

                indices[ indexCount++] = Integer.parseInt( at.getValue( "v" + i));
            }
        } else if ( qName.equals( "geometry")) {

            // Three floats per vertex, so vertexcount 4 gives 12; clearing normals and texCoords
            // keeps one submesh's optional arrays from carrying into the next.
            positions = new float[ Integer.parseInt( at.getValue( "vertexcount")) * 3];
            normals = null;
            texCoords = null;
            vertex = -1;
        } else if ( qName.equals( "vertex")) {

            vertex++;
        } else if ( qName.equals( "position") || qName.equals( "normal")) {

            // Normals share the positions' size and are made on the first normal element.
            if ( qName.equals( "normal") && normals == null) {

                normals = new float[ positions.length];
            }
            float[] target = qName.equals( "position") ? positions : normals;
            // Vertex v fills slots 3v to 3v+2, so vertex 2 writes x, y and z at 6, 7 and 8.
            target[ vertex * 3] = attr( at, "x");
            target[ vertex * 3 + 1] = attr( at, "y");
            target[ vertex * 3 + 2] = attr( at, "z");
        } else if ( qName.equals( "texcoord")) {

            if ( texCoords == null) {

                // Two floats per vertex: 12 position floats are 4 vertices, giving 8.
                texCoords = new float[ positions.length / 3 * 2];
            }
            texCoords[ vertex * 2] = attr( at, "u");
            texCoords[ vertex * 2 + 1] = attr( at, "v");
        } else if ( qName.equals( "pose")) {

            poseName = at.getValue( "name");
            poseMesh = Integer.parseInt( at.getValue( "index"));
            poseShift = 0;
            // Sums the counts of the submeshes before this one, which must already have closed or
            // the list lookup fails; with submeshes of 8 and 5 vertices, a pose on index 1 gets
            // shift 8.
            for ( int i = 0; i < poseMesh; i++) {

                poseShift += ( ( Integer) vertexCounts.get( i)).intValue();
            }
            offsets.clear();
            offsetIndices.clear();
        } else if ( qName.equals( "poseoffset")) {

            // Stores the offset's vertex as a place in the whole run: in that example, offset
            // index 2 becomes 10.
            offsetIndices.add( Integer.valueOf( poseShift + Integer.parseInt( at.getValue( "index"))));
            offsets.add( new Vector3f( attr( at, "x"), attr( at, "y"), attr( at, "z")));
        } else if ( qName.equals( "animation")) {

            animation = new Animation( at.getValue( "name"), attr( at, "length"));
        } else if ( qName.equals( "track")) {

            trackMesh = Integer.parseInt( at.getValue( "index"));
            times.clear();
            frames.clear();
        } else if ( qName.equals( "keyframe")) {

            times.add( Float.valueOf( attr( at, "time")));
            framePoses.clear();
            frameWeights.clear();
        } else if ( qName.equals( "poseref")) {

            // poseindex counts poses across the whole file in reading order, so the referenced
            // pose must already have closed.
            framePoses.add( poses.get( Integer.parseInt( at.getValue( "poseindex"))));
            frameWeights.add( Float.valueOf( attr( at, "influence")));
        }
    }

    @Override
    public final void endElement( String uri, String localName, String qName) {

        if ( qName.equals( "submesh")) {

            // Buffers come from the arrays filled since geometry and faces opened; updateBound
            // then recomputes the bounds from the new positions.
            mesh.setBuffer( VertexBuffer.Type.Position, 3, positions);
            if ( normals != null) {

                mesh.setBuffer( VertexBuffer.Type.Normal, 3, normals);
            }
            if ( texCoords != null) {

                mesh.setBuffer( VertexBuffer.Type.TexCoord, 2, texCoords);
            }
            mesh.setBuffer( VertexBuffer.Type.Index, 1, indices);
            mesh.updateBound();
            // The name's suffix is the submesh's zero-based number, since vertexCounts still holds
            // only the earlier submeshes.
            node.attachChild( new Geometry( node.getName() + "-geom-" + vertexCounts.size(), mesh));
            // Recorded after naming, so later poses can shift past this submesh's vertices.
            vertexCounts.add( Integer.valueOf( positions.length / 3));
        } else if ( qName.equals( "pose")) {

            int[] poseIndices = new int[ offsetIndices.size()];
            for ( int i = 0; i < poseIndices.length; i++) {

                poseIndices[i] = ( ( Integer) offsetIndices.get( i)).intValue();
            }
            // Arrays are made here because the lists are cleared when the next pose opens.
            poses.add( new MorphPose( poseName, poseMesh, ( Vector3f[]) offsets.toArray( new Vector3f[0]), poseIndices));
        } else if ( qName.equals( "keyframe")) {

            // The keyframe's poses and weights become arrays in step, one weight per pose.
            frames.add( new MorphFrame( ( MorphPose[]) framePoses.toArray( new MorphPose[0]), floats( frameWeights)));
        } else if ( qName.equals( "track")) {

            // times and frames gain one entry per keyframe, so the track's two arrays match in
            // length.
            animation.addTrack( new MorphTrack( trackMesh, floats( times), ( MorphFrame[]) frames.toArray( new MorphFrame[0])));
        } else if ( qName.equals( "animation")) {

            if ( control == null) {

                control = new AnimControl();
                node.addControl( control);
            }
            control.addAnim( animation);
        }
    }
}
