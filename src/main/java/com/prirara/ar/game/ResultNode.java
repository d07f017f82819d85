package com.prirara.ar.game;

import java.util.EnumMap;

/**
 * A node that ends with a status. Each status can be linked to a node name; a status without a
 * link follows the default link. With a duration > 0 the node counts down as a WaitNode and ends
 * with TIME_OUT when it runs out, unless a subclass set another status before.
 */
public abstract class ResultNode extends WaitNode
{
	public enum Status
	{
		SUCCESS,
		FAILED,
		TIME_OUT
	}

	protected Status status = Status.TIME_OUT;

	private float duration = 0.0f;
	private String defaultResultLink = "";
	private EnumMap<Status, String> resultLinks = new EnumMap<Status, String>( Status.class );

	public ResultNode( float duration )
	{
		super( duration );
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
		super.start( context );
		status = Status.TIME_OUT;
	}

	@Override
	public boolean update( GameContext context )
	{
		// Without a duration the node never times out; a subclass decides when it ends.
		return duration > 0.0f && super.update( context );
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
