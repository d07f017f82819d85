/*
 * Runs one phase as an ordered list of nodes, with one node active at a time. start makes the
 * first node current and starts it. Each update ticks that node; when it reports done, the phase
 * moves to the node named by getNextNode, or else to the next one, and starts it. Once the index
 * passes the end it resets to -1, and later updates report the phase finished.
 */
package com.prirara.ar.game;

import java.util.ArrayList;

public class GamePhase
{
	private String name = "";
	private ArrayList<GameNode>	nodeSequence = new ArrayList<GameNode>();
	private int					currNodeIdx = -1;
	
	public String getName()
	{
		return name;
	}
	
	public GamePhase( String name )
	{
		this.name = name;
	}
	
	void addNode( GameNode gameNode )
	{
		nodeSequence.add( gameNode );
	}
	
	public boolean start( GameContext context )
	{
		currNodeIdx = 0;
		return startNextNode( context );
	}
	
	/**
	 * Return true if all nodes are processed, false 'update' has to be called again.
	 * 
	 * @param context
	 * @return
	 */
	public boolean update( GameContext context )
	{
		if ( 0 > currNodeIdx || currNodeIdx >=  nodeSequence.size() )
		{
			// nothing to process, either 'start' wasn't called or all nodes are processed
			return true;
		}
		
		GameNode node = nodeSequence.get( currNodeIdx );
		if ( context.debugEnabled )
		{
			context.addNodeDebugLine( "[" + name + "]  (" + currNodeIdx + ") " + node.getName() );
		}
			
		if ( node.update( context ) )
		{
			boolean jumped = false;
			String targetNode = node.getNextNode();
			// An empty name means no jump, and a name not found in this phase falls back to the
			// next node in order.
			if ( targetNode.length() > 0 )
			{
				// jump to target node
				int targetIdx = findNodeIndexByName( targetNode );
				if ( targetIdx > -1 )
				{
					currNodeIdx = targetIdx;
					jumped = true;
				}
			}
			if ( !jumped )
			{
				// next default node
				currNodeIdx++;
			}
			// The new node is only started here; its first update comes on the next call.
			return startNextNode( context );
		}	
	
		return false;
	}
	
	public String getNextNode()
	{
		if ( nodeSequence.size() > 0 )
		{
			return nodeSequence.get( nodeSequence.size() - 1 ).getNextNode();
		}
		return "";
	}
	
	private int findNodeIndexByName( String nodeName )
	{
		int idx = 0;
		for ( GameNode node : nodeSequence )
		{
			if ( node.getName().equals( nodeName ) ) return idx;
			idx++;
		}
		return -1;
	}
	
	private boolean startNextNode( GameContext context )
	{
		if ( currNodeIdx < nodeSequence.size() )
		{
			GameNode node = nodeSequence.get( currNodeIdx );
			node.start( context );
			return false;
		}
	
		currNodeIdx = -1;
		return true;	// finished
	}	
}
