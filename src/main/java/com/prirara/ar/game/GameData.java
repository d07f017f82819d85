/*
 * Builds the whole scripted run of the game by asking the GameManager's factory for nodes and
 * adding them, in order, to named GamePhase objects. The phases are registered with the manager in
 * this order: intro1, intro2, intro3, stick1, stick2, board1, board2, portal1, portal2. Branching
 * inside a phase uses string names: detection and check nodes map result statuses to the names of
 * dummy label nodes, and jump nodes name the node to return to. A few node instances are created
 * once and added at many positions across phases. One Rectangle and four Vector2 objects are
 * shared by the portal-drawing nodes, and the Rectangle also reaches the final portal animation,
 * which links portal1 to portal2.
 */
package com.prirara.ar.game;

import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.prirara.ar.TextsDef;

/**
 * Holds only the static setup method and keeps no state of its own.
 */
public class GameData {
	
	/**
	 * Fetches the factory once and uses it for every node; each call builds new phase and node
	 * objects and passes every phase to gm.addPhase.
	 */
	public static void initGame(GameManager gm)
	{
		GameFactory factory = gm.getFactory();
		
		// These shared nodes are created once, and the same instance is added wherever the script
		// needs it, including inside composites and across phases, so any change made to one of
		// them affects every position where it was added.
		WaitNode waitLong = factory.createWaitNode("wait", 3);
		WaitNode waitShort = factory.createWaitNode("wait", 1);
		
		PlayerInputNode touch = factory.createPlayerInputNode("touch");
	
		// The same touch instance is added twice, so the composite holds two references to one
		// node.
		CompositeNode touchTwice = factory.createCompositeNode("toc-toc", 1.5f);
		touchTwice.addNode(touch);
		touchTwice.addNode(touch);
		
		CameraModeNode cameraModeFront = factory.createCameraModeNode("front-camera", CameraModeNode.Mode.FRONT);
		CameraModeNode cameraModeBack = factory.createCameraModeNode("front-camera", CameraModeNode.Mode.BACK);
		ScreenshotNode screenshot = factory.createScreenshotNode("screenshot");
		MagicStickEffectNode starEffectEnable = factory.createMagicStickEffectEnableNode("star-effect-enable");
		MagicStickEffectNode starEffectDisable = factory.createMagicStickEffectDisableNode("star-effect-disable");
		RenderClearLines clearLines = factory.createRenderClearLinesNode("clearLines");
		
		{
			// The first phase opens with touchTwice and ends on a prompt to knock again, which
			// intro2 answers by opening with the same touchTwice instance.
			GamePhase phase = new GamePhase("intro1");
			gm.addPhase(phase);

			phase.addNode(touchTwice);		
			phase.addNode(screenshot);	
			phase.addNode(waitShort);	
			phase.addNode(cameraModeBack);	
			phase.addNode(waitLong);
			phase.addNode(factory.createDialogNode("dialog", "*yawning*", 2));
			phase.addNode(factory.createDialogNode("dialog", "Yes?", 2));
			phase.addNode(screenshot);	
			phase.addNode(factory.createDialogNode("dialog", "Who are you? What do you want?", 3));
			phase.addNode(waitLong);
			phase.addNode(factory.createDialogNode("dialog", "Here we go again...", 3));
			phase.addNode(factory.createDialogNode("dialog", "WHO DARES WAKING ME UP?", 3));
			phase.addNode(factory.createDialogNode("dialog", "Oh boy.", 3));
			phase.addNode(factory.createDialogNode("dialog", "CAN YOU HEAR ME?", 3));
			phase.addNode(factory.createDialogNode("dialog", "DO-YOU-UNDERSTAND?", 3));
			phase.addNode(waitLong);
			phase.addNode(factory.createDialogNode("dialog", "Knock again if you do.", 3));
		}
		{
			GamePhase phase = new GamePhase("intro2");
			gm.addPhase(phase);
			
			phase.addNode(touchTwice);	
			phase.addNode(waitShort);
			phase.addNode(factory.createDialogNode("dialog", "Gooood.", 2));
			phase.addNode(factory.createDialogNode("dialog", "I assume you don't know\nhow to use this device.", 3));
			phase.addNode(factory.createDialogNode("dialog", "Try not to touch anything.\nAnd don't turn it off!", 3));
			phase.addNode(waitLong);
			phase.addNode(factory.createDialogNode("dialog", "*sigh*", 2));
			phase.addNode(factory.createDialogNode("dialog", "I guess you need\na magic lesson.", 3));
			phase.addNode(factory.createDialogNode("dialog", "LET'S SEE", 3));
			phase.addNode(waitShort);
		}
		{
			// Builds a retry loop around eye detection with the front camera, using dummy nodes as
			// named branch targets.
			GamePhase phase = new GamePhase("intro3");
			gm.addPhase(phase);
	
			EyesDetectionNode eyesDetection1 = factory.createEyesDetectionNode("eyes-detection", 5);
			// Statuses without their own link go to the failure label; only SUCCESS is mapped to
			// the success label, and both names belong to dummy nodes added later in this phase.
			eyesDetection1.setDefaultResultLink("eyes-detection-failed");
			eyesDetection1.addResultLink(ResultNode.Status.SUCCESS, "eyes-detection-success");
			
			phase.addNode(cameraModeFront);
			phase.addNode(waitLong);
			
			phase.addNode(eyesDetection1);
			// The failure branch switches to the back camera, back to the front, takes a
			// screenshot and shows a dialog, then jumps by name.
			phase.addNode(factory.createDummyNode("eyes-detection-failed"));
			phase.addNode(waitShort);
			phase.addNode(cameraModeBack);
			phase.addNode(waitLong);
			
			phase.addNode(cameraModeFront);
			phase.addNode(waitLong);
			phase.addNode(screenshot);
			phase.addNode(factory.createDialogNode("dialog", "DON'T HIDE FROM ME!", 3));
			// The target "eyes-detection" is the name of eyesDetection1 itself, so the loop
			// re-enters the detection node directly; the cameraModeFront and waitLong just before
			// this jump repeat the setup that precedes the first attempt.
			phase.addNode(factory.createJumpNode("eyes-detection-loop", "eyes-detection"));
			
			// The failure branch ends with the jump above, so in insertion order this success
			// label comes right after it.
			phase.addNode(factory.createDummyNode("eyes-detection-success"));
			phase.addNode(waitShort);
			
			phase.addNode(screenshot);	
			phase.addNode(factory.createDialogNode("dialog", "Ooooh! You're so cute!", 3));
			phase.addNode(screenshot);	
			phase.addNode(factory.createDialogNode("dialog", "YOU DON'T LOOK LIKE\nA MAGICIAN AT ALL.", 3));
			
			phase.addNode(cameraModeBack);
			phase.addNode(waitLong);
			
			
		}
		{
		
			// FIND A MAGIC STICK
			GamePhase phase = new GamePhase("stick1");
			// The star effect is enabled at the end of this phase, and the matching
			// starEffectDisable is added only at the end of stick2, so both stick detections fall
			// between them.
			gm.addPhase(phase);
			phase.addNode(factory.createDialogNode("dialog", "WHERE'S YOUR MAGIC STICK?", 3));
			phase.addNode(factory.createDialogNode("dialog", "First thing first.", 3));
			phase.addNode(factory.createDialogNode("dialog", "FIND ONE AND SHOW IT!", 3));
			phase.addNode(factory.createDialogNode("dialog", "Knock again when you're done.", 3));
			phase.addNode(starEffectEnable);
		}
		{
			GamePhase phase = new GamePhase("stick2");
			gm.addPhase(phase);
			
			// First attempt: the default link goes to stick-detection-failed, and SUCCESS goes to
			// stick-detection-success.
			MagicStickDetectionNode stickDetection = factory.createMagicStickDetectionNode("stick-detection", 5);
			stickDetection.setDefaultResultLink("stick-detection-failed");
			stickDetection.addResultLink(ResultNode.Status.SUCCESS, "stick-detection-success");
			
			// Shares the success label with the first attempt but sends other statuses to
			// stick-detection-failed2, so every failure after the first reaches a different
			// scolding branch.
			MagicStickDetectionNode stickDetection2 = factory.createMagicStickDetectionNode("stick-detection2", 5);
			stickDetection2.setDefaultResultLink("stick-detection-failed2");
			stickDetection2.addResultLink(ResultNode.Status.SUCCESS, "stick-detection-success");
	
			phase.addNode(touchTwice);	
			phase.addNode(waitShort);
			// Both of stickDetection's links name later labels, and the start2 label that follows
			// it in insertion order is the target of the jumps that end both failure branches.
			phase.addNode(stickDetection);
			
		
			// Retry entry point: each retry waits for another two-touch before stickDetection2
			// runs.
			phase.addNode(factory.createDummyNode("stick-detection-start2"));
			phase.addNode(touchTwice);	
			phase.addNode(waitShort);
			
			phase.addNode(stickDetection2);
			
			// Target of stickDetection's default link.
			phase.addNode(factory.createDummyNode("stick-detection-failed"));
			
			phase.addNode(screenshot);
			phase.addNode(factory.createDialogNode("dialog", "IS THIS YOUR MAGIC STICK?\nI CAN SEE NOTHING USEFUL.", 3));
			phase.addNode(factory.createDialogNode("dialog", "Do you have any idea\nwhat you're looking for?", 3));
			phase.addNode(factory.createDialogNode("dialog", "I thought you would know\nat least that!", 3));
			phase.addNode(waitShort);
			phase.addNode(factory.createDialogNode("dialog", "Let me help you.", 3));
			phase.addNode(factory.createDialogNode("dialog", "You need to find something\nwith a star on top.", 3));
			phase.addNode(waitShort);
			phase.addNode(factory.createJumpNode("stick-detection-loop", "stick-detection-start2"));
			
			// Target of stickDetection2's default link; this branch also ends by jumping to
			// start2, so the player can cycle through it repeatedly.
			phase.addNode(factory.createDummyNode("stick-detection-failed2"));
			
			phase.addNode(screenshot);
			phase.addNode(factory.createDialogNode("dialog", "THIS IS STILL\nNOT GOOD ENOUGH!", 3));
			phase.addNode(waitShort);
			phase.addNode(factory.createDialogNode("dialog", "You need to find something\nwith a star on top.", 3));
			phase.addNode(factory.createDialogNode("dialog", "A MAGIC STICK WITH A STAR,\nIS IT SO COMPLICATED?", 3));
			phase.addNode(waitShort);
			phase.addNode(factory.createJumpNode("stick-detection-loop", "stick-detection-start2"));
			
			// Success label shared by both detection nodes; after the praise, another touchTwice
			// and more dialogs lead to starEffectDisable, which closes the effect opened in
			// stick1.
			phase.addNode(factory.createDummyNode("stick-detection-success"));
			
			phase.addNode(screenshot);
			phase.addNode(factory.createDialogNode("dialog", "*sarcastic laugh*", 2));
			phase.addNode(factory.createDialogNode("dialog", "Attaboy!", 2));
			phase.addNode(factory.createDialogNode("dialog", "LET'S DO SOME MAGIC THEN.", 3));
			phase.addNode(waitLong);
			phase.addNode(touchTwice);	
			phase.addNode(waitLong);
			
			phase.addNode(screenshot);
			phase.addNode(factory.createDialogNode("dialog", "Yes? Ah it's you again.", 3));
			phase.addNode(factory.createDialogNode("dialog", "You don't know what to do\nI presume?", 3));
			phase.addNode(factory.createDialogNode("dialog", "DROP THIS MAGIC STICK NOW.", 3));
			phase.addNode(starEffectDisable);
		}
		{
			// Only dialogs; the closing prompt is answered by the touchTwice at the start of
			// board2.
			GamePhase phase = new GamePhase("board1");
			gm.addPhase(phase);
			phase.addNode(factory.createDialogNode("dialog", "Now let's do something simpler.", 3));
			phase.addNode(waitShort);
			phase.addNode(factory.createDialogNode("dialog", "HOLD YOUR DEVICE\nSTRAIGHT AND STEADY\nVERTICALLY", 3));
			phase.addNode(factory.createDialogNode("dialog", "You can do that, right?", 3));
			phase.addNode(factory.createDialogNode("dialog", "Knock when you're ready...", 3));
		}
		{
			GamePhase phase = new GamePhase("board2");
			gm.addPhase(phase);
	
			
			// The retry label sits before touchTwice, so every retry asks for a new two-touch
			// before checkSteady runs again.
			phase.addNode(factory.createDummyNode("checksteady-start"));
			phase.addNode(touchTwice);	
			phase.addNode(waitShort);
			
			CheckSteadyNode checkSteady = factory.createCheckSteadyNode("checksteady", 5);
			// Routing is the reverse of the detection nodes: the default link points to success
			// and only FAILED is mapped to the failure label, so any other status counts as
			// steady.
			checkSteady.setDefaultResultLink("checksteady-success");
			checkSteady.addResultLink(ResultNode.Status.FAILED, "checksteady-failed");
			
			phase.addNode(checkSteady);
			
			
			phase.addNode(factory.createDummyNode("checksteady-failed"));
			phase.addNode(factory.createDialogNode("dialog", "WHAT IS THAT?", 3));
			phase.addNode(factory.createDialogNode("dialog", "Please put more effort\nin this work.", 3));
			phase.addNode(screenshot);
			phase.addNode(factory.createDialogNode("dialog", "I asked you to\nHOLD-YOUR-DEVICE\nVERTICALLY!", 3));
			phase.addNode(factory.createDialogNode("dialog", "If you can't do that,\ndon't disturb me again.", 3));
			phase.addNode(waitShort);
			phase.addNode(factory.createJumpNode("checksteady-loop", "checksteady-start"));
			
			phase.addNode(factory.createDummyNode("checksteady-success"));
			phase.addNode(screenshot);
			phase.addNode(factory.createDialogNode("dialog", "THAT WILL DO.", 3));
			// The star effect is enabled again for the stick question and disabled at the
			// end-white-board-phase label.
			phase.addNode(starEffectEnable);
			phase.addNode(screenshot);
			phase.addNode(factory.createDialogNode("dialog", "DO YOU STILL HAVE\nYOUR MAGIC STICK?", 3));
			
			MagicStickDetectionNode stickDetection = factory.createMagicStickDetectionNode("stick-detection-white-board", 5);
			// In insertion order the success branch (screenshot and laugh) is followed by the same
			// end label that the default link names, so starEffectDisable comes after both
			// outcomes.
			stickDetection.setDefaultResultLink("end-white-board-phase");
			stickDetection.addResultLink(ResultNode.Status.SUCCESS, "stick-detected-white-board");
			
			phase.addNode(stickDetection);
			
			phase.addNode(factory.createDummyNode("stick-detected-white-board"));
			phase.addNode(screenshot);
			phase.addNode(factory.createDialogNode("dialog", "*laugh*", 3));
			
			phase.addNode(factory.createDummyNode("end-white-board-phase"));
			phase.addNode(starEffectDisable);
		}
		
		// Declared outside the phase blocks so that the Rectangle given to prepareLines in portal1
		// is the same object passed to the portal animation in portal2.
		Rectangle portalRect = new Rectangle(); // set as output when calling prepare line phase
		{
			GamePhase phase = new GamePhase("portal1");
			gm.addPhase(phase);
			
			phase.addNode(factory.createDialogNode("dialog", "Very well!", 2));
			phase.addNode(factory.createDialogNode("dialog", "Keep the device vertically", 3));
			phase.addNode(factory.createDialogNode("dialog", "And let's see\nif you have some skills.", 3));	
			phase.addNode(starEffectEnable);
			phase.addNode(screenshot);
			phase.addNode(factory.createDialogNode("dialog", "DRAW A NICE RECTANGLE\nFOR ME!", 3));		
			
			// Only SUCCESS is mapped and no default link is set; SUCCESS leads to the
			// stick-found-portal branch, which tells the player to drop the stick.
			MagicStickDetectionNode stickDetectionPortal = factory.createMagicStickDetectionNode("stick-detection-portal", 2);
			stickDetectionPortal.addResultLink(ResultNode.Status.SUCCESS, "stick-found-portal");

			// Its main sequence is waitShort then stickDetectionPortal, and the dialog is added
			// beside them as a parallel node.
			CompositeNode stickCheckParallel = factory.createCompositeNode("stickCheckParallel");
			{
				stickCheckParallel.addNode(waitShort);
				stickCheckParallel.addNode(stickDetectionPortal);				
								
				stickCheckParallel.addParallelNode(factory.createDialogNode("dialog", "TAKE YOUR TIME\nAND DON'T MOVE THE DEVICE!", 3));
			}
			phase.addNode(stickCheckParallel);
			phase.addNode(starEffectDisable);
			// The target draw-line-start is added further down, after the stick-found and
			// draw-line-failed branches, so this path passes over both of them.
			phase.addNode(factory.createJumpNode("draw-line-jump1","draw-line-start"));
			
			
			// starEffectDisable is added on this branch too, because this label lies after the
			// disable that follows the composite.
			phase.addNode(factory.createDummyNode("stick-found-portal"));		
			phase.addNode(screenshot);
			phase.addNode(factory.createDialogNode("dialog", "*sigh*", 2));
			phase.addNode(screenshot);
			phase.addNode(factory.createDialogNode("dialog", "Just forget about the stick.", 3));
			phase.addNode(starEffectDisable);
			phase.addNode(factory.createDialogNode("dialog", "USE THE DEVICE\nAND YOUR FINGER!", 3));		
			phase.addNode(factory.createJumpNode("draw-line-jump2","draw-line-start"));		
			
			
			// Target of FAILED and TIME_OUT from all four draw-line nodes; after clearLines and
			// two dialogs there is no jump, so in insertion order the draw-line-start label
			// follows, and waitShort and prepareLines come before the next attempt.
			phase.addNode(factory.createDummyNode("draw-line-failed"));
			
			phase.addNode(clearLines);
			phase.addNode(factory.createDialogNode("dialog", "What are you looking at?\nConcentrate!", 3));
			phase.addNode(factory.createDialogNode("dialog", "You have to start\nall over again now!", 3));		
			
			
			
			// the devices must be held vertically
			// start drawing the portal
			Vector2 portalTopLeft = new Vector2();
			// The four corners start as zero vectors; the same instances go to prepareLines and to
			// the draw-line nodes, so whatever prepareLines stores in them is what the draw nodes
			// use as endpoints.
			Vector2 portalTopRight = new Vector2();
			Vector2 portalBottomLeft = new Vector2();
			Vector2 portalBottomRight = new Vector2();
			
			// The corners are passed in the order top-left, top-right, bottom-right, bottom-left,
			// followed by portalRect.
			PrepareLinesNode prepareLines = factory.createPrepareLinesNode("prepare-lines", 0.50f, 0.20f, 
						portalTopLeft, portalTopRight, portalBottomRight, portalBottomLeft, portalRect);
			
			
			// The four draw nodes trace the sides clockwise: top-left to top-right, top-right to
			// bottom-right, bottom-right to bottom-left, then bottom-left back to top-left, so
			// each side ends where the next begins.
			PlayerDrawLineNode drawLine1 = factory.createPlayerDrawLineNode("draw-line1", portalTopLeft, portalTopRight, 32, 6, -1);
			drawLine1.addResultLink(ResultNode.Status.FAILED, "draw-line-failed");
			drawLine1.addResultLink(ResultNode.Status.TIME_OUT, "draw-line-failed");
			
			// Each side is a composite whose main node is its draw node, with the shared
			// screenshot and a top-anchored incantation line as parallel nodes; the four lines
			// read in sequence across the sides.
			CompositeNode drawLine1Parallel = factory.createCompositeNode("parallel1");
			drawLine1Parallel.addNode(drawLine1);
			drawLine1Parallel.addParallelNode(screenshot);
			drawLine1Parallel.addParallelNode(factory.createDialogNode("dialog1", "MAY THE MIGHTY ENERGY...", TextsDef.VAnchor.TOP , 4));
			
			PlayerDrawLineNode drawLine2 = factory.createPlayerDrawLineNode("draw-line2", portalTopRight, portalBottomRight, 32, 6, -1);
			drawLine2.addResultLink(ResultNode.Status.FAILED, "draw-line-failed");
			drawLine2.addResultLink(ResultNode.Status.TIME_OUT, "draw-line-failed");
			
			CompositeNode drawLine2Parallel = factory.createCompositeNode("parallel2");
			drawLine2Parallel.addNode(drawLine2);
			drawLine2Parallel.addParallelNode(screenshot);
			drawLine2Parallel.addParallelNode(factory.createDialogNode("dialog2", "FROM THE MULTIVERSE...", TextsDef.VAnchor.TOP, 4));
			
			PlayerDrawLineNode drawLine3 = factory.createPlayerDrawLineNode("draw-line3", portalBottomRight, portalBottomLeft, 32, 6, -1);
			drawLine3.addResultLink(ResultNode.Status.FAILED, "draw-line-failed");
			drawLine3.addResultLink(ResultNode.Status.TIME_OUT, "draw-line-failed");
			
			CompositeNode drawLine3Parallel = factory.createCompositeNode("parallel3");
			drawLine3Parallel.addNode(drawLine3);
			drawLine3Parallel.addParallelNode(screenshot);
			drawLine3Parallel.addParallelNode(factory.createDialogNode("dialog3", "FLOW BACK...", TextsDef.VAnchor.TOP, 4));
			
			PlayerDrawLineNode drawLine4 = factory.createPlayerDrawLineNode("draw-line4", portalBottomLeft, portalTopLeft, 32, 6, -1);
			drawLine4.addResultLink(ResultNode.Status.FAILED, "draw-line-failed");
			drawLine4.addResultLink(ResultNode.Status.TIME_OUT, "draw-line-failed");
			
			CompositeNode drawLine4Parallel = factory.createCompositeNode("parallel4");
			drawLine4Parallel.addNode(drawLine4);
			drawLine4Parallel.addParallelNode(screenshot);
			drawLine4Parallel.addParallelNode(factory.createDialogNode("dialog4", "AND SHOW US...", TextsDef.VAnchor.TOP, 4));
			

			// Both jumps and the draw-line-failed branch lead here, so prepareLines comes before
			// every drawing attempt.
			phase.addNode(factory.createDummyNode("draw-line-start"));		
			phase.addNode(waitShort);
			phase.addNode(prepareLines);
			phase.addNode(drawLine1Parallel);
			phase.addNode(drawLine2Parallel);
			phase.addNode(drawLine3Parallel);
			phase.addNode(drawLine4Parallel);
			phase.addNode(screenshot);
			phase.addNode(factory.createDialogNode("dialog", "THE PATH!", TextsDef.VAnchor.TOP, 4));
			// clearLines appears on both the success path and the draw-line-failed branch.
			phase.addNode(clearLines);
			
			phase.addNode(waitLong);
			
			phase.addNode(factory.createDialogNode("dialog", "ABRACADABRA!", 3));
			phase.addNode(waitLong);
			phase.addNode(factory.createDialogNode("dialog", "Amen.", 3));
			phase.addNode(waitLong);
	
						
		}
		
		{
			GamePhase phase = new GamePhase("portal2");
			gm.addPhase(phase);
			
			// The main sequence holds waits, screenshots and dialogs, while the animation runs as
			// the parallel node and receives portalRect, the Rectangle that portal1 passed to
			// prepareLines.
			CompositeNode parallelOpenPortal = factory.createCompositeNode("parallel1"); // opening portal
			
			parallelOpenPortal.addNode(waitLong);
			parallelOpenPortal.addNode(screenshot);
			parallelOpenPortal.addNode(factory.createDialogNode("dialog", "HERE YOU ARE!", 3));
			parallelOpenPortal.addNode(waitShort);
			parallelOpenPortal.addNode(screenshot);
			parallelOpenPortal.addNode(factory.createDialogNode("dialog", "I hope you didn't miss me!", 3));
			
			parallelOpenPortal.addParallelNode(factory.createIncrustedAnimationNode("open-portal", portalRect, "devil"));
		
			
			phase.addNode(waitLong);
			phase.addNode(parallelOpenPortal);
			
			// The last composite of the last phase: the title is the main node and the subtitle
			// runs beside it, and no node is added after it.
			CompositeNode parallelEnd = factory.createCompositeNode("parallelEnd");
			{
				parallelEnd.addNode(factory.createTitleNode("endTitle", "Thus a breach was made\nwith the invisible world...\n\nUDJAT'S MIRROR OF\nCOMMENSURATION"));
				parallelEnd.addParallelNode(factory.createDialogNode("endSubtitle", "End of prototype"));
			}
			phase.addNode(parallelEnd);
			
		}
							
	}
}
