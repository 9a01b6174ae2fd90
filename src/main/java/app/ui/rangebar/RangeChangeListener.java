package app.ui.rangebar;

import com.zendelix.framework.views.rangebar.RangeBar;

/**
 * Callback for thumb index changes. The indices are tick positions, in the sense of
 * TickRuler.nearestIndex.
 */
public interface RangeChangeListener {

	/**
	 * Called when the thumb selection of a {@link RangeBar} changes.
	 * 
	 * @param rangeBar
	 *            the {@code RangeBar} whose thumb selection changed
	 * @param leftThumbIndex
	 *            the index of the left thumb
	 * @param rightThumbIndex
	 *            the index of the right thumb
	 */
	void onRangeChanged(RangeBar rangeBar, int leftThumbIndex, int rightThumbIndex);

}
