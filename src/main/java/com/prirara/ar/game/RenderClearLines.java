/*
 * Clears the context's lines on its first update and finishes at once.
 */
package com.prirara.ar.game;

public class RenderClearLines extends GameNode
{
	@Override
	public void start( GameContext context )
	{
	}

	@Override
	public boolean update( GameContext context )
	{
		context.clearLines();
		return true;
	}
}
