package com.prirara.ar.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.ViewGroup;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.GdxNativesLoader;
import com.prirara.ar.AR;
import com.prirara.ar.CameraFeatures;
import com.prirara.ar.SoundManager;
import com.prirara.ar.game.GameContext;
import com.prirara.ar.game.GameManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSurfaceView;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAndroidGraphics.class, instrumentedPackages = "com.badlogic.gdx.backends.android")
public class AndroidLauncherTest
{
	static
	{
		GdxNativesLoader.disableNativesLoading = true;
	}

	static Object field(Object owner, String name) throws Exception
	{
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	@Test
	public void theAppStartsWithItsStoryCameraClassifiersAndSound() throws Exception
	{
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		ShadowCamera.addCameraInfo(0, back);
		ShadowCamera.addCameraInfo(1, front);

		AndroidLauncher launcher = Robolectric.buildActivity(AndroidLauncher.class).setup().get();
		assertSame(launcher, Gdx.app);
		AR ar = (AR) Gdx.app.getApplicationListener();

		// The story has begun: intro1 waits for two knocks.
		GameManager gameManager = (GameManager) field(ar, "gameManager");
		GameContext context = (GameContext) field(ar, "gameContext");
		context.soundManager = new SoundManager();
		context.deltaTime = 0.1f;
		assertFalse(gameManager.update(context));
		context.playerStartTouch = true;
		gameManager.update(context);
		gameManager.update(context);
		// The two knocks done, the screenshot node asks for a screenshot.
		gameManager.update(context);
		assertTrue(context.wantScreenshot);
		// The knock sound is among the assets: playing it logs no error, an unknown one does.
		assertTrue(ShadowLog.getLogsForTag("SoundManager").isEmpty());
		context.soundManager.play("nothing");
		assertEquals(1, ShadowLog.getLogsForTag("SoundManager").size());

		// The camera's surface is in the layout, and its callbacks open the front camera.
		AndroidDeviceCameraControl control = (AndroidDeviceCameraControl) field(ar, "deviceCameraControl");
		AndroidCameraSurface surface = (AndroidCameraSurface) field(control, "cameraSurface");
		assertTrue(surface.getParent() instanceof ViewGroup);
		assertFalse(control.isReady());
		ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) shadowOf(surface)).getFakeSurfaceHolder();
		for(SurfaceHolder.Callback callback : holder.getCallbacks())
			callback.surfaceCreated(holder);
		holder.emitSurfaceChanged(0, 1280, 960);
		assertTrue(control.isReady());
		assertTrue(control.isFrontCameraEnabled());
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());

		// The four classifiers load from the assets.
		AndroidCameraFeatures features = (AndroidCameraFeatures) control.getCameraFeatures();
		CameraFeatures.FeatureType.FACE_DETECTION.enable();
		CameraFeatures.FeatureType.STICK_ONLY_DETECTION.enable();
		CameraFeatures.FeatureType.STAR_ONLY_DETECTION.enable();
		CameraFeatures.FeatureType.OBJECT_DETECTION.enable();
		assertNotNull(features.faceClassifier);
		assertNotNull(features.eyeClassifier);
		assertNotNull(features.magicStickClassifier);
		assertNotNull(features.starClassifier);
		assertNotNull(features.objectClassifier);
	}
}
