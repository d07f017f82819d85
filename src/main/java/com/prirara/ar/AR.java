/*
 * Runs an augmented-reality camera application on libGDX. Each render pass first feeds touch state
 * and frame time into a shared GameContext, and lets either the debug menu or the game manager act
 * on it. It then advances particles, starts the device camera preview once it is ready, and draws
 * the preview, optional 3D boxes and sprites, filled shapes, text and line shapes, in that order.
 * Detected features arrive from CameraFeatures through visitor objects, the inner processor
 * classes, which map normalized coordinates into a fixed 800x480 virtual screen. Screenshots are
 * recorded into a queue of up to five frame buffers and handed one at a time to the Screenshot
 * object. Static flags, many of them rewritten by the debug menu listener, select the detectors,
 * overlays and particle sources.
 */
package com.prirara.ar;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.PerspectiveCamera;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.VertexAttributes.Usage;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.g3d.Environment;
import com.badlogic.gdx.graphics.g3d.Material;
import com.badlogic.gdx.graphics.g3d.Model;
import com.badlogic.gdx.graphics.g3d.ModelBatch;
import com.badlogic.gdx.graphics.g3d.ModelInstance;
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute;
import com.badlogic.gdx.graphics.g3d.environment.DirectionalLight;
import com.badlogic.gdx.graphics.g3d.utils.ModelBuilder;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer.ShapeType;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.prirara.ar.effects.ParticleManager;
import com.prirara.ar.game.GameContext;
import com.prirara.ar.game.GameData;
import com.prirara.ar.game.GameManager;
import com.prirara.ar.ui.MenuManager;

import java.util.ArrayList;

/**
 * Registers itself as the headphone plug listener in the constructor; the plug callbacks only log.
 */
public class AR extends ApplicationAdapter
			implements HeadphoneManager.HeadphonePlugListener
{
	/**
	 * Static switches, so their values belong to the class rather than to one AR instance;
	 * DebugMenuListener rewrites most of them at run time.
	 */
	private static boolean draw3dModels					= false;
	private static boolean drawFeatures					= false;
	private static boolean drawContours					= false;
	private static boolean drawEyes						= false;
	private static boolean drawFaces					= false;
	private static boolean drawObjects					= false;
	private static boolean drawMagicSticks				= false;
	private static boolean drawMagicStickAreas			= false;
	private static boolean drawMagicStickStars			= false;
	private static boolean drawStickOnlyAreas			= false;
	private static boolean drawStarOnlyAreas			= false;
	private static boolean drawTexts					= true;
	private static boolean drawTextsDebug				= false;
	private static boolean touchChangeCamMode			= false;
	private static boolean drawTouchTarget				= false;
	private static boolean drawVerticalCheck			= false;
	private static boolean drawHorizontalCheck			= false;
	private static boolean touchTestSound				= false;
	private static boolean touchTakeScreenshot			= false;
	private static boolean particleEnable				= true;
	private static boolean particleGenOnTouch			= false;
	private static boolean particleGenOnStar			= true;
	private static boolean particleGenOnStarForce		= false;
	private static boolean particleOrientation			= true;
	/**
	 * These values are handed to ParticleManager once in the constructor. Only particleGenRadius
	 * (star matching), particleGravityConstant (per-frame gravity) and particleDepthCoeff
	 * (particle drawing) are read again later.
	 */
	private static float particleGenRate				= 80.0f;
	private static float particleLifetimeMin			= 1.0f;
	private static float particleLifetimeMax			= 2.0f;
	private static float particleGenRadius				= 50.0f;
	private static float particleScale					= 2.0f;
	private static float particleVelocityScale			= 5.0f;
	private static float particleVelocityMax			= 1.0f;
	private static float particleDepthCoeff				= 0.2f;
	private static float particleDampingCoeff			= 0.02f;
	private static float particleGravityConstant		= -9.81f;
	/**
	 * Cleared by the idle debug-menu phases. While false, render skips the game manager and the
	 * game's points, lines and texts.
	 */
	private static boolean enableGameLogic				= true;

	DeviceCameraControl deviceCameraControl;
	/**
	 * Set by render when the preview starts and cleared by pause. It gates the one-time detector
	 * setup and camera mode changes.
	 */
	boolean cameraViewStarted;
	
	Screenshot screenshot;
	
	SpriteBatch sprites;
	SpriteBatch fbBatch;
	SpriteBatch spritesUI;
	ShapeRenderer shapes;
	private BitmapFont font;
	OrthographicCamera camera;
	/**
	 * framebuffer and frameRotation are parallel five-slot arrays. curScreenshotIdx is the slot
	 * currently handed to Screenshot and lastScreenshotIdx the last slot recorded; both are -1
	 * when nothing is queued.
	 */
	FrameBuffer[] framebuffer;
	ScreenRotation[] frameRotation;
	int curScreenshotIdx;
	int lastScreenshotIdx;
	Matrix4 transformMatrix;
	Matrix4 transformUI;
	
	CameraFeatures cameraFeatures;
	
	Texture textureWelcome;
	float textureWidth;
	float textureHeight;

	/**
	 * Fixed virtual resolution used by the orthographic camera, touch mapping and every shape
	 * processor. It stays independent of screenRealWidth/Height, the actual pixel size.
	 */
	Rectangle screen;
	
	/**
	 * target is the touch point in virtual screen units, targetVel its speed in screen fractions
	 * per second, and targetUI the same point re-expressed in the rotated text layer each frame.
	 */
	Vector2 target;
	Vector2 targetPrev;
	Vector2 targetVel;
	Vector2 targetUI;
	/**
	 * useTarget stays true while the tracked pointer is down; useTargetStart is true only for the
	 * first render pass after touchDown.
	 */
	boolean useTarget;
	boolean useTargetStart;
	long inputNanoTime;
	
	float screenRealWidth;
	float screenRealHeight;
	
	private boolean enableDebugMenu		= false;
	
	/**
	 * Starts true, so with the debug menu enabled the menu is shown first and the game starts only
	 * from DebugMenuListener.StartGameFlow.
	 */
	private boolean debugMenuActive	= true;
	/**
	 * wantScreenshot asks for this frame to be recorded; wantedScreenshot holds a request that
	 * arrived while all five slots were taken, and render retries it every frame.
	 */
	private boolean wantScreenshot;
	private boolean wantedScreenshot;

	/**
	 * The original up and direction vectors, so each frame rotates these rather than the previous
	 * frame's already rotated result.
	 */
	Vector3 camUpSrc;
	Vector3 camDirSrc;
	PerspectiveCamera camera3D;
	
	ModelBatch models;
	Environment environment;
	Model model;
	ModelInstance modelInstance1;
	ModelInstance modelInstance2;
	ModelInstance modelInstance3;
	
	/**
	 * Each processor draws through the shared ShapeRenderer, so it must run between shapes.begin
	 * and shapes.end; only ContourShapeProcessor keeps state between calls.
	 */
	CameraFeatures.CircleShapeProcessor drawFaceProcessor = new FaceShapeProcessor();
	CameraFeatures.CircleShapeProcessor drawEyeProcessor = new EyeShapeProcessor();
	CameraFeatures.BoxShapeProcessor drawObjectProcessor = new ObjectShapeProcessor();
	CameraFeatures.BoxShapeProcessor drawMagicStickAreaProcessor = new MagicStickAreaShapeProcessor();
	CameraFeatures.BoxShapeProcessor drawStarAreaProcessor = new StarAreaShapeProcessor();
	CameraFeatures.LineShapeProcessor drawMagicStickProcessor = new MagicStickLineProcessor();
	CameraFeatures.CircleShapeProcessor drawMagicStickStarProcessor = new MagicStickStarShapeProcessor();
	CameraFeatures.ShapeProcessor drawKeyPointProcessor = new KeyPointShapeProcessor();
	CameraFeatures.ShapeProcessor drawContourProcessor = new ContourShapeProcessor();
	
	StarEffectProcessor starEffectProcessor = new StarEffectProcessor();
	
	GameContext gameContext;
	MenuManager.MenuListener menuListener = new DebugMenuListener();
	GameManager gameManager;
	private MenuManager debugMenu = new MenuManager();
	
	ParticleManager.ParticleListener particleListener = new ParticleRenderListener();
	ParticleManager particleManager;
	private Vector3 particleGravity;
	private Vector3 particleGenPos;
	private Vector3 particleGenVel;
	private Matrix4 particleTransform;

	HeadphoneManager headphoneManager;
	
	
	/**
	 * Wires collaborators and sets up game, particle and menu state before libGDX calls create.
	 * With enableDebug true and debugMenuActive starting true, the game manager is not started
	 * here but waits for the menu.
	 */
	public AR(	DeviceCameraControl deviceCameraControl,
				HeadphoneManager headphoneManager,
				GameManager gameManager,
				Screenshot ss,
				boolean enableDebug )
	{
		if ( enableDebug == true )
			this.enableDebugMenu = true;
		
		this.deviceCameraControl = deviceCameraControl;
		this.headphoneManager = headphoneManager;
		// Routes plug and unplug events to onHeadsetPlugged and onHeadsetUnplugged.
		this.headphoneManager.setListener( this );
		this.screenshot = ss;
		

		// init game context
		gameContext = new GameContext();
		// Copied once; the game context does not follow later changes of drawTextsDebug.
		gameContext.debugEnabled = drawTextsDebug;
		gameContext.deviceCameraControl = deviceCameraControl;
		// init game manager
		if ( enableGameLogic == true )
		{
			this.gameManager = gameManager;
			GameData.initGame( gameManager );
			if ( !enableDebugMenu || !this.debugMenuActive )
			{
				this.gameManager.start(gameContext);
			}
		}
		
		// init particle manager if enabled
		if ( particleEnable )
		{
			// render rewrites particleGravity's components every frame before
			// particleManager.update.
			particleGravity = new Vector3();
			particleGenPos = new Vector3();
			particleGenVel = new Vector3();
			
			particleTransform = new Matrix4();
			particleManager = new ParticleManager();
			
			particleManager.setGenRate( particleGenRate );
			particleManager.setGenRadius( particleGenRadius );
			particleManager.setParticleLifetime( particleLifetimeMin, particleLifetimeMax );
			particleManager.setParticleScale( particleScale );
			particleManager.setParticleVelScale( particleVelocityScale );
			particleManager.setParticleVelMax(particleVelocityMax);
			particleManager.setParticleDamping( particleDampingCoeff );
			particleManager.setGravity( particleGravity );

			particleManager.listener = particleListener;
		}
		
		// init debug menu
		if ( enableDebugMenu )
		{
			// Routes menu actions such as starting a flow or toggling options to
			// DebugMenuListener.
			debugMenu.listener = menuListener;
			debugMenu.Init();
		}
	}

	
	@Override	
	public void onHeadsetPlugged()
	{
		Gdx.app.log( "Audio", "headset plugged" );
	}

	@Override	
	public void onHeadsetUnplugged()
	{
		Gdx.app.log( "Audio", "headset unplugged" );
	}

	@Override
	public void create() {			
		// prepareCamera only prepares the camera; the preview is started later in render, on the
		// first frame where isReady reports true.
		cameraViewStarted = false;
		deviceCameraControl.prepareCamera(true);
		
		gameContext.soundManager = new SoundManager();
		gameContext.animationManager = new AnimationManager();
		
		screenRealWidth = Gdx.graphics.getWidth();
		screenRealHeight = Gdx.graphics.getHeight();
		
		// All 2D drawing and touch mapping use this 800x480 space whatever the real display size;
		// the orthographic camera stretches it over the viewport.
		screen = new Rectangle( 0, 0, 800, 480 );
		
		// Uses the real pixel size for the aspect ratio, and sits 10 units along +Z looking at the
		// origin, with clipping from 1 to 300.
		camera3D = new PerspectiveCamera(60, screenRealWidth, screenRealHeight);
		camera3D.position.set(0.0f,0.0f,10.0f);
		camera3D.lookAt(0,0,0);
		camera3D.near = 1.0f;
		camera3D.far = 300.0f;
		camera3D.update();
		camUpSrc = new Vector3( camera3D.up );
		camDirSrc = new Vector3( camera3D.direction );

		camera = new OrthographicCamera();
		camera.setToOrtho( false, screen.width, screen.height );
		sprites = new SpriteBatch();
		shapes = new ShapeRenderer();
		models = new ModelBatch();
		spritesUI = new SpriteBatch();
		
		// frame buffers are created in resize()
		framebuffer = new FrameBuffer[5];
		// Per slot, the screen rotation at the moment that slot was recorded, so Screenshot can
		// orient each saved frame.
		frameRotation = new ScreenRotation[5];
		for ( int i = 0; i < framebuffer.length; i++ )
			framebuffer[i] = null;
		// -1 marks an empty screenshot queue.
		curScreenshotIdx = -1;
		lastScreenshotIdx = -1;
		fbBatch = new SpriteBatch();
		
		gameContext.screen = screen;
		gameContext.sprites = sprites;
		
		if ( drawTexts )
		{
			font = new BitmapFont();
			font.setColor( Color.WHITE );
			// Doubling the scale also doubles the bounds from getMultiLineBounds that drawText
			// uses for anchoring.
			font.setScale( 2f );
			transformUI = new Matrix4();
			transformUI.idt();
		}
		
		ModelBuilder modelBuilder = new ModelBuilder();
		// One green cube of side 5 is shared by three instances, at the origin, 10 along X and 10
		// along Y; they are drawn only when draw3dModels is set.
		model = modelBuilder.createBox( 5.f, 5.f, 5.f,
										new Material( ColorAttribute.createDiffuse(Color.GREEN) ),
										Usage.Position | Usage.Normal );
		modelInstance1 = new ModelInstance( model );
		modelInstance1.transform.setTranslation( 0.0f, 0.0f, 0.0f );
		modelInstance2 = new ModelInstance( model );
		modelInstance2.transform.setTranslation( 10.0f, 0.0f, 0.0f );
		modelInstance3 = new ModelInstance( model );
		modelInstance3.transform.setTranslation( 0.0f, 10.0f, 0.0f );
		
		environment = new Environment();
		environment.set( new ColorAttribute( ColorAttribute.AmbientLight, 0.4f, 0.4f, 0.4f, 1.f ) );
		environment.add( new DirectionalLight().set( 0.8f, 0.8f, 0.8f, -1.f, -0.8f, -0.2f ) );
		
		textureWelcome = new Texture(Gdx.files.internal("sprites/welcome.png"));
		// Half the virtual screen, 400x240; render scales this by 0.05 to a 20x12 quad in 3D world
		// units.
		textureWidth = screen.width * 0.5f;
		textureHeight = screen.height * 0.5f;
		
		inputNanoTime = System.nanoTime();
		useTarget = false;
		useTargetStart = false;
		target = new Vector2();
		targetPrev = new Vector2();
		targetVel = new Vector2();
		targetUI = new Vector2();
		// The handlers write target, useTarget and useTargetStart, which the next render pass
		// reads.
		Gdx.input.setInputProcessor( new TouchInputProcessor() );
		
		transformMatrix = new Matrix4();
		transformMatrix.idt();
	}

	/**
	 * The game manager runs before anything is drawn, so the points, lines, texts and inlay
	 * callback that render reads from gameCon come from this frame's update. useTargetStart is
	 * cleared at the very end so each touch start is seen by exactly one pass.
	 */
	@Override
	public void render() 
	{
		// init time
		float dt = Gdx.graphics.getDeltaTime();

		// get/set screen orientation
		transformUI.idt();
		// Start as the virtual size and are swapped below in portrait, so text placement uses the
		// dimensions of the rotated layer.
		float screenW = screen.width;
		float screenH = screen.height;
		targetUI.set( target );
		if ( cameraFeatures != null )
		{
			ScreenRotation rotScreen = cameraFeatures.getScreenRotation();
			if ( !rotScreen.isIdentity() )
			{
				// Rotates the text layer about the virtual screen centre by the negated screen
				// rotation. The closing translate uses the possibly swapped size, so in portrait
				// the layer is a 480-wide, 800-tall area: translate (400,240), rotate, translate
				// (-240,-400).
				transformUI.translate( 0.5f*screenW, 0.5f*screenH, 0.f );
				transformUI.rotate( Vector3.Z, -rotScreen.getValueDeg() );
				if ( rotScreen.isPortrait() )
				{
					// Re-expresses the touch point in the rotated layer. Example, portrait and not
					// upside down, target (200,100): swap gives (100,200), both scale factors are
					// 480/480 and 800/800, and y becomes 800-200, giving (100,600).
					float tmp = targetUI.y;
					targetUI.y = targetUI.x;
					targetUI.x = tmp;
					targetUI.x *= screenH;
					targetUI.x /= screen.height;
					targetUI.y *= screenW;
					targetUI.y /= screen.width;
					if ( !rotScreen.isUpsideDown() )
						targetUI.y = screenW - targetUI.y;
					
					tmp = screenW;
					screenW = screenH;
					screenH = tmp;
					
				}
				else
				{
					// Landscape upside down flips only y: with a height of 480, y 100 becomes 380.
					if ( rotScreen.isUpsideDown() )
						targetUI.y = screenH - targetUI.y; 
				}
				transformUI.translate( -0.5f*screenW, -0.5f*screenH, 0.f );
			}
		}

		// call audio manager
		headphoneManager.update();

		// update gameContext & call game manager
		boolean inDebugMenu = enableDebugMenu && debugMenuActive;
		GameContext gameCon = gameContext;
		// A screenshot request the game set during the previous update is carried into this
		// object's own flag at the start of the next frame.
		if ( gameCon.wantScreenshot )
			this.wantScreenshot = true;
		gameCon.reset();
		gameCon.deltaTime = dt;
		gameCon.cameraViewStarted = cameraViewStarted;
		gameCon.playerStartTouch = useTargetStart;
		gameCon.playerTouch = useTarget;
		// Assigns the target vector itself, not a copy, so the game reads whatever position touch
		// events last wrote.
		gameCon.playerTouchPos = target;
		// While the menu is shown, the game manager is not updated and the menu receives only the
		// touch-start event, in rotated UI coordinates.
		if ( inDebugMenu )
		{
			if ( useTargetStart )
				debugMenu.OnStartTouch( targetUI.x, targetUI.y, screenW, screenH );
		}
		else
		if ( enableGameLogic )
		{
			gameManager.update( gameCon );
		}
		
		// update particles
		if ( particleEnable )
		{
			// With orientation available, gravity (0,0,g) is expressed in the device frame through
			// the inverted orientation matrix, so its direction on screen follows the device's
			// tilt. Otherwise gravity points down the virtual screen's y axis.
			if ( particleOrientation
				&& ( cameraFeatures != null )
				&& ( cameraFeatures.isOrientationSupported() ) )
			{
				// orient particle gravity
				particleTransform.set( cameraFeatures.getOrientation() );
				particleTransform.inv();
				particleGravity.set( 0, 0, particleGravityConstant );
				particleGravity.mul( particleTransform );
			}
			else
			{
				// normal particle gravity
				particleGravity.set( 0, particleGravityConstant, 0 );
			}
			particleManager.update( dt );
			// Touch particles use the finger's velocity, in screen fractions per second, as
			// emission velocity.
			if ( particleGenOnTouch && useTarget && !inDebugMenu )
			{
				particleGenPos.set( target.x, target.y, 0.0f );
				particleGenVel.set( targetVel.x, targetVel.y, 0.0f );
				particleManager.generateParticles( particleGenPos, particleGenVel, dt );
			}
			// deltaTime must be set before ProcessStarAreas, because DoForEach reads it.
			// PostUpdate must come after, so effects matched this frame have their fade timer
			// reset before it is aged. Otherwise Reset destroys every live star particle group.
			if ( particleGenOnStar
				&& ( gameContext.enableParticlesOnStar || particleGenOnStarForce )
				&& ( cameraFeatures != null ) )
			{
				starEffectProcessor.deltaTime = dt;
				cameraFeatures.ProcessStarAreas( starEffectProcessor );
				starEffectProcessor.PostUpdate();
			}
			else
			{
				starEffectProcessor.Reset();
			}
		}
		
		// recording frame buffers
		if ( wantScreenshot || wantedScreenshot )
		{
			// When slot 4 is already used, the request is parked in wantedScreenshot until the
			// queue drains to -1. Otherwise the next slot is bound so everything drawn below lands
			// in it. Example: an empty queue sets both indices to 0, and a second request before
			// slot 0 is delivered uses slot 1 while cur stays 0.
			if ( lastScreenshotIdx >= framebuffer.length-1 )
			{
				wantScreenshot = false;
				wantedScreenshot = true;
			}
			else
			{
				wantedScreenshot = false;
				wantScreenshot = true;
				if ( lastScreenshotIdx < 0 )
					lastScreenshotIdx = 0;
				else
					lastScreenshotIdx++;
				if ( curScreenshotIdx < 0 )
					curScreenshotIdx = lastScreenshotIdx;
				framebuffer[lastScreenshotIdx].begin();
			}
		}
		
		// ensure full screen
		Gdx.gl20.glViewport( 0, 0, Gdx.graphics.getWidth(), Gdx.graphics.getHeight() );
		// Clears whichever target is bound, the screen or the frame buffer begun above.
		Gdx.gl20.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);
		
		// init camera
		if ( (!cameraViewStarted) && deviceCameraControl.isReady() )
		{
			// Runs once per preview start. pause clears cameraViewStarted, so after resume the
			// detectors are enabled again from the draw flags on the next ready frame.
			cameraFeatures = deviceCameraControl.getCameraFeatures();
			if ( cameraFeatures != null )
			{
				if ( drawFeatures )
					CameraFeatures.FeatureType.FEATURE_DETECTOR.enable();
				if ( drawContours )
					CameraFeatures.FeatureType.CONTOUR_DETECTION.enable();
				// Eye detection is enabled only when face detection is off, yet ProcessEyes is
				// still called later whenever drawEyes is set.
				if ( drawFaces )
					CameraFeatures.FeatureType.FACE_DETECTION.enable();
				else
				if ( drawEyes )
					CameraFeatures.FeatureType.EYE_DETECTION.enable();
				if ( drawObjects )
					CameraFeatures.FeatureType.OBJECT_DETECTION.enable();
				// Always enabled, because camera3D and particle gravity both read the orientation.
				CameraFeatures.FeatureType.ORIENTATION.enable();
				if (( drawMagicSticks )
					|| ( drawMagicStickAreas )
					|| ( drawMagicStickStars ) )
					CameraFeatures.FeatureType.MAGIC_STICK_DETECTION.enable();
				if ( drawStickOnlyAreas )
					CameraFeatures.FeatureType.STICK_ONLY_DETECTION.enable();
				if ( drawStarOnlyAreas )
					CameraFeatures.FeatureType.STAR_ONLY_DETECTION.enable();
				// StarEffectProcessor needs star areas even when they are not drawn.
				if ( particleGenOnStarForce )
					CameraFeatures.FeatureType.STAR_ONLY_DETECTION.enable();
			}
			deviceCameraControl.startPreview(true);
			cameraViewStarted = true;
		}
		
		// update camera
		camera.update();
		
		// update 3d camera orientation
		if ( ( cameraFeatures != null )
			&& ( cameraFeatures.isOrientationSupported() ) )
		{
			// Rebuilds from the saved originals each frame, so rotations do not compound.
			Matrix4 orientation = cameraFeatures.getOrientation();
			camera3D.up.set( camUpSrc );
			camera3D.direction.set( camDirSrc );
			camera3D.up.mul( orientation );
			camera3D.direction.mul( orientation );
			camera3D.update();
		}
		
		// render preview
		deviceCameraControl.renderPreview();
		
		if ( draw3dModels )
		{
			// render 3d models
			models.begin(camera3D);
			models.render( modelInstance1, environment );
			models.render( modelInstance2, environment );
			models.render( modelInstance3, environment );
			models.end();
		}

		// render sprites
		sprites.setProjectionMatrix(camera3D.combined);
		// The batch is begun only when something will be drawn.
		if ( draw3dModels || (gameCon.inlayCallback != null) )
		{
			sprites.begin();
			if ( draw3dModels )
			{
				transformMatrix.idt();
				transformMatrix.rotate( Vector3.X, 90 );
				transformMatrix.setTranslation(0, 20, 10);
				sprites.setTransformMatrix( transformMatrix );
				sprites.draw( textureWelcome,
							-textureWidth*0.5f*0.05f, -textureHeight*0.5f*0.05f,
							textureWidth*0.05f, textureHeight*0.05f );
			}

			// inlay callback
			if ( gameCon.inlayCallback != null )
			{
				gameCon.inlayCallback.render( sprites );
			}
				
			sprites.end();
		}

		
		// render shapes
		shapes.setProjectionMatrix( camera.combined );
		// One filled batch covers features, the touch target, game points and particles.
		// ParticleRenderListener draws through shapes, so particleManager.render must stay inside
		// this begin/end.
		shapes.begin( ShapeType.Filled );
		if ( cameraFeatures != null )
		{
			if ( drawFeatures )
				cameraFeatures.ProcessKeyPoints( drawKeyPointProcessor );
			if ( drawFaces )
			{
				shapes.setColor( 0, 0, 1, 1 );
				cameraFeatures.ProcessFaces( drawFaceProcessor );
			}
			if ( drawEyes )
			{
				shapes.setColor( 0, 1, 0, 1 );
				cameraFeatures.ProcessEyes( drawEyeProcessor );
			}
		}
		if ( useTarget && drawTouchTarget )
		{
			shapes.setColor( 1, 1, 1, 1 );
			shapes.circle( target.x, target.y, 32 );
		}

		// render game context
		if ( enableGameLogic )
		{
			// Point positions and radii are in virtual screen units.
			for ( GameContext.PointDef pt : gameCon.pointList )
			{
				shapes.setColor( 1, 1, 1, 1 );
				shapes.circle( pt.pos.x, pt.pos.y, pt.radius );
			}
		}
		
		// render particles
		if ( particleEnable )
		{
			shapes.setColor( 1, 1, 1, 1 );
			particleManager.render();
		}
		
		shapes.end();
		
		// render black background behind title / debug menu
		if ( ( ( enableGameLogic && gameCon.titleInfo.enabled )
				|| inDebugMenu ) )
		{
			shapes.begin( ShapeType.Filled );
			shapes.setColor( Color.BLACK );
			shapes.rect( 0, 0, screen.width, screen.height );
			shapes.end();
		}

		// render text
		if ( ( drawTexts && enableGameLogic )
			|| drawTextsDebug
			|| drawVerticalCheck
			|| drawHorizontalCheck
			|| inDebugMenu )
		{
			// The orthographic projection combined with transformUI places text in the rotated
			// layer. The colour is reset to white because the check texts and menu entries leave
			// it red or green from the previous frame.
			spritesUI.setProjectionMatrix(camera.combined);
			spritesUI.setTransformMatrix(transformUI);
			spritesUI.begin();
			font.setColor( Color.WHITE );
			if ( (enableGameLogic) && (gameCon.subtitle.length() > 0) )
			{
				// With screenH 480, TOP gives 441.6, BOTTOM 38.4 and CENTER 240; any other anchor
				// leaves 480. drawText then shifts y by the same anchor.
				float vpos = screenH;
				TextsDef.VAnchor vanchor = gameCon.subtitleVAnchor;
				if ( vanchor == TextsDef.VAnchor.TOP )
					vpos *= 0.92f;
				else
				if ( vanchor == TextsDef.VAnchor.BOTTOM )
					vpos *= 0.08f;
				else
				if ( vanchor == TextsDef.VAnchor.CENTER )
					vpos *= 0.5f;

				drawText(	gameCon.subtitle,
							0.5f*screenW, vpos,
							BitmapFont.HAlignment.CENTER,
							TextsDef.HAnchor.CENTER,
							gameCon.subtitleVAnchor );
			}
			if ( ( drawTextsDebug )
				&& ( enableGameLogic )
				&& ( gameCon.nodeDebugInfo.length() > 0 ) )
			{
				drawText(	gameCon.nodeDebugInfo,
						screenW*0.1f, screenH*0.9f,
						BitmapFont.HAlignment.LEFT,
						TextsDef.HAnchor.LEFT,
						TextsDef.VAnchor.TOP );
			}
			if ( (enableGameLogic) && (gameCon.titleInfo.enabled) && ( gameCon.titleInfo.text.length() > 0) )
			{
				drawText(	gameCon.titleInfo.text,
							0.5f*screenW, 0.5f*screenH,
							BitmapFont.HAlignment.CENTER,
							TextsDef.HAnchor.CENTER,
							TextsDef.VAnchor.CENTER );
			}
			if ( inDebugMenu )
			{
				// The menu lays out its entries with the rotated dimensions and draws them through
				// RenderMenuEntry.
				debugMenu.OnRenderTexts(screenW, screenH);
			}
			else
			{
				if ( drawHorizontalCheck )
				{
					String horizontalStr;
					if ( gameCon.checkScreenHorizontal() )
					{
						font.setColor( Color.GREEN );
						horizontalStr = "HORIZONTAL";
					}
					else
					{
						font.setColor( Color.RED );
						horizontalStr = "NOT HORIZONTAL";
					}
					drawText( horizontalStr, screenW*0.5f, screenH*0.55f,
							BitmapFont.HAlignment.CENTER,
							TextsDef.HAnchor.CENTER,
							TextsDef.VAnchor.CENTER );
				}
				if ( drawVerticalCheck )
				{
					String verticalStr;
					if ( gameCon.checkScreenVertical() )
					{
						font.setColor( Color.GREEN );
						verticalStr = "VERTICAL";
					}
					else
					{
						font.setColor( Color.RED );
						verticalStr = "NOT VERTICAL";
					}
					drawText( verticalStr, screenW*0.5f, screenH*0.45f,
							BitmapFont.HAlignment.CENTER,
							TextsDef.HAnchor.CENTER,
							TextsDef.VAnchor.CENTER );
				}
			}
			spritesUI.end();
		}
		
		// render shape lines
		shapes.begin( ShapeType.Line );
		// Sets a 5-pixel GL line width for the outline batch opened just above.
		Gdx.gl20.glLineWidth( 5 );
		if ( cameraFeatures != null )
		{
			if ( drawObjects )
			{
				shapes.setColor( 1, 1, 0, 1 );
				cameraFeatures.ProcessObjects( drawObjectProcessor );
			}
			if ( drawContours )
			{
				// A new frame's first point is not joined to the previous frame's last one.
				((ContourShapeProcessor) drawContourProcessor).lastPoint = null;
				cameraFeatures.ProcessContourPoints( drawContourProcessor );
			}
			if ( drawMagicSticks )
			{
				shapes.setColor( 0, 1, 1, 1 );
				cameraFeatures.ProcessMagicSticks( drawMagicStickProcessor );
			}
			if ( ( drawMagicStickAreas ) || ( drawStickOnlyAreas ) )
			{
				shapes.setColor( 1, 1, 0, 1 );
				cameraFeatures.ProcessMagicStickAreas( drawMagicStickAreaProcessor );
			}
			if ( drawMagicStickStars )
			{
				shapes.setColor( 1, 0, 1, 1 );
				cameraFeatures.ProcessMagicStickStars( drawMagicStickStarProcessor );
			}
			if ( drawStarOnlyAreas )
			{
				shapes.setColor( 1, 0, 0, 1 );
				cameraFeatures.ProcessStarAreas( drawStarAreaProcessor );
			}
		}

		// render game context
		if ( enableGameLogic )
		{
			// Game lines are in virtual screen units, like the points.
			for ( GameContext.LineDef line : gameCon.lineList )
			{
				shapes.setColor( 1, 1, 1, 1 );
				shapes.line( line.posStart.x, line.posStart.y, line.posEnd.x, line.posEnd.y );
			}
		}
		
		shapes.end();

		// basic screenshot processing
		if ( wantScreenshot )
		{
			// The frame buffer is ended and its texture drawn back to the real screen, so the
			// recorded frame is still shown. It is flipped vertically because frame buffer
			// textures are stored bottom-up.
			framebuffer[lastScreenshotIdx].end(); 
			  Texture texture = framebuffer[lastScreenshotIdx].getColorBufferTexture(); 
			  TextureRegion textureRegion = new TextureRegion( texture );
			  textureRegion.flip( false, true );
			  Gdx.gl20.glViewport( 0, 0, (int)screenRealWidth, (int)screenRealHeight );

			  Gdx.gl20.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);
			  fbBatch.begin(); 
			  fbBatch.draw(textureRegion, 0, 0, texture.getWidth(), texture.getHeight() );
			  fbBatch.end();
			  frameRotation[lastScreenshotIdx] = ( cameraFeatures == null ) ? ScreenRotation.ROT_0 : cameraFeatures.getScreenRotation();
			  // Only the slot at the head of the queue starts a capture at once; later slots wait
			  // for the drain step below.
			  if ( curScreenshotIdx == lastScreenshotIdx )
			  {
				  screenshot.TakeScreenshot( Gdx.graphics.getWidth(), Gdx.graphics.getHeight(), frameRotation[curScreenshotIdx] );
			  }

			wantScreenshot = false;
		}
		// While Screenshot is busy, it is fed the current slot every frame. Once it is ready, the
		// queue either advances or empties. Example with slots 0 to 2 recorded: cur moves 0, 1, 2,
		// and then both indices return to -1.
		if ( curScreenshotIdx >= 0 )
		{
			if ( !screenshot.IsReady() )
				screenshot.Update( framebuffer[curScreenshotIdx] );
			else
			{
				if ( curScreenshotIdx >= lastScreenshotIdx )
				{
					curScreenshotIdx = -1;
					lastScreenshotIdx = -1;
				}
				else
				{
					curScreenshotIdx++;
					screenshot.TakeScreenshot( (int)screenRealWidth, (int)screenRealHeight, frameRotation[curScreenshotIdx] );
				}
			}
		}
		
		// reset events
		useTargetStart = false;
	}

	/**
	 * Turns an anchor point into the top-left origin that drawMultiLine expects, where y is the
	 * top of the text. Example: text 60 wide and 20 tall, centred at (400,240), is drawn from
	 * (370,250). It must run between spritesUI.begin and spritesUI.end.
	 */
	private void drawText(	String text,
							float x, float y,
							BitmapFont.HAlignment align,
							TextsDef.HAnchor hanchor,
							TextsDef.VAnchor vanchor )
	{
		BitmapFont.TextBounds tb = font.getMultiLineBounds( text );
		if ( hanchor == TextsDef.HAnchor.CENTER )
			x -= 0.5f*tb.width;
		else
		if ( hanchor == TextsDef.HAnchor.RIGHT )
			x -= tb.width;
		if ( vanchor == TextsDef.VAnchor.BOTTOM )
			y += tb.height;
		else
		if ( vanchor == TextsDef.VAnchor.CENTER )
			y += 0.5f*tb.height;
		font.drawMultiLine(	spritesUI, text, x, y, tb.width, align );
	}
	
	/**
	 * Follows one pointer at a time. Touches from other fingers return false and change nothing
	 * until the tracked one lifts.
	 */
	class TouchInputProcessor extends InputAdapter
	{
		int curPointer;
		
		TouchInputProcessor()
		{
			curPointer = -1;
		}
		
		@Override
		public boolean touchDown( int screenX, int screenY, int pointer, int button )
		{
			boolean ret = true;
			if ( useTarget )
				ret = false;
			else
			{
				useTarget = true;
				useTargetStart = true;
				// Each accepted touch start can switch the camera, play the knock sound or request
				// a screenshot, according to the flags.
				if ( touchChangeCamMode && cameraViewStarted )
					deviceCameraControl.switchCameraMode(true);
				if ( gameContext.knockEnabled || touchTestSound )
					gameContext.soundManager.play( "knock" );
				// Screenshots from touch are taken only after the menu has been left and while
				// Screenshot reports ready.
				if ( touchTakeScreenshot
						&& !debugMenuActive
						&& screenshot.IsReady() )
				{
					wantScreenshot = true;
				}
				updateTargetPos( screenX, screenY );
				// Resetting velocity, previous position and timestamp makes the first drag measure
				// from the touch-down point.
				targetVel.set( 0.f, 0.f );
				targetPrev.set( target );
				inputNanoTime = System.nanoTime();
				curPointer = pointer;
			}
			return ret;
		}

		@Override
		public boolean touchDragged( int screenX, int screenY, int pointer )
		{
			boolean ret;
			if ( pointer != curPointer )
				ret = false;
			else
			{
				updateTargetPos( screenX, screenY );
				updateTargetVel();
				ret = true;
			}
			return ret;
		}

		@Override
		public boolean touchUp( int screenX, int screenY, int pointer, int button )
		{
			boolean ret = false;
			if ( pointer == curPointer )
			{
				useTarget = false;
				curPointer = -1;
				ret = true;
			}
			return ret;
		}

		/**
		 * Maps real pixels, with y pointing down, to the virtual screen, with y pointing up.
		 * Example on a 1920x1080 display: touch (960,270) gives x 800*960/1920 = 400 and y
		 * (1080-270)*480/1080 = 360.
		 */
		private void updateTargetPos( int screenX, int screenY )
		{
			target.x = ( (int)screen.width * screenX ) / screenRealWidth;
			target.x += screen.x;
			target.y = ( (screenRealHeight-screenY) * (int)screen.height ) / screenRealHeight;
			target.y += screen.y;
		}

		/**
		 * Velocity is in screen fractions per second. The time base is the interval since the
		 * previous drag event, or since touchDown for the first one. For example, 40 units in x over 0.02 s on a width of 800 gives 2.5.
		 */
		private void updateTargetVel()
		{
			long curTime = System.nanoTime();
			float dt = ( curTime - inputNanoTime ) * 1e-9f;
			inputNanoTime = curTime;
			targetVel.set( target );
			targetVel.sub( targetPrev );
			targetVel.scl( 1/(dt*screen.width), 1/(dt*screen.height) );
			// Moving targetPrev forward makes the next drag measure only its own step.
			targetPrev.set( target );
		}
	}

	/**
	 * Releases GL objects, the camera and audio services, and particles.
	 */
	@Override
	public void dispose()
	{
		if ( models != null )
		{
			models.dispose();
			models = null;
		}
		if ( model != null )
		{
			model.dispose();
			model = null;
		}
		if ( cameraFeatures != null )
		{
			cameraFeatures.release();
			cameraFeatures = null;
		}
		sprites.dispose();
		fbBatch.dispose();
		spritesUI.dispose();
		
		shapes.dispose();
		for ( int i = 0; i < framebuffer.length; i++ )
			framebuffer[i].dispose();
		if ( font != null )
		{
			font.dispose();
			font = null;
		}
		if ( textureWelcome != null )
		{
			textureWelcome.dispose();
			textureWelcome = null;
		}
		
		if ( deviceCameraControl != null )
			deviceCameraControl.release();
		
		headphoneManager.release();
		gameContext.soundManager.release();
		gameContext.animationManager.release();

		if ( particleManager != null )
		{
			// Reset destroys groups through particleManager, so it has to run before the manager
			// is released and set to null.
			starEffectProcessor.Reset();
			particleManager.release();
			particleManager = null;
		}
	}

	/**
	 * The frame buffers are sized to the real display, so the recorded texture drawn back at (0,0)
	 * fills the viewport set to screenRealWidth x screenRealHeight.
	 */
	@Override
	public void resize(int width, int height)
	{
		Gdx.app.log( "AR", "resize(" + width + ", " + height + ")" );
		screenRealWidth = width;
		screenRealHeight = height;
		
		for ( int i = 0; i < framebuffer.length; i++ )
		{
			if ( framebuffer[i] != null )
				framebuffer[i].dispose();
			framebuffer[i] = new FrameBuffer( Pixmap.Format.RGBA8888, width, height, false );
		}
	}

	/**
	 * Clearing cameraViewStarted makes render fetch features and restart the preview once the
	 * camera is ready again after resume.
	 */
	@Override
	public void pause()
	{
		deviceCameraControl.stopPreview(true);
		cameraViewStarted = false;
		CameraFeatures.FeatureType.ORIENTATION.pause();
	}

	@Override
	public void resume()
	{
		// Matches create: the camera is only prepared here and is started by render.
		deviceCameraControl.prepareCamera(true);
		CameraFeatures.FeatureType.ORIENTATION.resume();
	}

	/**
	 * Maps a normalized circle, with y pointing down, into virtual units, using the size times
	 * half the sum of both sides as the radius. Example: x 0.5, y 0.25, size 0.1 gives centre
	 * (400,360) and radius 64.
	 */
	class FaceShapeProcessor
				implements CameraFeatures.CircleShapeProcessor
	{
		@Override
		public boolean DoForEach( CameraFeatures.CircleShape shape )
		{
			shapes.circle(	shape.x * screen.width,
							(1.0f-shape.y) * screen.height,
							0.5f*shape.size*(screen.width+screen.height) );
			return true;
		}
	}
	
	/**
	 * Same mapping as faces; the colour is set by render before the call.
	 */
	class EyeShapeProcessor
				implements CameraFeatures.CircleShapeProcessor
	{
		@Override
		public boolean DoForEach( CameraFeatures.CircleShape shape )
		{
			shapes.circle(	shape.x * screen.width,
							(1.0f-shape.y) * screen.height,
							0.5f*shape.size*(screen.width+screen.height) );
			return true;
		}
	}
	
	/**
	 * Draws the box as a rectLine of thickness equal to the box height, centred on the box centre
	 * and spanning the box width. Example: x 0.5, y 0.5, width 0.2, height 0.1 runs from 320 to
	 * 480 at y 240 with thickness 48.
	 */
	class ObjectShapeProcessor
				implements CameraFeatures.BoxShapeProcessor
	{
		@Override
		public boolean DoForEach( CameraFeatures.BoxShape shape )
		{
			float x = shape.x * screen.width;
			float y = (1.0f-shape.y) * screen.height;
			float width = 0.5f*shape.width*screen.width;
			float height = shape.height*screen.height;
			shapes.rectLine(	x-width, y,
								x+width, y,
								height );
			return true;
		}
	}
	
	/**
	 * Same box mapping as ObjectShapeProcessor, used for stick and stick-only areas.
	 */
	class MagicStickAreaShapeProcessor
				implements CameraFeatures.BoxShapeProcessor
	{
		@Override
		public boolean DoForEach( CameraFeatures.BoxShape shape )
		{
			float x = shape.x * screen.width;
			float y = (1.0f-shape.y) * screen.height;
			float width = 0.5f*shape.width*screen.width;
			float height = shape.height*screen.height;
			shapes.rectLine(	x-width, y,
					x+width, y,
					height );
			return true;
		}
	}
	
	/**
	 * Same box mapping as ObjectShapeProcessor, used for star-only areas.
	 */
	class StarAreaShapeProcessor
				implements CameraFeatures.BoxShapeProcessor
	{
		@Override
		public boolean DoForEach( CameraFeatures.BoxShape shape )
		{
			float x = shape.x * screen.width;
			float y = (1.0f-shape.y) * screen.height;
			float width = 0.5f*shape.width*screen.width;
			float height = shape.height*screen.height;
			shapes.rectLine(	x-width, y,
								x+width, y,
								height );
			return true;
		}
	}
	
	/**
	 * Draws the stick as a 5-unit-thick segment, plus a 20-unit circle set 20 units beyond one
	 * end. The end is chosen by comparing y values, with the test reversed in portrait.
	 */
	class MagicStickLineProcessor
				implements CameraFeatures.LineShapeProcessor
	{
		@Override
		public boolean DoForEach( CameraFeatures.LineShape shape )
		{
			shapes.rectLine(	shape.x*screen.width,
								(1.0f-shape.y)*screen.height,
								shape.x1*screen.width,
								(1.0f-shape.y1)*screen.height,
								5.0f );

			// A unit direction from the first end to the second, with y negated to match the
			// flipped screen axis.
			float dx = shape.x1-shape.x;
			float dy = shape.y-shape.y1;
			float d = (float)Math.sqrt(dx*dx+dy*dy);
			dx /= d;
			dy /= d;
			boolean isBottom = false;
			ScreenRotation screenRot = cameraFeatures.getScreenRotation();
			if ( screenRot.isPortrait() )
				isBottom = shape.y1 > shape.y;
			else
				isBottom = shape.y > shape.y1;

			if ( isBottom )
			{
				shapes.circle(	screen.width*shape.x1+20*dx,
								(1.0f-shape.y1)*screen.height+20*dy,
								20 );
			}
			else
			{
				// Example: a landscape stick from x 0.2 to 0.6 at y 0.5 has dx 1, dy 0, and
				// isBottom false, so the circle is at (160-20, 240) = (140,240).
				shapes.circle(	screen.width*shape.x-20*dx,
								(1.0f-shape.y)*screen.height-20*dy,
								20 );
			}

			return true;
		}
	}

	/**
	 * Same circle mapping as faces, used for stick stars.
	 */
	class MagicStickStarShapeProcessor
				implements CameraFeatures.CircleShapeProcessor
	{
		@Override
		public boolean DoForEach( CameraFeatures.CircleShape shape )
		{
			shapes.circle(	shape.x * screen.width,
							(1.0f-shape.y) * screen.height,
							0.5f*shape.size*(screen.width+screen.height) );
			return true;
		}
	}
	
	/**
	 * Key points are fixed 3-unit dots at their mapped positions.
	 */
	class KeyPointShapeProcessor
				implements CameraFeatures.ShapeProcessor
	{
		@Override
		public boolean DoForEach( CameraFeatures.Shape shape )
		{
			shapes.circle( shape.x * screen.width,
							(1.0f-shape.y) * screen.height,
							3 );
			return true;
		}
	}

	/**
	 * Joins consecutive points with the same id into polylines, and keeps one random colour per id
	 * across frames. A colour is appended only when colorList.size() <= id, so with ids 0, 1, 2
	 * first seen in that order, colour i belongs to id i.
	 */
	class ContourShapeProcessor
				implements CameraFeatures.ShapeProcessor
	{
		CameraFeatures.Shape lastPoint = null;
		ArrayList<Color> colorList;
		
		ContourShapeProcessor()
		{
			colorList = new ArrayList<Color>();
		}

		@Override
		public boolean DoForEach( CameraFeatures.Shape pt )
		{
			// The first point of each run draws nothing; it only becomes lastPoint for the next
			// point.
			if ( ( lastPoint != null )
				&& ( lastPoint.id == pt.id ) )
			{
				Color color = colorList.get(pt.id);
				shapes.line(	lastPoint.x * screen.width,
								(1.0f-lastPoint.y) * screen.height,
								pt.x * screen.width,
								(1.0f-pt.y) * screen.height,
								color, color );
			}
			else
			if ( colorList.size() <= pt.id )
			{
				colorList.add( new Color( MathUtils.random(), MathUtils.random(), MathUtils.random(), 1 ) );
			}
			lastPoint = pt;
			return true;
		}
	}
	
	/**
	 * Tracks star areas from frame to frame, each live effect owning one particle group. Per
	 * frame, render sets deltaTime, DoForEach runs once per area to match or create an effect, and
	 * PostUpdate ages every effect and emits particles. Reset tears everything down.
	 */
	private class StarEffectProcessor
				implements CameraFeatures.BoxShapeProcessor
	{
		public float deltaTime;
		/**
		 * Seconds an effect survives with no matching area. At 60 frames per second, an unmatched
		 * effect dies after about 30 frames.
		 */
		public float fadeOffDelay;
		
		private ArrayList<StarEffect> starEffects;
		/**
		 * Lowest index of a dead effect available for reuse, or -1 when there is none.
		 */
		private int firstFreeStarEffect;
		private Vector2 newPos;
		
		public StarEffectProcessor()
		{
			deltaTime = 0.f;
			fadeOffDelay = 0.5f;
			starEffects = new ArrayList<StarEffect>();
			firstFreeStarEffect = -1;
			newPos = new Vector2();
		}
		
		@Override
		public boolean DoForEach( CameraFeatures.BoxShape shape )
		{
			// compute shape position and size
			newPos.set( screen.width*shape.x, (1.0f-shape.y)*screen.height );
			// Example: width 0.1 and height 0.2 give min(80, 96) = 80.
			float radius = Math.min( screen.width*shape.width, screen.height*shape.height );

			StarEffect effect = null;

			// find closest star effect
			float closestDist2 = 1e38f;
			// Matches the closest effect that is living, not yet claimed this frame, and within
			// twice particleGenRadius (100 units with the default). The processed flag stops two
			// areas from claiming the same effect.
			for ( StarEffect e : starEffects )
			{
				if ( !e.living )
					continue;
				if ( e.processed )
					continue;
				float dist2 = newPos.dst2( e.pos );
				float dist = particleGenRadius * 2;
				if ( ( dist2 < dist*dist )
					&& ( dist2 < closestDist2 ) )
				{
					effect = e;
					closestDist2 = dist2;
				}
			}
			
			// create a new effect
			if ( effect == null )
			{
				// Reuses the lowest free slot, then scans forward for the next dead one. No
				// earlier slot can be free, because PostUpdate keeps firstFreeStarEffect at the
				// lowest dead index.
				if ( firstFreeStarEffect > -1 )
				{
					effect = starEffects.get( firstFreeStarEffect );
					int i = firstFreeStarEffect + 1;
					
					// find next free effect
					firstFreeStarEffect = -1;
					for ( ; i < starEffects.size(); i++ )
					{
						if ( !starEffects.get(i).living )
						{
							firstFreeStarEffect = i;
							break;
						}
					}
				}
				else
				{
					effect = new StarEffect();
					starEffects.add( effect );
				}
				// Each new or reused effect gets a fresh particle group and starts at rest.
				effect.groupId = particleManager.createParticleGroup();
				effect.living = true;
				effect.velocityTimer = 0.f;
				effect.vel.set( 0.f, 0.f );
			}
			else
			// update existing effect
			{
				// velocityTimer keeps growing across frames without fresh star areas, so a fresh
				// update divides the displacement by the whole time since the last one. Example:
				// 40 units in x over 0.1 s with width 800 gives 0.5 screen fractions per second.
				effect.velocityTimer += deltaTime;
				boolean areStarAreasUpdated = cameraFeatures.AreStarAreasUpdated();
				if ( areStarAreasUpdated )
				{
					// update velocity
					effect.vel.set( newPos );
					effect.vel.sub( effect.pos );
					effect.vel.scl(	1.0f / (screen.width * effect.velocityTimer),
									1.0f / (screen.height * effect.velocityTimer) );
					effect.velocityTimer = 0.f;
				}
			}

			// update effect settings
			effect.pos.set( newPos );
			effect.radius = radius;
			// Resetting the fade timer keeps a matched effect alive through this frame's
			// PostUpdate.
			effect.fadeOffTimer = 0.f;
			effect.processed = true;
			
			return true;
		}
		
		/**
		 * Clears processed for the next frame. An effect whose fade timer reaches fadeOffDelay is
		 * killed, its group destroyed and its index offered for reuse; otherwise it emits
		 * particles at its position with its velocity into its own group.
		 */
		public void PostUpdate()
		{
			for ( int i = 0; i < starEffects.size(); i++ )
			{
				StarEffect effect = starEffects.get(i);
				if ( effect.living )
				{
					// check timer
					effect.processed = false;
					effect.fadeOffTimer += deltaTime;
					if ( effect.fadeOffTimer >= fadeOffDelay )
					{
						effect.living = false;
						particleManager.destroyParticleGroup( effect.groupId );
						if ( ( -1 == firstFreeStarEffect )
								|| ( i < firstFreeStarEffect ) )
							firstFreeStarEffect = i;
					}
					else
					{
						particleGenPos.set( effect.pos.x, effect.pos.y, 0.f );
						particleGenVel.set( effect.vel.x, effect.vel.y, 0.f );
						particleManager.generateParticles( particleGenPos, particleGenVel, deltaTime, effect.groupId );
					}
				}
			}
		}
		
		/**
		 * Groups of dead effects were already destroyed in PostUpdate, so only living ones are
		 * destroyed here before the list is emptied.
		 */
		public void Reset()
		{
			for ( StarEffect effect : starEffects )
			{
				if ( effect.living )
					particleManager.destroyParticleGroup( effect.groupId );
			}
			starEffects.clear();
			firstFreeStarEffect = -1;
		}
		
		/**
		 * One tracked star: pos in virtual units, vel in screen fractions per second, and groupId
		 * from ParticleManager.
		 */
		private class StarEffect
		{
			public int groupId;
			public float radius;
			public Vector2 pos;
			public Vector2 vel;
			public float fadeOffTimer;
			public float velocityTimer;
			public boolean living;
			public boolean processed;
			
			public StarEffect()
			{
				groupId = 0;
				radius = 0.f;
				pos = new Vector2();
				vel = new Vector2();
				fadeOffTimer = 0.f;
				velocityTimer = 0.f;
				living = true;
				processed = false;
			}
		}
	}

	/**
	 * Connects menu actions to the static flags, the camera and the game manager.
	 */
	class DebugMenuListener
				implements MenuManager.MenuListener
	{
		@Override
		public void StartGameFlow( MenuManager.GamePhase phase )
		{
			// Leaving the menu hides it for good. The idle phases turn off game logic so only the
			// preview runs. Named phases start a flow, and any other phase starts with an empty
			// flow name and the front camera.
			debugMenuActive = false;
			String flowName = "";
			boolean useFrontCamera = true;
			if ( phase ==  MenuManager.GamePhase.IDLE_FRONT_CAM )
			{
				enableGameLogic = false;
			}
			else
				if ( phase == MenuManager.GamePhase.IDLE_BACK_CAM )
			{
				useFrontCamera = false;
				enableGameLogic = false;
			}
			else
			if ( phase == MenuManager.GamePhase.I_INTRO )
				flowName = "intro1";
			else
			if ( phase == MenuManager.GamePhase.II_MAGIC_STICK )
			{
				flowName = "stick1";
				useFrontCamera = false;
			}
			else
			if ( phase == MenuManager.GamePhase.III_ADVANCED_MAGIC )
			{
				flowName = "board1";
				useFrontCamera = false;
			}
			else
			if ( phase == MenuManager.GamePhase.IV_INCANTATION )
			{
				flowName = "portal1";
				useFrontCamera = false;
			}
			// reset camera mode
			if ( cameraViewStarted )
			{
				if ( useFrontCamera )
					deviceCameraControl.forceCameraModeFront(true);
				else
					deviceCameraControl.forceCameraModeBack(true);
			}
			// start game flow
			if ( enableGameLogic )
			{
				gameManager.start( gameContext, flowName );
			}
		}

		/**
		 * The detector is toggled only once the preview is running and features exist, while the
		 * draw flags change in every case. Face detection also switches eye drawing, and magic
		 * stick detection switches three draw flags.
		 */
		@Override
		public void SetCameraFeatureEnabled( CameraFeatures.FeatureType featureType, boolean active )
		{
			if ( cameraViewStarted )
			{
				// Also refreshes the shared cameraFeatures field that render uses.
				cameraFeatures = deviceCameraControl.getCameraFeatures();
				if ( cameraFeatures != null )
				{
					if ( active )
						featureType.enable();
					else
						featureType.disable();
				}
			}
			// update debug flags
			if ( featureType == CameraFeatures.FeatureType.CONTOUR_DETECTION )
				drawContours = active;
			else
			if ( featureType == CameraFeatures.FeatureType.FACE_DETECTION )
			{
				drawFaces = active;
				drawEyes = active;
			}
			else
			if ( featureType == CameraFeatures.FeatureType.EYE_DETECTION )
				drawEyes = active;
			else
			if ( featureType == CameraFeatures.FeatureType.OBJECT_DETECTION )
				drawObjects = active;
			else
			if ( featureType == CameraFeatures.FeatureType.MAGIC_STICK_DETECTION )
			{
				drawMagicSticks = active;
				drawMagicStickAreas = active;
				drawMagicStickStars = active;
			}
			else
			if ( featureType == CameraFeatures.FeatureType.STICK_ONLY_DETECTION )
				drawStickOnlyAreas = active;
			else
			if ( featureType == CameraFeatures.FeatureType.STAR_ONLY_DETECTION )
				drawStarOnlyAreas = active;
		}

		/**
		 * Reports false until the preview has started and the camera is ready with features
		 * available.
		 */
		@Override
		public boolean IsCameraFeatureEnabled( CameraFeatures.FeatureType featureType )
		{
			if ( cameraViewStarted && deviceCameraControl.isReady() )
			{
				cameraFeatures = deviceCameraControl.getCameraFeatures();
				if ( cameraFeatures != null )
				{
					return( featureType.isEnabled() );
				}
			}
			return false;
		}

		@Override
		public void SetDebugOptionEnabled( MenuManager.DebugOption debugOption, boolean active )
		{
			// update debug flags
			if ( debugOption == MenuManager.DebugOption.TOUCH_SWITCH_CAM )
			{
				touchChangeCamMode = active;
			}
			else
			if ( debugOption == MenuManager.DebugOption.TOUCH_TEST_SOUND )
			{
				touchTestSound = active;
			}
			else
			if ( debugOption == MenuManager.DebugOption.TOUCH_SCREENSHOT )
			{
				touchTakeScreenshot = active;
			}
			else
			if ( debugOption == MenuManager.DebugOption.TOUCH_PARTICLES )
			{
				particleGenOnTouch = active;
			}
			else
			if ( debugOption == MenuManager.DebugOption.ENABLE_PARTICLES_ORIENTATION )
			{
				particleOrientation = active;
			}
			else
			if ( debugOption == MenuManager.DebugOption.ENABLE_PARTICLES_ON_STAR )
			{
				particleGenOnStar = active;
			}
			else
			if ( debugOption == MenuManager.DebugOption.FORCE_PARTICLES_ON_STAR )
			{
				// Detection is toggled here directly because render enables detectors only when a
				// preview starts.
				particleGenOnStarForce = active;
				if ( particleGenOnStarForce )
					CameraFeatures.FeatureType.STAR_ONLY_DETECTION.enable();
				else
					CameraFeatures.FeatureType.STAR_ONLY_DETECTION.disable();
			}
			else
			if ( debugOption == MenuManager.DebugOption.INCRUSTATION_3D )
			{
				draw3dModels = active;
			}
			else
			if ( debugOption == MenuManager.DebugOption.STEADY_HORIZONTAL_CHECK )
				drawHorizontalCheck = active;
			else
			if ( debugOption == MenuManager.DebugOption.STEADY_VERTICAL_CHECK )
				drawVerticalCheck = active;
		}

		/**
		 * Mirrors SetDebugOptionEnabled; any option not listed reads as false.
		 */
		@Override
		public boolean IsDebugOptionEnabled( MenuManager.DebugOption debugOption )
		{
			// read debug flags
			if ( debugOption == MenuManager.DebugOption.TOUCH_SWITCH_CAM )
				return touchChangeCamMode;
			else
			if ( debugOption == MenuManager.DebugOption.TOUCH_TEST_SOUND )
				return touchTestSound;
			else
			if ( debugOption == MenuManager.DebugOption.TOUCH_SCREENSHOT )
				return touchTakeScreenshot;
			else
			if ( debugOption == MenuManager.DebugOption.TOUCH_PARTICLES )
				return particleGenOnTouch;
			else
			if ( debugOption == MenuManager.DebugOption.ENABLE_PARTICLES_ORIENTATION )
				return particleOrientation;
			else
			if ( debugOption == MenuManager.DebugOption.ENABLE_PARTICLES_ON_STAR )
				return particleGenOnStar;
			else
			if ( debugOption == MenuManager.DebugOption.FORCE_PARTICLES_ON_STAR )
				return particleGenOnStarForce;
			else
			if ( debugOption == MenuManager.DebugOption.INCRUSTATION_3D )
				return draw3dModels;
			else
			if ( debugOption == MenuManager.DebugOption.STEADY_HORIZONTAL_CHECK )
				return drawHorizontalCheck;
			else
			if ( debugOption == MenuManager.DebugOption.STEADY_VERTICAL_CHECK )
				return drawVerticalCheck;
			return false;
		}

		/**
		 * Draws through drawText into spritesUI, so it works only while render has that batch
		 * begun; the active entry is red.
		 */
		@Override
		public void RenderMenuEntry( float posx, float posy,
										float width, float height,
										String text,
										boolean active )
		{
			if ( active )
				font.setColor( Color.RED );
			else
				font.setColor( Color.WHITE );
			drawText( 	text,
						posx, posy,
						BitmapFont.HAlignment.CENTER,
						TextsDef.HAnchor.CENTER,
						TextsDef.VAnchor.CENTER );
		}
	}
	
	/**
	 * Runs inside render's filled shape batch. The radius grows with depth: scale 2 at z 10 with
	 * coefficient 0.2 gives 4.
	 */
	class ParticleRenderListener
				implements ParticleManager.ParticleListener
	{
		@Override
		public void RenderParticle( Vector3 pos, float scale )
		{
			shapes.circle( pos.x, pos.y, scale + particleDepthCoeff * pos.z );
		}
	}
}
