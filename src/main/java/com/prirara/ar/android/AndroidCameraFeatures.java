/*
 * Runs per-frame computer vision on camera frames and publishes the results as shapes with
 * coordinates normalized to the range 0 to 1, for other threads to read. enableFeature and
 * disableFeature allocate or release each stage's OpenCV buffers and classifiers under that
 * stage's lock object. onCameraFrame runs every enabled stage under the same lock: keypoints,
 * contour hulls, faces with eye tracking, eyes, objects, and stick and star detection. Each stage
 * fills a private "new" list, then copies it into the published list while holding that list's
 * monitor. A reference-counted gray frame is shared by the gray-based stages, and is transposed or
 * flipped to match the screen rotation. Accelerometer and magnetometer listeners keep a rotation
 * matrix for getOrientation, and the Get...Count and Process... methods read the published lists
 * under their locks.
 */
package com.prirara.ar.android;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.math.Matrix4;
import com.prirara.ar.CameraFeatures;
import com.prirara.ar.ScreenRotation;
import com.prirara.ar.android.image.BlurFunction;
import com.prirara.ar.android.image.CannyFunction;
import com.prirara.ar.android.image.HistEqualizationFunction;
import com.prirara.ar.android.image.ImageProcessor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.CvException;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfInt;
import org.opencv.core.MatOfInt4;
import org.opencv.core.MatOfKeyPoint;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.MatOfRect;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.RotatedRect;
import org.opencv.core.Size;
import org.opencv.features2d.FeatureDetector;
import org.opencv.features2d.Features2d;
import org.opencv.core.KeyPoint;
import org.opencv.imgproc.Imgproc;
import org.opencv.objdetect.CascadeClassifier;

/**
 * Camera frames arrive through the AndroidCameraListener callbacks. Feature switches come either
 * through the public methods or through FeatureType, which the constructor points at this object.
 */
public class AndroidCameraFeatures implements CameraFeatures,
											  AndroidCameraListener,
											  CameraFeatures.FeatureTypeListener {

	/**
	 * onModifyFrame returns the camera image untouched unless this is true. debugDrawPreProcessing
	 * then chooses between the equalized gray image and the keypoint or edge overlay.
	 */
	private static boolean debugDraw = false;
	private static boolean debugDrawPreProcessing = false;

	/**
	 * Asset names that LoadClassifier resolves under the "classifiers/" asset folder.
	 */
	private static final String faceClassifierFileName = "lbpcascade_frontalface.xml";
	private static final String eyeClassifierFileName = "haarcascade_righteye_2splits.xml";
	private static final String objectClassifierFileName = "cascade_star_40x40_v2.xml"; 
	private static final String starClassifierFileName = "cascade_star_40x40_v2.xml";
	private static final String stickClassifierFileName = "custom_holding_magic_stick_v2.xml";
	
	/**
	 * Also serves as the monitor for enableFeature, disableFeature and isFeatureEnabled, so a
	 * feature's membership and its allocation change together.
	 */
	private EnumSet<CameraFeatures.FeatureType> enabledFeatures;
	
    /**
     * Guards featureDetector, keyPointsBuffer, keyPointsIdx and keyPointsImgRGB between the camera
     * thread in onCameraFrame and the drawing in onModifyFrame.
     */
    Object featureDetectorSync = new Object();
	FeatureDetector featureDetector;
	//For swap buffers
	private int keyPointsIdx = 0;
	MatOfKeyPoint[] keyPointsBuffer;
	/**
	 * Scratch RGB image for drawing keypoints. It is released after each draw.
	 */
	Mat keyPointsImgRGB;

    /**
     * Guards both classifiers, faceRects, eyeRects, the minimum sizes, newFaceDetectionCount and
     * newFaceList while detection runs.
     */
    Object faceDetectionSync = new Object();
	CascadeClassifier faceClassifier;
	CascadeClassifier eyeClassifier;
	MatOfRect faceRects;
	MatOfRect eyeRects;
	Size faceMinSize;
	Size eyeMinSize;
	/**
	 * A full face detection sets newFaceDetectionCount to 10. The next 10 frames only track faces
	 * through their eyes, and the frame after that detects again. An eye mismatch resets the count
	 * to 0, which forces full detection on the next frame.
	 */
	private static final int delayNewFaceDetection = 10;
	int newFaceDetectionCount = 0;
	
    Object objectDetectionSync = new Object();
	CascadeClassifier objectClassifier;
	MatOfRect objectRects;
	Size objectMinSize;
	/**
	 * The minimum detection size is the shorter image side divided by this ratio. A 480x640 gray
	 * frame gives 96 px.
	 */
	int objectMinSizeRatio = 5;
	
	/**
	 * Guards the stick and star classifiers, their rect buffers and minimum sizes. Stick-only,
	 * star-only and magic-stick detection share these.
	 */
	Object magicStickSync = new Object();
	CascadeClassifier magicStickClassifier;
	CascadeClassifier starClassifier;	
	MatOfRect magicStickRects;
	MatOfRect starRects;
	Size magicStickMinSize;
	Size starMinSize;
	int magicStickMinSizeRatio = 5;
	int starMinSizeRatio = 5;
	
	/**
	 * Guards cannyFrame, hierarchy, contours, convexHull, defects and the use of cannyProcessor.
	 * contours is null exactly while contour buffers are unallocated.
	 */
	Object contourDetectionSync = new Object();
	Mat cannyFrame;
	Mat hierarchy;
	ArrayList<MatOfPoint> contours;
	MatOfInt convexHull;
	MatOfInt4 defects;

	/**
	 * Only enableFeature and disableFeature change these. isWhiteBoard reads isWhiteBoard under
	 * the same lock.
	 */
	Object whiteBoardDetectionSync = new Object();
	boolean whiteBoardDetectionActivated;
	boolean isWhiteBoard;

	/**
	 * Equalized and rotation-corrected gray image, shared by the gray-based stages. It is null
	 * when no such stage is enabled, and onCameraFrame then skips them all.
	 */
	Mat grayFrame;
	/**
	 * Debug output image, created lazily by onModifyFrame with the first frame's size and type.
	 */
	Mat imageOutput;
	/**
	 * Number of enabled features that hold the gray frame. enableGrayFrame and disableGrayFrame
	 * must stay paired per feature.
	 */
	int grayFrameRefCount = 0;
	/**
	 * Rotation of the previous frame. Tracked face rects are remapped with it when the rotation
	 * changes.
	 */
	ScreenRotation lastScreenRot = ScreenRotation.ROT_0;

	/**
	 * eyes holds the previous frame's eye rects in gray-frame pixels. Its length must match the
	 * next frame's eye count for tracking to continue.
	 */
	private class FaceShape extends CircleShape
	{
		Rect[] eyes;
	}
	
	/**
	 * The monitor of this object doubles as the lock for its use by onCameraFrame, onModifyFrame
	 * and release.
	 */
	ImageProcessor grayFramePreProcessor;
	ImageProcessor cannyProcessor;
	
	//List used to communicate feature points
    List<Shape> newKeyPointList;
    /**
     * Each published list below has a "new" twin. The camera thread fills the twin without a lock,
     * then clears and refills the published list under its own monitor, so readers never see a
     * partial frame.
     */
    List<Shape> keyPointList;
    List<Shape> newContourPointList;
    List<Shape> contourPointList;
    List<FaceShape> newFaceList;
    List<FaceShape> faceList;
    List<CircleShape> newEyeList;
    List<CircleShape> eyeList;
    List<BoxShape> newObjectList;
    List<BoxShape> objectList;
    List<BoxShape> newMagicStickAreaList;
    List<BoxShape> magicStickAreaList;
    List<BoxShape> newStarAreaList;
    List<BoxShape> starAreaList;
    /**
     * Becomes true after each publish of starAreaList. ProcessStarAreas sets it back to false.
     */
    boolean starAreaListUpdated;
    List<LineShape> newMagicStickList;
    List<LineShape> magicStickList;
    List<CircleShape> newMagicStickStarList;
    List<CircleShape> magicStickStarList;
    
    /**
     * Written by the sensor thread and read by getOrientation. Both sides lock on the matrix
     * itself.
     */
    public Matrix4 rotationMatrix;
    /**
     * Magnetic inclination in radians from SensorManager.getInclination, updated with the rotation
     * matrix.
     */
    float inclination;
    
    boolean useRotation;
    
    AndroidOrientationListener oriListener;
    
    AndroidCameraFeatures() {
    	enabledFeatures = EnumSet.noneOf(FeatureType.class);
    	CameraFeatures.FeatureType.SetListener(this);    	
    	newKeyPointList = new ArrayList<Shape>();
    	keyPointList = new ArrayList<Shape>();
    	newContourPointList = new ArrayList<Shape>();
    	contourPointList = new ArrayList<Shape>();
    	newFaceList = new ArrayList<FaceShape>();
    	faceList = new ArrayList<FaceShape>();
    	newEyeList = new ArrayList<CircleShape>();
    	eyeList = new ArrayList<CircleShape>();
    	newObjectList = new ArrayList<BoxShape>();
    	objectList = new ArrayList<BoxShape>();
    	newMagicStickAreaList = new ArrayList<BoxShape>();
    	magicStickAreaList = new ArrayList<BoxShape>();
    	newStarAreaList = new ArrayList<BoxShape>();
    	starAreaList = new ArrayList<BoxShape>();
    	starAreaListUpdated = false;
    	newMagicStickList = new ArrayList<LineShape>();
    	magicStickList = new ArrayList<LineShape>();
    	newMagicStickStarList = new ArrayList<CircleShape>();
    	magicStickStarList = new ArrayList<CircleShape>();
    	rotationMatrix = new Matrix4();
    	rotationMatrix.idt();
    	inclination = 0;
    	// Orientation needs both sensors. Without them, enabling ORIENTATION does nothing and
    	// rotationMatrix stays the identity set above.
    	useRotation = Gdx.input.isPeripheralAvailable(Input.Peripheral.Accelerometer) && Gdx.input.isPeripheralAvailable(Input.Peripheral.Compass);
    	
    	grayFramePreProcessor = new ImageProcessor();
    	grayFramePreProcessor.addFunction(new HistEqualizationFunction());
    	
    	cannyProcessor = new ImageProcessor();
    	cannyProcessor.addFunction(new BlurFunction(3));
    	cannyProcessor.addFunction(new CannyFunction(100));
    	
    	// Built here but only enabled while ORIENTATION is enabled. getScreenRotation and the tilt
    	// checks query it on every frame.
    	oriListener = new AndroidOrientationListener(AndroidLauncher.getAppContext());
    }

    /**
     * Orientation is disabled first, so its sensor listeners are unregistered. Each image
     * processor is reset under the same lock that onCameraFrame and onModifyFrame hold while
     * processing, so a frame in progress finishes first.
     */
    public void release()  {
    	disableFeature(FeatureType.ORIENTATION);
    	FeatureType.SetListener(null);
		// onModifyFrame allocates a new one if debug drawing runs again.
		if(imageOutput != null)
		{
			imageOutput.release();
			imageOutput = null;
		}
		synchronized (grayFramePreProcessor) {
			grayFramePreProcessor.resetFunctions();	
			grayFramePreProcessor.notify();
		}
		synchronized (contourDetectionSync) {
			cannyProcessor.resetFunctions();	
			contourDetectionSync.notify();
		}
    }
	
	/**
	 * Enabling an already enabled feature leaves its OpenCV state as is, because allocation
	 * happens only while the classifier or buffer is still null. A classifier that two features
	 * share is loaded by the first, and each of them counts once toward the gray frame. Dependent
	 * features also enable ORIENTATION, and magic-stick detection additionally enables
	 * CONTOUR_DETECTION.
	 */
	public void enableFeature(FeatureType feat) 	{
		synchronized (enabledFeatures) {
			// added is false when feat was already enabled. Eye, stick-only, star-only and
			// magic-stick detection take a gray-frame reference only when added is true, because
			// their allocation test checks a classifier that another feature may already have
			// loaded.
			boolean added = enabledFeatures.add(feat);
			if(feat == FeatureType.FEATURE_DETECTOR) 			{
				synchronized (featureDetectorSync) {
					// featureDetector doubles as the allocation marker, so the buffers and the
					// detector are created once per enable cycle.
					if(featureDetector == null) {
						keyPointsBuffer = new MatOfKeyPoint[2];
						keyPointsBuffer[0] = new MatOfKeyPoint();
						keyPointsBuffer[1] = new MatOfKeyPoint();
						keyPointsImgRGB = new Mat();
						initFeatureDetector(FeatureDetector.FAST);
					}
					featureDetectorSync.notify();
				}			
			}
			else if(feat == FeatureType.CONTOUR_DETECTION) {
				FeatureType.ORIENTATION.enable();
				synchronized (contourDetectionSync) {
					// Allocation and the gray-frame reference happen together, guarded by contours
					// being null, so a repeated enable takes no second reference.
					if(contours == null) {
						enableGrayFrame();	
						cannyFrame = new Mat();
				    	hierarchy = new Mat();
				    	convexHull = new MatOfInt();
				    	defects = new MatOfInt4();
						contours = new ArrayList<MatOfPoint>();
					}
					contourDetectionSync.notify();
				}
			}
			else if(feat == FeatureType.FACE_DETECTION) {
				FeatureType.ORIENTATION.enable();
				synchronized (faceDetectionSync) {
					// Face detection loads the eye classifier too, because onCameraFrame searches
					// each face for eyes.
					if(faceClassifier == null) {
						faceClassifier = LoadClassifier(faceClassifierFileName);
						eyeClassifier = LoadClassifier(eyeClassifierFileName);		
						enableGrayFrame();	
						faceRects = new MatOfRect();
						eyeRects = new MatOfRect();
						newFaceDetectionCount = 0;
					}
					faceDetectionSync.notify();
				}
			}
			else if(feat == FeatureType.EYE_DETECTION) {
				FeatureType.ORIENTATION.enable();
				synchronized (faceDetectionSync) {
					if(eyeClassifier == null) {
						eyeClassifier = LoadClassifier(eyeClassifierFileName);		
						eyeRects = new MatOfRect();
					}
					if(added)
						enableGrayFrame();	
					faceDetectionSync.notify();
				}				
			}	
			else if(feat == FeatureType.OBJECT_DETECTION) {
				FeatureType.ORIENTATION.enable();
				synchronized (objectDetectionSync) {
					if(objectClassifier == null) {
						objectClassifier = LoadClassifier(objectClassifierFileName);		
						enableGrayFrame();	
						objectRects = new MatOfRect();
					}
					objectDetectionSync.notify();
				}			
			}
			else if(feat == FeatureType.MAGIC_STICK_DETECTION) {
				FeatureType.ORIENTATION.enable();
				// Contour detection is required because stick candidates from the classifier are
				// confirmed only by matching contours in onCameraFrame.
				FeatureType.CONTOUR_DETECTION.enable();
				synchronized (magicStickSync) {
					if(magicStickClassifier == null) {
						magicStickClassifier = LoadClassifier(stickClassifierFileName);		
						magicStickRects = new MatOfRect();
					}
					if(starClassifier == null) {
						starClassifier = LoadClassifier(starClassifierFileName);	
						starRects = new MatOfRect();
					}
					if(added)
						enableGrayFrame();	
					magicStickSync.notify();
				}	
			}
			else if(feat == FeatureType.STICK_ONLY_DETECTION) {
				FeatureType.ORIENTATION.enable();
				synchronized (magicStickSync) {
					if(magicStickClassifier == null) {
						magicStickClassifier = LoadClassifier(stickClassifierFileName);		
						magicStickRects = new MatOfRect();
					}
					if(added)
						enableGrayFrame();	
					magicStickSync.notify();
				}	
			}
			else if(feat == FeatureType.STAR_ONLY_DETECTION) {
				FeatureType.ORIENTATION.enable();
				synchronized (magicStickSync) {
					if(starClassifier == null) {
						starClassifier = LoadClassifier(starClassifierFileName);		
						starRects = new MatOfRect();
					}
					if(added)
						enableGrayFrame();	
					magicStickSync.notify();
				}	
			}
			else if(feat == FeatureType.WHITE_BOARD_DETECTION) {
				FeatureType.ORIENTATION.enable();
				synchronized (whiteBoardDetectionSync) {
					whiteBoardDetectionActivated = true;
					isWhiteBoard = false;
					whiteBoardDetectionSync.notify();
				}
			}
			else if(feat == FeatureType.ORIENTATION) {
				// Without both sensors this returns early. Leaving the synchronized block on
				// return releases the monitor.
				if(!useRotation)
					return;
				// On devices whose native orientation is portrait, the rotation matrix is remapped
				// by a quarter turn, so it reads the same as on a landscape-native device.
				remapAxes = Gdx.input.getNativeOrientation() == Input.Orientation.Portrait;
				// A non-null sensorListener means sensors are already registered, so a second
				// enable does not register them twice.
				if(sensorListener == null) {
					oriListener.enable();
					sensorManager = (SensorManager) AndroidLauncher.getAppContext().getSystemService(Context.SENSOR_SERVICE);
					// The first sensor of each type is used. useRotation has already confirmed
					// that both peripherals exist.
					sensorAcce = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
					sensorMagn = sensorManager.getSensorList(Sensor.TYPE_MAGNETIC_FIELD).get(0);
					sensorListener = new SensorEventListener() {
						// These start as null, so lowPass seeds each filter with the first reading
						// instead of blending from zero.
						private float[] geomagnetic = null;
						private float[] acceleration = null;
			            // 16-element arrays make getRotationMatrix produce a 4x4 matrix, which is
			            // the layout Matrix4.set takes.
			            private float[] matR=new float[16];
			            private float[] matI=new float[16];
			            
						@Override
						public void onAccuracyChanged(Sensor sensor, int accuracy) {
						}

						//Low-pass filter on the first 3 sensor values
						public float[] lowPass( float[] input, float[] output, float alpha ) {
							// On the first call the input is copied. After that each value moves
							// by the fraction alpha toward the input: with output 0, input 10 and
							// alpha 0.1, successive readings of 10 give 1.0, then 1.9.
							if(output == null) 
							{
								output = new float[3];
								for ( int i=0; i < 3; i++ ) {
									output[i] = input[i];
								}
							}
							else {
								for ( int i=0; i < 3; i++ ) {
									output[i] = output[i] + alpha * (input[i] - output[i]);
								}
							}
							return output;
						}
				    
						@Override
						public void onSensorChanged(SensorEvent event) {
							int type = event.sensor.getType();
				            if (type == Sensor.TYPE_MAGNETIC_FIELD){
				                // The magnetometer is smoothed with 0.10 and the accelerometer
				                // with 0.05, so the accelerometer reacts about half as fast to
				                // changes.
				                geomagnetic = lowPass(event.values, geomagnetic, 0.10f);
				            } else if (type == Sensor.TYPE_ACCELEROMETER) {
				                acceleration = lowPass(event.values, acceleration, 0.05f);
				            }

				            // The matrix is computed only after both sensors have produced at
				            // least one reading.
				            if ((geomagnetic != null) && (acceleration != null)
				            		&& (type == Sensor.TYPE_MAGNETIC_FIELD || type == Sensor.TYPE_ACCELEROMETER)) {
					            SensorManager.getRotationMatrix(matR, matI, acceleration, geomagnetic);
					            if(remapAxes){
					            	SensorManager.remapCoordinateSystem(matR, SensorManager.AXIS_Y,
					            			SensorManager.AXIS_MINUS_X, matR); 
					            }
					            // Android fills a 16-value rotation matrix in row-major order, but
					            // libGDX Matrix4 stores its values column-major. The transpose
					            // after set therefore yields the same rotation. Both steps hold the
					            // lock that getOrientation copies under.
					            synchronized (rotationMatrix) {
					            	rotationMatrix.set(matR);
					            	rotationMatrix.tra();
					            }
					            inclination = SensorManager.getInclination(matI);
				            }
						}
					};
	
					// Both sensors share one listener. onSensorChanged tells them apart by sensor
					// type.
					sensorManager.registerListener(sensorListener, sensorAcce, SensorManager.SENSOR_DELAY_FASTEST);
					sensorManager.registerListener(sensorListener, sensorMagn, SensorManager.SENSOR_DELAY_FASTEST);
				}
			}
			enabledFeatures.notify();
		}		
	}// enableFeature
	
	/**
	 * Returns early when feat is off, so a repeated disable cannot drop the gray-frame count
	 * twice. A classifier that another enabled feature shares is kept. The published list is
	 * cleared so that readers see no stale results.
	 */
	public void disableFeature(FeatureType feat) {
		if(!isFeatureEnabled(feat))
			return;
		
		synchronized (enabledFeatures) {
			enabledFeatures.remove(feat);
			if(feat == FeatureType.FEATURE_DETECTOR) {
				synchronized (featureDetectorSync) {
					// Nulling the detector makes the next enable allocate fresh buffers.
					featureDetector = null;
					keyPointsBuffer[0].release();
					keyPointsBuffer[1].release();
					keyPointsImgRGB.release();
					featureDetectorSync.notify();
				}
				// Readers of keyPointList would otherwise keep the last frame's points.
				synchronized (keyPointList) {
					keyPointList.clear();
					keyPointList.notify();
				}
			} 
			else if(feat == FeatureType.CONTOUR_DETECTION) {
				FeatureType.ORIENTATION.disable();
				synchronized (contourDetectionSync) {
					disableGrayFrame();	
					cannyFrame.release();cannyFrame = null;
					hierarchy.release();hierarchy = null;
					convexHull.release();convexHull = null;
					defects.release();defects = null;
					// Setting contours to null marks the buffers unallocated for enableFeature.
					contours = null;
					contourDetectionSync.notify();
				}
				synchronized (contourPointList) {
					contourPointList.clear();
					contourPointList.notify();
				}
			}
			else if(feat == FeatureType.FACE_DETECTION) {
				FeatureType.ORIENTATION.disable();
				synchronized (faceDetectionSync) {
					faceClassifier = null;
					disableGrayFrame();	
					// faceMinSize and eyeMinSize are nulled so that the first frame after the next
					// enable recomputes them from its own size.
					faceRects.release();
					faceMinSize = null;
					eyeMinSize = null;
					// Eye detection keeps the eye classifier it shares.
					if(!enabledFeatures.contains(FeatureType.EYE_DETECTION)) {
						eyeClassifier = null;
						eyeRects.release();
					}
					faceDetectionSync.notify();
				}
				synchronized (faceList) {
					// newFaceList is cleared as well, because tracking frames index into it by
					// face position.
					newFaceList.clear();
					faceList.clear();
					faceList.notify();
				}
				synchronized (eyeList) {
					eyeList.clear();
					eyeList.notify();
				}				
			}
			else if(feat == FeatureType.EYE_DETECTION) {
				FeatureType.ORIENTATION.disable();
				synchronized (faceDetectionSync) {
					disableGrayFrame();	
					// Face detection keeps the eye classifier it shares.
					if(!enabledFeatures.contains(FeatureType.FACE_DETECTION)) {
						eyeClassifier = null;
						eyeRects.release();
						eyeMinSize = null;
					}
					faceDetectionSync.notify();
				}
				synchronized (eyeList) {
					eyeList.clear();
					eyeList.notify();
				}				
			}
			else if(feat == FeatureType.OBJECT_DETECTION) {
				FeatureType.ORIENTATION.disable();
				synchronized (objectDetectionSync) {
					objectClassifier = null;		
					objectRects.release();
					disableGrayFrame();	
					objectDetectionSync.notify();
				}
				synchronized (objectList) {
					objectList.clear();
					objectList.notify();
				}				
			}
			else if(feat == FeatureType.MAGIC_STICK_DETECTION) {
				FeatureType.ORIENTATION.disable();
				FeatureType.CONTOUR_DETECTION.disable();
				synchronized (magicStickSync) {
					// Stick-only and star-only detection keep the classifier they share.
					if(!enabledFeatures.contains(FeatureType.STICK_ONLY_DETECTION)) {
						magicStickClassifier = null;		
						magicStickRects.release();
					}
					if(!enabledFeatures.contains(FeatureType.STAR_ONLY_DETECTION)) {
						starClassifier = null;
						starRects.release();
					}
					disableGrayFrame();	
					magicStickSync.notify();
				}
				synchronized (magicStickAreaList) {
					magicStickAreaList.clear();
					magicStickAreaList.notify();
				}
				synchronized (magicStickList) {
					magicStickList.clear();
					magicStickList.notify();
				}
				synchronized (magicStickStarList) {
					magicStickStarList.clear();
					magicStickStarList.notify();
				}
				synchronized (starAreaList) {
					starAreaList.clear();
					starAreaListUpdated = false;
					starAreaList.notify();
				}
			}
			else if(feat == FeatureType.STICK_ONLY_DETECTION) {
				FeatureType.ORIENTATION.disable();
				synchronized (magicStickSync) {
					if(!enabledFeatures.contains(FeatureType.MAGIC_STICK_DETECTION)) {
						magicStickClassifier = null;							
						magicStickRects.release();
					}
					disableGrayFrame();	
					magicStickSync.notify();
				}
				synchronized (magicStickAreaList) {
					magicStickAreaList.clear();
					magicStickAreaList.notify();
				}
			}
			else if(feat == FeatureType.STAR_ONLY_DETECTION) {
				FeatureType.ORIENTATION.disable();
				synchronized (magicStickSync) {
					if(!enabledFeatures.contains(FeatureType.MAGIC_STICK_DETECTION)) {
						starClassifier = null;		
						starRects.release();
					}
					disableGrayFrame();	
					magicStickSync.notify();
				}
				synchronized (starAreaList) {
					starAreaList.clear();
					starAreaListUpdated = false;
					starAreaList.notify();
				}
			}
			else if(feat == FeatureType.WHITE_BOARD_DETECTION) {
				FeatureType.ORIENTATION.disable();
				synchronized (whiteBoardDetectionSync) {
					whiteBoardDetectionActivated = false;
					whiteBoardDetectionSync.notify();
				}
			}
			else if(feat == FeatureType.ORIENTATION && sensorListener != null) {
				oriListener.disable();
				sensorManager.unregisterListener(sensorListener);
				sensorListener = null;
				sensorManager = null;
				sensorAcce = null;
				sensorMagn = null;
			}
			enabledFeatures.notify();
		}
	}

	/**
	 * Called from inside the per-stage locks in onCameraFrame and onModifyFrame, so each stage
	 * checks its own enabled state just before using its buffers.
	 */
	public boolean isFeatureEnabled(FeatureType feat) {
		synchronized (enabledFeatures) {
			boolean res = enabledFeatures.contains(feat);
			enabledFeatures.notify();	
			return res;
		}
	}

	/**
	 * With face and object detection on, the count is 2, and disabling one of them leaves the gray
	 * frame allocated.
	 */
	private void enableGrayFrame() {
		grayFrameRefCount++;
		if(grayFrame == null)
			grayFrame = new Mat();
	}
	
	/**
	 * The Mat is released only when the last holder leaves. A call without a matching
	 * enableGrayFrame would release it while others still use it.
	 */
	private void disableGrayFrame() {
		if(--grayFrameRefCount == 0)
		{
			grayFrame.release();
			grayFrame = null;
		}
	}
	
	/**
	 * Only FAST has a parameter set; any other type keeps OpenCV defaults. FeatureDetector.read
	 * takes a file path, so the YAML text is written to a cache temp file, deleted once read.
	 * Errors are only logged.
	 */
	private void initFeatureDetector( int type)
	{
		String paramConfig = null;
		
		// Only FAST gets a YAML parameter block. Other types create the detector without reading
		// any file.
		switch (type) {
			case FeatureDetector.FAST:
					paramConfig = "%YAML:1.0\n" +
							"threshold: 30\n" + 
					 		"nonmaxSupression: true\n";
					break;
		  }
		try {
			featureDetector = FeatureDetector.create(type);
			if(paramConfig != null)
	        {
	            File detectorConfigFile =
	                    File.createTempFile("detectorParams", ".YAML",
	                            AndroidLauncher.getAppContext().getCacheDir());
	            FileOutputStream outputStream = new FileOutputStream(detectorConfigFile);
	            try {
	            	outputStream.write(paramConfig.getBytes());
	            } finally {
	            	outputStream.close();
	            }
	            // The parameters are applied after create. If writing the file fails, the detector
	            // stays created with its defaults.
	            featureDetector.read(detectorConfigFile.getPath());
	            detectorConfigFile.delete();
	        }
		} catch (CvException e) {
			Log.e("MagicIsReal", "OpenCV exception: " + e.toString());
		} catch (Exception e) {
			Log.e("MagicIsReal", "exception: " + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * CascadeClassifier loads from a file path, so the asset is copied into an app-private
	 * directory first. Returns null when the asset cannot be read or the cascade loads empty, and
	 * callers store that null as is.
	 */
	private CascadeClassifier LoadClassifier(String fileName) {
		try {
		    // Copy the resource into a temp file so OpenCV can load it
		    Context context = AndroidLauncher.getAppContext();
		    InputStream inputStream = context.getAssets().open("classifiers/"+fileName);
		    File cascadeDir = context.getDir("classifier", Context.MODE_PRIVATE);
		    File cascadeFile = new File(cascadeDir, fileName);
		    FileOutputStream outputStream = new FileOutputStream(cascadeFile);

		    byte[] buffer = new byte[4096];
		    int bytesRead;
		    // Copies in 4 KB chunks until read returns -1 at the end of the asset.
		    while ((bytesRead = inputStream.read(buffer)) != -1) {
		        outputStream.write(buffer, 0, bytesRead);
		    }
		    inputStream.close();
		    outputStream.close();

		    // Load the cascade classifier
		    CascadeClassifier javaDetector = new CascadeClassifier(cascadeFile.getAbsolutePath());
            // The cascade is already loaded into memory, so the copy is removed. The directory
            // delete succeeds only if it is empty.
            cascadeFile.delete();
            cascadeDir.delete();
		    // empty() is true when the file could not be parsed as a cascade.
		    if (javaDetector.empty()) {
		        Log.e("MagicIsReal", "Failed to load cascade classifier");
		        javaDetector = null;
		    } else
		        Log.i("MagicIsReal", "Loaded cascade classifier from " + cascadeFile.getAbsolutePath());
		    
			return javaDetector;
		} 
		catch (IOException e) {
		    e.printStackTrace();
		    return null;
		}
	}
	
	/**
	 * size is the average of the rect's relative width and height, halved. A 64x48 rect in a
	 * 640x480 frame gives (0.1 + 0.1) / 4 = 0.05. Because the sum is symmetric, portrait needs no
	 * swap here.
	 */
	private void rectToShape(Rect rect, CircleShape shape, Size imgSize, ScreenRotation rot) {
		rectToShape(rect, (Shape)shape, imgSize, rot);
		shape.size = (float) (rect.width / imgSize.width);
		shape.size += (float) (rect.height / imgSize.height);
		shape.size /= 4;
	}
	
	/**
	 * In portrait the gray frame was transposed, so the rect's height is the screen width and the
	 * two are swapped.
	 */
	private void rectToShape(Rect rect, BoxShape shape, Size imgSize, ScreenRotation rot) {
		rectToShape(rect, (Shape)shape, imgSize, rot);
		if(rot.isPortrait()) {
			shape.width = (float) (rect.height / imgSize.height);
			shape.height = (float) (rect.width / imgSize.width);
		}
		else {
			shape.width = (float) (rect.width / imgSize.width);
			shape.height = (float) (rect.height / imgSize.height);
		}
	}
	
	/**
	 * Maps the rect centre to 0..1. A rect at x=100, y=50, 40x20 in a 640x480 frame gives
	 * x=120/640=0.1875 and y=60/480=0.125. onCameraFrame transposes and then flips the frame, so
	 * the flip is undone first and the transpose second.
	 */
	private void rectToShape(Rect rect, Shape shape, Size imgSize, ScreenRotation rot) {
		shape.x = rect.x;
		shape.x += rect.width * 0.5f;
		shape.x = (float) (shape.x / imgSize.width);
		
		shape.y = rect.y; 
		shape.y += rect.height * 0.5f;
		shape.y = (float) (shape.y / imgSize.height);
		if(rot.isUpsideDown())
			shape.y = 1 - shape.y;
		if(rot.isPortrait())
		{
			float tmp = shape.y;
			shape.y = shape.x;
			shape.x = tmp;
		}
	}

	private void pointToShape(Point pt, Shape shape, Size imgSize, ScreenRotation rot) {
		pointToShape((float) pt.x, (float) pt.y, shape, imgSize, rot);
	}

	/**
	 * Same mapping as rectToShape for a single point, without the half-size offset.
	 */
	private void pointToShape(float pX, float pY, Shape shape, Size imgSize, ScreenRotation rot) {
		shape.x = pX;
		shape.x = (float) (shape.x / imgSize.width);
		shape.y = pY;
		shape.y = (float) (shape.y / imgSize.height);
		if(rot.isUpsideDown())
			shape.y = 1 - shape.y;
		if(rot.isPortrait())
		{
			float tmp = shape.y;
			shape.y = shape.x;
			shape.x = tmp;
		}
	}
	
	/**
	 * Turns a fitted ellipse into a segment through its centre, in 0..1 coordinates. The segment
	 * runs along whichever axis is longer and is as long as that axis. Centre (320,240) in
	 * 640x480, angle 0, size 320x40: width 0.5 is the longer, so the segment runs from x=0.25 to
	 * x=0.75 at y=0.5.
	 */
	private void ellipseToLine(RotatedRect rect, LineShape shape, Size imgSize, ScreenRotation rot) {
		float radians = (float) (rect.angle * Math.PI) / 180f;
		float dX = 0.5f * (float)Math.cos(radians);
		float dY = 0.5f * (float)Math.sin(radians);
		shape.x1 = shape.x = (float)(rect.center.x / imgSize.width);
		shape.y1 = shape.y = (float)(rect.center.y / imgSize.height);
		float width = (float) ((float)rect.size.width / imgSize.width);
		float height = (float) ((float)rect.size.height / imgSize.height);
		if(width > height) {
			shape.x -= dX * width;
			shape.y -= dY * width;
			shape.x1 += dX * width;
			shape.y1 += dY * width;
		}
		else {
			shape.x += dY * height;
			shape.y -= dX * height;
			shape.x1 -= dY  * height;
			shape.y1 += dX * height;
		}
		rotateLineShape(shape, rot);
	}
	
	/**
	 * Rotates both endpoints in 0..1 space. ROT_90 maps (x,y) to (1-y,x), so (0.25,0.5) becomes
	 * (0.5,0.25). ROT_MINUS_90 maps (x,y) to (y,1-x), and ROT_180 mirrors y only.
	 */
	private void rotateLineShape(LineShape shape, ScreenRotation rot) {
		if(rot == ScreenRotation.ROT_MINUS_90) {
			float tmp = shape.y;
			shape.y = 1 - shape.x;
			shape.x = tmp;
			float tmp1 = shape.y1;
			shape.y1 = 1 - shape.x1;
			shape.x1 = tmp1;
		}
		else if(rot == ScreenRotation.ROT_90) {
			float tmp = shape.x;
			shape.x = 1 - shape.y;
			shape.y = tmp;
			float tmp1 = shape.x1;
			shape.x1 = 1 - shape.y1;
			shape.y1 = tmp1;
		}
		else if(rot == ScreenRotation.ROT_180) {
			shape.y = 1 - shape.y;
			shape.y1 = 1 - shape.y1;
		}	
	}
	
	/**
	 * Remaps a pixel rect through normalized coordinates, using the same imgSize on both sides.
	 * With ROT_MINUS_90 in a 480x640 frame, x=48, y=64, 96x128 becomes x=0.1*480=48 and
	 * y=(1-0.3)*640=448. The relative size of 0.2 by 0.2 keeps it at 96x128.
	 */
	private void rotateRect(Rect rect, Size imgSize, ScreenRotation r) {
		if(r == ScreenRotation.ROT_MINUS_90) {
			float x1 = (float) ((rect.x + rect.width) / imgSize.width);
			float y0 = (float) (rect.y / imgSize.height);
			rect.x = (int) (y0 * imgSize.width);
			rect.y = (int) ((1f - x1) * imgSize.height);
			float w = (float) (rect.width / imgSize.width);
			float h = (float) (rect.height / imgSize.height);
			rect.width = (int) (h * imgSize.width);
			rect.height = (int) (w * imgSize.height);
		}
		else if(r == ScreenRotation.ROT_90) {
			float x0 = (float) (rect.x / imgSize.width);
			float y1 = (float) ((rect.y + rect.height) / imgSize.height);
			rect.x = (int) ((1f - y1) * imgSize.width);
			rect.y = (int) (x0 * imgSize.height);
			float w = (float) (rect.width / imgSize.width);
			float h = (float) (rect.height / imgSize.height);
			rect.width = (int) (h * imgSize.width);
			rect.height = (int) (w * imgSize.height);
		}
		else if(r == ScreenRotation.ROT_180) {
			float y1 = rect.y + rect.height;
			rect.y = (int) (imgSize.height - y1);
			
		}
	}
	
	/**
	 * Keeps a rect inside the image so that submat does not throw. A negative origin moves to 0
	 * without shrinking the rect, and only the right and bottom edges are trimmed: x=-10, w=100
	 * becomes x=0, w=100.
	 */
	private void clampRect(Rect rect, Size imgSize) {
		if(rect.x < 0)
			rect.x = 0;
		if(rect.y < 0)
			rect.y = 0;
		if(rect.x + rect.width > imgSize.width)
			rect.width = (int) (imgSize.width - rect.x);
		if(rect.y + rect.height > imgSize.height)
			rect.height = (int) (imgSize.height - rect.y);
	}
	    
	/**
	 * Stages run in a fixed order: gray preparation, keypoints, contours, faces and eyes, objects,
	 * sticks and stars. The stick stage reuses this frame's contour array and gray frame. Each
	 * stage holds its lock only around OpenCV buffer use, converts and publishes outside it, and
	 * reads grayFrame and imgSize as prepared at the start.
	 */
	@Override
	public void onCameraFrame(AndroidCameraFrame frame)
	{
		Size imgSize;
		// The rotation is sampled once, so every stage of this frame uses the same mapping.
		ScreenRotation rotation = getScreenRotation();
		boolean applyRotation = !rotation.isIdentity();
		boolean rotationChange = rotation != lastScreenRot;
		//Get gray image
		if(grayFrame != null)
		{	
			// The processor's lock is shared with onModifyFrame and release, which use the same
			// processor.
			synchronized (grayFramePreProcessor) {
				grayFramePreProcessor.processImage(frame.gray(), grayFrame);
				grayFramePreProcessor.notify();
			}
			
			// The classifiers need an upright image. A portrait rotation is transposed first and
			// an upside-down one is then flipped vertically, and rectToShape and pointToShape undo
			// this in reverse order.
			if(applyRotation) {
				if(rotation.isPortrait())
					Core.transpose(grayFrame, grayFrame);
				if(rotation.isUpsideDown())
					Core.flip(grayFrame, grayFrame, 0);
			}
			imgSize = grayFrame.size();
		} 
		else {
			imgSize = new Size(1,1);
		}
		KeyPoint[] detectedKeypoints = null;
		Size detectFeatSize = null;
		// Keypoints are detected on the unrotated RGBA frame, so they are later mapped with ROT_0
		// and the RGBA size, not with imgSize.
		synchronized (featureDetectorSync) {
			if(isFeatureEnabled(FeatureType.FEATURE_DETECTOR)) {
				newKeyPointList.clear();
				Mat currentMat = frame.rgba();
				detectFeatSize = currentMat.size();
				// The buffer is taken before the index flips, so onModifyFrame will read it next.
				// Releasing it first discards the keypoints from two frames ago.
				MatOfKeyPoint currentMatKeypoints = keyPointsBuffer[keyPointsIdx];
				keyPointsIdx = 1 - keyPointsIdx;
				currentMatKeypoints.release();
				try {
					featureDetector.detect(currentMat, currentMatKeypoints);
				}
				catch(CvException e) {
					Log.e("MagicIsReal", "OpenCV exception: " + e.toString());
				}
				// If detect throws, the released buffer yields an empty array, and an empty list
				// is published.
				detectedKeypoints = currentMatKeypoints.toArray();
			}
			featureDetectorSync.notify();
		}
		if(detectedKeypoints != null) {
			
			// Sorted by response, strongest first, so the limit of 100 below keeps the strongest
			// keypoints.
			Arrays.sort(detectedKeypoints, new Comparator<KeyPoint>(){

				@Override
				public int compare(KeyPoint lhs, KeyPoint rhs) {
					return (lhs.response < rhs.response ? 1 : (lhs.response == rhs.response ? 0 : -1));
				}});
			
			for ( int i = 0; i < detectedKeypoints.length && i < 100; i++) {
				KeyPoint k = detectedKeypoints[i];
				Shape keyPointShape = new Shape();
				pointToShape(k.pt, keyPointShape, detectFeatSize, ScreenRotation.ROT_0);
				newKeyPointList.add(keyPointShape);
			}
			
			synchronized (keyPointList) {
				keyPointList.clear();
				keyPointList.addAll(newKeyPointList);
				newKeyPointList.clear();
				keyPointList.notify();
			}
		}
		//Detects contours
		MatOfPoint[] contourMatArray = null;
		synchronized (contourDetectionSync) {
			if(isFeatureEnabled(FeatureType.CONTOUR_DETECTION)) {
				if(imgSize.width > 1)
				{
					cannyProcessor.processImage(grayFrame, cannyFrame);
					
					contours.clear();			
					// RETR_LIST returns every contour without nesting, and CHAIN_APPROX_SIMPLE
					// stores only the end points of straight runs.
					Imgproc.findContours(cannyFrame, contours, hierarchy, Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_SIMPLE);					
					// The contours are copied to an array so that the hull loop and the stick
					// stage can use them after the lock is released.
					contourMatArray = new MatOfPoint[contours.size()];
					contours.toArray(contourMatArray);
				}
			}
			contourDetectionSync.notify();
		}
		if(contourMatArray != null) {
			newContourPointList.clear();
			int contour_id = 0;
			for(int idxContour = 0; idxContour < contourMatArray.length; idxContour++) {	
				MatOfPoint contourMat = contourMatArray[idxContour];
				Point[] contourPointsArray = contourMat.toArray();
				// Contours of 4 points or fewer are skipped and consume no contour id.
				if(contourPointsArray.length > 4) {
					int detectedHullIndices[] = null;
					// The lock is taken again for each contour because convexHull and defects are
					// shared buffers and the feature may have been disabled meanwhile. In that
					// case detectedHullIndices stays null and the loop stops.
					synchronized (contourDetectionSync) 
					{
						if(isFeatureEnabled(FeatureType.CONTOUR_DETECTION))
						{
							// The hull is returned as indices into the contour's points, which are
							// resolved against contourPointsArray below.
							Imgproc.convexHull(contourMat, convexHull);
							detectedHullIndices = convexHull.toArray();
							try {
								Imgproc.convexityDefects(contourMat, convexHull, defects);
							}
							catch(CvException e) {
								Log.e("MagicIsReal", "OpenCV exception: " + e.toString());
							}
						}
						contourDetectionSync.notify();
					}
					if(detectedHullIndices != null) {				
						for(int idxHull = 0; idxHull < detectedHullIndices.length; idxHull++) {
							
							int idx = detectedHullIndices[idxHull];
							Point p = contourPointsArray[idx];
							Shape cont = new Shape();
							// All hull points of one contour share an id, so readers can group
							// them into polygons.
							cont.id = contour_id;
							pointToShape(p, cont, imgSize, rotation);
							newContourPointList.add(cont);							
						}
						contour_id++;
					} 
					else
						break;
				}
			}
			
			synchronized (contourPointList) {
				contourPointList.clear();
				contourPointList.addAll(newContourPointList);
				newContourPointList.clear();
				contourPointList.notify();
			}
		}
		
		boolean updateFaceList = false;
		boolean updateEyeList = false;
		synchronized (faceDetectionSync) {
			if(isFeatureEnabled(FeatureType.FACE_DETECTION) && imgSize.width > 1) {
				// Minimum sizes are computed once, from the first frame after enable: the shorter
				// side divided by 20, so 24 px for 480x640.
				if(faceMinSize == null) {
					faceMinSize = new Size();	
					eyeMinSize = new Size();	
					if(imgSize.width < imgSize.height) {
						faceMinSize.height = faceMinSize.width = imgSize.width / 20;
					} else {
						faceMinSize.height = faceMinSize.width = imgSize.height / 20;
					} 
					Log.i("MagicIsReal", "frame="+ imgSize.width + "," + imgSize.height);
					Log.i("MagicIsReal", "faceMin="+ faceMinSize.width + "," + faceMinSize.height);
				}
				boolean skipFaceDetection = false;
				// Trace: after a full detection the count is 10. Frames with counts 10 down to 1
				// decrement it and only track, and the frame that finds 0 detects again and sets
				// the count back to 10.
				if(newFaceDetectionCount > 0)
				{
					newFaceDetectionCount--;
					skipFaceDetection = true;
				}
				else {
					newFaceDetectionCount += delayNewFaceDetection;
					faceRects.release();
					// Uses a scale step of 1.1 and a minimum of 2 neighbours. The search ranges
					// from faceMinSize up to the whole frame.
					faceClassifier.detectMultiScale(grayFrame, faceRects, 1.1, 2, 2, faceMinSize, imgSize);
					newFaceList.clear();
					updateFaceList = true;
				}
				// On tracking frames faceRects still holds the rects stored by fromArray at the
				// end of the previous frame, already grown, moved and remapped.
				Rect[] detectedFaceArray = faceRects.toArray();
				newEyeList.clear();
				updateEyeList = true;
				for(int i = 0; i < detectedFaceArray.length; i++) {
					Rect newFace = detectedFaceArray[i]; 
					FaceShape face;
					if(skipFaceDetection) {
						// Tracking frames reuse faceRects and newFaceList from the previous frame,
						// so both must keep the same order and length. newFaceList is cleared only
						// when a full detection runs.
						face = newFaceList.get(i);
						// When the screen rotation changed, each rect is moved out of the old
						// rotated frame with lastScreenRot and then into the new one with the
						// inverse of the current rotation. The stored eye rects are moved the same
						// way.
						if(rotationChange) {
							rotateRect(newFace, imgSize, lastScreenRot);
							rotateRect(newFace, imgSize, rotation.getInverse());
							for(int e = 0; e < face.eyes.length; e++) {
								Rect eyeRect = face.eyes[e];
								rotateRect(eyeRect, imgSize, lastScreenRot);
								rotateRect(eyeRect, imgSize, rotation.getInverse());
							}
						}
					}
					else {
						// Grows the face by 15% around its centre so the eyes fall well inside. A
						// 100x100 face at (200,150) becomes 115x115 at (192,142) after the int
						// truncation.
						float deltaW = 0.15f * newFace.width;
						float deltaH = 0.15f * newFace.height;
						newFace.x -= 0.5f * deltaW;
						newFace.y -= 0.5f * deltaH;
						newFace.width += deltaW;
						newFace.height += deltaH;
						clampRect(newFace, imgSize);
						face = new FaceShape();
						rectToShape(newFace, face, imgSize, rotation);
						newFaceList.add(face);
					}
					Mat faceMat;
					try {
						// The submat shares pixels with grayFrame. If the rect is invalid, the
						// face is logged and skipped, and the eye search does not run for it.
						faceMat = grayFrame.submat(newFace);
					} catch (CvException e) {
						Log.e("MagicIsReal", "submat frame="+ imgSize + " with rect=" + newFace
								+ e.getLocalizedMessage());
						continue;
					}

					// The eye search is limited to eyes at least a tenth of the face size.
					eyeMinSize.width = newFace.width / 10;
					eyeMinSize.height = newFace.height / 10;
					eyeRects.release();
					eyeClassifier.detectMultiScale(faceMat, eyeRects, 1.1, 2, 2, eyeMinSize, faceMat.size());
					Rect[] detectedEyeArray = eyeRects.toArray();
					// No eyes, or a different eye count than last frame, makes the next frame run
					// full detection. On a full-detection frame face.eyes is still null, so only
					// the zero-eye case applies.
					if(detectedEyeArray.length == 0
							|| (face.eyes != null && detectedEyeArray.length != face.eyes.length))
					{
						newFaceDetectionCount = 0;
						continue;
					}	
					int[] eyeIds = {-1, -1};
					if(detectedEyeArray.length != 0) {
						if(detectedEyeArray.length == 1) {
							eyeIds[0] = 0;
						} else if(detectedEyeArray.length == 2) {
							eyeIds[0] = 0;
							eyeIds[1] = 1;
						} else {
							//Keep the pair of eyes with the closest vertical positions
							float bestYDiff = (float)imgSize.height;
							for(int e1 = 0; e1 < detectedEyeArray.length; e1++) {
								for(int e2 = e1 + 1; e2 < detectedEyeArray.length; e2++) {
									Rect r1 = detectedEyeArray[e1];
									Rect r2 = detectedEyeArray[e2];
									float yDiff = Math.abs(r1.y - r2.y);
									if(yDiff < bestYDiff) {
										bestYDiff = yDiff;
										eyeIds[0] = e1;
										eyeIds[1] = e2;
									}
								}
							}
						}
						//Eye rects are relative to the face sub-image
						for(int j = 0; j < 2; j++)
						{	
							// Eye rects are offset by the face origin into gray-frame pixels,
							// which the tracking and rectToShape below expect.
							if(eyeIds[j] >= 0)
							{
								Rect eye = detectedEyeArray[eyeIds[j]];
								eye.x += newFace.x;
								eye.y += newFace.y;
							}
						}
						//Move the tracked face by the mean displacement of its eyes
						if(skipFaceDetection && eyeIds[0] >= 0) {
							float moveX = 0;
							float moveY = 0;
							// With a single eye the move stays 0. With two eyes, face.eyes also
							// has at least two entries because the count check above passed.
							// Previous eyes at x=100 and 140, now at 104 and 146, move the face by
							// (4+6)/2 = 5.
							if(eyeIds[1] >= 0) {
								for(int j = 0; j < 2; j++) {
									moveX += (detectedEyeArray[eyeIds[j]].x - face.eyes[j].x);
									moveY += (detectedEyeArray[eyeIds[j]].y - face.eyes[j].y);
								}
								moveX /= 2;
								moveY /= 2;
							}
							newFace.x += moveX;
							newFace.y += moveY;
							clampRect(newFace, imgSize);
							// Through the Shape overload only the centre is updated, so the circle
							// keeps the size from its last full detection.
							rectToShape(newFace, (Shape)face, imgSize, rotation);
						}
						for(int j = 0; j < 2; j++)
						{
							if(eyeIds[j] < 0)
							{
								//A single eye found is used for both eyes
								if(j != 1 || eyeIds[0] < 0)
									continue;
								// A single eye is reused as the second eye, so one detection still
								// yields two eye shapes at the same spot.
								eyeIds[1] = eyeIds[0];
							}
							CircleShape eyeS = new CircleShape();
							rectToShape(detectedEyeArray[eyeIds[j]], eyeS, imgSize, rotation);
							newEyeList.add(eyeS);
						}
					}
					else {
						newFaceDetectionCount = 0;
						continue;
					}
					
					// The eyes are stored in gray-frame coordinates for the next tracking frame's
					// displacement and count checks.
					face.eyes = detectedEyeArray;					
				}
				// The grown, moved and remapped rects are kept for the next tracking frame.
				faceRects.fromArray(detectedFaceArray);
			}
			
			//Eye detection
			if(isFeatureEnabled(FeatureType.EYE_DETECTION) && imgSize.width > 1) {
				// eyeMinSize may already be set by face detection. Otherwise it is the shorter
				// side divided by 20.
				if(eyeMinSize == null) {
					eyeMinSize = new Size();	
					if(imgSize.width < imgSize.height) {
						eyeMinSize.height = eyeMinSize.width = imgSize.width / 20;
					} else {
						eyeMinSize.height = eyeMinSize.width = imgSize.height / 20;
					} 
					Log.i("MagicIsReal", "frame="+ imgSize.width + "," + imgSize.height);
					Log.i("MagicIsReal", "eyeMin="+ eyeMinSize.width + "," + eyeMinSize.height);
				}
				eyeRects.release();
				eyeClassifier.detectMultiScale(grayFrame, eyeRects, 1.1, 2, 2, eyeMinSize, imgSize);
				Rect[] detectedEyeArray = eyeRects.toArray();
				newEyeList.clear();
				for(int i = 0; i < detectedEyeArray.length; i++) {
					Rect eye = detectedEyeArray[i];
					clampRect(eye, imgSize);
					CircleShape eyeS = new CircleShape();
					rectToShape(eye, eyeS, imgSize, rotation);
					newEyeList.add(eyeS);
				}
				updateEyeList = true;
			}
			
			faceDetectionSync.notify();	
		}
		// newFaceList is not cleared after copying, because tracking frames reuse its entries by
		// index.
		if(updateFaceList)
		{
			synchronized (faceList) {
				faceList.clear();
				faceList.addAll(newFaceList);
				faceList.notify();
			}
		}
		if(updateEyeList)
		{
			synchronized (eyeList) {
				eyeList.clear();
				eyeList.addAll(newEyeList);
				newEyeList.clear();
				eyeList.notify();
			}
		}
		Rect[] detectedObjectArray = null;
		synchronized (objectDetectionSync) {
			if(isFeatureEnabled(FeatureType.OBJECT_DETECTION) && imgSize.width > 1) {
				if(objectMinSize == null) {
					objectMinSize = new Size();	
					if(imgSize.width < imgSize.height) {
						objectMinSize.height = objectMinSize.width = imgSize.width / objectMinSizeRatio;
					} else {
						objectMinSize.height = objectMinSize.width = imgSize.height / objectMinSizeRatio;
					} 
					Log.i("MagicIsReal", "frame="+ imgSize.width + "," + imgSize.height);
					Log.i("MagicIsReal", "objectMin="+ objectMinSize.width + "," + objectMinSize.height);
				}
				objectRects.release();
				// A scale step of 2.0 gives a coarse, fast search from objectMinSize up to the
				// whole frame.
				objectClassifier.detectMultiScale(grayFrame, objectRects, 2.0, 2, 2, objectMinSize, imgSize);
				detectedObjectArray = objectRects.toArray();
			}
			objectDetectionSync.notify();	
		}
		if(detectedObjectArray != null) {
			newObjectList.clear();
			for(int i = 0; i < detectedObjectArray.length; i++) {
				Rect obj = detectedObjectArray[i];
				clampRect(obj, imgSize);
				BoxShape objS = new BoxShape();
				rectToShape(obj, objS, imgSize, rotation);
				newObjectList.add(objS);
			}
			synchronized (objectList) {
				objectList.clear();
				objectList.addAll(newObjectList);
				newObjectList.clear();
				objectList.notify();
			}
		}
		
		boolean detectStickOnly;
		boolean detectStarOnly;
		Rect[] detectedStickArray = null;
		Rect[] detectedStarArray = null;
		synchronized (magicStickSync) {
			boolean detectMagicStick = isFeatureEnabled(FeatureType.MAGIC_STICK_DETECTION);
			detectStickOnly = isFeatureEnabled(FeatureType.STICK_ONLY_DETECTION);
			detectStarOnly = isFeatureEnabled(FeatureType.STAR_ONLY_DETECTION);
			// The stick classifier runs for stick-only as well as magic-stick detection. Both use
			// the same minimum size, a fifth of the shorter side.
			if((detectMagicStick || detectStickOnly) && imgSize.width > 1) {
				if(magicStickMinSize == null) {
					magicStickMinSize = new Size();	
					if(imgSize.width < imgSize.height) {
						magicStickMinSize.height = magicStickMinSize.width = imgSize.width / magicStickMinSizeRatio;
					} else {
						magicStickMinSize.height = magicStickMinSize.width = imgSize.height / magicStickMinSizeRatio;
					} 
					Log.i("MagicIsReal", "frame="+ imgSize.width + "," + imgSize.height);
					Log.i("MagicIsReal", "magicStickMin="+ magicStickMinSize.width + "," + magicStickMinSize.height);
				}
				magicStickRects.release();
				magicStickClassifier.detectMultiScale(grayFrame, magicStickRects, 2.0, 2, 2, magicStickMinSize, imgSize);
				detectedStickArray = magicStickRects.toArray();
			}
			if(detectStarOnly && imgSize.width > 1) {
				if(starMinSize == null) {
					starMinSize = new Size();	
					if(imgSize.width < imgSize.height) {
						starMinSize.height = starMinSize.width = imgSize.width / starMinSizeRatio;
					} else {
						starMinSize.height = starMinSize.width = imgSize.height / starMinSizeRatio;
					} 
					Log.i("MagicIsReal", "frame="+ imgSize.width + "," + imgSize.height);
					Log.i("MagicIsReal", "starMin="+ starMinSize.width + "," + starMinSize.height);
				}
				starRects.release();
				starClassifier.detectMultiScale(grayFrame, starRects, 2.0, 2, 2, starMinSize, imgSize);
				detectedStarArray = starRects.toArray();
			}
		}
		// Stick-only rects are published directly as areas. Nulling the array afterwards means
		// that, with both stick modes on, the contour-based stick search below does not run.
		if(detectStickOnly && detectedStickArray != null) {
			newMagicStickAreaList.clear();
			for(int i = 0; i < detectedStickArray.length; i++) {
				Rect stickRect = detectedStickArray[i];
				clampRect(stickRect, imgSize);
				BoxShape stickS = new BoxShape();
				rectToShape(stickRect, stickS, imgSize, rotation);
				newMagicStickAreaList.add(stickS);
			}
			detectedStickArray = null;
		}
		if(detectStarOnly && detectedStarArray != null) {
			newStarAreaList.clear();
			for(int i = 0; i < detectedStarArray.length; i++) {
				Rect star = detectedStarArray[i];
				clampRect(star, imgSize);
				BoxShape starS = new BoxShape();
				rectToShape(star, starS, imgSize, rotation);
				newStarAreaList.add(starS);
			}
		}
		// Needs this frame's contours, which magic-stick detection ensures by enabling contour
		// detection.
		if(detectedStickArray != null && contourMatArray != null) {
			double minLength, maxThickness;
			// For 640x480, minLength is 160 px and minArea is 3072 px.
			if(imgSize.height > imgSize.width) {
				minLength = imgSize.height / 4f;
				maxThickness = imgSize.height / 20f;
			}
			else{
				minLength = imgSize.width / 4f;
				maxThickness = imgSize.width / 20f;
			}
			double minArea = imgSize.width * imgSize.height / 100f;
			int lineId = 0;
			newMagicStickList.clear();
			newMagicStickStarList.clear();
			//For each stick found, search for contours that are long-enough
			for(int i = 0; i < detectedStickArray.length; i++) {
				Rect stickRect = detectedStickArray[i];
				MatOfPoint2f contour2f = new MatOfPoint2f();
				
				for(int j = 0; j < contourMatArray.length; j++) {
					MatOfPoint contourMat = contourMatArray[j];
					Point[] pts = contourMat.toArray();
					
					// A contour counts as touching once any of its points lies inside the stick
					// rect.
					boolean touchesStick = false;
					for(int ptIdx = 0 ; !touchesStick && ptIdx < pts.length; ptIdx++) {
						if(stickRect.contains(pts[ptIdx]))
							touchesStick = true;
					}
					if(touchesStick)
					{
						boolean isStick = false;
						// fitEllipse needs at least 5 points, which the check here guarantees.
						if(pts.length > 4) { 
							contourMat.convertTo(contour2f, CvType.CV_32FC2);
							RotatedRect ellipse = Imgproc.fitEllipse(contour2f);
							double minorAxis = Math.abs(ellipse.size.width);
							double majorAxis = Math.abs(ellipse.size.height);
							// After this swap, majorAxis holds the longer ellipse axis and minorAxis
							// the shorter one.
							if(minorAxis > majorAxis)
							{
								double tmp = majorAxis;
								majorAxis = minorAxis;
								minorAxis = tmp;
							}
							
							// The product of the axes stands in for the area, so blobs smaller
							// than 1% of the frame are skipped.
							if(minorAxis * majorAxis < minArea)
								continue;
							if(majorAxis > minLength) {
								double ratio = majorAxis / minorAxis;
								// A contour must be longer than minLength and more than 8 times
								// longer than it is wide. A 200x20 fit, with ratio 10, qualifies.
								isStick = ratio > 8;
							}
	
							if(isStick) {
								LineShape lineS = new LineShape();
								lineS.id = lineId;
								// The line stays in gray-frame coordinates here because rectStar
								// below is cut from grayFrame. It is rotated to screen coordinates
								// only afterwards.
								ellipseToLine(ellipse, lineS, imgSize, ScreenRotation.ROT_0);
	
								// The star search window is centred on the end of the segment that
								// lies lower in the frame, the one with the larger y. Its size is
								// derived from the segment's horizontal and vertical extent.
								Rect rectStar = new Rect();
								rectStar.width = (int) (Math.abs(lineS.x1 - lineS.x) * imgSize.width / 4);
								if(lineS.y1 > lineS.y) {
									rectStar.height = (int) ((lineS.y1 - lineS.y) / 4 * imgSize.height / 4);
									rectStar.x = (int) (lineS.x1 * imgSize.width);
									rectStar.y = (int) (lineS.y1 * imgSize.height);
								}
								else {
									rectStar.width = (int) (Math.abs(lineS.x1 - lineS.x) * imgSize.width / 4);
									rectStar.height = (int) ((lineS.y - lineS.y1) * imgSize.height / 4);
									rectStar.x = (int) (lineS.x * imgSize.width);
									rectStar.y = (int) (lineS.y * imgSize.height);
								}
								rectStar.x -= rectStar.width / 2;
								rectStar.y -= rectStar.height / 2;
								BoxShape rectS = new BoxShape();
								// The area published for a stick is the classifier's rect, not the
								// star search window.
								rectToShape(stickRect, rectS, imgSize, rotation);								
								
								newMagicStickAreaList.add(rectS);
								
								if(applyRotation) {
									rotateLineShape(lineS, rotation);
								}
								newMagicStickList.add(lineS);
								
								Mat starSearchMat;
								try {
									// If rectStar falls outside the frame, the line is still
									// published but gets no star.
									starSearchMat = grayFrame.submat(rectStar);
								} catch (CvException e) {
									Log.e("MagicIsReal", "submat frame="+ imgSize + " with rect=" + rectStar
											+ e.getLocalizedMessage());
									continue;
								}
								detectedStarArray = null;
								// The lock is taken again because magic-stick detection may have
								// been disabled while the contours were scanned.
								synchronized (magicStickSync) {
									boolean detectStar = isFeatureEnabled(FeatureType.MAGIC_STICK_DETECTION);
									if(detectStar) {
										starRects.release();
										starClassifier.detectMultiScale(starSearchMat, starRects, 2.0, 2, 2, magicStickMinSize, imgSize);
										detectedStarArray = starRects.toArray();
									}
									magicStickSync.notify();
								}
								if(detectedStarArray != null)
								for(int n = 0; n < detectedStarArray.length; n++)
								{
									Rect starRect = detectedStarArray[0];							
									// The star rect is offset from the search window into
									// gray-frame pixels before mapping.
									starRect.x += rectStar.x;
									starRect.y += rectStar.y;
									CircleShape starS = new CircleShape();
									// A star takes its stick's line id, so a reader can pair each
									// star with its stick.
									starS.id = lineId;									
									rectToShape(detectedStarArray[0], starS, imgSize, rotation);
									newMagicStickStarList.add(starS);
									//Only the first star found is kept
									break;
								}
								lineId++;
							}
						}
					}
					
				}
			}
		}
		// These lists are published on every frame, so a disabled or empty stage publishes an
		// empty list.
		synchronized (magicStickAreaList) {
			magicStickAreaList.clear();
			magicStickAreaList.addAll(newMagicStickAreaList);
			newMagicStickAreaList.clear();
			magicStickAreaList.notify();
		}
		synchronized (magicStickList) {
			magicStickList.clear();
			magicStickList.addAll(newMagicStickList);
			newMagicStickList.clear();
			magicStickList.notify();
		}
		synchronized (magicStickStarList) {
			magicStickStarList.clear();
			magicStickStarList.addAll(newMagicStickStarList);
			newMagicStickStarList.clear();
			magicStickStarList.notify();
		}
		synchronized (starAreaList) {
			starAreaList.clear();
			starAreaList.addAll(newStarAreaList);
			newStarAreaList.clear();
			// The flag is set on every frame, also when no star areas were found.
			starAreaListUpdated = true;
			starAreaList.notify();
		}
		
		boolean detectWhiteBoard = false;
		synchronized (whiteBoardDetectionSync) {
			detectWhiteBoard = isFeatureEnabled(FeatureType.WHITE_BOARD_DETECTION);
			if(detectWhiteBoard) {
				//TODO detect white board
			}
		}
		
		// Stored only after every stage has run, so face tracking in this frame still compared
		// against the previous rotation.
		lastScreenRot = rotation;
	}

	/**
	 * Without debugDraw the RGBA frame is returned as is. Otherwise the equalized gray image is
	 * shown, or the keypoint drawing and then the edge image. With both enabled, the edge image
	 * replaces the keypoints.
	 */
	@Override
	public Mat onModifyFrame(AndroidCameraFrame frame) {
		Mat outputMat = frame.rgba();		
		if(debugDraw)
		{
			if(imageOutput == null)
				imageOutput = new Mat(outputMat.size(), outputMat.type());
			if(debugDrawPreProcessing)
			{
				synchronized (grayFramePreProcessor) {
					grayFramePreProcessor.processImage(frame.gray(), imageOutput);
					grayFramePreProcessor.notify();
				}
				outputMat = imageOutput;
			}
			else {
				
				frame.gray().copyTo(imageOutput);
				//Draw
				synchronized (featureDetectorSync) {
					if(isFeatureEnabled(FeatureType.FEATURE_DETECTOR))
					{
						try {
							// Reads the buffer onCameraFrame wrote last, according to the swap
							// rule of keyPointsIdx.
							MatOfKeyPoint keyPoints = keyPointsBuffer[1 - keyPointsIdx];
							Imgproc.cvtColor(outputMat, keyPointsImgRGB, Imgproc.COLOR_RGBA2RGB);
							Features2d.drawKeypoints(keyPointsImgRGB, keyPoints, keyPointsImgRGB);
							Imgproc.cvtColor(keyPointsImgRGB, imageOutput, Imgproc.COLOR_RGB2RGBA);
						}
						catch(CvException e) {
							Log.e("MagicIsReal", "OpenCV exception: " + e.toString());
						}finally
						{
							// The scratch image is released after every draw, so it holds no
							// pixels between frames.
							keyPointsImgRGB.release();
						}
					}
					featureDetectorSync.notify();
				}
				//Draw contours
				synchronized (contourDetectionSync) {
					if(isFeatureEnabled(FeatureType.CONTOUR_DETECTION)) {
						// cannyFrame lies in the rotated gray frame. When its row count differs
						// from the output, it is mirrored horizontally and transposed to fit.
						if(cannyFrame.rows() != imageOutput.rows())
						{
							Core.flip(cannyFrame, cannyFrame, 1);
							Core.transpose(cannyFrame, cannyFrame);
						}
						Imgproc.cvtColor(cannyFrame, imageOutput, Imgproc.COLOR_GRAY2RGBA, 4);
					}
					contourDetectionSync.notify();
				}
				outputMat = imageOutput;
			}
		}
		return outputMat;
	}
	
	/**
	 * Counts are snapshots taken under the list lock. The camera thread may publish a new list
	 * right after.
	 */
	public int GetFaceCount() {
		synchronized (faceList) {
			return faceList.size();
		}
	}

	public int GetEyeCount() {
		synchronized (eyeList) {
			return eyeList.size();
		}
	}

	public int GetObjectCount() {
		synchronized (objectList) {
			return objectList.size();			
		}
	}
	
	public int GetKeyPointCount() {
		synchronized (keyPointList) {
			return keyPointList.size();			
		}
	}
	
	public int GetContourPointCount() {
		synchronized (contourPointList) {
			return contourPointList.size();			
		}
	}

	public int GetMagicStickAreaCount() {
		synchronized (magicStickAreaList) {
			return magicStickAreaList.size();
		}
	}

	public int GetMagicStickCount() {
		synchronized (magicStickList) {
			return magicStickList.size();
		}
	}

	public int GetMagicStickStarCount() {
		synchronized (magicStickStarList) {
			return magicStickStarList.size();
		}
	}
	
	public int GetStarAreaCount() {
		synchronized (starAreaList) {
			return starAreaList.size();
		}
	}
	
	/**
	 * The callback runs while the list monitor is held, so the camera thread waits to publish
	 * until it returns. Returning false stops the iteration.
	 */
	public void ProcessKeyPoints(ShapeProcessor process) {
		synchronized (keyPointList) {
			for(Shape shape : keyPointList) {
				if(!process.DoForEach(shape))
					break;
			}
			keyPointList.notify();
		}
	}
	public void ProcessContourPoints(ShapeProcessor process) {
		synchronized (contourPointList) {
			for(Shape shape : contourPointList) {
				if(!process.DoForEach(shape))
					break;
			}
			contourPointList.notify();
		}
	}
	
	/**
	 * Faces are handed out as CircleShape. Their eye rects are not exposed.
	 */
	public void ProcessFaces(CircleShapeProcessor process) {
		synchronized (faceList) {

			for(CircleShape shape : faceList) {
				if(!process.DoForEach(shape))
					break;
			}
			faceList.notify();
		}
	}
	
	public void ProcessEyes(CircleShapeProcessor process) {
		synchronized (eyeList) {

			for(CircleShape shape : eyeList) {
				if(!process.DoForEach(shape))
					break;
			}
			eyeList.notify();
		}
	}
	public void ProcessObjects(BoxShapeProcessor process) {
		synchronized (objectList) {
			
			for(BoxShape shape : objectList) {
				if(!process.DoForEach(shape))
					break;
			}
			objectList.notify();
		}
	}
	public void ProcessMagicStickAreas(BoxShapeProcessor process) {
		synchronized (magicStickAreaList) {
			
			for(BoxShape shape : magicStickAreaList) {
				if(!process.DoForEach(shape))
					break;
			}
			magicStickAreaList.notify();
		}
	}

	public void ProcessMagicSticks(LineShapeProcessor process) {
		synchronized (magicStickList) {
			
			for(LineShape shape : magicStickList) {
				if(!process.DoForEach(shape))
					break;
			}
			magicStickList.notify();
		}
	}
	
	public void ProcessMagicStickStars(CircleShapeProcessor process) {
		synchronized (magicStickStarList) {
			
			for(CircleShape shape : magicStickStarList) {
				if(!process.DoForEach(shape))
					break;
			}
			magicStickStarList.notify();
		}
	}
	
	/**
	 * Visiting the areas marks them as consumed by clearing starAreaListUpdated.
	 */
	public void ProcessStarAreas(BoxShapeProcessor process) {
		synchronized (starAreaList) {
			
			for(BoxShape shape : starAreaList) {
				if(!process.DoForEach(shape))
					break;
			}
			starAreaListUpdated = false;
			starAreaList.notify();
		}
	}
	/**
	 * onCameraFrame sets this flag after each frame's publish, also when the published list is
	 * empty.
	 */
	public boolean AreStarAreasUpdated() {
		//Set to true once new star areas have been detected
		//Set to false when processed (eg. ProcessStarAreas()) 
		//Important !
		//This should be called before getting new star areas
		//Typically: if(ftFeat.AreStarAreasUpdated())
		//				ftFeat.ProcessStarAreas(processor);
		return starAreaListUpdated;
	}
	/**
	 * Stays false after enable. Only enableFeature writes it.
	 */
	@Override
	public boolean isWhiteBoard() {
		synchronized (whiteBoardDetectionSync) {
			boolean res = isWhiteBoard;
			whiteBoardDetectionSync.notify();	
			return res;
		}
	}
	
	/**
	 * sensorListener is null while no sensors are registered. enableFeature and disableFeature
	 * test it.
	 */
	SensorEventListener sensorListener;
	SensorManager sensorManager;
	Sensor sensorAcce, sensorMagn;
	boolean remapAxes;
	
	/**
	 * Returns a copy made under the lock, so the caller never sees a matrix in the middle of a set
	 * and transpose.
	 */
	public Matrix4 getOrientation() {
		synchronized (rotationMatrix) {
			return rotationMatrix.cpy();
		}
	}
	
	public boolean isOrientationSupported() {
		return useRotation;
	}
	
	/**
	 * Compares the tilt with 90 minus the tolerance. With angle 10, any tilt of 80 degrees or more
	 * counts as horizontal.
	 */
	public boolean isScreenHorizontal(int angle) {
		return Math.abs(oriListener.getTiltAngle()) >= 90 - angle;
	}
	
	/**
	 * With angle 10, a tilt of at most 10 degrees either way counts as vertical.
	 */
	public boolean isScreenVertical(int angle) {
		return Math.abs(oriListener.getTiltAngle()) <= angle;
	}
	/**
	 * The listener reports a quarter-turn index from 0 to 3. Portrait-native devices are shifted
	 * back one step modulo 4, so index 1 becomes ROT_0 and index 0 becomes ROT_MINUS_90. Any other
	 * value falls back to ROT_0.
	 */
	public ScreenRotation getScreenRotation() {
		int rot = oriListener.getOrientation();
		if(Gdx.input.getNativeOrientation() == Input.Orientation.Portrait) {
			//Correct orientation (-1) if device screen orientation is portrait
			rot = (rot + (4 - 1)) % 4;
		}
		ScreenRotation res = ScreenRotation.ROT_0;;
		switch(rot)
		{
			case 1:
				res = ScreenRotation.ROT_90;
				break;
			case 2:
				res = ScreenRotation.ROT_180;
				break;
			case 3:
				res = ScreenRotation.ROT_MINUS_90;
				break;
		}
		return res;
	}
	
	/**
	 * On portrait-native devices 90 degrees is subtracted modulo 360, so 90 gives 0 and 0 gives
	 * 270.
	 */
	public int getScreenRotationAngle() {
		int degrees = oriListener.getOrientationAngle();
		if(Gdx.input.getNativeOrientation() == Input.Orientation.Portrait)
			return (degrees + 270) % 360;
		else
			return degrees;
	}
    
}
