package com.prirara.ar;

/**
 * Anchors that place a text relative to its position.
 */
public class TextsDef
{
	public enum HAnchor
	{
		LEFT, CENTER, RIGHT
	}

	public enum VAnchor
	{
		TOP, CENTER, BOTTOM
	}
}
