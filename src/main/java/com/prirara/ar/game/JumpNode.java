/*
 * Finishes on its first update and hands its target name to GamePhase through getNextNode, which
 * then jumps there.
 */
package com.prirara.ar.game;

public class JumpNode extends GameNode
{
	private String targetNodeName = "";
	
	public JumpNode( String targetNode )
	{
		targetNodeName = targetNode;
	}
	
	@Override
	public void start( GameContext context )
	{
	}

	@Override
	public boolean update( GameContext context )
	{
		return true;
	}
	
	@Override
	public String getNextNode()
	{
		return targetNodeName;
	}
}
