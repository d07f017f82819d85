/*
 * Runs a main phase and a parallel phase of nodes side by side, and only the main phase decides
 * when this node is done and which node comes next.
 */
package com.prirara.ar.game;

public class CompositeNode extends GameNode {
	
	private float timer	= 0.0f;
	private float timeOut = -1.0f;

	GamePhase	subNodesMain = null;
	GamePhase	subNodesParallel = null;
	
	public CompositeNode() {
		subNodesMain = new GamePhase("sub");
		subNodesParallel = new GamePhase("parallel");
	}
	
	public CompositeNode(float timeOut) {
		subNodesMain =  new GamePhase("sub");
		subNodesParallel =  new GamePhase("parallel");
		this.timeOut = timeOut;
	}	
	
	void addNode(GameNode node) {
		subNodesMain.addNode(node);
	}
	
	void addParallelNode(GameNode node) {
		subNodesParallel.addNode(node);
	}
	
	@Override
	public void start(GameContext context) {
		timer = timeOut;
		subNodesMain.start(context);
		subNodesParallel.start(context);
	}

	@Override
	public boolean update(GameContext context) {
		boolean done = subNodesMain.update(context);
		if(done) {
			subNodesParallel.update(context);
		} else {
			// The parallel phase is updated on every call, whether or not the main phase has
			// finished.
			subNodesParallel.update(context);
			// With a positive timeOut, every timeOut seconds in which the main phase does not
			// finish restarts both phases. The default of -1 never restarts them.
			if(timeOut > 0) {
				timer -= context.deltaTime;
				if(timer <= 0) {
					timer = timeOut;
					subNodesMain.start(context);
					subNodesParallel.start(context);
				}
			}
		}
		return done;
	}
	
	@Override
	public String getNextNode() {
		return subNodesMain.getNextNode();
	}
	
	
}
