/*
 * Switches star-only detection and star particles. start turns both on if enable is set, and
 * update turns both off when the node finishes, if disable is set.
 */
package com.prirara.ar.game;

import com.prirara.ar.CameraFeatures;

public class MagicStickEffectNode extends GameNode
{
	private boolean enable = false;
	private boolean disable = false;
	private float	timer = 0.0f;
	private float	timeOut = 0.0f;

	public MagicStickEffectNode( boolean enable, boolean disable )
	{
		this.enable = enable;
		this.disable = disable;
		// A timeout of -1 means there is no timeout.
		this.timeOut = -1.0f;
	}
	
	public MagicStickEffectNode( boolean enable, boolean disable, float timeout )
	{
		this.enable = enable;
		this.disable = disable;
		this.timeOut = timeout;
	}
	
	@Override
	public void start( GameContext context )
	{
		timer = timeOut;
		if ( enable )
		{
			CameraFeatures.FeatureType.STAR_ONLY_DETECTION.enable();
			context.enableParticlesOnStar = true;
		}
	}

	@Override
	public boolean update( GameContext context )
	{
		boolean finished = true;
		// Without a positive timeout the node ends on its first update; with a timeout of 2 and a
		// deltaTime of 0.5 it ends on the fourth.
		if ( timeOut > 0.0f )
		{
			timer -= context.deltaTime;
			if ( context.debugEnabled )
			{
				context.addNodeDebugLine( "- time left: " + String.format( "%.2f", timer ) );
			}
			if ( timer > 0.0f )
			{
				finished = false;
			}
		}
		if ( disable && finished )
		{
			CameraFeatures.FeatureType.STAR_ONLY_DETECTION.disable();
			context.enableParticlesOnStar = false;
		}
		return finished;
	}

}
