/*
 * Base for image filters: update runs init lazily before first use, and when forceUpdateParams is
 * set on an initialised function it calls done, then init again.
 */
package com.prirara.ar.android.image;

import org.opencv.core.Mat;

abstract public class ImageFunction {

	public boolean forceUpdateParams = false;

	private boolean initialized = false;

	void update() {
		if (forceUpdateParams && initialized) {
			done();
			initialized = false;
			forceUpdateParams = false;
		}

		if (!initialized) {
			init();
			initialized = true;
		}
	}

	abstract void init();

	abstract void done();

	abstract void processImage(Mat inImg, Mat outImg);
}
