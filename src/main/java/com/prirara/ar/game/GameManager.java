package com.prirara.ar.game;

import java.util.ArrayList;

public class GameManager
{
	private GameFactory factory;
	private ArrayList<GamePhase>	phaseSequence = new ArrayList<GamePhase>();
	/**
	 * -1 means not started or all phases done; update then returns true.
	 */
	private int						currPhaseIdx = -1; 
	
	public GameFactory getFactory()
	{
		return factory;
	}
	
	public void setFactory( GameFactory f )
	{
		factory = f;
	}
	
	public void addPhase( GamePhase phase )
	{
		phaseSequence.add( phase );
	}
	
	/**
	 * Start game at first phase.
	 * @param context
	 * @return
	 */
	public boolean start( GameContext context )
	{
		currPhaseIdx = -1;
		return startNextPhase( context );
	}
	
	/**
	 * Start game at given phase name. 
	 * @param context
	 * @param phaseName - used for jumping to that phase
	 * @return
	 */
	public boolean start( GameContext context, String phaseName )
	{
		// An unknown name leaves -1, and startNextPhase raises it to 0, so the game starts from
		// the first phase.
		currPhaseIdx = findPhaseIndexByName( phaseName );
		if ( currPhaseIdx > -1 )
		{
			currPhaseIdx--;	// to match 'start next phase' logic
		}
		return startNextPhase( context );
	}
	
	/**
	 * @return true if all phases are completed
	 */
	public boolean update( GameContext context )
	{
		if ( 0 > currPhaseIdx ) return true;	// no phases to process (game not started or all phases are completed)
		if ( phaseSequence.get( currPhaseIdx ).update( context ) )
		{
			// A finished phase starts the next one within the same update. This returns true only
			// when no phase remains.
			return startNextPhase( context );
		}
		return false;
	}
	
	private boolean startNextPhase( GameContext context )
	{
		currPhaseIdx++;
		if ( currPhaseIdx < phaseSequence.size() )
		{
			GamePhase phase = phaseSequence.get( currPhaseIdx );
			phase.start( context );
			return false;
		}
	
		currPhaseIdx = -1;
		return true;	// finished
	}
	
	/**
	 * With duplicate names, the first phase wins.
	 */
	private int findPhaseIndexByName( String phaseName )
	{
		int idx = 0;
		for ( GamePhase phase : phaseSequence )
		{
			if ( phase.getName().equals( phaseName ) )
			{
				return idx;
			}
			idx++;
		}
		return -1;
	}
}
