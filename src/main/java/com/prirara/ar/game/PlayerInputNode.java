/*
 * Waits until the context's playerStartTouch flag is set, plays the knock sound, then finishes.
 */
package com.prirara.ar.game;

public class PlayerInputNode extends GameNode
{
	@Override
	public void start( GameContext context )
	{
	}

	@Override
	public boolean update( GameContext context )
	{
		if ( context.playerStartTouch )
		{
			context.soundManager.play( "knock" );
			return true;
		}
		return false;
	}
}
