package com.prirara.ar.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import com.badlogic.gdx.Gdx;
import com.prirara.ar.CameraFeatures;
import com.prirara.ar.SoundManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAndroidGraphics.class, instrumentedPackages = "com.badlogic.gdx.backends.android")
public class AndroidLauncherTest
{
	@Test
	public void theAppStartsWithItsStoryCameraClassifiersAndSound() throws Exception
	{
		AppFixture app = AppFixture.start();
		assertSame(app.launcher, Gdx.app);

		// The story has begun: intro1 waits for two knocks.
		app.context.soundManager = new SoundManager();
		app.context.deltaTime = 0.1f;
		assertFalse(app.gameManager.update(app.context));
		app.context.playerStartTouch = true;
		app.gameManager.update(app.context);
		app.gameManager.update(app.context);
		// The two knocks done, the screenshot node asks for a screenshot.
		app.gameManager.update(app.context);
		assertTrue(app.context.wantScreenshot);
		// The knock sound is among the assets: playing it logs no error, an unknown one does.
		assertTrue(ShadowLog.getLogsForTag("SoundManager").isEmpty());
		app.context.soundManager.play("nothing");
		assertEquals(1, ShadowLog.getLogsForTag("SoundManager").size());

		// The camera's surface is in the layout, and its callbacks open the front camera.
		assertTrue(app.surface.getParent() instanceof ViewGroup);
		assertFalse(app.control.isReady());
		app.openCamera(1280, 960);
		assertTrue(app.control.isReady());
		assertTrue(app.control.isFrontCameraEnabled());
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());

		// The four classifiers load from the assets.
		AndroidCameraFeatures features = app.features();
		CameraFeatures.FeatureType.FACE_DETECTION.enable();
		CameraFeatures.FeatureType.STICK_ONLY_DETECTION.enable();
		CameraFeatures.FeatureType.STAR_ONLY_DETECTION.enable();
		assertNotNull(features.faceClassifier);
		assertNotNull(features.eyeClassifier);
		assertNotNull(features.magicStickClassifier);
		assertNotNull(features.starClassifier);
	}
}
