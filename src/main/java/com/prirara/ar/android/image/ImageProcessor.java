package com.prirara.ar.android.image;

import java.util.ArrayList;

import org.opencv.core.Mat;

public class ImageProcessor {

	private ArrayList<ImageFunction> functionList = new ArrayList<ImageFunction>();
	
	private Mat tempImg = null;

	public ImageProcessor() {
	}

	public void addFunction(ImageFunction function) {
		functionList.add(function);
	}

	public void resetFunctions() {
		for (ImageFunction function : functionList) {
			// Each function's done runs before the list is cleared, so native kernels are
			// released.
			function.done();
		}

		functionList.clear();

		destroyTempImage();
	}

	/**
	 * An empty list copies the input. Otherwise functions run in list order, alternating between
	 * outputImage and a temp Mat.
	 */
	public void processImage(final Mat inputImage, Mat outputImage) {
		if (functionList.isEmpty()) {
			inputImage.copyTo(outputImage);
		} else {
			// update all image functions
			for (ImageFunction function : functionList) {
				function.update();
			}

			// apply first function
			functionList.get(0).processImage(inputImage, outputImage);

			// if needs other functions, apply them
			if (1 < functionList.size()) {
				// The temp Mat takes the first input's size and type and is kept until
				// resetFunctions.
				createTempImage(inputImage);

				Mat inImg = outputImage;
				Mat outImg = tempImg;
				// Tracks whether the newest result is in tempImg. For example, with two functions
				// the second writes into tempImg, so it gets copied back.
				boolean isOutputImageRef = false;

				// apply other functions
				for (int i = 1; i < functionList.size(); i++) {
					functionList.get(i).processImage(inImg, outImg);

					// change in/out
					Mat temp = inImg;
					inImg = outImg;
					outImg = temp;

					// rolling the reference
					isOutputImageRef = !isOutputImageRef;
				}

				// if the last result ended in the temp image, copy it to the output
				if (isOutputImageRef)
					tempImg.copyTo(outputImage);
			}
		}
	}

	private void createTempImage(Mat image) {
		if (tempImg == null) {
			tempImg = new Mat(image.size(), image.type());
		}
	}

	private void destroyTempImage() {
		if (tempImg != null) {
			tempImg.release();
			tempImg = null;
		}
	}

}
