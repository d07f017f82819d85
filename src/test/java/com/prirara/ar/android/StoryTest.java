package com.prirara.ar.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.SoundPool;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.prirara.ar.AnimationManager;
import com.prirara.ar.CameraFeatures.FeatureType;
import com.prirara.ar.SoundManager;
import com.prirara.ar.game.GameContext;
import com.prirara.ar.game.IncrustedAnimationNode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * GameData's story played with the app's real parts: each frame runs as AR.render runs the game,
 * with touches, accelerometer samples and camera frames made here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAndroidGraphics.class, instrumentedPackages = "com.badlogic.gdx.backends.android")
public class StoryTest
{
	static final float DT = 0.25f;
	/** Accelerometer values of a device held upright in landscape (ROT_0 for the app). */
	static final float[] UPRIGHT = {-9.81f, 0, 0};

	AppFixture app;
	GameContext context;
	ShadowSensorManager sensors;
	Sensor accelerometer;
	float[] gravity = UPRIGHT;
	byte[] preview;
	boolean viewStarted;
	boolean touchStart;
	boolean touch;
	Vector2 touchPos = new Vector2();
	/** Each subtitle shown, with the seconds its dialog ran (shown frames and the clearing one). */
	StringBuilder log = new StringBuilder();
	String shown = "";
	int shownFrames;

	@Before
	public void startApp()
	{
		// The device's sensors exist before the app starts, so libGDX and the features see them.
		sensors = shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
		accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		sensors.addSensor(accelerometer);
		sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
		app = AppFixture.start();
		context = app.context;
		// As AR.create does.
		context.soundManager = new SoundManager();
		context.screen = new Rectangle(0, 0, 800, 480);
	}

	@After
	public void stopPreview()
	{
		if(viewStarted)
			app.control.stopPreview(true);
	}

	/**
	 * One frame: the sensor sample and the camera frame arrive, then the game part of AR.render
	 * runs; the camera view starts as AR.render starts it, once the camera is ready.
	 */
	void frame() throws InterruptedException
	{
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
				.setValues(gravity.clone()).setTimestamp(System.nanoTime()).build(), accelerometer);
		if(viewStarted && preview != null)
			app.feed(preview);
		context.reset();
		context.deltaTime = DT;
		context.cameraViewStarted = viewStarted;
		context.playerStartTouch = touchStart;
		context.playerTouch = touch;
		context.playerTouchPos = touchPos;
		app.gameManager.update(context);
		if(!viewStarted && app.control.isReady())
		{
			FeatureType.ORIENTATION.enable();
			app.control.startPreview(true);
			viewStarted = true;
		}
		touchStart = false;
		// Between two frames of a device the preview worker is back waiting for the next frame
		// (a stop notified before it waits is lost: the join in stopPreview would never end).
		app.workerWaits();
		if(!context.subtitle.equals(shown))
		{
			if(!shown.isEmpty())
				log.append(shown).append(' ').append((shownFrames + 1) * DT).append('\n');
			shown = context.subtitle;
			shownFrames = 0;
		}
		if(!shown.isEmpty())
			shownFrames++;
	}

	/** Runs frames until done; returns the seconds it took. */
	float until(BooleanSupplier done, float maxSeconds) throws InterruptedException
	{
		float t = 0;
		for(; !done.getAsBoolean(); t += DT)
		{
			assertTrue("not within " + maxSeconds + " s; shown:\n" + log + shown, t < maxSeconds);
			frame();
		}
		return t;
	}

	float untilShown(String subtitle, float maxSeconds) throws InterruptedException
	{
		return until(() -> context.subtitle.equals(subtitle), maxSeconds);
	}

	void play(float seconds) throws InterruptedException
	{
		for(float t = 0; t < seconds; t += DT)
			frame();
	}

	void tap() throws InterruptedException
	{
		touchStart = touch = true;
		frame();
		touch = false;
		frame();
	}

	/** A touch that starts at from and is dragged in four frames over part of the way to to. */
	void stroke(Vector2 from, Vector2 to, float part) throws InterruptedException
	{
		touchStart = touch = true;
		touchPos.set(from);
		frame();
		for(int step = 1; step <= 4; step++)
		{
			touchPos.set(from).lerp(to, part * step / 4);
			frame();
		}
		touch = false;
		frame();
	}

	static byte[] blankFrame()
	{
		return AppFixture.nv21(Mat.zeros(480, 640, CvType.CV_8UC1));
	}

	int knocks()
	{
		SoundPool pool = (SoundPool) AppFixture.field(Gdx.audio, "soundPool");
		return ((List<?>) AppFixture.field(shadowOf(pool), "playedSounds")).size();
	}

	long keptLines()
	{
		return context.lineList.stream().filter(line -> line.id >= 0).count();
	}

	@Test
	public void intro1KnocksTwiceThenShootsSwitchesToTheBackCameraAndTalks() throws Exception
	{
		app.gameManager.start(context);
		// One knock, then a pause longer than 1.5 s: the wait starts over, a single knock is not enough.
		tap();
		play(1.5f);
		tap();
		assertFalse(context.wantScreenshot);
		assertEquals(2, knocks());
		tap();
		assertEquals(3, knocks());
		assertTrue(context.wantScreenshot);

		// The camera node waits for the camera view, then forces the back camera.
		play(3);
		assertTrue(app.control.isFrontCameraEnabled());
		assertEquals("", log.toString() + shown);
		app.openCamera(1280, 960);
		frame();
		frame();
		assertFalse(app.control.isFrontCameraEnabled());
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());

		play(40);
		assertEquals("*yawning* 2.0\nYes? 2.0\nWho are you? What do you want? 3.0\nHere we go again... 3.0\n"
				+ "WHO DARES WAKING ME UP? 3.0\nOh boy. 3.0\nCAN YOU HEAR ME? 3.0\nDO-YOU-UNDERSTAND? 3.0\n"
				+ "Knock again if you do. 3.0\n", log.toString());
	}

	@Test
	public void intro3FindsTwoEyesOrSwitchesCamerasAndLooksAgain() throws Exception
	{
		app.openCamera(1280, 960);
		preview = blankFrame();
		app.gameManager.start(context, "intro3");
		// Nothing seen: the eye detection times out after 5 s; the back camera is forced, then the
		// front one again.
		until(() -> FeatureType.EYE_DETECTION.isEnabled(), 4);
		assertEquals(5f, until(() -> !FeatureType.EYE_DETECTION.isEnabled(), 6), 0.01f);
		until(() -> !app.control.isFrontCameraEnabled(), 2);
		until(() -> app.control.isFrontCameraEnabled(), 4);
		untilShown("DON'T HIDE FROM ME!", 4);

		// Two faces side by side: the looped detection sees two eyes at once.
		Mat face = new Mat();
		Imgproc.resize(AppFixture.face(), face, new Size(240, 240));
		Mat twoFaces = Mat.zeros(480, 640, CvType.CV_8UC1);
		face.copyTo(twoFaces.submat(120, 360, 40, 280));
		face.copyTo(twoFaces.submat(120, 360, 360, 600));
		preview = AppFixture.nv21(twoFaces);
		untilShown("Ooooh! You're so cute!", 6);
		assertTrue(app.control.isFrontCameraEnabled());
	}

	@Test
	public void stickPhasesScoldOnceThenOtherwiseUntilAStarShows() throws Exception
	{
		app.openCamera(1280, 960);
		preview = blankFrame();
		app.gameManager.start(context, "stick1");
		until(() -> context.enableParticlesOnStar, 14);
		assertTrue(FeatureType.STAR_ONLY_DETECTION.isEnabled());
		frame();

		// No star: the first failure dialog, then the second failure route.
		tap();
		tap();
		untilShown("IS THIS YOUR MAGIC STICK?\nI CAN SEE NOTHING USEFUL.", 8);
		until(() -> context.subtitle.isEmpty() && log.indexOf("with a star on top.") > 0, 20);
		play(2);
		tap();
		tap();
		untilShown("THIS IS STILL\nNOT GOOD ENOUGH!", 8);
		play(15);
		tap();
		tap();

		// A bright star in the frame: the detection succeeds.
		Mat star = Mat.zeros(480, 640, CvType.CV_8UC1);
		Imgproc.circle(star, new Point(320, 240), 60, new Scalar(255), -1);
		preview = AppFixture.nv21(star);
		assertTrue(untilShown("*sarcastic laugh*", 4) < 3);
		assertEquals(1, log.toString().split("IS THIS YOUR MAGIC STICK").length - 1);
		assertEquals(1, log.toString().split("THIS IS STILL").length - 1);
	}

	@Test
	public void board2CheckSteadyWantsTheDeviceUprightAndStillFor5s() throws Exception
	{
		app.openCamera(1280, 960);
		app.gameManager.start(context, "board2");
		frame();
		// Upright for 2 s of the check, then tilted back: it fails at that frame.
		tap();
		tap();
		play(3);
		assertEquals("", log.toString() + shown);
		gravity = new float[] {-6.94f, 0, 6.94f};
		assertTrue(untilShown("WHAT IS THAT?", 1) < 1);

		// Turned 20 degrees about the screen's normal: not still, it fails too.
		gravity = UPRIGHT;
		play(15);
		tap();
		tap();
		play(3);
		gravity = new float[] {-9.22f, -3.36f, 0};
		assertTrue(untilShown("WHAT IS THAT?", 1) < 1);

		// Upright and still for 5 s: it succeeds.
		gravity = UPRIGHT;
		play(15);
		tap();
		tap();
		assertTrue(untilShown("THAT WILL DO.", 8) >= 6);
	}

	@Test
	public void portal1TheRectangleIsDrawnStrokeByStrokeOrStartedOver() throws Exception
	{
		app.openCamera(1280, 960);
		preview = blankFrame();
		app.gameManager.start(context, "portal1");
		// The fitted portal: half as wide as high, 60% of the 800x480 screen's height, centred.
		Vector2[] corners = {new Vector2(328, 96), new Vector2(328, 384), new Vector2(472, 384), new Vector2(472, 96)};
		until(() -> !context.pointList.isEmpty(), 20);
		assertTrue(context.pointList.get(0).pos.epsilonEquals(corners[0], 0.01f));
		assertTrue(context.pointList.get(1).pos.epsilonEquals(corners[1], 0.01f));

		// One stroke kept, the finger lifted halfway through the next: everything starts over.
		stroke(corners[0], corners[1], 1);
		assertEquals(1, keptLines());
		stroke(corners[1], corners[2], 0.5f);
		untilShown("What are you looking at?\nConcentrate!", 1);
		assertTrue(context.lineList.isEmpty());

		until(() -> !context.pointList.isEmpty(), 8);
		for(int i = 0; i < 4; i++)
			stroke(corners[i], corners[(i + 1) % 4], 1);
		untilShown("THE PATH!", 1);
		assertEquals(4, keptLines());
		for(int i = 0; i < 4; i++)
			assertTrue(context.lineList.get(i).posEnd.epsilonEquals(corners[(i + 1) % 4], 0.01f));
		untilShown("ABRACADABRA!", 8);
		assertTrue(context.lineList.isEmpty());
	}

	@Test
	public void portal2OpensThePortalAndEndsOnTheTitle() throws Exception
	{
		// AnimationManager loads the sprites as GL textures; here the devil animation's three
		// frames are regions without texture, in a manager whose constructor does not run.
		Object unsafe = field(Class.forName("sun.misc.Unsafe"), null, "theUnsafe");
		AnimationManager animations = (AnimationManager) unsafe.getClass().getMethod("allocateInstance", Class.class)
				.invoke(unsafe, AnimationManager.class);
		HashMap<String, Animation> anims = new HashMap<String, Animation>();
		anims.put("devil", new Animation(0.5f, new TextureRegion(), new TextureRegion(), new TextureRegion()));
		Field animsField = AnimationManager.class.getDeclaredField("anims");
		animsField.setAccessible(true);
		animsField.set(animations, anims);
		context.animationManager = animations;

		app.gameManager.start(context, "portal2");
		play(3.25f);
		// The animation draws each frame over the dialogs, at half speed: 1.5 s of frames in 3 s.
		assertTrue(context.inlayCallback instanceof IncrustedAnimationNode);
		assertEquals(3f, until(() -> context.inlayCallback == null, 4), 0.01f);
		untilShown("End of prototype", 10);
		assertTrue(context.titleInfo.enabled);
		assertEquals("Thus a breach was made\nwith the invisible world...\n\nUDJAT'S MIRROR OF\nCOMMENSURATION",
				context.titleInfo.text);
		// The story stays on its last title.
		play(10);
		assertFalse(app.gameManager.update(context));
		assertEquals("HERE YOU ARE! 3.0\nI hope you didn't miss me! 3.0\n", log.toString());
		assertEquals("End of prototype", shown);
		assertTrue(context.titleInfo.enabled);

		// A node of another animation plays that one.
		Animation stars = new Animation(0.25f, new TextureRegion(), new TextureRegion());
		anims.put("stars", stars);
		IncrustedAnimationNode node = new IncrustedAnimationNode(new Rectangle(), "stars");
		node.start(context);
		assertSame(stars, field(IncrustedAnimationNode.class, node, "animation"));
	}

	static Object field(Class<?> owner, Object object, String name) throws Exception
	{
		Field f = owner.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(object);
	}
}
