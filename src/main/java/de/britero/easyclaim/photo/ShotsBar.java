/*
 * Draws a row of equal-width segments, one per shot position, which light up and change colour as
 * shots land in them.
 */
package de.britero.easyclaim.photo;

import android.view.View;
import android.widget.LinearLayout;

public class ShotsBar {

	private final View[] segments;
	private final int[] shotDone;
	private final LinearLayout layout;

	/**
	 * Segment from the previous call; a repeat shot there counts only after another segment has
	 * been shot in between.
	 */
	private int lastShot = -1;

	public ShotsBar(final LinearLayout container, final int size) {
		layout = container;
		segments = new View[size];
		shotDone = new int[size];

		final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1f);
		container.setWeightSum(segments.length);
		for (int i = 0; i < segments.length; i++) {
			segments[i] = new View(container.getContext());
			segments[i].setBackgroundColor(0x9fffffff);
			segments[i].setAlpha(0);
			container.addView(segments[i], layoutParams);
		}
	}

	public void shot(final int index) {
		// The first shot in a segment fades it in; index must lie in [0, size).
		if (shotDone[index] == 0) {
			shotDone[index]++;
			segments[index].animate().alpha(1f).setDuration(300).start();
		} else if (index != lastShot){
			// already shot in this segment
			shotDone[index]++;
			segments[index].setBackgroundColor(getColor(shotDone[index]));
		}

		lastShot = index;
	}

	private int getColor(final int level) {
		// Since 0x700 has a zero low byte, only the green byte changes, dropping by 7 per level
		// modulo 256: level 2 gives 0x9ffff1ff, and level 37 wraps the drop back to 3.
		return 0x9fffffff - ((level * 0x00000700) % 0x00010000);
	}

}
