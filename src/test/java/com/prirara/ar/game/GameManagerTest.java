package com.prirara.ar.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.prirara.ar.android.game.AndroidGameManager;

import org.junit.Test;

public class GameManagerTest
{
	/**
	 * A node that records each start and update under its name, and finishes after a given number
	 * of updates.
	 */
	static class CountingNode extends GameNode
	{
		final StringBuilder log;
		final int updates;
		int left;

		CountingNode( StringBuilder log, String name, int updates )
		{
			this.log = log;
			this.updates = updates;
			setName( name );
		}

		@Override
		public void start( GameContext context )
		{
			log.append( getName() ).append( ' ' );
			left = updates;
		}

		@Override
		public boolean update( GameContext context )
		{
			return --left <= 0;
		}
	}

	@Test
	public void theStoryStartsAtItsFirstPhaseOrTheNamedOneAndMovesOn()
	{
		AndroidGameManager gm = new AndroidGameManager();
		GameData.initGame( gm );
		StringBuilder log = new StringBuilder();
		GamePhase first = new GamePhase( "test-1" );
		first.addNode( new CountingNode( log, "a", 2 ) );
		gm.addPhase( first );
		GamePhase last = new GamePhase( "test-2" );
		last.addNode( new CountingNode( log, "b", 1 ) );
		gm.addPhase( last );

		GameContext context = new GameContext();
		// intro1 begins with the knock composite: nothing happens without a touch.
		assertFalse( gm.start( context ) );
		assertFalse( gm.update( context ) );
		assertEquals( "", log.toString() );

		// A jump to a named phase starts its first node; a finished phase starts the next one in
		// the same update, and the end of the last phase ends the story.
		assertFalse( gm.start( context, "test-1" ) );
		assertEquals( "a ", log.toString() );
		assertFalse( gm.update( context ) );
		assertFalse( gm.update( context ) );
		assertEquals( "a b ", log.toString() );
		assertTrue( gm.update( context ) );
		assertTrue( gm.update( context ) );
	}
}
