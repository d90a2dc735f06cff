package de.britero.easyclaim.photo;

/**
 * Callbacks a shot detector makes for each heading reading, in the order onUpdate, onAngleChange,
 * onShot.
 */
public interface ShotDetectorListener {

	void onShot(AbstractShotDetector source, int index, float angle);

	void onAngleChange(AbstractShotDetector source,float angle);

	void onUpdate(AbstractShotDetector source,float orientationAngle, float startAngle, float shotAngle);

}
