/*
 * Waits for the camera to report a star area, on top of ResultNode's own rule for ending. start
 * turns star-only detection on. update finishes with SUCCESS as soon as a star is seen; otherwise
 * ResultNode's update decides. Detection is turned off however the node ends.
 */
package com.prirara.ar.game;

import com.prirara.ar.CameraFeatures;

public class MagicStickDetectionNode extends ResultNode
{
	private boolean 	starDetected = false;
	private boolean		stickDetected = false;
	private float		syncTimer = 0.0f;
	private float		syncDelay = 0.5f;
	
	public MagicStickDetectionNode( float duration )
	{
		super( duration );
	}

	@Override
	public void start( GameContext context )
	{
		super.start( context );
		starDetected = false;
		stickDetected = false;
		syncTimer = syncDelay;
		enableDetection();
	}

	@Override
	public boolean update( GameContext context )
	{
		boolean res = false;
		if ( isMagicStickDetected( context ) )
		{
			status = ResultNode.Status.SUCCESS;
			res = true;
		}
		else
		{
			res = super.update( context );
		}
		if ( res )
		{
			disableDetection();
		}
		return res;
	}

	protected void enableDetection()
	{
		CameraFeatures.FeatureType.STAR_ONLY_DETECTION.enable();
	}
	
	protected void disableDetection()
	{
		CameraFeatures.FeatureType.STAR_ONLY_DETECTION.disable();
	}

	protected boolean isMagicStickDetected( GameContext context )
	{
		CameraFeatures features = context.getCameraFeatures();
		if ( null == features )
		{
			return false;
		}
		
		// Once starDetected is set, it stays true until the next start.
		if ( !starDetected )
		{
			if ( features.GetStarAreaCount() > 0 )
			{
				starDetected = true;
				syncTimer = syncDelay;
			}
		}
		return starDetected;
	}
}
