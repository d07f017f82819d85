/*
 * Receives camera frames: onCameraFrame for analysis on the worker thread, and onModifyFrame
 * returning an image to show, or null to show nothing new.
 */
package com.prirara.ar.android;

import org.opencv.core.Mat;

public interface AndroidCameraListener
{
	public void onCameraFrame(AndroidCameraFrame frame);
	public Mat onModifyFrame(AndroidCameraFrame frame);
}
