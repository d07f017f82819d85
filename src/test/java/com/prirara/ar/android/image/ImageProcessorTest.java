package com.prirara.ar.android.image;

import static org.junit.Assert.assertEquals;

import com.prirara.ar.android.ShadowAndroidGraphics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Run in the app tests' Robolectric sandbox, although it needs no Android: OpenCV's natives bind
 * to one class loader per JVM, so a plain test would leave the other OpenCV tests without them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAndroidGraphics.class, instrumentedPackages = "com.badlogic.gdx.backends.android")
public class ImageProcessorTest
{
	static
	{
		org.bytedeco.javacpp.Loader.load(org.bytedeco.opencv.opencv_java.class);
	}

	private static void assertSame(Mat expected, Mat actual)
	{
		Mat diff = new Mat();
		Core.absdiff(expected, actual, diff);
		assertEquals(expected.size(), actual.size());
		assertEquals(0, Core.countNonZero(diff));
	}

	@Test
	public void chainsGiveTheFunctionsAppliedInTurn()
	{
		// A dim scene: a gradient with a bright disc and a dark bar.
		Mat in = new Mat(120, 160, CvType.CV_8UC1);
		for(int x = 0; x < 160; x++)
			in.col(x).setTo(new Scalar(40 + x / 4));
		Imgproc.circle(in, new Point(60, 60), 30, new Scalar(120), -1);
		Imgproc.rectangle(in, new Point(100, 20), new Point(108, 100), new Scalar(10), -1);
		Mat out = new Mat(), expected = new Mat(), step = new Mat();

		ImageProcessor one = new ImageProcessor();
		one.addFunction(new HistEqualizationFunction());
		one.processImage(in, out);
		Imgproc.equalizeHist(in, expected);
		assertSame(expected, out);

		ImageProcessor two = new ImageProcessor();
		two.addFunction(new BlurFunction(3));
		two.addFunction(new CannyFunction(40));
		Imgproc.blur(in, step, new Size(3, 3));
		Imgproc.Canny(step, expected, 40, 80);
		for(int run = 0; run < 2; run++)
		{
			two.processImage(in, out);
			assertSame(expected, out);
		}

		ImageProcessor three = new ImageProcessor();
		three.addFunction(new ErosionFunction(1, Imgproc.MORPH_RECT));
		three.addFunction(new DilatationFunction(3, Imgproc.MORPH_ELLIPSE));
		three.addFunction(new HistEqualizationFunction());
		three.processImage(in, out);
		Imgproc.erode(in, step, Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(3, 3)));
		Imgproc.dilate(step, step, Imgproc.getStructuringElement(Imgproc.MORPH_ELLIPSE, new Size(7, 7)));
		Imgproc.equalizeHist(step, expected);
		assertSame(expected, out);

		// The blur type chosen is the one applied: a median drops a lone bright pixel, a Gaussian
		// keeps a quarter of it at its centre.
		Mat dot = Mat.zeros(9, 9, CvType.CV_8UC1);
		dot.put(4, 4, 255);
		BlurFunction blur = new BlurFunction(3);
		ImageProcessor four = new ImageProcessor();
		four.addFunction(blur);
		blur.paramBlurType = BlurFunction.BLUR_TYPE_MEDIAN;
		four.processImage(dot, out);
		assertEquals(0, Core.countNonZero(out));
		blur.paramBlurType = BlurFunction.BLUR_TYPE_GAUSSIAN;
		four.processImage(dot, out);
		assertEquals(64, out.get(4, 4)[0], 1);
	}
}
