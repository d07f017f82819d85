/*
 * Stand-in for OpenCV 2.4's org.opencv.features2d.FeatureDetector, which OpenCV 4 no longer has:
 * the members the project calls, handing on to OpenCV 4's FastFeatureDetector.
 */
package org.opencv.features2d;

import org.opencv.core.Mat;
import org.opencv.core.MatOfKeyPoint;

public class FeatureDetector
{
	public static final int FAST = 1;

	private final Feature2D detector;

	private FeatureDetector(Feature2D detector)
	{
		this.detector = detector;
	}

	public static FeatureDetector create(int detectorType)
	{
		if(detectorType != FAST)
			throw new UnsupportedOperationException("only FAST is available");
		return new FeatureDetector(FastFeatureDetector.create());
	}

	public void detect(Mat image, MatOfKeyPoint keypoints)
	{
		detector.detect(image, keypoints);
	}

	/**
	 * Reads the detector's parameters from a YAML or XML file.
	 */
	public void read(String fileName)
	{
		detector.read(fileName);
	}
}
