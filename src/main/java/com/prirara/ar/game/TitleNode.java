/*
 * Shows a title text through context.titleInfo from start onward. With a positive timeout it
 * counts down, then resets titleInfo and finishes; otherwise update keeps returning false, so the
 * title stays up.
 */
package com.prirara.ar.game;

public class TitleNode extends GameNode
{
	private float	timer = 0.0f;
	private float	timeOut = 0.0f;
	private String	text;
	
	public TitleNode( String text )
	{
		this.text = text;
		this.timeOut = -1;
	}
	
	public TitleNode( String text, float timeout )
	{
		this.text = text;
		this.timeOut = timeout;
	}
	
	@Override
	public void start( GameContext context )
	{
		timer = timeOut;
		context.titleInfo.enabled = true;
		context.titleInfo.text = text;
	}

	@Override
	public boolean update( GameContext context )
	{
		if ( timeOut > 0.0f )
		{
			timer -= context.deltaTime;
			if ( context.debugEnabled )
			{
				context.addNodeDebugLine( "- time left: " + String.format( "%.2f", timer ) );
			}
			if ( timer <= 0.0f )
			{
				done( context );
				return true;
			}
		}
		return false;
	}
	
	protected void done( GameContext context )
	{
		context.titleInfo.reset();
	}
}
