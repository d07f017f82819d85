/*
 * Camera operations the shared code calls on the platform: preparing and releasing it, running and
 * drawing its preview, and choosing front or back.
 */
package com.prirara.ar;

public interface DeviceCameraControl
{
	void prepareCamera(boolean keepContext);
	
	void startPreview(boolean keepContext);
	void renderPreview();
	void stopPreview(boolean keepContext);
	
	void release();
	
	void switchCameraMode(boolean preferFront);
	void forceCameraModeBack(boolean hideCameraButton);
	void forceCameraModeFront(boolean hideCameraButton);
	
	CameraFeatures getCameraFeatures();
	
	boolean isFrontCameraEnabled();
	boolean isReady();
}
