/*
 * Passes while the device stays vertical and keeps the screen rotation it had at start; otherwise
 * it fails at once. The start angle is read after orientation detection is enabled, and detection
 * is turned off on completion, whatever the result.
 */
package com.prirara.ar.game;

import com.prirara.ar.CameraFeatures;

public class CheckSteadyNode extends ResultNode {

	private int startOriAngle;
	
	public CheckSteadyNode(float timeout) {
		super(timeout);
	}

	@Override
	public void start(GameContext context) {
		super.start(context);
		enableDetection();
		startOriAngle = context.getScreenRotation().getValueDeg();
	}

	@Override
	public boolean update(GameContext context) {
		boolean completed = false;
		if(context.checkScreenVertical() && 
				context.checkScreenStableOrientation(startOriAngle)) {
			status = Status.SUCCESS;
			completed = super.update(context);
		} else {
			status = Status.FAILED;
			completed = true;
		}
		if(completed) {
			disableDetection();
		}
		return completed;
	}
	
	protected void enableDetection() {
		CameraFeatures.FeatureType.ORIENTATION.enable();
	}
	
	protected void disableDetection() {
		CameraFeatures.FeatureType.ORIENTATION.disable();
	}

}
