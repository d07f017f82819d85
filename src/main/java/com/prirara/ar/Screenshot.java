/*
 * Screenshot requested with a size and rotation, fed frame buffers and polled for readiness.
 */
package com.prirara.ar;

import com.badlogic.gdx.graphics.glutils.FrameBuffer;

public interface Screenshot
{
	public void Update(FrameBuffer fb);
	public boolean IsReady();
	public void TakeScreenshot(int width, int height, ScreenRotation rot);
}
