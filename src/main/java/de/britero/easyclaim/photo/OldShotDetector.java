/*
 * Feeds the heading from the platform orientation sensor straight into the base class, without
 * filtering; values[0] of that sensor is the azimuth in degrees.
 */
package de.britero.easyclaim.photo;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class OldShotDetector extends AbstractShotDetector implements SensorEventListener {

	private final SensorManager sensorManager;

	public OldShotDetector(final SensorManager sensorManager, final ShotDetectorListener listener) {
		super(listener);
		this.sensorManager = sensorManager;
	}

	@Override
	public void setup() {
		final Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
		sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
	}

	@Override
	public void stop() {
		// Unregisters this listener from every sensor it was registered for.
		sensorManager.unregisterListener(this);
	}

	@Override
	public void onSensorChanged(final SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
			onOrientationChange(event.values[0]);
		}
	}

	@Override
	public void onAccuracyChanged(final Sensor sensor, final int accuracy) {

	}
}
