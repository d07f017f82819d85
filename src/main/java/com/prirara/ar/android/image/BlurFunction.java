/*
 * Blurs an OpenCV image with a box, Gaussian, median or bilateral filter chosen by paramBlurType,
 * with any other value falling back to a box blur, over a range of odd kernel sizes.
 */
package com.prirara.ar.android.image;

import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class BlurFunction extends ImageFunction {

	public final static int BLUR_TYPE_HOMOGENEOUS = 0;
	public final static int BLUR_TYPE_GAUSSIAN = 1;
	public final static int BLUR_TYPE_MEDIAN = 2;
	public final static int BLUR_TYPE_BILATERAL = 3;
	

	public int paramBlurType = BLUR_TYPE_HOMOGENEOUS;
	public int paramLevelMin;
	public int paramLevelMax;

	private Size blurSize = new Size();

	public BlurFunction() {
		paramLevelMin = 1;
		paramLevelMax = 5;
	}

	public BlurFunction(int level) {
		// Levels of zero or below are raised to 1.
		paramLevelMin = (level > 0) ? level : 1;
		paramLevelMax = paramLevelMin;
	}

	public BlurFunction(int fromLevel, int toLevel) {
		paramLevelMin = (fromLevel > 0) ? fromLevel : 1;
		// The maximum is never set below fromLevel.
		paramLevelMax = (toLevel > fromLevel) ? toLevel : fromLevel;
	}

	@Override
	public void init() {
	}

	@Override
	public void done() {
	}

	@Override
	public void processImage(Mat inImg, Mat outImg) {
		// Kernel sizes step by 2 from min to max, e.g. 1, 3, 5 by default. Each pass blurs inImg
		// into outImg with the chosen blur type.
		for(int currentLevel = paramLevelMin; currentLevel <= paramLevelMax; currentLevel += 2)
		{
			// Every pass reads inImg rather than the previous pass's result, so outImg ends up
			// holding only the last level's blur.
			blurSize.width = currentLevel;
			blurSize.height = currentLevel;
			
			switch(paramBlurType) {
				case BLUR_TYPE_GAUSSIAN:
					Imgproc.GaussianBlur(inImg, outImg, blurSize, 0);
					break;
				case BLUR_TYPE_MEDIAN:
					Imgproc.medianBlur(inImg, outImg, currentLevel);
					break;
				case BLUR_TYPE_BILATERAL:
					// Sigma values follow the level: level 5 gives a colour sigma of 10 and a
					// space sigma of 5/2 = 2 by integer division.
					Imgproc.bilateralFilter(inImg, outImg, currentLevel, currentLevel * 2, currentLevel / 2);
					break;
				default:
					Imgproc.blur(inImg, outImg, blurSize);
			}
		}
	}

}
