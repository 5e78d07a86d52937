/*
 * Exercises the running application end to end: one Main is started headless for the whole class,
 * and every read or change of its scene is queued to the render thread and waited for. Input
 * reaches the program either through the input manager, fed raw key, button and motion events and
 * then updated with a chosen time step, or by calling the analog listener directly. A reset before
 * each test puts the probe back and sets the speed to 200 degrees a second, which the angle checks
 * rely on. Notice tests wait on the Swing thread, and browser tests read the file named by
 * BROWSER_LOG.
 */
package LanvoLio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.jme3.input.InputManager;
import com.jme3.input.KeyInput;
import com.jme3.input.event.KeyInputEvent;
import com.jme3.input.event.MouseButtonEvent;
import com.jme3.input.event.MouseMotionEvent;
import com.jme3.math.FastMath;
import com.jme3.math.Quaternion;
import com.jme3.math.Vector3f;
import com.jme3.scene.Node;
import com.jme3.system.JmeContext;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The program's jobs, through Main started with a headless jME context and its input manager or
 * listeners, called as the input manager calls them. The notice and help need the stubs/ desktop.
 */
public final class MainTest {

    /**
     * One instance for the class, started in start and stopped in stop.
     */
    private static Main main;
    /**
     * Built on main directly, so the analog helper skips the input mappings and hands the listener
     * a name, value 1 and a tpf.
     */
    private static MainAnalogListener analog;
    /**
     * Read at class load; new File with a null name throws, so the variable must be set for any
     * test here to run.
     */
    private static final File BROWSER_LOG = new File( System.getenv( "BROWSER_LOG"));

    @BeforeClass
    public static void start() throws Exception {

        main = new Main();
        // Skips the settings window so the headless start proceeds on its own.
        main.setShowSettings( false);
        // With false, start returns without waiting for the context, hence the queued no-op below.
        main.start( JmeContext.Type.Headless, false);
        analog = new MainAnalogListener( main);
        // Returns once simpleInitApp has run.
        onRenderThread( () -> null);
        // Removes any log from an earlier run, so browsed cannot match old lines.
        BROWSER_LOG.delete();
    }

    @AfterClass
    public static void stop() {

        main.stop();
    }

    private static <T> T onRenderThread( Callable<T> task) throws Exception {

        // Queued to run on the render thread within its update, the thread that owns the scene.
        Future<T> result = main.enqueue( task);
        // Polls every 100 ms for up to 600 tries, a minute, before giving up.
        for ( int i = 0; i < 600 && ! result.isDone(); i++) {
            Thread.sleep( 100);
        }
        assertTrue( "the render thread has stopped", result.isDone());
        // get rethrows a failure inside the task wrapped in ExecutionException, so an assertion
        // that fails on the render thread fails the test.
        return result.get();
    }

    private static void onRenderThread( Runnable task) throws Exception {

        // Wraps a void task to return null, so the same wait applies.
        onRenderThread( Executors.callable( task));
    }

    private static void analog( String name, float tpf) throws Exception {

        // Value 1 with the given tpf: at the reset speed of 200 degrees a second, tpf 0.1 turns 20
        // degrees.
        onRenderThread( () -> analog.onAnalog( name, 1, tpf));
    }

    /** The probe upright at the origin, the button up, the speeds at their start values. */
    @Before
    public final void reset() throws Exception {

        onRenderThread( () -> {
            main.probeAssembly.setLocalTranslation( 0, 0, 0);
            main.probeAssembly.setLocalRotation( new Quaternion());
            main.dragging = false;
            main.rotationSpeed = 200f;
        });
    }

    /**
     * Sends events through the input manager, as its devices do in its update, and lets it
     * dispatch them with the given tpf.
     */
    private static void input( float tpf, Object... events) throws Exception {

        // Opens the manager's private eventsPermitted flag before the calls below, as its update
        // does while polling its devices.
        Field permitted = InputManager.class.getDeclaredField( "eventsPermitted");
        permitted.setAccessible( true);
        onRenderThread( () -> {
            InputManager inputManager = main.getInputManager();
            try {
                permitted.setBoolean( inputManager, true);
            } catch ( IllegalAccessException ex) {
                // A reflection failure becomes an assertion error, so it surfaces through the
                // future.
                throw new AssertionError( ex);
            }
            // Events go in the given order; anything that is not a key or button event is cast as
            // motion, so any other type fails with ClassCastException.
            for ( Object event : events) {
                if ( event instanceof KeyInputEvent) {
                    inputManager.onKeyEvent( ( KeyInputEvent) event);
                } else if ( event instanceof MouseButtonEvent) {
                    inputManager.onMouseButtonEvent( ( MouseButtonEvent) event);
                } else {
                    inputManager.onMouseMotionEvent( ( MouseMotionEvent) event);
                }
            }
            // update dispatches the queued events to the listeners with this tpf, so rate-based
            // actions scale with it.
            inputManager.update( tpf);
        });
    }

    /** A key stroke: pressed and released. */
    private static void key( int code) throws Exception {

        // Press, then release, with tpf 0.02, so an action bound to either edge of the key fires
        // once.
        input( 0.02f, new KeyInputEvent( code, ' ', true, false), new KeyInputEvent( code, ' ', false, false));
    }

    /** Moves the cursor, with no button held, over the screen point where the world point lies. */
    private static void cursorOver( Vector3f world) throws Exception {

        // The projection runs on the render thread, reading the camera as the frame sees it.
        Vector3f screen = onRenderThread( () -> main.getCamera().getScreenCoordinates( world));
        // Rounded to whole pixels, with dx 1 and no wheel: with the button up the probe only
        // moves, with it held it would also turn.
        input( 0.02f, new MouseMotionEvent( Math.round( screen.x), Math.round( screen.y), 1, 0, 0, 0));
    }

    private static void assertRotation( Quaternion expected, Quaternion actual) {

        // q and -q are the same rotation, so an absolute dot product near 1 means equal; the
        // message shows the actual value.
        assertEquals( actual.toString(), 1f, Math.abs( expected.dot( actual)), 1e-5f);
    }

    private static Quaternion angles( float xDegrees, float yDegrees, float zDegrees) {

        // Degrees become radians, passed as rotations about x, y and z.
        return new Quaternion().fromAngles( xDegrees * FastMath.DEG_TO_RAD, yDegrees * FastMath.DEG_TO_RAD, zDegrees * FastMath.DEG_TO_RAD);
    }

    @Test
    public final void startLoadsTheSceneAndTheHeartBeats() throws Exception {

        // The heart node's child 1 is the inner mesh.
        final Node inner = ( Node) main.heartNode.getChild( 1);
        // Reads vertex 1 from the position buffer, which the beat changes in place.
        Callable<Vector3f> vertex = () -> XmlMeshLoaderTest.vertex( inner, 1);
        Vector3f first = onRenderThread( vertex);
        boolean moved = false;
        // Samples every 100 ms for up to 4 seconds, stopping at the first change.
        for ( int i = 0; i < 40 && ! moved; i++) {
            Thread.sleep( 100);
            moved = ! first.equals( onRenderThread( vertex));
        }
        assertTrue( "the inner mesh does not beat", moved);
        assertEquals( 3, main.heartNode.getQuantity());
        assertTrue( main.getRootNode().hasChild( main.torso) && main.getRootNode().hasChild( main.ribcage));
    }

    @Test
    public final void theCursorSetsTheProbeOnTheTorsoAndTheEchoFollows() throws Exception {

        // A point on the torso between ribs, so only the probe and the view move.
        cursorOver( new Vector3f( -0.05f, 0.27f, -0.03f));
        Vector3f probe = main.probeAssembly.getLocalTranslation().clone();
        // Height to 1e-4, and x and z within 0.005 of the pointed spot to allow for pixel
        // rounding.
        assertEquals( 0.275f, probe.y, 1e-4f);
        assertEquals( -0.05f, probe.x, 0.005f);
        assertEquals( -0.03f, probe.z, 0.005f);
        // The heart node sits at the outer position minus the probe's, so the view follows the
        // probe.
        assertEquals( main.outerPosition.subtract( probe), main.heartNode.getLocalTranslation());

        // Off the torso nothing moves.
        input( 0.02f, new MouseMotionEvent( 1, 1, 1, 0, 0, 0));
        assertEquals( probe, main.probeAssembly.getLocalTranslation());
    }

    @Test
    public final void theButtonOrTheArrowKeysAngulateByRotationSpeedDegreesASecond() throws Exception {

        analog( "AngulateUp", 0.1f);
        // AngulateUp at tpf 0.1 turns -20 degrees about x: 200 degrees a second times 0.1.
        assertRotation( angles( -20, 0, 0), main.probeAssembly.getLocalRotation());
        // The holder carries the inverse, cancelling the assembly's turn for what it holds.
        assertRotation( main.probeAssembly.getLocalRotation().inverse(), main.probeHolder.getLocalRotation());

        // Without the button the mouse does not angulate; with it, it turns the probe about z.
        onRenderThread( () -> main.probeAssembly.setLocalRotation( angles( 0, 30, 0)));
        cursorOver( new Vector3f( 0, 0.27f, 0));
        assertRotation( angles( 0, 30, 0), main.probeAssembly.getLocalRotation());
        // Press at (300, 200), then dx 1 at tpf 0.1: a 20 degree step composed after the existing
        // yaw.
        input( 0.1f, new MouseButtonEvent( 0, true, 300, 200), new MouseMotionEvent( 301, 200, 1, 0, 0, 0));
        // A positive yaw turns the other way.
        assertRotation( angles( 0, 30, 0).mult( angles( 0, 0, -20)), main.probeAssembly.getLocalRotation());
    }

    @Test
    public final void theButtonAndWheelOrZAndXSwivel() throws Exception {

        // RotateCWKey at tpf 0.1 turns -20 degrees about y.
        analog( "RotateCWKey", 0.1f);
        assertRotation( angles( 0, -20, 0), main.probeAssembly.getLocalRotation());
        // The button held with wheel delta 1 at tpf 0.1 turns 20 degrees back, leaving no
        // rotation.
        input( 0.1f, new MouseButtonEvent( 0, true, 300, 200), new MouseMotionEvent( 300, 200, 0, 0, 1, 1));
        assertRotation( new Quaternion(), main.probeAssembly.getLocalRotation());
    }

    @Test
    public final void aRibUnderTheTipShowsTheArtifactAndHoldsTheView() throws Exception {

        // Ribs lie across the chest at x -0.19, -0.15, ... 0.09, 0.016 wide.
        cursorOver( new Vector3f( -0.05f, 0.27f, -0.03f));
        // -0.05 lies 0.02 from the ribs at -0.07 and -0.03, past their 0.008 half width, so this
        // spot is between ribs.
        Vector3f view = main.heartNode.getLocalTranslation().clone();
        // The artifact stays at (10, 10, 10) while no rib is under the tip.
        assertEquals( new Vector3f( 10, 10, 10), main.artifactGeometry.getLocalTranslation());

        cursorOver( new Vector3f( -0.07f, 0.27f, -0.03f));
        // -0.07 is a rib centre: the artifact goes 0.1 below windowPosition and the view keeps its
        // last offset.
        assertEquals( main.windowPosition.subtract( 0, 0.1f, 0), main.artifactGeometry.getLocalTranslation());
        assertEquals( view, main.heartNode.getLocalTranslation());

        // With ribs off, the same spot is no rib; visibility is turned back on at once so later
        // tests see ribs, and the checks read what the move left behind.
        onRenderThread( () -> main.ribsVisible = false);
        cursorOver( new Vector3f( -0.07f, 0.27f, -0.03f));
        onRenderThread( () -> main.ribsVisible = true);
        assertEquals( new Vector3f( 10, 10, 10), main.artifactGeometry.getLocalTranslation());
        assertNotEquals( view, main.heartNode.getLocalTranslation());
    }

    @Test
    public final void pageUpAndDownScaleTheEchoView() throws Exception {

        key( KeyInput.KEY_PGUP);
        // After Page Up the x scale is 0.8 and after Page Down 1; reset does not touch scale, so
        // this pair must leave it as found.
        assertEquals( 0.8f, main.probeHolder.getLocalScale().x, 1e-6f);
        key( KeyInput.KEY_PGDN);
        assertEquals( 1f, main.probeHolder.getLocalScale().x, 1e-6f);
    }

    @Test
    public final void uAndDChangeTheSpeedWithinTheirChecks() throws Exception {

        // Steps of 20: 400 becomes 420, which U no longer raises, and 20 becomes 0, which D no
        // longer lowers.
        main.rotationSpeed = 400f;
        key( KeyInput.KEY_U);
        assertEquals( 420f, main.rotationSpeed, 0f);
        key( KeyInput.KEY_U);
        assertEquals( 420f, main.rotationSpeed, 0f);
        main.rotationSpeed = 20f;
        key( KeyInput.KEY_D);
        assertEquals( 0f, main.rotationSpeed, 0f);
        key( KeyInput.KEY_D);
        assertEquals( 0f, main.rotationSpeed, 0f);
    }

    @Test
    public final void mPrintsTheProbePose() throws Exception {

        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Captures standard output; finally restores it even if the key fails.
        System.setOut( new PrintStream( printed, true));
        try {
            key( KeyInput.KEY_M);
        } finally {
            System.setOut( out);
        }
        // SimpleApplication's own M mapping prints the memory use beside it.
        assertTrue( printed.toString().contains( main.probeAssembly.getLocalTranslation() + " rot: " + main.probeAssembly.getLocalRotation()));
    }

    private static AbstractButton button( Container container, String text) {

        // Depth first through nested containers, returning the first button whose text matches
        // exactly, or null.
        for ( Component component : container.getComponents()) {
            if ( component instanceof AbstractButton && text.equals( ( ( AbstractButton) component).getText())) {
                return ( AbstractButton) component;
            }
            if ( component instanceof Container && button( ( Container) component, text) != null) {
                return button( ( Container) component, text);
            }
        }
        return null;
    }

    /** Waits until the notice shows, or until it has closed and the Swing thread is idle. */
    private static void awaitNotice( boolean showing) throws Exception {

        // Up to 100 tries of 100 ms, until the dialog exists and its showing state matches.
        for ( int i = 0; i < 100 && ( main.dialog == null || main.dialog.isShowing() != showing); i++) {
            Thread.sleep( 100);
        }
        // Each invokeAndWait returns after the events queued before it; the second also lets
        // events posted by that first batch run, such as the close notice that follows a dispose.
        SwingUtilities.invokeAndWait( () -> { });
        SwingUtilities.invokeAndWait( () -> { });
        assertEquals( showing, main.dialog.isShowing());
    }

    private static void click( String text) throws Exception {

        // Clicks on the Swing thread; with no button of that text the call fails there with
        // NullPointerException.
        SwingUtilities.invokeAndWait( () -> button( main.dialog.getContentPane(), text).doClick());
    }

    @Test
    public final void disabledFeaturesShowTheNoticeEachTime() throws Exception {

        // T is a disabled feature, so it opens the notice.
        key( KeyInput.KEY_T);
        awaitNotice( true);
        assertEquals( "Feature disabled", main.dialog.getTitle());
        click( "No Thanks");
        awaitNotice( false);
        // No Thanks disposes the dialog and the close listener clears Dialog.shown, so the next
        // feature can show it again.
        assertFalse( Dialog.shown);

        key( KeyInput.KEY_R);
        awaitNotice( true);
        // The close box, sent as a window-closing event.
        SwingUtilities.invokeAndWait( () -> main.dialog.dispatchEvent( new WindowEvent( main.dialog, WindowEvent.WINDOW_CLOSING)));
        awaitNotice( false);

        // The wheel without the button.
        input( 0.02f, new MouseMotionEvent( 300, 200, 0, 0, 1, 1));
        awaitNotice( true);
        click( "Tell me more about the Pro version!");
        awaitNotice( false);
        // The Pro button closes the notice and hands the purchase page to the browser.
        assertTrue( browsed( "opened http://vendor.example/purchase-pro/"));
    }

    @Test
    public final void snapDoesNothingWhileTheTorsoIsTransparent() throws Exception {

        assertTrue( main.transparentTorsoOn);
        key( KeyInput.KEY_N);
        // Half a second, then a drained Swing queue, gives a notice time to appear before checking
        // that none did.
        Thread.sleep( 500);
        SwingUtilities.invokeAndWait( () -> { });
        assertTrue( main.dialog == null || ! main.dialog.isShowing());
    }

    @Test
    public final void f1HandsTheHelpPageToTheBrowser() throws Exception {

        key( KeyInput.KEY_F1);
        // Both the help page and its title reach the browser log.
        assertTrue( browsed( "/help/welcome.htm"));
        assertTrue( browsed( "title: LanvoLio help"));
    }

    /** Whether the stand-in browser has been handed a page, within ten seconds. */
    private static boolean browsed( String line) throws Exception {

        // Rereads the whole log up to 100 times, 100 ms apart, since the page may be handed over
        // after the key returns.
        for ( int i = 0; i < 100; i++) {
            if ( BROWSER_LOG.exists() && new String( Files.readAllBytes( BROWSER_LOG.toPath()), "UTF-8").contains( line)) {
                return true;
            }
            Thread.sleep( 100);
        }
        return false;
    }
}
