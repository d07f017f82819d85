/*
 * Adapts DeviceCameraControl to one AndroidCameraSurface. Preview start, render, stop, release and
 * front/back switching pass straight to the surface. prepareCamera creates the
 * AndroidCameraFeatures once, registers it as the surface's listener, and adds the surface to the
 * layout on the UI thread. getCameraFeatures returns null until prepareCamera has run.
 */
package com.prirara.ar.android;

import android.app.Activity;
import android.view.ViewGroup;

import com.prirara.ar.CameraFeatures;
import com.prirara.ar.DeviceCameraControl;

/**
 * The camera behind DeviceCameraControl: one AndroidCameraSurface in the activity's layout, whose
 * frames one AndroidCameraFeatures analyses.
 */
public class AndroidDeviceCameraControl implements DeviceCameraControl
{
	private Activity activity;
	private ViewGroup layout;
	private AndroidCameraSurface cameraSurface;
	private AndroidCameraFeatures cameraFeatures;

	public AndroidDeviceCameraControl(Activity activity, ViewGroup layout)
	{
		this.activity = activity;
		this.layout = layout;
		cameraSurface = new AndroidCameraSurface(activity);
	}

	/**
	 * The features are created on the first call: their constructor needs libGDX's input.
	 */
	@Override
	public synchronized void prepareCamera(boolean keepContext)
	{
		// The method is synchronized, so two concurrent calls cannot both see null and create two
		// feature objects.
		if(cameraFeatures == null)
		{
			cameraFeatures = new AndroidCameraFeatures();
			cameraSurface.SetListener(cameraFeatures);
		}
		// View changes must run on the UI thread. The parent check stops the repeated calls made
		// on every resume from adding the surface twice, and index 0 puts it beneath the layout's
		// other children.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				if(cameraSurface.getParent() == null)
					layout.addView(cameraSurface, 0);
			}
		});
	}

	@Override
	public void startPreview(boolean keepContext)
	{
		cameraSurface.startPreview();
	}

	@Override
	public void renderPreview()
	{
		cameraSurface.render();
	}

	@Override
	public void stopPreview(boolean keepContext)
	{
		cameraSurface.stopPreview();
	}

	@Override
	public void release()
	{
		cameraSurface.release();
	}

	@Override
	public void switchCameraMode(boolean preferFront)
	{
		cameraSurface.SwitchCameraMode();
	}

	@Override
	public void forceCameraModeBack(boolean hideCameraButton)
	{
		cameraSurface.ForceCameraMode(false);
	}

	@Override
	public void forceCameraModeFront(boolean hideCameraButton)
	{
		cameraSurface.ForceCameraMode(true);
	}

	@Override
	public CameraFeatures getCameraFeatures()
	{
		return cameraFeatures;
	}

	@Override
	public boolean isFrontCameraEnabled()
	{
		return cameraSurface.IsFrontCameraEnabled();
	}

	@Override
	public boolean isReady()
	{
		return cameraSurface.isReady();
	}
}
