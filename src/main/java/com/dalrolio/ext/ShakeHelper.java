package com.dalrolio.ext;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;

/**
 * Listens to the accelerometer and reports a shake to the game core as
 * onAndroidCallback("shake", ""). A reading counts as a shake when its acceleration is well above
 * gravity; further readings within SHAKE_GAP_MS belong to the same shake and are not reported.
 */
public class ShakeHelper implements SensorEventListener
{
	private static final float SHAKE_THRESHOLD_GRAVITY = 2.5f;
	private static final long SHAKE_GAP_MS = 1000;
	private long lastShakeTime = -SHAKE_GAP_MS;

	public void setShaker(Context theContext)
	{
		SensorManager sensorManager = (SensorManager) theContext.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		if (accelerometer != null)
		{
			sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
		}
	}

	@Override
	public void onSensorChanged(SensorEvent event)
	{
		float x = event.values[0];
		float y = event.values[1];
		float z = event.values[2];
		double gForce = Math.sqrt(x * x + y * y + z * z) / SensorManager.GRAVITY_EARTH;
		long now = SystemClock.elapsedRealtime();
		if (gForce > SHAKE_THRESHOLD_GRAVITY && now - lastShakeTime >= SHAKE_GAP_MS)
		{
			lastShakeTime = now;
			DeviceHelper.onAndroidCallback("shake", "");
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
	}
}
