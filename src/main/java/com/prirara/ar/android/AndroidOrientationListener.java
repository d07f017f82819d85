package com.prirara.ar.android;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Reads the device's rotation about the screen's normal and its tilt from the accelerometer's
 * gravity. The angle counts like Android's OrientationEventListener: 0 in the natural orientation,
 * growing clockwise to 359. The tilt is 0 with the screen upright and +-90 lying flat.
 */
public class AndroidOrientationListener implements SensorEventListener
{
	private SensorManager sensorManager;
	private Sensor sensor;
	private volatile int orientationAngle = 0;
	private volatile float tiltAngle = 0;

	public AndroidOrientationListener(Context context)
	{
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
	}

	public void enable()
	{
		if(sensor != null)
			sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
	}

	public void disable()
	{
		sensorManager.unregisterListener(this);
	}

	@Override
	public void onSensorChanged(SensorEvent event)
	{
		float x = -event.values[0];
		float y = -event.values[1];
		float z = -event.values[2];
		float planar = x * x + y * y;
		tiltAngle = (float) Math.toDegrees(Math.atan2(z, Math.sqrt(planar)));
		// Lying nearly flat the rotation is undefined; the last angle is kept.
		if(planar * 4 >= z * z)
		{
			int angle = 90 - Math.round((float) Math.toDegrees(Math.atan2(-y, x)));
			orientationAngle = ((angle % 360) + 360) % 360;
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
	}

	public int getOrientationAngle()
	{
		return orientationAngle;
	}

	/**
	 * The nearest quarter turn of the angle, 0..3.
	 */
	public int getOrientation()
	{
		return ((orientationAngle + 45) / 90) % 4;
	}

	public float getTiltAngle()
	{
		return tiltAngle;
	}
}
