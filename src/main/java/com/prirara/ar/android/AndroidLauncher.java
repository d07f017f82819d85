package com.prirara.ar.android;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.prirara.ar.AR;
import com.prirara.ar.android.game.AndroidGameManager;

import org.bytedeco.javacpp.Loader;
import org.bytedeco.opencv.opencv_java;

/**
 * The app's activity: libGDX runs AR over the camera's preview.
 */
public class AndroidLauncher extends AndroidApplication
{
	private static Context appContext;
	private AndroidDeviceCameraControl cameraControl;

	public static Context getAppContext()
	{
		return appContext;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		appContext = getApplicationContext();
		Loader.load(opencv_java.class);

		FrameLayout layout = new FrameLayout(this);
		cameraControl = new AndroidDeviceCameraControl(this, layout);
		AR ar = new AR(cameraControl,
				new AndroidHeadphoneManager(appContext),
				new AndroidGameManager(),
				new AndroidScreenshot(),
				BuildConfig.DEBUG);

		AndroidApplicationConfiguration config = new AndroidApplicationConfiguration();
		config.useAccelerometer = true;
		config.useCompass = true;
		layout.addView(initializeForView(ar, config));
		setContentView(layout);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// The camera's surface goes behind libGDX's view. The camera features are created here,
		// once libGDX's input knows its sensors (registered in onResume).
		cameraControl.prepareCamera(true);
	}
}
