/*
 * Succeeds as soon as the camera features report at least two eyes, and otherwise leaves the
 * outcome to ResultNode.update. Eye detection is switched on in start and off once the node
 * completes.
 */
package com.prirara.ar.game;

import com.prirara.ar.CameraFeatures;

public class EyesDetectionNode extends ResultNode {
	
	
	public EyesDetectionNode(float timeout) {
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
		if(areEyesDetected(context)) {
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
		CameraFeatures.FeatureType.EYE_DETECTION.enable();
	}
	
	protected void disableDetection() {
		CameraFeatures.FeatureType.EYE_DETECTION.disable();
	}
	
	protected boolean areEyesDetected(GameContext context) {
		CameraFeatures features = context.getCameraFeatures();
		// Missing camera features count as no eyes detected.
		return (features != null) && (features.GetEyeCount() > 1);
	}

}
