package com.prirara.ar.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.badlogic.gdx.math.Rectangle;
import com.prirara.ar.AR;
import com.prirara.ar.CameraFeatures;
import com.prirara.ar.ScreenRotation;
import com.prirara.ar.android.game.AndroidGameManager;
import com.prirara.ar.game.GameManager;
import com.prirara.ar.game.GamePhase;
import com.prirara.ar.ui.MenuList;
import com.prirara.ar.ui.MenuManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLegacyBitmap;
import org.robolectric.shadows.ShadowLog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.Buffer;
import java.nio.ShortBuffer;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAndroidGraphics.class, instrumentedPackages = "com.badlogic.gdx.backends.android")
public class ARDebugPartsTest
{
	private static void set(Class<?> c, Object owner, String name, Object value) throws Exception
	{
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(owner, value);
	}

	/**
	 * Touches the centre of entry k of the current menu as AR.render does, in the 800x480 screen.
	 */
	private static void touch(MenuManager menu, int k)
	{
		MenuList list = (MenuList) AppFixture.field(menu, "currentMenu");
		Rectangle r = list.buttonList.get(k).rect;
		menu.OnStartTouch(r.x + r.width / 2 + 400 + list.menuPos.x, r.y + r.height / 2 + 240 + list.menuPos.y, 800, 480);
	}

	private static String flow(GameManager gm)
	{
		int idx = (Integer) AppFixture.field(gm, "currPhaseIdx");
		return idx < 0 ? "" : ((List<GamePhase>) AppFixture.field(gm, "phaseSequence")).get(idx).getName();
	}

	@Test
	public void theDebugMenuStartsFlowsTogglesFeaturesAndOptions() throws Exception
	{
		AppFixture app = AppFixture.start();
		app.openCamera(1280, 960);
		GameManager gm = new AndroidGameManager();
		AR ar = new AR(app.control, new AndroidHeadphoneManager(app.launcher), gm, new AndroidScreenshot(), true);
		MenuManager menu = (MenuManager) AppFixture.field(ar, "debugMenu");
		MenuManager.MenuListener listener = (MenuManager.MenuListener) AppFixture.field(ar, "menuListener");
		// render's first frame with the camera ready starts the preview and sets this.
		set(AR.class, ar, "cameraViewStarted", true);
		try
		{
			// Outside every entry: nothing.
			menu.OnStartTouch(10, 10, 800, 480);
			assertEquals("", flow(gm));
			assertTrue(app.control.isFrontCameraEnabled());

			// Debug options (entry 7): each touch flips the option, back (10) returns.
			touch(menu, 7);
			for(MenuManager.DebugOption option : MenuManager.DebugOption.values())
			{
				boolean was = listener.IsDebugOptionEnabled(option);
				touch(menu, option.ordinal());
				assertEquals(option.name(), !was, listener.IsDebugOptionEnabled(option));
				touch(menu, option.ordinal());
				assertEquals(option.name(), was, listener.IsDebugOptionEnabled(option));
			}
			touch(menu, 10);

			// Camera features (entry 6): face detection on, then off again.
			touch(menu, 6);
			touch(menu, CameraFeatures.FeatureType.FACE_DETECTION.ordinal());
			assertTrue(CameraFeatures.FeatureType.FACE_DETECTION.isEnabled());
			touch(menu, CameraFeatures.FeatureType.FACE_DETECTION.ordinal());
			assertFalse(CameraFeatures.FeatureType.FACE_DETECTION.isEnabled());
			touch(menu, 10);

			// The flows (entries 2..5) start and force the camera side.
			String[] flows = {"intro1", "stick1", "board1", "portal1"};
			for(int k = 2; k <= 5; k++)
			{
				touch(menu, k);
				app.workerWaits();
				assertEquals(flows[k - 2], flow(gm));
				assertEquals(k == 2, app.control.isFrontCameraEnabled());
			}
			// The idle entries (0, 1) switch the camera only.
			touch(menu, 0);
			app.workerWaits();
			assertTrue(app.control.isFrontCameraEnabled());
			touch(menu, 1);
			assertFalse(app.control.isFrontCameraEnabled());
			assertEquals("portal1", flow(gm));
		}
		finally
		{
			// The idle entries turned AR's static game logic off.
			set(AR.class, null, "enableGameLogic", true);
			app.workerWaits();
			app.control.stopPreview(true);
		}
	}

	@Test
	public void aHeadsetPlugReachesARAtTheNextUpdate() throws Exception
	{
		AppFixture app = AppFixture.start();
		Context context = app.launcher.getApplicationContext();
		AndroidHeadphoneManager headphones = new AndroidHeadphoneManager(context);
		new AR(app.control, headphones, new AndroidGameManager(), new AndroidScreenshot(), true);

		context.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(headphones.haveHeadset());
		assertTrue(ShadowLog.getLogsForTag("Audio").isEmpty());
		headphones.update();
		headphones.update();
		context.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(headphones.haveHeadset());
		headphones.update();

		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Audio");
		assertEquals(2, logs.size());
		assertEquals("headset plugged", logs.get(0).msg);
		assertEquals("headset unplugged", logs.get(1).msg);
	}

	/**
	 * Waits, bounded, until the buffer is ready to be read (readPending) or the file is written.
	 */
	private static void await(AndroidScreenshot shot, boolean readPending) throws InterruptedException
	{
		for(int wait = 0; ; wait++)
		{
			synchronized(shot.screenshotSync)
			{
				if(readPending ? shot.rowsLeftToRead > 0 : !shot.isRunning)
					return;
			}
			if(wait > 5000)
				throw new AssertionError("the screenshot thread did not finish");
			Thread.sleep(1);
		}
	}

	/**
	 * A 32x16 capture whose GL rows (bottom first) are red below and blue above, filled as
	 * Update's slices of glReadPixels would; returns the JPEG written.
	 */
	private static BufferedImage capture(AndroidScreenshot shot, ScreenRotation rotation, File expected) throws Exception
	{
		shot.TakeScreenshot(32, 16, rotation);
		await(shot, true);
		// A second screenshot while one runs is refused.
		assertFalse(shot.IsReady());
		shot.TakeScreenshot(8, 8, ScreenRotation.ROT_0);
		assertEquals(32, shot.width);
		byte[] red = {-1, 0, 0, -1}, blue = {0, 0, -1, -1};
		for(int i = 0; i < 32 * 16; i++)
			shot.buffer.position(i * 4).put(i < 32 * 8 ? red : blue);
		synchronized(shot.screenshotSync)
		{
			shot.rowsLeftToRead = 0;
		}
		shot.StartExporting();
		await(shot, false);
		return ImageIO.read(expected);
	}

	private static void assertColour(int rgb, BufferedImage image, int x, int y)
	{
		int pixel = image.getRGB(x, y);
		for(int shift = 0; shift < 24; shift += 8)
			assertEquals(rgb >> shift & 0xff, pixel >> shift & 0xff, 40);
	}

	/**
	 * Robolectric's legacy bitmaps copy only 4-byte pixels to and from buffers and keep no pixels
	 * through a matrix; the screenshot needs both for RGB_565 bitmaps. (Robolectric's native
	 * bitmaps lack Linux arm64.)
	 */
	@Implements(Bitmap.class)
	public static class ShadowRgb565Bitmap extends ShadowLegacyBitmap
	{
		@Implementation
		protected void copyPixelsToBuffer(Buffer dst)
		{
			int[] argb = new int[getWidth() * getHeight()];
			getPixels(argb, 0, getWidth(), 0, 0, getWidth(), getHeight());
			for(int c : argb)
				((ShortBuffer) dst).put((short) ((c >> 8 & 0xf800) | (c >> 5 & 0x7e0) | (c >> 3 & 0x1f)));
		}

		@Implementation
		protected void copyPixelsFromBuffer(Buffer src)
		{
			int[] argb = new int[getWidth() * getHeight()];
			for(int i = 0; i < argb.length; i++)
			{
				int p = ((ShortBuffer) src).get();
				argb[i] = 0xff000000 | (p & 0xf800) << 8 | (p & 0x7e0) << 5 | (p & 0x1f) << 3;
			}
			setPixels(argb, 0, getWidth(), 0, 0, getWidth(), getHeight());
		}

		@Implementation
		protected static Bitmap createBitmap(Bitmap src, int x, int y, int width, int height, Matrix matrix, boolean filter)
		{
			RectF bounds = new RectF(0, 0, width, height);
			matrix.mapRect(bounds);
			Bitmap dst = Bitmap.createBitmap(Math.round(bounds.width()), Math.round(bounds.height()), src.getConfig());
			float[] p = new float[2];
			for(int j = 0; j < height; j++)
				for(int i = 0; i < width; i++)
				{
					p[0] = i + 0.5f;
					p[1] = j + 0.5f;
					matrix.mapPoints(p);
					dst.setPixel((int) (p[0] - bounds.left), (int) (p[1] - bounds.top), src.getPixel(x + i, y + j));
				}
			return dst;
		}
	}

	@Test
	@Config(shadows = ShadowRgb565Bitmap.class)
	public void aScreenshotIsSavedAsNumberedJpegRotatedBack() throws Exception
	{
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Udjat");
		dir.mkdirs();
		new File(dir, "screenshot-000.jpg").createNewFile();
		new File(dir, "screenshot-002.jpg").createNewFile();
		AndroidScreenshot shot = new AndroidScreenshot();

		// Two files there: numbering tries 002, taken, then 003. Upright: blue on top.
		BufferedImage image = capture(shot, ScreenRotation.ROT_0, new File(dir, "screenshot-003.jpg"));
		assertEquals(32, image.getWidth());
		assertEquals(16, image.getHeight());
		assertColour(0x0000ff, image, 16, 2);
		assertColour(0xff0000, image, 16, 13);

		// The screen turned a quarter: the image is turned back, its top to the left.
		image = capture(shot, ScreenRotation.ROT_90, new File(dir, "screenshot-004.jpg"));
		assertEquals(16, image.getWidth());
		assertEquals(32, image.getHeight());
		assertColour(0x0000ff, image, 2, 16);
		assertColour(0xff0000, image, 13, 16);
	}
}
