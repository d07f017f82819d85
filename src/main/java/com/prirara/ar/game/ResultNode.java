package com.prirara.ar.game;

import java.util.EnumMap;

/**
 * A node that ends with a status. Each status can be linked to a node name; a status without a
 * link follows the default link. With a duration > 0 the node ends with TIME_OUT when it runs
 * out, unless a subclass set another status before.
 */
public abstract class ResultNode extends GameNode
{
	public enum Status
	{
		SUCCESS,
		FAILED,
		TIME_OUT
	}

	protected Status status = Status.TIME_OUT;

	private float duration = 0.0f;
	private float timer = 0.0f;
	private String defaultResultLink = "";
	private EnumMap<Status, String> resultLinks = new EnumMap<Status, String>( Status.class );

	public ResultNode( float duration )
	{
		this.duration = duration;
	}

	public void setDefaultResultLink( String nodeName )
	{
		defaultResultLink = nodeName;
	}

	public void addResultLink( Status result, String nodeName )
	{
		resultLinks.put( result, nodeName );
	}

	@Override
	public void start( GameContext context )
	{
		timer = duration;
		status = Status.TIME_OUT;
	}

	@Override
	public boolean update( GameContext context )
	{
		// Without a duration the node never times out; a subclass decides when it ends.
		if ( duration > 0.0f )
		{
			timer -= context.deltaTime;
			if ( context.debugEnabled )
			{
				context.addNodeDebugLine( new StringBuffer().append( "- time left: " ).append( String.format( "%.2f", new Float( timer ) ) ).toString() );
			}
			if ( timer <= 0.0f )
			{
				return true;
			}
		}
		return false;
	}

	@Override
	public String getNextNode()
	{
		String link = resultLinks.get( status );
		if ( link != null )
		{
			return link;
		}
		return defaultResultLink;
	}
}
