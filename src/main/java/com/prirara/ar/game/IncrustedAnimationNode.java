/*
 * Plays a named animation over a screen rectangle given in 0..1 units. start looks up the
 * animation and checks for portrait rotation. Each update advances the time and registers this
 * node as the context's inlay callback, and render draws the current frame through that callback.
 * The node finishes once the animation reports itself finished, or at once if no animation has
 * that name.
 */
package com.prirara.ar.game;

import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector3;
import com.prirara.ar.CameraFeatures;

public class IncrustedAnimationNode extends GameNode implements GameContext.RenderCallback
{
	Rectangle 	animRect;
	String 		animName;
	boolean		init90degRot;
	float		animTime;
	float		animDuration;
	Matrix4		matrix;
	Animation	animation;

	public IncrustedAnimationNode( Rectangle animRect, String animName )
	{
		this.animRect = animRect;
		this.animName = animName;
	}
	
	@Override
	public void start( GameContext context )
	{
		animation = context.animationManager.GetAnimation( animName );
		animTime = 0.0f;
		if ( null != animation )
		{
			animDuration = animation.getAnimationDuration();
		}
		init90degRot = false;
		CameraFeatures features = context.getCameraFeatures();
		if ( null != features )
		{
			if ( features.getScreenRotation().isPortrait() )
			{
				init90degRot = true;
			}
		}
		if ( null != context.backupMatrix )
		{
			// reuse the backed up matrix
			matrix = context.backupMatrix;
			if ( context.backupRot90 )
			{
				matrix.rotate( Vector3.Z, 90 );
			} 
		}
	}

	@Override
	public boolean update( GameContext context )
	{
		if ( null == animation )
		{
			return true;
		}
		
		if ( animation.isAnimationFinished( animTime ) )
		{
			return true;
		}
		
		// Time runs at half speed, so a deltaTime of 0.02 adds 0.01 to animTime.
		animTime += 0.5f * context.deltaTime;
		
		context.inlayCallback = this;
		return false;
	}

	@Override
	public void render( SpriteBatch sb )
	{
		if ( null == matrix )
		{
			// inverse of the projection matrix, so drawing happens in normalized screen coordinates
			matrix = new Matrix4( sb.getProjectionMatrix() );
			matrix.inv();
			if ( init90degRot )
			{
				// portrait mode (screen main axis is Y not X)
				matrix.rotate( Vector3.Z, 90 );
			}
		}
		sb.setTransformMatrix( matrix );
		// Maps rect units into the -1..1 space: an x of 0.25 gives -0.5, and a width of 0.5 gives
		// 1.0.
		sb.draw( 
				animation.getKeyFrame( animTime, true ),
				-1.0f + animRect.x * 2.0f, 
				-1.0f + animRect.y * 2.0f, 
				animRect.width * 2.0f, 
				animRect.height * 2.0f );
	}
}
