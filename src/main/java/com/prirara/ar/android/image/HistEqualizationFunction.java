/*
 * Equalizes the image histogram with OpenCV; the class has no parameters or state, so init and
 * done do nothing.
 */
package com.prirara.ar.android.image;

import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class HistEqualizationFunction extends ImageFunction {

	public HistEqualizationFunction() {
	}

	@Override
	public void init() {
	}

	@Override
	public void done() {
	}

	@Override
	public void processImage(Mat inImg, Mat outImg) {
		Imgproc.equalizeHist(inImg, outImg);
	}

}
