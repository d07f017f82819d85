package com.prirara.ar.android;

import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

/**
 * One camera preview frame over an NV21 Mat of height * 1.5 rows: the Y plane is the gray image,
 * the RGBA image is converted on demand into a Mat the frame keeps.
 */
public class AndroidCameraFrame
{
	private Mat yuvFrame;
	private Mat grayFrame;
	private Mat rgbaFrame;

	public AndroidCameraFrame(Mat yuv, int width, int height)
	{
		yuvFrame = yuv;
		grayFrame = yuvFrame.submat(0, height, 0, width);
		rgbaFrame = new Mat();
	}

	public Mat gray()
	{
		return grayFrame;
	}

	public Mat rgba()
	{
		Imgproc.cvtColor(yuvFrame, rgbaFrame, Imgproc.COLOR_YUV2RGBA_NV21, 4);
		return rgbaFrame;
	}

	public void release()
	{
		grayFrame.release();
		rgbaFrame.release();
	}
}
