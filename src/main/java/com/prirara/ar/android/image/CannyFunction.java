/*
 * Finds edges with OpenCV Canny, using paramThreshold as the low threshold and twice it as the
 * high one; the default 100 gives 100 and 200.
 */
package com.prirara.ar.android.image;

import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class CannyFunction extends ImageFunction {

	public int paramThreshold;

	public CannyFunction() {
		paramThreshold = 100;
	}

	public CannyFunction(int threshold) {
		paramThreshold = threshold;
	}

	@Override
	public void init() {
	}

	@Override
	public void done() {
	}

	@Override
	public void processImage(Mat inImg, Mat outImg) {
		Imgproc.Canny(inImg, outImg, paramThreshold, paramThreshold * 2);
	}

}
