package com.prirara.ar.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.badlogic.gdx.math.Vector3;
import com.prirara.ar.CameraFeatures.BoxShape;
import com.prirara.ar.CameraFeatures.CircleShape;
import com.prirara.ar.CameraFeatures.FeatureType;
import com.prirara.ar.CameraFeatures.LineShape;
import com.prirara.ar.CameraFeatures.Shape;
import com.prirara.ar.ScreenRotation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import static org.robolectric.Shadows.shadowOf;

/**
 * The camera's surface and, as the app joins them, the detectors and orientation. The detectors
 * get 320x240 frames (a 640x480 surface) from the front camera, which mirrors them: x is 1 - x.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land", shadows = ShadowAndroidGraphics.class, instrumentedPackages = "com.badlogic.gdx.backends.android")
public class CameraTest
{
	private AppFixture app;
	private AndroidCameraFeatures features;

	private void start()
	{
		// A device whose natural orientation is landscape: frames are upright (ROT_0).
		shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_0);
		app = AppFixture.start();
		app.openCamera(640, 480);
		features = app.features();
	}

	private static Mat frame()
	{
		return Mat.zeros(240, 320, CvType.CV_8UC1);
	}

	private void feed(Mat gray) throws InterruptedException
	{
		app.feed(AppFixture.nv21(gray));
	}

	private static void star(Mat m, double cx, double cy, double r)
	{
		Point[] pts = new Point[10];
		for(int i = 0; i < 10; i++)
		{
			double a = Math.PI * i / 5 - Math.PI / 2, d = i % 2 == 0 ? r : r / 2;
			pts[i] = new Point(cx + d * Math.cos(a), cy + d * Math.sin(a));
		}
		List<MatOfPoint> poly = new ArrayList<MatOfPoint>();
		poly.add(new MatOfPoint(pts));
		Imgproc.fillPoly(m, poly, new Scalar(255));
	}

	private static void near(double expected, double actual)
	{
		assertEquals(expected, actual, 0.08);
	}

	/**
	 * The RGB565 pixel render() would upload: red, green, blue.
	 */
	private int[] pixel(int x, int y)
	{
		ByteBuffer rgb = (ByteBuffer) AppFixture.field(app.surface, "rgbBuffer");
		int v = rgb.getShort(2 * (y * 800 + x)) & 0xffff;
		return new int[] {v >> 11, (v >> 5) & 63, v & 31};
	}

	private void assertRedAt(int red, int black) throws Exception
	{
		// NV21: the left quarter red (Y 100, V 240), the rest black.
		byte[] frame = new byte[800 * 600 * 3 / 2];
		for(int i = 0; i < frame.length; i++)
			frame[i] = (byte) (i < 800 * 600 ? (i % 800 < 200 ? 100 : 0) : (i % 800 < 200 && i % 2 == 0 ? 240 : 128));
		app.feed(frame);
		int[] p = pixel(red, 300);
		assertTrue(p[0] == 31 && p[1] < 32 && p[2] < 16);
		assertArrayEquals(new int[] {0, 0, 0}, pixel(black, 300));
	}

	@Test
	public void previewPicksItsSizeShowsTheFrameAndSwitchesCamera() throws Exception
	{
		app = AppFixture.start();
		ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) shadowOf(app.surface)).getFakeSurfaceHolder();
		for(SurfaceHolder.Callback callback : holder.getCallbacks())
			callback.surfaceCreated(holder);
		Camera front = (Camera) AppFixture.field(app.surface, "camera");
		// Besides 320x240 and 640x480: too wide, too tall, the largest within 900x650, wider but lower.
		ShadowCamera.ShadowParameters sizes = shadowOf(front.getParameters());
		sizes.addSupportedPreviewSize(1280, 720);
		sizes.addSupportedPreviewSize(880, 660);
		sizes.addSupportedPreviewSize(800, 600);
		sizes.addSupportedPreviewSize(900, 500);
		holder.emitSurfaceChanged(0, 1800, 1300);
		assertEquals(800, front.getParameters().getPreviewSize().width);
		assertEquals(600, front.getParameters().getPreviewSize().height);

		// The front camera mirrors the frame.
		assertRedAt(799 - 100, 100);

		app.control.startPreview(true);
		app.workerWaits();
		app.control.switchCameraMode(true);
		assertTrue(shadowOf(front).isReleased());
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		Camera back = (Camera) AppFixture.field(app.surface, "camera");
		assertTrue(shadowOf(back).isPreviewing());
		assertEquals(800, back.getParameters().getPreviewSize().width);
		assertRedAt(100, 799 - 100);

		app.workerWaits();
		app.control.forceCameraModeFront(true);
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		Camera again = (Camera) AppFixture.field(app.surface, "camera");
		app.control.forceCameraModeFront(true);
		assertSame(again, AppFixture.field(app.surface, "camera"));
		assertTrue(shadowOf(again).isPreviewing());
		assertRedAt(799 - 100, 100);
		app.workerWaits();
		app.control.stopPreview(true);

		// Without a back camera, switching leaves the surface not ready; switching back opens
		// the front camera again.
		Camera.CameraInfo frontOnly = new Camera.CameraInfo();
		frontOnly.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		ShadowCamera.clearCameraInfo();
		ShadowCamera.addCameraInfo(0, frontOnly);
		app.control.switchCameraMode(true);
		assertFalse(app.control.isReady());
		holder.emitSurfaceChanged(0, 1800, 1300);
		app.control.switchCameraMode(true);
		assertTrue(app.control.isReady());
		app.workerWaits();
		app.control.stopPreview(true);
	}

	@Test
	public void aFrameThatComesDuringAnalysisGoesToTheOtherMat() throws Exception
	{
		start();
		Camera camera = (Camera) AppFixture.field(app.surface, "camera");
		byte[] black = AppFixture.nv21(frame());
		double[] seen = new double[2];
		app.surface.SetListener(new AndroidCameraListener() {
			@Override
			public Mat onModifyFrame(AndroidCameraFrame frame)
			{
				return null;
			}

			@Override
			public void onCameraFrame(AndroidCameraFrame frame)
			{
				seen[0] = Core.mean(frame.gray()).val[0];
				app.surface.onPreviewFrame(black, camera);
				seen[1] = Core.mean(frame.gray()).val[0];
			}
		});
		app.control.startPreview(true);
		app.workerWaits();
		Mat white = frame();
		white.setTo(new Scalar(255));
		feed(white);
		assertEquals(255, seen[0], 0.5);
		assertEquals(255, seen[1], 0.5);
		app.control.stopPreview(true);
	}

	@Test
	public void faceDetectionFindsTheFaceAndItsEyeAndTracksIt() throws Exception
	{
		start();
		FeatureType.FACE_DETECTION.enable();
		Mat m = frame();
		AppFixture.face().copyTo(m.submat(new Rect(10, 10, 150, 150)));
		float[] detected = null;
		for(int i = 0; i < 2; i++)
		{
			feed(m);
			// The second frame only tracks the face through its eye.
			assertEquals(10 - i, features.newFaceDetectionCount);
			assertEquals(1, features.GetFaceCount());
			// The one eye found stands for both eyes.
			assertEquals(2, features.GetEyeCount());
			List<CircleShape> faces = new ArrayList<CircleShape>();
			features.ProcessFaces(faces::add);
			List<CircleShape> eyes = new ArrayList<CircleShape>();
			features.ProcessEyes(eyes::add);
			CircleShape face = faces.get(0);
			// Mirrored: the face's centre (85, 85) is at x = 1 - 85/320.
			near(1 - 85 / 320.0, face.x);
			near(85 / 240.0, face.y);
			assertTrue(face.size > 0.1 && face.size < 0.3);
			for(CircleShape eye : eyes)
				assertTrue(Math.abs(eye.x - face.x) < face.size && Math.abs(eye.y - face.y) < face.size && eye.size < face.size);
			// Tracking keeps the detected face rect as grown by 15%, so the face stays where it was.
			if(i == 0)
				detected = new float[] {face.x, face.y};
			assertEquals(detected[0], face.x, 1e-6);
			assertEquals(detected[1], face.y, 1e-6);
		}

		// Eye detection on and off again leaves face detection its eye classifier and gray frame:
		// a tracking frame without the eye, then a full detection, find nothing.
		FeatureType.EYE_DETECTION.enable();
		FeatureType.EYE_DETECTION.disable();
		feed(frame());
		feed(frame());
		assertEquals(0, features.GetFaceCount());
		assertEquals(0, features.GetEyeCount());
	}

	@Test
	public void eyeDetectionFindsAnEyePerFace() throws Exception
	{
		start();
		FeatureType.EYE_DETECTION.enable();
		Mat m = frame();
		AppFixture.face().copyTo(m.submat(new Rect(10, 45, 150, 150)));
		AppFixture.face().copyTo(m.submat(new Rect(160, 45, 150, 150)));
		feed(m);
		assertEquals(2, features.GetEyeCount());
		feed(frame());
		assertEquals(0, features.GetEyeCount());
		// Face detection on and off again leaves eye detection its classifier.
		FeatureType.FACE_DETECTION.enable();
		FeatureType.FACE_DETECTION.disable();
		feed(m);
		assertEquals(2, features.GetEyeCount());
	}

	@Test
	public void starAndObjectDetectionFindTheStar() throws Exception
	{
		start();
		FeatureType.STAR_ONLY_DETECTION.enable();
		FeatureType.OBJECT_DETECTION.enable();
		Mat m = frame();
		star(m, 240, 80, 30);
		feed(m);
		assertTrue(features.AreStarAreasUpdated());
		List<BoxShape> boxes = new ArrayList<BoxShape>();
		features.ProcessStarAreas(boxes::add);
		assertFalse(features.AreStarAreasUpdated());
		features.ProcessObjects(boxes::add);
		assertEquals(2, boxes.size());
		for(BoxShape b : boxes)
		{
			near(1 - 240 / 320.0, b.x);
			near(80 / 240.0, b.y);
			assertTrue(b.width > 0.1 && b.width < 0.4);
		}

		feed(frame());
		assertTrue(features.AreStarAreasUpdated());
		assertEquals(0, features.GetStarAreaCount());
		assertEquals(0, features.GetObjectCount());
	}

	@Test
	public void stickDetectionFindsTheStickAndMagicStickItsLine() throws Exception
	{
		start();
		FeatureType.STICK_ONLY_DETECTION.enable();
		Mat m = frame();
		Imgproc.line(m, new Point(100, 30), new Point(115, 220), new Scalar(255), 12);
		feed(m);
		List<BoxShape> areas = new ArrayList<BoxShape>();
		features.ProcessMagicStickAreas(areas::add);
		assertEquals(1, areas.size());
		near(1 - 107 / 320.0, areas.get(0).x);
		near(0.5, areas.get(0).y);
		feed(frame());
		assertEquals(0, features.GetMagicStickAreaCount());

		FeatureType.STICK_ONLY_DETECTION.disable();
		FeatureType.MAGIC_STICK_DETECTION.enable();
		feed(m);
		// A line along the stick for each of its contours (both sides of the edge).
		List<LineShape> lines = new ArrayList<LineShape>();
		features.ProcessMagicSticks(lines::add);
		assertTrue(lines.size() > 0);
		assertEquals(lines.size(), features.GetMagicStickAreaCount());
		for(LineShape l : lines)
		{
			near(1 - 107 / 320.0, (l.x + l.x1) / 2);
			near(0.5, (l.y + l.y1) / 2);
			assertEquals(-15 / 190.0 * 240 / 320, (l.x1 - l.x) / (l.y1 - l.y), 0.03);
		}
		// No star is found on a stick: the search rectangle on its end is smaller than the star
		// detector's smallest window. A star on the stick's end makes its contour too thick for a
		// stick.
		assertEquals(0, features.GetMagicStickStarCount());
		star(m, 100, 30, 25);
		feed(m);
		assertEquals(0, features.GetMagicStickCount());
	}

	@Test
	public void orientationFromTheSensors() throws Exception
	{
		SensorManager manager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		Sensor compass = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		shadowOf(manager).addSensor(accelerometer);
		shadowOf(manager).addSensor(compass);
		start();
		FeatureType.ORIENTATION.enable();

		// Lying flat with its x axis to the north: the matrix turns x into north (world y).
		send(manager, accelerometer, 0, 0, 9.81f);
		send(manager, compass, 30, 0, -40);
		Vector3 x = new Vector3(1, 0, 0).mul(features.getOrientation());
		assertTrue(x.epsilonEquals(0, 1, 0, 0.01f));
		assertTrue(features.isScreenHorizontal(10) && !features.isScreenVertical(10));

		// Upright, turned a quarter at a time.
		float[][] gravity = {{0, 9.81f}, {-9.81f, 0}, {0, -9.81f}, {9.81f, 0}};
		ScreenRotation[] rotations = {ScreenRotation.ROT_0, ScreenRotation.ROT_90, ScreenRotation.ROT_180, ScreenRotation.ROT_MINUS_90};
		for(int q = 0; q < 4; q++)
		{
			send(manager, accelerometer, gravity[q][0], gravity[q][1], 0);
			assertEquals(rotations[q], features.getScreenRotation());
			assertTrue(features.isScreenVertical(10) && !features.isScreenHorizontal(10));
		}

		// AR.pause/resume: the sensors are let go and taken again.
		SensorEventListener matrixListener = features.sensorListener;
		FeatureType.ORIENTATION.pause();
		assertFalse(shadowOf(manager).hasListener(matrixListener) || shadowOf(manager).hasListener(features.oriListener));
		FeatureType.ORIENTATION.resume();
		assertTrue(FeatureType.ORIENTATION.isEnabled());
		assertTrue(shadowOf(manager).hasListener(features.sensorListener, compass) && shadowOf(manager).hasListener(features.oriListener, accelerometer));

		// Released, as AR.dispose does: the sensors are let go.
		matrixListener = features.sensorListener;
		features.release();
		assertFalse(shadowOf(manager).hasListener(matrixListener) || shadowOf(manager).hasListener(features.oriListener));
	}

	private static void send(SensorManager manager, Sensor sensor, float x, float y, float z)
	{
		shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[] {x, y, z}).build(), sensor);
	}

	@Test
	public void contoursOfAShapeAndKeyPointsOfATexture() throws Exception
	{
		start();
		FeatureType.CONTOUR_DETECTION.enable();
		Mat m = frame();
		List<MatOfPoint> poly = new ArrayList<MatOfPoint>();
		poly.add(new MatOfPoint(new Point(60, 200), new Point(160, 30), new Point(260, 200)));
		Imgproc.fillPoly(m, poly, new Scalar(255));
		feed(m);
		List<Shape> points = new ArrayList<Shape>();
		features.ProcessContourPoints(points::add);
		// Every hull point lies at a corner of the (mirrored) triangle, and each corner has some.
		int[] corners = new int[3];
		for(Shape s : points)
			for(int c = 0; c < 3; c++)
				if(Math.hypot(s.x * 320 - (260 - 100 * c), s.y * 240 - (c == 1 ? 30 : 200)) < 12)
					corners[c]++;
		assertTrue(corners[0] > 0 && corners[1] > 0 && corners[2] > 0);
		assertEquals(points.size(), corners[0] + corners[1] + corners[2]);
		// The photo's contours include self-intersecting ones, which OpenCV's convexity defects
		// reject: their hull points still come back, and the next frame is still analysed.
		m = frame();
		AppFixture.face().copyTo(m.submat(new Rect(10, 10, 150, 150)));
		feed(m);
		points.clear();
		features.ProcessContourPoints(points::add);
		assertTrue(points.size() > 10);
		FeatureType.CONTOUR_DETECTION.disable();
		// The last feature that used the gray frame lets it go.
		assertNull(features.grayFrame);

		// FAST key points: the 100 strongest, all on a patch of random texture over a faint one.
		FeatureType.FEATURE_DETECTOR.enable();
		m = frame();
		byte[] noise = new byte[320 * 240];
		new Random(5).nextBytes(noise);
		for(int i = 0; i < noise.length; i++)
			noise[i] = (byte) (100 + (noise[i] & 47));
		m.put(0, 0, noise);
		new Random(5).nextBytes(noise);
		m.submat(new Rect(200, 40, 80, 80)).put(0, 0, noise);
		feed(m);
		List<Shape> keys = new ArrayList<Shape>();
		features.ProcessKeyPoints(keys::add);
		assertEquals(100, keys.size());
		for(Shape k : keys)
			assertTrue(k.x * 320 > 40 - 1 && k.x * 320 < 120 + 1 && k.y * 240 > 40 - 1 && k.y * 240 < 120 + 1);
		feed(frame());
		assertEquals(0, features.GetKeyPointCount());
	}
}
