package com.prirara.ar.android;

import com.badlogic.gdx.backends.android.AndroidGraphics;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test stand-in for the GPU: Robolectric's JVM has no OpenGL ES, so libGDX's check for GL ES 2.0
 * answers yes. Nothing is drawn; AR.create and AR.render need a real GL context and stay unrun.
 */
@Implements(AndroidGraphics.class)
public class ShadowAndroidGraphics
{
	@Implementation
	protected boolean checkGL20()
	{
		return true;
	}
}
