package com.prirara.ar.game;

import com.badlogic.gdx.math.Intersector;
import com.badlogic.gdx.math.Vector2;

/**
 * The player draws a line from p1 to p2 with a finger. p1 and p2 are 0..1 screen fractions read
 * at every update, so a node that fills them in place (PrepareLinesNode) can run before. A touch
 * that starts within size of p1 begins the stroke; reaching p2 within size keeps the line and
 * succeeds. Lifting the finger before, or straying from the segment by more than the allowed
 * distance, fails.
 */
public class PlayerDrawLineNode extends ResultNode
{
	private Vector2 p1;
	private Vector2 p2;
	private float size;
	private float scaleDist = 1.0f;
	private float maxDist = -1.0f;

	private boolean drawing = false;
	private Vector2 screenP1 = new Vector2();
	private Vector2 screenP2 = new Vector2();

	public PlayerDrawLineNode( Vector2 p1, Vector2 p2, float size )
	{
		super( -1.0f );
		this.p1 = p1;
		this.p2 = p2;
		this.size = size;
	}

	public PlayerDrawLineNode( Vector2 p1, Vector2 p2, float size, float scaleDist )
	{
		this( p1, p2, size );
		this.scaleDist = scaleDist;
	}

	public PlayerDrawLineNode( Vector2 p1, Vector2 p2, float size, float scaleDist, float maxDist )
	{
		this( p1, p2, size, scaleDist );
		this.maxDist = maxDist;
	}

	@Override
	public void start( GameContext context )
	{
		super.start( context );
		drawing = false;
	}

	@Override
	public boolean update( GameContext context )
	{
		screenP1.set( p1.x * context.screen.width, p1.y * context.screen.height );
		screenP2.set( p2.x * context.screen.width, p2.y * context.screen.height );
		context.drawPoint( screenP1, size );
		context.drawPoint( screenP2, size );

		Vector2 touch = context.playerTouchPos;
		if ( !drawing )
		{
			if ( context.playerStartTouch && ( touch.dst( screenP1 ) <= size ) )
			{
				drawing = true;
			}
			return super.update( context );
		}

		float allowedDist = ( maxDist > 0.0f ) ? maxDist : size * scaleDist;
		if ( !context.playerTouch
			|| ( Intersector.distanceSegmentPoint( screenP1, screenP2, touch ) > allowedDist ) )
		{
			status = Status.FAILED;
			return true;
		}
		if ( touch.dst( screenP2 ) <= size )
		{
			context.addLine( screenP1, screenP2 );
			status = Status.SUCCESS;
			return true;
		}
		context.drawLine( screenP1, touch );
		return super.update( context );
	}
}
