package com.prirara.ar.android;

import android.hardware.Camera;
import android.view.SurfaceHolder;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.GdxNativesLoader;
import com.prirara.ar.AR;
import com.prirara.ar.game.GameContext;
import com.prirara.ar.game.GameManager;

import org.opencv.core.Mat;
import org.opencv.imgcodecs.Imgcodecs;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import java.lang.reflect.Field;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: starts the app as AndroidLauncherTest does (a back and a front camera, natives
 * loading off; the test class carries the GPU shadow), reaches AR's parts and feeds camera frames.
 */
public class AppFixture
{
	static
	{
		GdxNativesLoader.disableNativesLoading = true;
	}

	public AndroidLauncher launcher;
	public AR ar;
	public GameManager gameManager;
	public GameContext context;
	public AndroidDeviceCameraControl control;
	public AndroidCameraSurface surface;

	public static AppFixture start()
	{
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		ShadowCamera.addCameraInfo(0, back);
		ShadowCamera.addCameraInfo(1, front);

		AppFixture app = new AppFixture();
		app.launcher = Robolectric.buildActivity(AndroidLauncher.class).setup().get();
		app.ar = (AR) Gdx.app.getApplicationListener();
		app.gameManager = (GameManager) field(app.ar, "gameManager");
		app.context = (GameContext) field(app.ar, "gameContext");
		app.control = (AndroidDeviceCameraControl) field(app.ar, "deviceCameraControl");
		app.surface = (AndroidCameraSurface) field(app.control, "cameraSurface");
		return app;
	}

	public AndroidCameraFeatures features()
	{
		return (AndroidCameraFeatures) control.getCameraFeatures();
	}

	/**
	 * Runs Robolectric's surface callbacks: the camera opens and its preview size is chosen.
	 */
	public void openCamera(int width, int height)
	{
		ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) shadowOf(surface)).getFakeSurfaceHolder();
		for(SurfaceHolder.Callback callback : holder.getCallbacks())
			callback.surfaceCreated(holder);
		holder.emitSurfaceChanged(0, width, height);
	}

	/**
	 * Hands one preview frame to the surface as the camera does, then waits for its analysis: on
	 * the test's thread when no preview worker runs, else until the worker has taken the frame
	 * and waits for the next.
	 */
	public void feed(byte[] nv21) throws InterruptedException
	{
		Camera camera = (Camera) field(surface, "camera");
		if(field(surface, "postProcessThread") == null)
		{
			surface.onPreviewFrame(nv21, camera);
			features().onCameraFrame(surface.postCameraFrame[1 - (Integer) field(surface, "postChainIdx")]);
			return;
		}
		int index = (Integer) field(surface, "postChainIdx");
		surface.onPreviewFrame(nv21, camera);
		for(int wait = 1; (Integer) field(surface, "postChainIdx") == index; wait++)
		{
			if(wait > 5000)
				throw new AssertionError("the preview worker took no frame");
			Thread.sleep(1);
			// A frame handed on before the worker waited is taken at the next notify.
			if(wait % 100 == 0)
				synchronized(surface)
				{
					surface.notify();
				}
		}
		workerWaits();
	}

	/**
	 * Waits, bounded, until the preview worker waits for its next frame, as it does between two
	 * frames of a device: a stop notified before that is lost and its join never returns.
	 */
	public void workerWaits() throws InterruptedException
	{
		Thread worker = (Thread) field(surface, "postProcessThread");
		for(int wait = 0; worker != null && worker.getState() != Thread.State.WAITING; wait++)
		{
			if(wait > 5000)
				throw new AssertionError("the preview worker does not wait");
			Thread.sleep(1);
		}
	}

	/**
	 * An NV21 frame whose luminance is the given gray image, with neutral colour.
	 */
	public static byte[] nv21(Mat gray)
	{
		int size = gray.rows() * gray.cols();
		byte[] frame = new byte[size * 3 / 2];
		gray.get(0, 0, frame);
		for(int i = size; i < frame.length; i++)
			frame[i] = (byte) 128;
		return frame;
	}

	/**
	 * The test photo: a 150x150 grayscale crop around the face of NASA's astronaut picture.
	 */
	public static Mat face()
	{
		return Imgcodecs.imread(AppFixture.class.getResource("/face.png").getPath(), Imgcodecs.IMREAD_GRAYSCALE);
	}

	public static Object field(Object owner, String name)
	{
		try
		{
			for(Class<?> c = owner.getClass(); c != null; c = c.getSuperclass())
				for(Field f : c.getDeclaredFields())
					if(f.getName().equals(name))
					{
						f.setAccessible(true);
						return f.get(owner);
					}
		}
		catch(IllegalAccessException e)
		{
			throw new AssertionError(e);
		}
		throw new AssertionError("no field " + name);
	}
}
