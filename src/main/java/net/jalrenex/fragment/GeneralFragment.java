/*
 * Base for fragments that show text with a user-chosen font size and stylesheet. onCreate reads
 * both values from the EBIBLIA_SETTTINGS preference file, falling back to
 * SettingsFragment.FONT_DEFAULT_VALUE and style.css. It then registers the fragment as that file's
 * change listener, so onSharedPreferenceChanged keeps the two fields current. Subclasses also get
 * two gesture detectors with do-nothing listeners and a one-thread scheduler, and must implement
 * refresh.
 */
package net.jalrenex.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.GestureDetector;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public abstract class GeneralFragment extends Fragment implements
		SharedPreferences.OnSharedPreferenceChangeListener {
	protected SharedPreferences settings;

	protected int fontsize;
	
	protected String style;

	protected ScheduledExecutorService scheduler;

	protected GestureDetector.SimpleOnGestureListener gestureListener;

	protected GestureDetector gestureDetector;

	protected GestureDetector.SimpleOnGestureListener devotionalGestureListener;

	protected GestureDetector devotionalGestureDetector;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		settings = this.getActivity().getSharedPreferences(
				"EBIBLIA_SETTTINGS", Context.MODE_PRIVATE);
		fontsize = settings.getInt("FONT_SIZE", SettingsFragment.FONT_DEFAULT_VALUE);
		style = settings.getString("NIGHT_VISION", "style.css");
		
		// Registered after the first reads, so later edits reach fontsize and style only through
		// onSharedPreferenceChanged.
		settings.registerOnSharedPreferenceChangeListener(this);

		gestureListener = new GestureDetector.SimpleOnGestureListener();
		devotionalGestureListener = new GestureDetector.SimpleOnGestureListener();

		gestureDetector = new GestureDetector(gestureListener);
		devotionalGestureDetector = new GestureDetector(
				devotionalGestureListener);
		scheduler = Executors.newScheduledThreadPool(1);
	}


	public abstract void refresh();
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Each key rereads only its own field, with the same default that onCreate uses; this
		// method does not call refresh.
		if (key.equals("FONT_SIZE")) {
			fontsize = sharedPreferences.getInt("FONT_SIZE", SettingsFragment.FONT_DEFAULT_VALUE);
		}
		
		if (key.equals("NIGHT_VISION")) {
			style = sharedPreferences.getString("NIGHT_VISION", "style.css");
		}
	}

}
