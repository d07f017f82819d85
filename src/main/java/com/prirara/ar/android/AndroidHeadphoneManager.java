/*
 * Tracks headset plugging from ACTION_HEADSET_PLUG broadcasts and tells the listener only when
 * update is polled. onReceive just records the latest state, and update compares it with the last
 * state it reported. So a plug followed by an unplug between two updates is never reported. The
 * receiver is registered in the constructor and must be unregistered with release.
 */
package com.prirara.ar.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.prirara.ar.HeadphoneManager;

/**
 * Follows the headset plug broadcasts; update() tells the listener of a change since its last call.
 */
public class AndroidHeadphoneManager extends BroadcastReceiver implements HeadphoneManager
{
	private Context context;
	private HeadphonePlugListener listener;
	/**
	 * This field is volatile because the broadcast callback writes it while haveHeadset and update
	 * may read it from another thread.
	 */
	private volatile boolean headsetPlugged = false;
	private boolean reportedPlugged = false;

	public AndroidHeadphoneManager(Context context)
	{
		this.context = context;
		context.registerReceiver(this, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Only a state extra of 1 counts as plugged; a missing extra defaults to 0, which means
		// unplugged.
		headsetPlugged = intent.getIntExtra("state", 0) == 1;
	}

	@Override
	public boolean haveHeadset()
	{
		return headsetPlugged;
	}

	@Override
	public void update()
	{
		boolean plugged = headsetPlugged;
		if(plugged == reportedPlugged)
			return;
		reportedPlugged = plugged;
		if(listener == null)
			return;
		if(plugged)
			listener.onHeadsetPlugged();
		else
			listener.onHeadsetUnplugged();
	}

	@Override
	public void setListener(HeadphonePlugListener headphoneListener)
	{
		listener = headphoneListener;
	}

	@Override
	public void release()
	{
		context.unregisterReceiver(this);
	}
}
