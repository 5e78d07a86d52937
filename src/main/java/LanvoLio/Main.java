/*
 * Runs a jME3 application with two on-screen views. The right half shows a torso, ribcage and
 * probe through a ChaseCamera. The left half shows an orthographic, very thin slice through a
 * scaled copy of the animated inner/outer meshes placed near z=10, with a textured window overlay
 * on top that jitters every 50 ms. simpleInitApp builds the whole scene, the viewports and the
 * input mappings once, and simpleUpdate only moves the overlay. Key and mouse events go to
 * MainKeyActionListener and MainAnalogListener, which are constructed with this instance and can
 * reach its package-private fields. showDialog lazily builds the Swing Dialog and posts a
 * WindowShowTask to show it.
 */
package LanvoLio;

import com.jme3.animation.AnimChannel;
import com.jme3.animation.AnimControl;
import com.jme3.animation.LoopMode;
import com.jme3.app.SimpleApplication;
import com.jme3.font.BitmapText;
import com.jme3.input.ChaseCamera;
import com.jme3.input.KeyInput;
import com.jme3.input.MouseInput;
import com.jme3.input.controls.ActionListener;
import com.jme3.input.controls.AnalogListener;
import com.jme3.input.controls.KeyTrigger;
import com.jme3.input.controls.MouseAxisTrigger;
import com.jme3.input.controls.MouseButtonTrigger;
import com.jme3.light.DirectionalLight;
import com.jme3.material.Material;
import com.jme3.material.RenderState;
import com.jme3.math.ColorRGBA;
import com.jme3.math.FastMath;
import com.jme3.math.Vector3f;
import com.jme3.renderer.Camera;
import com.jme3.renderer.RenderManager;
import com.jme3.renderer.ViewPort;
import com.jme3.renderer.queue.RenderQueue;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.jme3.scene.Spatial;
import com.jme3.scene.shape.Box;
import com.jme3.system.AppSettings;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

import javax.swing.SwingUtilities;

public class Main extends SimpleApplication {
   /**
    * Stays null until showDialog first runs; after that the same Dialog is reused.
    */
   Dialog dialog;
   Spatial torso;
   private static Main instance;
   Spatial ribcage;

   Node heartNode;
   Node probeHolder;
   private Spatial outerMesh;
   private Spatial innerMesh;
   private Spatial probe;
   private Spatial view;
   private Spatial background;
   Node probeAssembly;
   /**
    * Cloned from probeAssembly before probeTip was attached, so it holds only the probe model. It
    * is parked at (10,10,10), the same coordinates as the first three values of the first guide
    * entry.
    */
   private Node probeAssemblyCopy;
   Node probeTip;
   boolean dragging = false;
   ChaseCamera chaseCam;
   private Material guideMaterial;
   Vector3f outerPosition;
   /**
    * Where probeHolder (and the heartNode inside it) is placed, far from the torso. The echo
    * camera looks at this region.
    */
   private Vector3f probeOffset = new Vector3f(0, 0.02f, 10);
   /**
    * Location of the echo camera: 2 units in front of probeOffset along z. Its near and far planes
    * of 2 and 2.1 therefore cut the slab from about z=10 to z=10.1.
    */
   private Vector3f cameraOffset = new Vector3f(0, -0.15f, 8);
   /**
    * At z=9.9 this lies 1.9 units from the window camera at z=8, inside that camera's 1.8–1.95
    * clipping range, so only the overlay quads are kept there.
    */
   Vector3f windowPosition = new Vector3f(0, 0, 9.9f);
   private AnimControl innerBeatControl;
   private AnimControl outerBeatControl;
   private AnimChannel innerBeatChannel;
   private AnimChannel outerBeatChannel;
   boolean ribsVisible = true;
   private Material outerMaterial;
   private Material innerMaterial;
   private Geometry windowGeometry;
   Geometry artifactGeometry;
   private Geometry nipGeometry;
   private Geometry torsoGeometry;
   /**
    * Declared as a raw HashMap but built as a LinkedHashMap, so iterating the keys follows the
    * order of the put calls in simpleInitApp.
    */
   private HashMap guidePositions = new LinkedHashMap();
   private Iterator guideIterator;
   float dragStartX, dragStartY;
   float echoScale = 1f;
   boolean transparentTorsoOn = true;
   float rotationSpeed = 200f;
   /**
    * Built during field initialization, so both handlers receive this before simpleInitApp has
    * created any scene object.
    */
   private ActionListener actionHandler = new MainKeyActionListener(this);
   private AnalogListener analogHandler = new MainAnalogListener(this);
   /**
    * Seconds left until the next overlay jitter; simpleUpdate counts it down and resets it to
    * 0.05.
    */
   private float jitterTimer = 0.05f;
   public static void main(String[] args) {
      instance = new Main();

      AppSettings settings = new AppSettings(true);
      // Skips jME's startup settings dialog, so the resolution, title and icons set here are used
      // directly.
      instance.setShowSettings(false);

      // Leaves a margin below the screen size; for example, a 1920x1080 screen gives a 1910x980
      // window.
      settings.setResolution(java.awt.Toolkit.getDefaultToolkit().getScreenSize().width - 10, java.awt.Toolkit.getDefaultToolkit().getScreenSize().height - 100);
      settings.setTitle("LanvoLio v1.2 - Trial version");
      

      try {
         settings.setIcons(new java.awt.image.BufferedImage[] {
                            javax.imageio.ImageIO.read(Main.class.getResource("/Interface/icon16.png")),
                            javax.imageio.ImageIO.read(Main.class.getResource("/Interface/icon32.png")),
                            javax.imageio.ImageIO.read(Main.class.getResource("/Interface/icon128.png")),
                            javax.imageio.ImageIO.read(Main.class.getResource("/Interface/icon256.png"))});
      } catch (java.io.IOException ex) {
         // A read failure only logs; setIcons is not reached, and the application starts with the
         // default icons.
         java.util.logging.Logger.getLogger(Main.class.getName()).log(java.util.logging.Level.SEVERE, "Failure", ex);
      }

      instance.setSettings(settings);
      // From here on, simpleInitApp and then simpleUpdate are called by the engine on its own
      // render thread.
      instance.start();

   }

   //Runs a single time at app start
   @Override public void simpleInitApp() {
      // The FPS text and stats view are switched off and the GUI node is emptied, so only the
      // instruction text below is drawn there.
      setDisplayFps(false);
      setDisplayStatView(false);
      guiNode.detachAllChildren();

      guiFont = assetManager.loadFont("Interface/Fonts/Default.fnt");
      BitmapText instructions = new BitmapText(guiFont, false);

      instructions.setSize(guiFont.getCharSet().getRenderedSize() -2 );
      instructions.setText("Click and drag (or use arrow keys) to angulate probe.\n" +
                            "Click and scroll (or use Z & X keys) to rotate.\n"+
                            "Page Up and Down to increase/decrease depth.\n" +
                            "(U) and (D) To increase/decrease probe motion speed.\n" +
                            "(T) To toggle transparent torso.\n" +
                            "(R) To toggle rib cage.\n" +
                            "(S) To toggle ultrasound view sector.\n" +
                            "(G) To show and cycle between position guides.\n" +
                            "(N) To snap probe to guide.\n" +
                            "F1 for help.");

      // GUI text is placed by its top-left corner. Raising the origin by ten line heights plus 20
      // pixels places the ten-line block with its last line about 20 pixels above the bottom edge.
      instructions.setLocalTranslation(30, instructions.getLineHeight() * 10 + 20, 0);

      guiNode.attachChild(instructions);
      ColorRGBA darkGray = new ColorRGBA(.1f, .1f, .1f, 0);
      ColorRGBA midGray = new ColorRGBA(.3f, .3f, .3f, 0);

        // Must run before the .mesh.xml models are loaded: it replaces the stock Ogre mesh loader,
        // so every "mesh.xml" asset below goes through XmlMeshLoader.
        assetManager.unregisterLoader(com.jme3.scene.plugins.ogre.MeshLoader.class);
        assetManager.registerLoader(XmlMeshLoader.class, new String[]{"mesh.xml"});

      torso = assetManager.loadModel("Models/torso.j3o");
      outerMesh = assetManager.loadModel("Models/outer.mesh.xml");
      innerMesh = assetManager.loadModel("Models/inner.mesh.xml");

      ribcage = assetManager.loadModel("Models/ribcage.obj");
      // Both models must carry an AnimControl somewhere in a Node subtree. Otherwise
      // findAnimControl returns null, and createChannel below throws a NullPointerException.
      innerBeatControl = findAnimControl(innerMesh);
      outerBeatControl = findAnimControl(outerMesh);
      innerBeatChannel = innerBeatControl.createChannel();
      outerBeatChannel = outerBeatControl.createChannel();


      Spatial cubeMesh = assetManager.loadModel("Models/cube.mesh.xml");
      Spatial outerModel = assetManager.loadModel("Models/outer.obj");
      heartNode = new Node();
      Material outerMat = new Material(assetManager, "Common/MatDefs/Light/Lighting.j3md");
      outerMaterial = new Material (assetManager, "Common/MatDefs/Misc/Unshaded.j3md");

      // Culling front faces leaves only back faces drawn, so where the echo camera's near plane
      // cuts through a mesh, its inner walls show instead of its outer shell.
      outerMaterial.getAdditionalRenderState().setFaceCullMode(RenderState.FaceCullMode.Front);
      outerMaterial.setColor("Color", ColorRGBA.White);
      outerMesh.setMaterial(outerMaterial);
      heartNode.attachChild(outerMesh);
      innerMaterial = new Material (assetManager, "Common/MatDefs/Misc/Unshaded.j3md");
      innerMaterial.getAdditionalRenderState().setFaceCullMode(RenderState.FaceCullMode.Front);
      innerMaterial.setColor("Color", darkGray);
      innerMesh.setMaterial(innerMaterial);
      heartNode.attachChild(innerMesh);
      Material cubeMaterial = new Material (assetManager, "Common/MatDefs/Misc/Unshaded.j3md");
      cubeMaterial.getAdditionalRenderState().setFaceCullMode(RenderState.FaceCullMode.Front);

      cubeMaterial.setColor("Color", midGray);
      cubeMesh.setMaterial(cubeMaterial);
      heartNode.attachChild(cubeMesh);

      probe = assetManager.loadModel("Models/probe.obj");

      view = assetManager.loadModel("Models/view.obj");

      guideMaterial = new Material (assetManager, "Common/MatDefs/Misc/Unshaded.j3md");
      guideMaterial.getAdditionalRenderState().setFaceCullMode(RenderState.FaceCullMode.Front);
      guideMaterial.setColor("Color", ColorRGBA.LightGray);

      // Assumes the loaded torso is a Node whose child 0 and child 1 are Geometries. Any other
      // structure throws a ClassCastException here.
      nipGeometry = (Geometry)((Node)torso).getChild(1);
      torsoGeometry =  (Geometry)((Node)torso).getChild(0);
      Material nipMat = nipGeometry.getMaterial();
      Material torsoMat = torsoGeometry.getMaterial();


      Material torsoMatTrans = assetManager.loadMaterial("Materials/Generated/torso_trans.j3m");
      Material nipMatTrans = assetManager.loadMaterial("Materials/Generated/nip_trans.j3m");

      Material viewMaterial = new Material (assetManager, "Common/MatDefs/Misc/Unshaded.j3md");


      Material backgroundMaterial = new Material (assetManager, "Common/MatDefs/Misc/Unshaded.j3md");
      backgroundMaterial.setColor("Color", ColorRGBA.Black);
      // With depth testing off, the background quad draws regardless of what is already in the
      // depth buffer.
      backgroundMaterial.getAdditionalRenderState().setDepthTest(false);

      background = assetManager.loadModel("Models/background.obj");
      background.scale(.7f);
      background.setMaterial(backgroundMaterial);
      background.setLocalTranslation(windowPosition);
         rootNode.attachChild(background);
      final Node backgroundNode = new Node();
      // A spatial has only one parent in jME, so this call moves background out of rootNode and
      // under backgroundNode. backgroundNode is then attached to rootNode and also serves as the
      // overlay viewport's scene.
      backgroundNode.attachChild(background);

      Material windowMaterial;
      Material artifactMaterial;
      // A box with zero z extent is a flat 0.4 x 0.4 square. It is turned 90 degrees about z, and
      // simpleUpdate keeps adding random turns to it.
      Box windowBox = new Box(.2f, .2f, 0);
      windowGeometry = new Geometry("window", windowBox);
      windowGeometry.rotate(0, 0, FastMath.HALF_PI);
      windowGeometry.setLocalTranslation(windowPosition);
      windowMaterial = new Material (assetManager, "Common/MatDefs/Misc/Unshaded.j3md");
      windowMaterial.setTexture("ColorMap",assetManager.loadTexture("Materials/grain.png"));
      // Alpha blending in the Transparent bucket, with depth testing off, lets the texture's
      // transparent parts show what was drawn behind it. The Transparent bucket is drawn after
      // opaque geometry.
      windowMaterial.getAdditionalRenderState().setBlendMode(RenderState.BlendMode.Alpha);
      windowMaterial.getAdditionalRenderState().setDepthTest(false);

      windowGeometry.setMaterial(windowMaterial);
      windowGeometry.setQueueBucket(RenderQueue.Bucket.Transparent);

      // A flat 0.6 x 0.2 rectangle. No translation is set for it here, so it sits at
      // backgroundNode's origin.
      Box artifactBox = new Box(.3f, .1f, 0);
      artifactGeometry = new Geometry("artifact", artifactBox);

      artifactMaterial = new Material (assetManager, "Common/MatDefs/Misc/Unshaded.j3md");
      artifactMaterial.setTexture("ColorMap",assetManager.loadTexture("Materials/ribArtifact.png"));
      artifactMaterial.getAdditionalRenderState().setBlendMode(RenderState.BlendMode.Alpha);
      artifactMaterial.getAdditionalRenderState().setDepthTest(false);

      artifactGeometry.setQueueBucket(RenderQueue.Bucket.Transparent);


      artifactGeometry.setMaterial(artifactMaterial);
      backgroundNode.attachChild(artifactGeometry);
      backgroundNode.attachChild(windowGeometry);
      rootNode.attachChild(backgroundNode);
      view.setMaterial(viewMaterial);



      probeAssembly = new Node();
      probeAssembly.attachChild(probe);
      probeAssembly.scale(.7f);
      // The clone is taken before probeTip is attached, so the copy has no tip node.
      probeAssemblyCopy = (Node)probeAssembly.clone();
      rootNode.attachChild(probeAssemblyCopy);
      probeAssemblyCopy.setLocalTranslation(10, 10, 10);

      probeTip = new Node();
      probeAssembly.attachChild(probeTip);

      // Offsets the tip 0.05 down in probeAssembly's local space. That space is already scaled by
      // 0.7, so the world offset is 0.035.
      probeTip.move(0, -.05f, 0);

      // The torso and ribcage get the same -90 degree turn about y, so they stay aligned with each
      // other.
      torso.rotate(0,-FastMath.HALF_PI,0);
      ribcage.rotate(0,-FastMath.HALF_PI,0);
      // Offset from the torso's own translation; a torso at the origin gives (-0.05, 0.215,
      // -0.03), where outerModel is placed below.
      outerPosition = new Vector3f(torso.getLocalTranslation().x - .05f, torso.getLocalTranslation().y + .215f, torso.getLocalTranslation().z - .03f);



      // Scales multiply, so together with the 0.9 applied after reparenting, heartNode ends up at
      // 0.06 * 0.9 = 0.054. outerModel gets the same two factors.
      heartNode.scale(.06f);
      probeHolder = new Node();
      probeHolder.attachChild(heartNode);
      probeHolder.setLocalTranslation(probeOffset);
      heartNode.scale(.9f);
      outerModel.setLocalTranslation(outerPosition);
      outerModel.scale(.06f);
      outerModel.scale(.9f);

      rootNode.attachChild(probeHolder);
      rootNode.attachChild(outerModel);

      viewPort.setBackgroundColor(ColorRGBA.White);

      rootNode.attachChild(torso);
      rootNode.attachChild(ribcage);
      rootNode.attachChild(probeAssembly);
      DirectionalLight dl = new DirectionalLight();
      dl.setDirection(new Vector3f(.1f, -.7f, 1));
      rootNode.addLight(dl);

      // With the fly camera off, mouse and keys go only to the ChaseCamera and the mappings added
      // below.
      flyCam.setEnabled(false);

      chaseCam = new ChaseCamera(cam, torso, inputManager);
      chaseCam.setToggleRotationTrigger(new MouseButtonTrigger(10));
      chaseCam.setInvertVerticalAxis(true);
      chaseCam.setDefaultDistance(1.5f);
      chaseCam.setDefaultVerticalRotation(FastMath.PI /3);
      chaseCam.setMinDistance(1.5f);
      // Equal minimum and maximum distances keep the camera fixed at 1.5 units, so wheel zoom
      // never changes it, and the wheel is free for the rotate mappings.
      chaseCam.setMaxDistance(1.5f);
      chaseCam.setZoomSensitivity (0.1f);
      // A 30-degree field of view with near 0.2 and far 1.5, drawn only in the right half of the
      // window.
      cam.setFrustumPerspective(30f, 1f, .2f, 1.5f);
      cam.setViewPort(0.5f,1f,0,1);

      // The clone starts from the main camera's settings and then gets its own viewport, position
      // and projection. The main camera and ChaseCamera are not affected.
      final Camera echoCamera = cam.clone();
      echoCamera.setViewPort(0.0f, 0.5f, 0.f, 1f);
      echoCamera.setLocation(cameraOffset);
      echoCamera.lookAt(new Vector3f(0f, -0.14f, 10f), new Vector3f(0, 1f, 0));
      // With parallel projection on, the near/far pair of 2 and 2.1 gives an orthographic slice
      // 0.1 units thick through the content of probeHolder.
      echoCamera.setFrustumPerspective(8f, 1f, 2f, 2.1f);
      echoCamera.setParallelProjection(true);


      // The view uses the left half of the window and clears color, depth and stencil. It renders
      // only probeHolder's subtree, which also hangs under rootNode.
      final ViewPort echoPort = renderManager.createMainView("EchoView", echoCamera);
      echoPort.setClearFlags(true, true, true);
      echoPort.setBackgroundColor(midGray);
      echoPort.attachScene(probeHolder);

      // Cloned after the echo camera was configured, so it inherits the left-half viewport, the
      // position and the parallel projection. Only its direction and clipping range change.
      final Camera windowCamera = echoCamera.clone();

      windowCamera.lookAt(new Vector3f(0f, 0f, 20f), new Vector3f(0, 1f, 0));
      windowCamera.setFrustumPerspective(8f, 1f, 1.8f, 1.95f);
      // Main views render in creation order, so this overlay is drawn after EchoView in the same
      // left-half rectangle.
      final ViewPort windowPort = renderManager.createMainView("Overlay", windowCamera);

      windowPort.attachScene(backgroundNode);



      // Each mouse-axis direction gets its own mapping name, and the boolean selects the negative
      // direction. The analog handler receives the movement amount per frame under these names.
      inputManager.addMapping("MoveUp", new MouseAxisTrigger(MouseInput.AXIS_Y, true));
      inputManager.addListener(analogHandler, "MoveUp");
      inputManager.addMapping("MoveDown", new MouseAxisTrigger(MouseInput.AXIS_Y, false));
      inputManager.addListener(analogHandler, "MoveDown");
      inputManager.addMapping("MoveRight", new MouseAxisTrigger(MouseInput.AXIS_X, true));
      inputManager.addListener(analogHandler, "MoveRight");
      inputManager.addMapping("MoveLeft", new MouseAxisTrigger(MouseInput.AXIS_X, false));
      inputManager.addListener(analogHandler, "MoveLeft");
      inputManager.addMapping("RotateClockwise", new MouseAxisTrigger(MouseInput.AXIS_WHEEL, true));
      inputManager.addListener(analogHandler, "RotateClockwise");
      inputManager.addMapping("RotateCounterClockwise", new MouseAxisTrigger(MouseInput.AXIS_WHEEL, false));
      inputManager.addListener(analogHandler, "RotateCounterClockwise");
      // Arrow keys are crossed over on purpose: the down key maps to AngulateUp, up to
      // AngulateDown, left to AngulateRight and right to AngulateLeft.
      inputManager.addMapping("AngulateUp", new KeyTrigger(KeyInput.KEY_DOWN));
      inputManager.addListener(analogHandler, "AngulateUp");
      inputManager.addMapping("AngulateDown", new KeyTrigger(KeyInput.KEY_UP));
      inputManager.addListener(analogHandler, "AngulateDown");
      inputManager.addMapping("AngulateRight", new KeyTrigger(KeyInput.KEY_LEFT));
      inputManager.addListener(analogHandler, "AngulateRight");
      inputManager.addMapping("AngulateLeft", new KeyTrigger(KeyInput.KEY_RIGHT));
      inputManager.addListener(analogHandler, "AngulateLeft");
      inputManager.addMapping("RotateCWKey", new KeyTrigger(KeyInput.KEY_X));
      inputManager.addListener(analogHandler, "RotateCWKey");
      inputManager.addMapping("RotateCCWKey", new KeyTrigger(KeyInput.KEY_Z));
      inputManager.addListener(analogHandler, "RotateCCWKey");


      // Discrete events (press and release) go to the action handler; continuous ones above go to
      // the analog handler.
      inputManager.addMapping("Click", new MouseButtonTrigger(MouseInput.BUTTON_LEFT));
      inputManager.addListener(actionHandler, "Click");

      inputManager.addMapping("triggerMat", new KeyTrigger(KeyInput.KEY_M));
      inputManager.addListener(actionHandler, "triggerMat");
      inputManager.addMapping("transparentTorso", new KeyTrigger(KeyInput.KEY_T));
      inputManager.addListener(actionHandler, "transparentTorso");
      inputManager.addMapping("ribs", new KeyTrigger(KeyInput.KEY_R));
      inputManager.addListener(actionHandler, "ribs");
      inputManager.addMapping("sector", new KeyTrigger(KeyInput.KEY_S));
      inputManager.addListener(actionHandler, "sector");
      inputManager.addMapping("guides", new KeyTrigger(KeyInput.KEY_G));
      inputManager.addListener(actionHandler, "guides");
      inputManager.addMapping("increaseDepth", new KeyTrigger(KeyInput.KEY_PGUP));
      inputManager.addListener(actionHandler, "increaseDepth");
      inputManager.addMapping("decreaseDepth", new KeyTrigger(KeyInput.KEY_PGDN));
      inputManager.addListener(actionHandler, "decreaseDepth");
      inputManager.addMapping("sensitivityUp", new KeyTrigger(KeyInput.KEY_U));
      inputManager.addListener(actionHandler, "sensitivityUp");
      inputManager.addMapping("sensitivityDown", new KeyTrigger(KeyInput.KEY_D));
      inputManager.addListener(actionHandler, "sensitivityDown");
      inputManager.addMapping("snap", new KeyTrigger(KeyInput.KEY_N));
      inputManager.addListener(actionHandler, "snap");
      inputManager.addMapping("help", new KeyTrigger(KeyInput.KEY_F1));
      inputManager.addListener(actionHandler, "help");

      // Each guide entry is seven floats, stored in insertion order under its display label.
      float[] defaultPose = {10, 10, 10, 0, 0, 0, 0};
      guidePositions.put("", defaultPose);

      float[] longParasternal = {-0.09120704f, 0.26743138f, -0.023335742f, 0.07025483f, 0.2545075f, 0.09534848f, 0.95979124f};
      guidePositions.put("Long parasternal", longParasternal);

      float[] shortParasternalBase = { -0.049946547f, 0.28316057f, -0.021313766f, 0.025684305f, -0.15686738f, -0.16938089f, 0.9726491f };
      guidePositions.put("Short parasternal: base", shortParasternalBase);

      float[] shortParasternalMid = {-0.07110759f, 0.2766791f, -0.02672106f, 0.33083963f, -0.391692f, 0.050461378f, 0.85707814f };
      guidePositions.put("Short parasternal: Mid-Cavity", shortParasternalMid);

      float[] apicalFourChamber = { 0.010529965f, 0.2886927f, -0.059685603f, -0.21707012f, -0.635832f, -0.21156053f, 0.70983166f};
      guidePositions.put("Apical four chamber", apicalFourChamber);

      float[] apicalFiveChamber = { 0.021914065f, 0.2815385f, -0.06321011f, -0.27997065f, -0.50994223f, -0.3281565f, 0.7442411f};
      guidePositions.put("Apical five chamber", apicalFiveChamber);

      float[] apicalTwoChamber = { 0.013135701f, 0.28585052f, -0.06736216f, -0.10146836f, -0.2253415f, -0.31026906f, 0.9179754f};
      guidePositions.put("Apical two chamber", apicalTwoChamber);

      float[] apicalThreeChamber = { 0.009435229f, 0.2871635f, -0.06794689f, 0.041675806f, 0.34223324f, -0.34330738f, 0.8736629f};
      guidePositions.put("Apical three chamber", apicalThreeChamber);

      float[] suprasternal = { -0.17033876f, 0.21987939f, 0.011965322f, 0.29890952f, -0.13023727f, 0.4092059f, 0.85220873f};
      guidePositions.put("Suprasternal", suprasternal);

      float[] subcostal = { 0.05995977f, 0.2836802f, 0.000016549602f, -0.10597806f, -0.5765109f, -0.4932627f, 0.6427411f};
      guidePositions.put("Subcostal", subcostal);

      // The iterator is advanced once, so it starts after the first inserted entry; the next call
      // to next() yields "Long parasternal".
      guideIterator = guidePositions.keySet().iterator();
      guideIterator.next();


      // These names must match animations in the controls found above. Both channels loop from
      // time 0 at 0.6 times the authored speed, so they stay in step.
      innerBeatChannel.setAnim("innerBeat");
      outerBeatChannel.setAnim("outerBeat");
      innerBeatChannel.setLoopMode(LoopMode.Loop);
      outerBeatChannel.setLoopMode(LoopMode.Loop);

      innerBeatChannel.setTime(0);
      innerBeatChannel.setSpeed(.6f);
      outerBeatChannel.setTime(0);
      outerBeatChannel.setSpeed(.6f);
      analogHandler.onAnalog("batta", 1, 1);

   }

   @Override public void simpleUpdate(float tpf) {
      // Subtracting tpf makes the jitter period depend on time, not frame rate; at 60 fps (tpf ≈
      // 0.0167) it fires about every third frame.
      jitterTimer = jitterTimer - tpf;
      if(jitterTimer <= 0){
      float spread = 0.02f;
        float randomX = (float) Math.random() * spread;
        float randomY = (float) Math.random() * spread;
        float randomRot = (float) Math.random() * FastMath.TWO_PI;

        // Rotations add up on top of the previous ones, while the translation below is absolute.
        // The quad therefore spins freely but never drifts more than 0.02 from windowPosition in x
        // or y.
        windowGeometry.rotate(0, 0, randomRot);

        windowGeometry.setLocalTranslation(windowPosition.x+randomX, windowPosition.y+randomY, windowPosition.z);

        // Resetting to a fixed 0.05 drops any overshoot, so the actual period is 0.05 seconds
        // rounded up to the next frame.
        jitterTimer = 0.05f;
      }

     }
    //Searches the model's subtree for an AnimControl, children first.
   private AnimControl findAnimControl(Spatial modelRootNode) {
        // Only a Node is searched; a leaf passed in directly returns null without its own controls
        // being checked.
        if (modelRootNode instanceof Node) {

        for (Iterator<Spatial> it = ((Node) modelRootNode).getChildren().iterator(); it.hasNext();) {
                Spatial child = it.next();
                AnimControl control;
                // Children are searched depth-first before the node itself, so a control on a
                // descendant wins over one on this node.
                if ((control = findAnimControl(child)) != null) return control;
            }
            AnimControl control;
            if ((control = modelRootNode.getControl(AnimControl.class)) != null) return control;
        } else System.out.println("it is null");
        return null;
    }
    @Override public void simpleRender(RenderManager rm) { }

    /* Creates the dialog if needed and shows it on the Swing thread unless Dialog.shown is set. */
   final void showDialog() {
      // Created on the calling thread the first time; later calls reuse the same Dialog.
      if (dialog == null) {
         dialog = new Dialog();
      }

      // Only the display is handed to the Swing event thread through invokeLater, so this method
      // returns at once.
      if(!Dialog.shown)
         SwingUtilities.invokeLater(new WindowShowTask(this));


      System.out.println("koko");
   }
}
