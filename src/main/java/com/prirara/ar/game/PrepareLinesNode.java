/*
 * Fits a rectangle of the given aspect ratio inside the margins, centres it in 0..1 screen units,
 * and writes its four corners into the shared points. The node finishes on its first update.
 */
package com.prirara.ar.game;

import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.prirara.ar.CameraFeatures;

public class PrepareLinesNode extends GameNode
{
	Rectangle rect;
	float margin;
	float ratio;
	
	Vector2 pt1;
	Vector2 pt2;
	Vector2 pt3;
	Vector2 pt4;

	public PrepareLinesNode( float ratio, float margin, Vector2 p1, Vector2 p2, Vector2 p3, Vector2 p4 )
	{
		rect = new Rectangle();
		this.margin = margin;
		this.ratio = ratio;
		pt1 = p1;
		pt2 = p2;
		pt3 = p3;
		pt4 = p4;
	}
	
	public PrepareLinesNode( float ratio, float margin, Vector2 p1, Vector2 p2, Vector2 p3, Vector2 p4, Rectangle container )
	{
		rect = container;
		this.margin = margin;
		this.ratio = ratio;
		pt1 = p1;
		pt2 = p2;
		pt3 = p3;
		pt4 = p4;
	}
	
	@Override
	public void start( GameContext context )
	{
		rect.setSize( ratio, 1.0f );
		rect.setPosition( 0.0f, 0.0f );
		CameraFeatures features = context.getCameraFeatures();
		if ( null != features )
		{
			if ( features.getScreenRotation().isPortrait() )
			{
				// Portrait mode swaps the axes, so the ratio then applies to the height.
				rect.height = rect.width;
				rect.width = 1.0f;
			}
		}

		// Example with a 1000x500 screen, ratio 1 and margin 0: the 1x1 rect gets a ratioX of 1000
		// and a ratioY of 500, and the smaller one wins, giving 500x500 pixels. After normalizing
		// this is 0.5x1.0, placed at x 0.25 and y 0.
		float limit = 1.0f - ( 2.0f * margin );
		float ratioX = limit * context.screen.width / rect.width;
		float ratioY = limit * context.screen.height / rect.height;
		if ( ratioX < ratioY )
		{
			rect.width *= ratioX;
			rect.height *= ratioX;
		}
		else
		{
			rect.width *= ratioY;
			rect.height *= ratioY;
		}
		
		rect.width /= context.screen.width;
		rect.height /= context.screen.height;
		rect.x = ( 1.0f - rect.width ) / 2.0f;
		rect.y = ( 1.0f - rect.height ) / 2.0f;
		
		pt1.set( rect.x, rect.y );
		pt2.set( rect.x, rect.y + rect.height );
		pt3.set( rect.x + rect.width, rect.y + rect.height );
		pt4.set( rect.x + rect.width, rect.y );
	}

	@Override
	public boolean update( GameContext context )
	{
		return true;
	}
}
