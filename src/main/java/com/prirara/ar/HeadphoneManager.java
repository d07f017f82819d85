/*
 * Reports whether a headset is present and tells one listener when a headset is plugged in or
 * removed.
 */
package com.prirara.ar;

public interface HeadphoneManager
{
	public boolean haveHeadset();
	
	public void update();
	
	public interface HeadphonePlugListener
	{
		public void onHeadsetPlugged();
		public void onHeadsetUnplugged();
	}
	
	public void setListener(HeadphonePlugListener headphoneListener);
	
	// Frees up resources
	public void release();
}
