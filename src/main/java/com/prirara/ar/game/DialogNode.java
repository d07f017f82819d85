/*
 * Shows a subtitle while active, either with no time limit or for a fixed number of seconds.
 */
package com.prirara.ar.game;

import com.prirara.ar.TextsDef;

public class DialogNode extends GameNode {

	private String text = "";
	private TextsDef.VAnchor textVAnchor = TextsDef.VAnchor.BOTTOM;
	
	private float timer	= 0.0f;
	
	/** > 0 - time in seconds to show the text, otherwise no time limit */ 
	private float delay	= 0.0f;
	
	public DialogNode(String text) {
		this.text = text;
		delay = -1.0f;
	}
	
	public DialogNode(String text, TextsDef.VAnchor vanchor) {
		this.text = text;
		this.textVAnchor = vanchor;
		delay = -1.0f;
	}
	
	public DialogNode(String text, float delay) {
		this.text = text;
		this.delay = delay;
	}
	
	public DialogNode(String text, TextsDef.VAnchor vanchor, float delay) {
		this.text = text;
		this.textVAnchor = vanchor;
		this.delay = delay;
	}
	
	@Override
	public void start(GameContext context) {
		timer = delay;
	}

	@Override
	public boolean update(GameContext context) {
		// With delay 2 and deltaTime 0.5 the timer reaches 0 on the fourth update, which returns
		// true without setting the subtitle. With delay -1 the node never completes by itself.
		if(delay > 0) {
			timer -= context.deltaTime;
			if(context.debugEnabled) {
				context.addNodeDebugLine("- time left: "+String.format("%.2f", timer));
			}
			if(timer <= 0) {
				return true;
			}
		}
		
		context.subtitle = text;
		context.subtitleVAnchor = textVAnchor;
		return false;
	}
	
}
