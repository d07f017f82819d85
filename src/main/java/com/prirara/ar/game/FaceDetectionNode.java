/*
 * Succeeds as soon as a face with an eye is reported, and otherwise leaves the outcome to
 * ResultNode.update. Face detection runs from start until the node completes.
 */
package com.prirara.ar.game;

import com.prirara.ar.CameraFeatures;

public class FaceDetectionNode extends ResultNode {
	
	public FaceDetectionNode(float timeout) {
		super(timeout);
	}

	@Override
	public void start(GameContext context) {
		super.start(context);
		enableDetection();		
	}

	@Override
	public boolean update(GameContext context) {
		boolean completed = false;
		if(isAnyFaceDetected(context)) {
			status = Status.SUCCESS;
			completed = true;
		} else {
			completed = super.update(context);
		}
		if(completed) {
			disableDetection();
		}
		return completed;
	}
	
	protected void enableDetection() {
		CameraFeatures.FeatureType.FACE_DETECTION.enable();
	}
	
	protected void disableDetection() {
		CameraFeatures.FeatureType.FACE_DETECTION.disable();
	}
	
	protected boolean isAnyFaceDetected(GameContext context) {
		CameraFeatures cameraFeatures = context.getCameraFeatures();
		// Needs at least one face and at least one eye, so a face with no eye seen does not pass,
		// and null features always fail.
		return (cameraFeatures != null) && (cameraFeatures.GetFaceCount() > 0) 
				&& (cameraFeatures.GetEyeCount() > 0);
	}

}
