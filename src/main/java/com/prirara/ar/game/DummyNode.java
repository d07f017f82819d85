/*
 * Does nothing at start and completes on its first update.
 */
package com.prirara.ar.game;

public class DummyNode extends GameNode {

	@Override
	public void start(GameContext context) {
		
	}

	@Override
	public boolean update(GameContext context) {
		return true;
	}
	
}
