package com.prirara.ar.game;

/**
 * One step of a phase. start is called when the phase reaches the node, update once a frame until
 * it returns true; getNextNode then names the node to jump to, "" for the next one in order.
 */
public abstract class GameNode
{
	private String name = "";

	public void setName( String name )
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public abstract void start( GameContext context );

	public abstract boolean update( GameContext context );

	public String getNextNode()
	{
		return "";
	}
}
