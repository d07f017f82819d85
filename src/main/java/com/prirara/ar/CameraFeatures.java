/*
 * Declares what a camera analyser offers the rest of the program: detected shapes delivered
 * through typed processor callbacks, plus screen rotation and orientation queries. Each feature is
 * switched through its FeatureType constant, which forwards enable, disable and the enabled query
 * to one static FeatureTypeListener. With no listener set, enable and disable do nothing and every
 * feature reads as disabled. pause and resume work as a pair, so resume turns back on only a
 * feature that pause itself turned off.
 */
package com.prirara.ar;

import com.badlogic.gdx.math.Matrix4;

/**
 * What the camera frames show, as shapes in 0..1 frame coordinates. Features are switched on and
 * off through FeatureType, which hands on to the one registered listener.
 */
public interface CameraFeatures
{
	public enum FeatureType
	{
		FEATURE_DETECTOR,
		CONTOUR_DETECTION,
		FACE_DETECTION,
		EYE_DETECTION,
		OBJECT_DETECTION,
		MAGIC_STICK_DETECTION,
		STICK_ONLY_DETECTION,
		STAR_ONLY_DETECTION,
		WHITE_BOARD_DETECTION,
		ORIENTATION;

		/**
		 * Shared by all constants, so SetListener replaces the listener for every feature at once.
		 */
		private static FeatureTypeListener listener = null;

		/**
		 * True while the feature is disabled by pause() and waits for resume().
		 */
		private boolean paused = false;

		public static void SetListener( FeatureTypeListener l )
		{
			listener = l;
		}

		public void enable()
		{
			if ( listener != null )
				listener.enableFeature( this );
		}

		public void disable()
		{
			if ( listener != null )
				listener.disableFeature( this );
		}

		public boolean isEnabled()
		{
			return ( listener != null ) && listener.isFeatureEnabled( this );
		}

		/**
		 * A disabled feature is left unpaused, so a later resume does nothing for it. A second
		 * pause sees the feature already disabled and keeps the flag from the first call.
		 */
		public void pause()
		{
			if ( isEnabled() )
			{
				disable();
				paused = true;
			}
		}

		/**
		 * The flag is cleared before enabling, so a second resume does nothing. If the listener
		 * was removed in the meantime, the flag is still cleared and enable quietly does nothing.
		 */
		public void resume()
		{
			if ( paused )
			{
				paused = false;
				enable();
			}
		}
	}

	public interface FeatureTypeListener
	{
		public void enableFeature( FeatureType feat );
		public void disableFeature( FeatureType feat );
		public boolean isFeatureEnabled( FeatureType feat );
	}

	public class Shape
	{
		public float x;
		public float y;
		public int id;
	}

	public class CircleShape extends Shape
	{
		public float size;
	}

	public class BoxShape extends Shape
	{
		public float width;
		public float height;
	}

	/**
	 * A segment from (x, y) to (x1, y1).
	 */
	public class LineShape extends Shape
	{
		public float x1;
		public float y1;
	}

	/**
	 * Each call receives one shape and returns a boolean; the Process methods' implementations
	 * decide what that result means.
	 */
	public interface ShapeProcessor
	{
		public boolean DoForEach( Shape shape );
	}

	public interface CircleShapeProcessor
	{
		public boolean DoForEach( CircleShape shape );
	}

	public interface BoxShapeProcessor
	{
		public boolean DoForEach( BoxShape shape );
	}

	public interface LineShapeProcessor
	{
		public boolean DoForEach( LineShape shape );
	}

	public void release();

	public ScreenRotation getScreenRotation();
	public int getScreenRotationAngle();
	public boolean isOrientationSupported();
	public Matrix4 getOrientation();
	public boolean isScreenHorizontal( int angle );
	public boolean isScreenVertical( int angle );
	public boolean isWhiteBoard();

	public int GetFaceCount();
	public int GetEyeCount();
	public int GetStarAreaCount();
	public boolean AreStarAreasUpdated();

	public void ProcessKeyPoints( ShapeProcessor process );
	public void ProcessContourPoints( ShapeProcessor process );
	public void ProcessFaces( CircleShapeProcessor process );
	public void ProcessEyes( CircleShapeProcessor process );
	public void ProcessObjects( BoxShapeProcessor process );
	public void ProcessMagicSticks( LineShapeProcessor process );
	public void ProcessMagicStickAreas( BoxShapeProcessor process );
	public void ProcessMagicStickStars( CircleShapeProcessor process );
	public void ProcessStarAreas( BoxShapeProcessor process );
}
