/*
 * Callback reporting a selection as a start and end index.
 */
package net.jalrenex.ui;

public interface SelectionChangedListener {
	public void onSelectionChanged(final int startIndex, final int endIndex);
}
