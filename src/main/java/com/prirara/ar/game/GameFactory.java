/*
 * Builds every kind of game node used in phases. Each create method constructs the node from its
 * own arguments and then passes it through initNodeCommon, which sets the node's name. That name
 * matters later: GamePhase looks nodes up by name when a finished node asks to jump, and the first
 * node with a matching name wins, so names within a phase should differ. Overloads only choose
 * which node constructor runs.
 */
package com.prirara.ar.game;

import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.prirara.ar.TextsDef;

/**
 * Declared abstract although no abstract methods are shown, so only a concrete subclass can be
 * created; GameManager receives one through setFactory.
 */
public abstract class GameFactory
{
	public DummyNode createDummyNode( String nodeName )
	{
		DummyNode res = new DummyNode();
		initNodeCommon( res, nodeName );
		return res;
	}
	
	public WaitNode createWaitNode( String nodeName, float delay )
	{
		WaitNode res = new WaitNode( delay );
		initNodeCommon( res, nodeName );
		return res;
	}
	
	/**
	 * jumpTo must name a node in the same phase; if no node has that name, the phase simply moves
	 * on to the following node.
	 */
	public JumpNode createJumpNode( String nodeName, String jumpTo )
	{
		JumpNode res = new JumpNode( jumpTo );
		initNodeCommon( res, nodeName );
		return res;
	}
	
	/**
	 * The four dialog overloads differ only in whether a vertical anchor and a timeout are passed
	 * on to DialogNode.
	 */
	public DialogNode createDialogNode( String nodeName, String text, float timeOut )
	{
		DialogNode res = new DialogNode( text, timeOut );
		initNodeCommon( res, nodeName );
		return res;
	}	

	public DialogNode createDialogNode( String nodeName, String text, TextsDef.VAnchor anchor, float timeOut )
	{
		DialogNode res = new DialogNode( text, anchor, timeOut );
		initNodeCommon( res, nodeName );
		return res;
	}
	
	public DialogNode createDialogNode( String nodeName, String text )
	{
		DialogNode res = new DialogNode( text );
		initNodeCommon( res, nodeName );
		return res;
	}	
	
	public DialogNode createDialogNode( String nodeName, String text, TextsDef.VAnchor anchor )
	{
		DialogNode res = new DialogNode( text, anchor );
		initNodeCommon( res, nodeName );
		return res;
	}	

	/**
	 * This title node gets a timeout of -1, so its update never reports completion and the phase
	 * stays on it; use the timed overload to let the phase advance.
	 */
	public TitleNode createTitleNode( String nodeName, String text )
	{
		TitleNode res = new TitleNode( text );
		initNodeCommon( res, nodeName );
		return res;
	}
	
	public TitleNode createTitleNode( String nodeName, String text, float timeOut )
	{
		TitleNode res = new TitleNode( text, timeOut );
		initNodeCommon( res, nodeName );
		return res;
	}
	

	public PlayerInputNode createPlayerInputNode( String nodeName )
	{
		PlayerInputNode res = new PlayerInputNode();
		initNodeCommon( res, nodeName );
		return res;
	}
	
	/**
	 * The rectangle and the four points are stored by reference and overwritten when the node
	 * starts, so the same objects can be handed to nodes built later, such as
	 * createIncrustedAnimationNode or createPlayerDrawLineNode.
	 */
	public PrepareLinesNode createPrepareLinesNode( String nodeName, float ratio, float margin, Vector2 p1, Vector2 p2, Vector2 p3, Vector2 p4, Rectangle rect )
	{
		PrepareLinesNode res = new PrepareLinesNode( ratio, margin, p1, p2, p3, p4, rect );
		initNodeCommon( res, nodeName );
		return res;
	}
	
	/**
	 * Without a container the fitted rectangle goes into a private Rectangle, and only the corner
	 * points are visible outside.
	 */
	public PrepareLinesNode createPrepareLinesNode( String nodeName, float ratio, float margin, Vector2 p1, Vector2 p2, Vector2 p3, Vector2 p4 )
	{
		PrepareLinesNode res = new PrepareLinesNode( ratio, margin, p1, p2, p3, p4 );
		initNodeCommon( res, nodeName );
		return res;
	}	
	
	public PlayerDrawLineNode createPlayerDrawLineNode( String nodeName, Vector2 p1, Vector2 p2, float size )
	{
		PlayerDrawLineNode res = new PlayerDrawLineNode( p1, p2, size );
		initNodeCommon( res, nodeName );
		return res;
	}

	public PlayerDrawLineNode createPlayerDrawLineNode( String nodeName, Vector2 p1, Vector2 p2, float size, float scaleDist )
	{
		PlayerDrawLineNode res = new PlayerDrawLineNode( p1, p2, size, scaleDist );
		initNodeCommon( res, nodeName );
		return res;
	}

	public PlayerDrawLineNode createPlayerDrawLineNode( String nodeName, Vector2 p1, Vector2 p2, float size, float scaleDist, float maxDist )
	{
		PlayerDrawLineNode res = new PlayerDrawLineNode( p1, p2, size, scaleDist, maxDist );
		initNodeCommon( res, nodeName );
		return res;
	}
	
	/**
	 * rect is in 0..1 screen units; animName is looked up only when the node starts, and an
	 * unknown name makes the node finish on its first update.
	 */
	public IncrustedAnimationNode createIncrustedAnimationNode( String nodeName, Rectangle rect, String animName )
	{
		IncrustedAnimationNode res = new IncrustedAnimationNode( rect, animName );
		initNodeCommon( res, nodeName );
		return res;
	}
	
	public CameraModeNode createCameraModeNode( String nodeName, CameraModeNode.Mode mode )
	{
		CameraModeNode res = new CameraModeNode( mode );
		initNodeCommon( res, nodeName );
		return res;
	}
	
	public ScreenshotNode createScreenshotNode( String nodeName )
	{
		ScreenshotNode res = new ScreenshotNode();
		initNodeCommon( res, nodeName );
		return res;
	}
	
	public FaceDetectionNode createFaceDetectionNode( String nodeName, float duration )
	{
		FaceDetectionNode res = new FaceDetectionNode( duration );
		initNodeCommon( res, nodeName );
		return res;
	}
	
	public EyesDetectionNode createEyesDetectionNode( String nodeName, float duration )
	{
		EyesDetectionNode res = new EyesDetectionNode( duration );
		initNodeCommon( res, nodeName );
		return res;
	}
	
	/**
	 * duration goes to ResultNode, but the node ends early with SUCCESS as soon as a star area is
	 * reported.
	 */
	public MagicStickDetectionNode createMagicStickDetectionNode( String nodeName, float duration )
	{
		MagicStickDetectionNode res = new MagicStickDetectionNode( duration );
		initNodeCommon( res, nodeName );
		return res;
	}
	
	/**
	 * Turns star detection and particles on at start and finishes on the first update without
	 * turning them off.
	 */
	public MagicStickEffectNode createMagicStickEffectEnableNode( String nodeName )
	{
		MagicStickEffectNode res = new MagicStickEffectNode( true, false );
		initNodeCommon( res, nodeName );
		return res;
	}
	
	/**
	 * Turns nothing on and switches detection and particles off on its first update.
	 */
	public MagicStickEffectNode createMagicStickEffectDisableNode( String nodeName )
	{
		MagicStickEffectNode res = new MagicStickEffectNode( false, true );
		initNodeCommon( res, nodeName );
		return res;
	}
	
	/**
	 * Turns the effect on at start and off once timeout has counted down; a timeout of zero or
	 * less switches it off on the first update.
	 */
	public MagicStickEffectNode createMagicStickEffectTimerNode( String nodeName, float timeout )
	{
		MagicStickEffectNode res = new MagicStickEffectNode( true, true, timeout );
		initNodeCommon( res, nodeName );
		return res;
	}
	
	public CheckSteadyNode createCheckSteadyNode( String nodeName, float timeOut )
	{
		CheckSteadyNode res = new CheckSteadyNode( timeOut );
		initNodeCommon( res, nodeName );
		return res;
	}
	
	public RenderClearLines createRenderClearLinesNode( String nodeName )
	{
		RenderClearLines res = new RenderClearLines();
		initNodeCommon( res, nodeName );
		return res;
	}
	
	public CompositeNode createCompositeNode( String nodeName )
	{
		CompositeNode res = new CompositeNode();
		initNodeCommon( res, nodeName );
		return res;
	}
	
	public CompositeNode createCompositeNode( String nodeName, float timeOut )
	{
		CompositeNode res = new CompositeNode( timeOut );
		initNodeCommon( res, nodeName );
		return res;
	}	

	/**
	 * Shared setup for every node built here; a subclass can override it to add more, but should
	 * keep the name assignment.
	 */
	protected void initNodeCommon( GameNode node, String name )
	{
		node.setName( name );
	}
}
