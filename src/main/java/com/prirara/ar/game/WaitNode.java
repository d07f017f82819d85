/*
 * Finishes on the first update where the remaining delay reaches zero: a delay of 1.0 with a
 * deltaTime of 0.25 ends on the fourth update, and a delay of 0 ends on the first.
 */
package com.prirara.ar.game;

public class WaitNode extends GameNode
{
	private float	timer = 0.0f;
	private float	delay = 0.0f;
	
	public WaitNode( float delay )
	{
		this.delay = delay;
	}
	
	@Override
	public void start( GameContext context )
	{
		timer = delay;
	}

	@Override
	public boolean update( GameContext context )
	{
		timer -= context.deltaTime;
		if ( context.debugEnabled )
		{
			context.addNodeDebugLine( "- time left: " + String.format( "%.2f", timer ) );
		}
		if ( timer <= 0.0f )
		{
			return true;
		}
		return false;
	}
}
