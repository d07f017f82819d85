/*
 * Raises the context's wantScreenshot flag on its first update and finishes.
 */
package com.prirara.ar.game;

public class ScreenshotNode extends GameNode
{
	@Override
	public void start( GameContext context )
	{
	}

	@Override
	public boolean update( GameContext context )
	{
		context.wantScreenshot = true;
		return true;
	}
	
}
