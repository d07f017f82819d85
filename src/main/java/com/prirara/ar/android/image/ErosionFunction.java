/*
 * Erodes an image with a structuring element of shape paramType and side 2*paramLevel+1, e.g.
 * 11x11 for level 5. It is built in init and released in done.
 */
package com.prirara.ar.android.image;

import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class ErosionFunction extends ImageFunction {

	public float paramLevel;
	public int paramType;
	
	private Mat erosionElement = null;
	
	public ErosionFunction() {
		paramLevel = 5;
		paramType = Imgproc.MORPH_RECT;
	}
	
	public ErosionFunction(float level, int type) {
		paramLevel = level;
		paramType = type;
	}
	
	@Override
	public void init() {
		erosionElement = Imgproc.getStructuringElement(paramType,new Size(2*paramLevel+1,2*paramLevel+1));	
	}

	@Override
	public void done() {
		if (erosionElement != null) {
			erosionElement.release();
			erosionElement = null;
		}
	}

	@Override
	public void processImage(Mat inImg, Mat outImg) {
		Imgproc.erode(inImg, outImg, erosionElement);
	}

}
