package com.prirara.ar;

/**
 * The screen's rotation in quarter turns. Portrait rotations swap the axes; ROT_90 and ROT_180
 * turn the y axis upside down.
 */
public enum ScreenRotation
{
	ROT_0( 0 ),
	ROT_90( 90 ),
	ROT_180( 180 ),
	ROT_MINUS_90( -90 );

	private final int valueDeg;

	ScreenRotation( int valueDeg )
	{
		this.valueDeg = valueDeg;
	}

	public int getValueDeg()
	{
		return valueDeg;
	}

	public boolean isIdentity()
	{
		return this == ROT_0;
	}

	public boolean isPortrait()
	{
		return ( this == ROT_90 ) || ( this == ROT_MINUS_90 );
	}

	public boolean isUpsideDown()
	{
		return ( this == ROT_90 ) || ( this == ROT_180 );
	}

	public ScreenRotation getInverse()
	{
		if ( this == ROT_90 )
			return ROT_MINUS_90;
		if ( this == ROT_MINUS_90 )
			return ROT_90;
		return this;
	}
}
