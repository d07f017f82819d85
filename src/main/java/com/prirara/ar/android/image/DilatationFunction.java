/*
 * Dilates an image with a structuring element that init builds from paramLevel and paramType and
 * done releases. ImageFunction.update must run init before processImage uses the element.
 */
package com.prirara.ar.android.image;

import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class DilatationFunction extends ImageFunction {

	public float paramLevel = 5;
	public int paramType = Imgproc.MORPH_RECT;
	
	private Mat dilatationElement = null;
	
	public DilatationFunction() {
		paramLevel = 5;
		paramType = Imgproc.MORPH_RECT;
	}
	
	public DilatationFunction(float level, int type) {
		paramLevel = level;
		paramType = type;
	}
	
	@Override
	public void init() {
		// The element's side is 2*level+1, e.g. level 5 gives 11x11.
		dilatationElement  = Imgproc.getStructuringElement(paramType,new Size(2*paramLevel+1,2*paramLevel+1));
	}

	@Override
	public void done() {
		if (dilatationElement != null) {
			dilatationElement.release();
			dilatationElement = null;
		}
	}

	@Override
	public void processImage(Mat inImg, Mat outImg) {
		Imgproc.dilate(inImg, outImg, dilatationElement);
	}

}
