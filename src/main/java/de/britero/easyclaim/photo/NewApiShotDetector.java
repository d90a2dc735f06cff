/*
 * Derives a smoothed heading from the gravity and magnetic-field sensors and passes it to the base
 * class as each reading arrives. Each event copies its values into the matching buffer. Once both
 * sensors have reported, the rotation matrix is rebuilt and remapped with X to X and Y to Z, the
 * usual remap for an upright device. It is then converted to an azimuth in degrees, which a simple
 * filter moves toward.
 */
package de.britero.easyclaim.photo;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class NewApiShotDetector extends AbstractShotDetector implements SensorEventListener {

	private final float[] gravity = new float[3];
	private final float[] geomagnetic = new float[3];

	private final float[] orientation = new float[3];

	private final float[] remappedR = new float[9];
	private final float[] rotationMatrix = new float[9];

	private final Sensor accelerometer;
	protected final SensorManager sensorManager;
	private final Sensor magneticField;

	public final static float kFilteringFactor = 0.5f;

	/**
	 * Both stay false until the first event of each type arrives, so no heading is computed from
	 * an unfilled buffer.
	 */
	boolean gravityKnown, geomagneticKnown;

	/**
	 * Filtered heading in degrees, kept in [0, 360). It starts at 0, so the first reading is taken
	 * at once unless it lies within 30 degrees of 0.
	 */
	float azimuth = 0;


	public NewApiShotDetector(final SensorManager sensorManager, final ShotDetectorListener listener) {
		super(listener);
		this.sensorManager = sensorManager;
		this.accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
		this.magneticField = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
	}

	@Override
	public void setup() {
		sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
		sensorManager.registerListener(this, magneticField, SensorManager.SENSOR_DELAY_GAME);
	}

	@Override
	public void stop() {
		sensorManager.unregisterListener(this);
	}

	@Override
	public void onSensorChanged(final SensorEvent event) {
		switch (event.sensor.getType()) {
		case Sensor.TYPE_MAGNETIC_FIELD:
			System.arraycopy(event.values, 0, geomagnetic, 0, geomagnetic.length);
			geomagneticKnown = true;
			break;
		case Sensor.TYPE_GRAVITY:
			System.arraycopy(event.values, 0, gravity, 0, gravity.length);
			gravityKnown = true;
			break;
		}

		if (gravityKnown && geomagneticKnown) {
			boolean success = SensorManager.getRotationMatrix(rotationMatrix, null, gravity, geomagnetic);
			if (success) {
				SensorManager.getRotationMatrix(rotationMatrix, null, gravity, geomagnetic);
				SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_X, SensorManager.AXIS_Z, remappedR);
				SensorManager.getOrientation(remappedR, orientation);

				float newAzimuth = normAngle((float) Math.toDegrees(orientation[0]));

				// low-pass filter
				float diff = angleDiff(azimuth, newAzimuth);
				// Small changes move halfway: azimuth 350 and new 10 give a diff of 20, so 350 +
				// 10 = 360, which normalises to 0. Changes of 30 degrees or more are taken in full
				// at once.
				if (Math.abs(diff) < 30)
					azimuth = normAngle(azimuth + kFilteringFactor * diff);
				else
					azimuth = normAngle(azimuth + diff);

				onOrientationChange(azimuth);
			}
		}
	}

	private static float angleDiff(final float a1, final float a2) {
		// Signed shortest difference, in [-180, 180), for inputs in [0, 360).
		return normAngle((a2 - a1) + 180) - 180;
	}

	private static float normAngle(final float a) {
		return (a + 360) % 360;
	}

	@Override
	public void onAccuracyChanged(final Sensor sensor, final int accuracy) {

	}


}
