package com.prirara.ar.game;

/**
 * Waits until the camera view has started, then forces the front or back camera and finishes.
 */
public class CameraModeNode extends GameNode
{
	public enum Mode
	{
		FRONT,
		BACK
	}

	private Mode mode;

	public CameraModeNode( Mode mode )
	{
		this.mode = mode;
	}

	@Override
	public void start( GameContext context )
	{
	}

	@Override
	public boolean update( GameContext context )
	{
		if ( !context.cameraViewStarted )
		{
			return false;
		}
		if ( mode == Mode.FRONT )
			context.deviceCameraControl.forceCameraModeFront( true );
		else
			context.deviceCameraControl.forceCameraModeBack( true );
		return true;
	}
}
