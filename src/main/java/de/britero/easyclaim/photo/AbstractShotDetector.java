/*
 * Converts headings supplied by a subclass into an angle relative to the first heading after
 * start(), and into a shot segment index.
 */
package de.britero.easyclaim.photo;

import de.britero.easyclaim.EasyClaimConstants;

public abstract class AbstractShotDetector {
	public final static float SHOT_MAX_ANGLE = 7.2f;

	private float startAngle;

	protected final ShotDetectorListener listener;

	public AbstractShotDetector(final ShotDetectorListener listener) {
		this.listener = listener;
	}

	public abstract void setup();

	public abstract void stop();

	public void start() {
		// Sentinel far below any heading, so the next reading becomes startAngle.
		startAngle = -2000000f;
	}

	protected void onOrientationChange(final float value) {
		if (startAngle < -1000000.0f) {
			startAngle = value;
		}
		float angle = value - startAngle;

		if (angle < 0) {
			angle += 360f;
		}

		listener.onUpdate(this, value, startAngle, angle);

		// For example, an angle of 15 gives 15 / 7.2 = 2.08, so segment 2; the modulo wraps
		// indices at SHOTS_AMOUNT.
		int shotIndex = ((int) (angle / SHOT_MAX_ANGLE)) % EasyClaimConstants.SHOTS_AMOUNT;
		listener.onAngleChange(this, angle);
		listener.onShot(this, shotIndex, angle);
	}

}
