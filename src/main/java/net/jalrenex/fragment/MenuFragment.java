/*
 * Fills the home screen's menu grid with labels from one string array and images from one typed
 * array, then sends each tapped cell to a view of the hosting EBibliaHomeActivity. Every tap first
 * asks the BibleService content DAO whether content type 0 is installed. Position 9 opens settings
 * either way; otherwise, missing content ends in a warning dialog whose text is
 * nonexistentContent1, then a section name, then nonexistentContent2. Some sections need a further
 * content type, and for types 3, 5 and 6 the installed count sets the last switchToView argument.
 */
package net.jalrenex.fragment;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import net.jalrenex.Constants;
import net.jalrenex.R;
import net.jalrenex.activity.EBibliaHomeActivity;
import net.jalrenex.content.BibleService;
import net.jalrenex.list.MenuGridAdapter;
import net.jalrenex.ui.DialogFactory;
import net.jalrenex.util.LogService;
import net.jalrenex.util.PersistentUtil;

public class MenuFragment extends Fragment {
	public static final String TAG = MenuFragment.class.getSimpleName();

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with a null root, so layout parameters on the XML root are not applied and the
		// view is not attached here; the fragment manager adds the returned view to the container.
		View view = inflater.inflate(R.layout.home_menu, null);

		GridView menuGrid = (GridView) view.findViewById(R.id.menuGrid);
		// The switch in itemClickListener works on grid positions, so the cell order the adapter
		// builds from these labels and images decides which tap opens which view.
		String[] itemsTexts = this.getResources().getStringArray(
				R.array.menu_items_text);

		TypedArray itemsImages;

		// Every branch loads the same menu_items_image array, so screen size and density change
		// only the log line. An xlarge hdpi device logs "XLARGE SCREEN + HDPI", while a
		// normal-size screen falls through to the last else and logs nothing. Xlarge is tested
		// before large, so a device flagged as both gets the xlarge message.
		if (Constants.IS_XLARGE_SCREEN && Constants.IS_HDPI) {
			itemsImages = this.getResources().obtainTypedArray(R.array.menu_items_image);
			LogService.log(TAG, "XLARGE SCREEN + HDPI");
		} else {
			if (Constants.IS_XLARGE_SCREEN && Constants.IS_MDPI) {
				itemsImages = this.getResources().obtainTypedArray(
						R.array.menu_items_image);
				LogService.log(TAG, "XLARGE SCREEN + MDPI");
			} else {
				if (Constants.IS_LARGE_SCREEN && Constants.IS_HDPI) {
					itemsImages = this.getResources().obtainTypedArray(
						R.array.menu_items_image);
					LogService.log(TAG, "LARGE SCREEN + HDPI");
				} else if (Constants.IS_LARGE_SCREEN && Constants.IS_MDPI) {
					LogService.log(TAG, "LARGE SCREEN + MDPI");
					
					itemsImages = this.getResources().obtainTypedArray(
							R.array.menu_items_image);	
				} else {					
					itemsImages = this.getResources().obtainTypedArray(
							R.array.menu_items_image);
				}
			}
		}

		MenuGridAdapter adapter = new MenuGridAdapter(this.getActivity(),
				itemsTexts, itemsImages);

		menuGrid.setAdapter(adapter);

		menuGrid.setOnItemClickListener(itemClickListener);
		
		return view;
	}
	
	/**
	 * Created by the field initializer when the fragment is constructed, so it is already set when
	 * onCreateView attaches it to the grid.
	 */
	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			boolean isBibleInstalled = false;

			// Content type 0 is checked once per tap through the application context. Every later
			// branch relies on this result, and the warnings reached from here name BIBILIA.
			if (BibleService
					.getInstance(
							MenuFragment.this.getActivity().getApplicationContext())
					.getContentDao()
					.checkInstalledContent(0))
				isBibleInstalled = true;
			// Position 9 is handled before the Bible check, so it opens the settings even when no Bible
			// is installed.
			if (position == 9) {
				((EBibliaHomeActivity)MenuFragment.this.getActivity()).switchToView(EBibliaHomeActivity.VIEW_SETTINGS,
						true, false, null, false);
				// Without this return, a settings tap with no type 0 installed would also show the
				// BIBILIA warning.
				return;
			}
			// Without type 0 installed, any position other than 9 shows the BIBILIA warning and
			// never reaches the switch, even for sections that also need other content.
			if (!isBibleInstalled)
				DialogFactory
						.getInstance()
						.displayWarning(
								MenuFragment.this.getActivity(),
								getResources().getText(R.string.nonexistentContent1)
										+ "BIBILIA"
										+ getResources().getText(
												R.string.nonexistentContent2));
			else {
				// Here isBibleInstalled is true. A position outside 0 to 8 matches no case, so
				// that tap has no effect.
				switch (position) {
				case 0:
					// The devotional view needs types 2 and 1 besides type 0. The && chain stops
					// at the first missing type, and any gap gives the single CITIRE si MEDITATII
					// warning.
					if (isBibleInstalled
							&& BibleService
									.getInstance(
											MenuFragment.this.getActivity()
													.getApplicationContext())
									.getContentDao()
									.checkInstalledContent(2)
							&& BibleService
									.getInstance(
											MenuFragment.this.getActivity()
													.getApplicationContext())
									.getContentDao()
									.checkInstalledContent(1)) {
						((EBibliaHomeActivity)MenuFragment.this.getActivity()).switchToView(EBibliaHomeActivity.VIEW_DEVOTIONAL,
								true, false, null, false);
					} else {
						DialogFactory
								.getInstance()
								.displayWarning(
										MenuFragment.this.getActivity(),
										getResources()
												.getText(
														R.string.nonexistentContent1)
												+ "CITIRE si MEDITATII"
												+ getResources()
														.getText(
																R.string.nonexistentContent2));
					}
					break;
				case 1:
					if (isBibleInstalled) {
						((EBibliaHomeActivity)MenuFragment.this.getActivity()).switchToView(EBibliaHomeActivity.VIEW_BIBLIA,
								true, false, null, false);
					} else {
						DialogFactory
								.getInstance()
								.displayWarning(
										MenuFragment.this.getActivity(),
										getResources().getText(
												R.string.nonexistentContent1)
												+ "BIBILIA"
												+ getResources().getText(
														R.string.nonexistentContent2));
					}
					break;
				case 2:
					if (isBibleInstalled) {
						((EBibliaHomeActivity)MenuFragment.this.getActivity()).switchToView(EBibliaHomeActivity.VIEW_SEARCH,
								true, false, null, false);
					} else {
						DialogFactory
								.getInstance()
								.displayWarning(
										MenuFragment.this.getActivity(),
										getResources().getText(
												R.string.nonexistentContent1)
												+ "BIBILIA"
												+ getResources().getText(
														R.string.nonexistentContent2));
					}
					break;
				case 3:
					// A dictionary needs type 3. With more than one installed, the last
					// switchToView argument is false; with exactly one, it is true. For example,
					// two dictionaries give getNumberOfContent(3) = 2 > 1, so false is passed.
					if (isBibleInstalled
							&& BibleService
									.getInstance(
											MenuFragment.this.getActivity()
													.getApplicationContext())
									.getContentDao()
									.checkInstalledContent(3)) {
						// Logs the type 3 count; the comparison below queries the DAO again rather
						// than reusing this value.
						LogService.log(
								TAG,
								"dic count : "
										+ BibleService
												.getInstance(
														MenuFragment.this
																.getActivity())
												.getContentDao()
												.getNumberOfContent(3));
						// check if we have more than 1 dictionary installed
						if (BibleService
								.getInstance(MenuFragment.this.getActivity())
								.getContentDao()
								.getNumberOfContent(3) > 1) {
							((EBibliaHomeActivity)MenuFragment.this.getActivity())
									.switchToView(EBibliaHomeActivity.VIEW_DICTIONAR,
											true, false, null, false);

						} else {
							((EBibliaHomeActivity)MenuFragment.this.getActivity())
									.switchToView(EBibliaHomeActivity.VIEW_DICTIONAR,
											true, false, null, true);
						}
					} else {
						DialogFactory
								.getInstance()
								.displayWarning(
										MenuFragment.this.getActivity(),
										getResources().getText(
												R.string.nonexistentContent1)
												+ "DICTIONAR"
												+ getResources().getText(
														R.string.nonexistentContent2));
					}
					break;
				case 4:
					// Commentaries use type 6 with the same count rule as dictionaries: a count of
					// 1 passes true as the last argument, and any larger count passes false.
					if (isBibleInstalled
							&& BibleService
									.getInstance(
											MenuFragment.this.getActivity()
													.getApplicationContext())
									.getContentDao()
									.checkInstalledContent(6)) {
						// check if we have more than 1 commentary installed
						if (BibleService
								.getInstance(MenuFragment.this.getActivity())
								.getContentDao()
								.getNumberOfContent(6) > 1) {
							((EBibliaHomeActivity)MenuFragment.this.getActivity())
									.switchToView(EBibliaHomeActivity.VIEW_COMMNETS,
											true, false, null, false);

						} else {
							((EBibliaHomeActivity)MenuFragment.this.getActivity())
									.switchToView(EBibliaHomeActivity.VIEW_COMMNETS,
											true, false, null, true);
						}
					} else {
						DialogFactory
								.getInstance()
								.displayWarning(
										MenuFragment.this.getActivity(),
										getResources().getText(
												R.string.nonexistentContent1)
												+ "COMENTARII"
												+ getResources().getText(
														R.string.nonexistentContent2));
					}
					break;
				case 5:
					// The outline view needs type 4. Unlike the dictionary, commentary and study
					// sections, it does not look at the count and always passes false as the last
					// argument.
					if (isBibleInstalled
							&& BibleService
									.getInstance(
											MenuFragment.this.getActivity()
													.getApplicationContext())
									.getContentDao()
									.checkInstalledContent(4)) {
						((EBibliaHomeActivity)MenuFragment.this.getActivity())
								.switchToView(EBibliaHomeActivity.VIEW_OUTLINES, true, false,
										null, false);
					} else {
						DialogFactory
								.getInstance()
								.displayWarning(
										MenuFragment.this.getActivity(),
										getResources().getText(
												R.string.nonexistentContent1)
												+ "SCHITA CARTII"
												+ getResources().getText(
														R.string.nonexistentContent2));
					}
					break;
				case 6:
					if (isBibleInstalled
							&& BibleService
									.getInstance(
											MenuFragment.this.getActivity()
													.getApplicationContext())
									.getContentDao()
									.checkInstalledContent(5)) {
						// Studies use type 5 with the same count rule: a getNumberOfContent(5) of
						// 3 passes false, and a count of 1 passes true.
						if (BibleService
								.getInstance(MenuFragment.this.getActivity())
								.getContentDao()
								.getNumberOfContent(5) > 1) {
							((EBibliaHomeActivity)MenuFragment.this.getActivity())
									.switchToView(EBibliaHomeActivity.VIEW_STUDY, true,
											false, null, false);
						} else {
							((EBibliaHomeActivity)MenuFragment.this.getActivity())
									.switchToView(EBibliaHomeActivity.VIEW_STUDY, true,
											false, null, true);
						}

					} else {
						DialogFactory
								.getInstance()
								.displayWarning(
										MenuFragment.this.getActivity(),
										getResources().getText(
												R.string.nonexistentContent1)
												+ "STUDII"
												+ getResources().getText(
														R.string.nonexistentContent2));
					}
					break;
				case 7:
					// Bookmarks need only type 0, like positions 1 and 2.
					if (isBibleInstalled) {
						((EBibliaHomeActivity)MenuFragment.this.getActivity())
								.switchToView(EBibliaHomeActivity.VIEW_BOOKMARK, true,
										false, null, false);
					} else {
						DialogFactory
								.getInstance()
								.displayWarning(
										MenuFragment.this.getActivity(),
										getResources().getText(
												R.string.nonexistentContent1)
												+ "BIBILIA"
												+ getResources().getText(
														R.string.nonexistentContent2));
					}
					break;
				case 8:
					if (isBibleInstalled) {

						// Points PersistentUtil at the same preference file GeneralFragment reads.
						// The notes view is the only target opened with true as the third argument.
						PersistentUtil
								.init(MenuFragment.this
										.getActivity()
										.getSharedPreferences(
												"EBIBLIA_SETTTINGS", Context.MODE_PRIVATE));

						((EBibliaHomeActivity)MenuFragment.this.getActivity()).switchToView(
								EBibliaHomeActivity.VIEW_NOTE, true, true, null,
								false);
					} else {
						DialogFactory
								.getInstance()
								.displayWarning(
										MenuFragment.this.getActivity(),
										getResources().getText(
												R.string.nonexistentContent1)
												+ "BIBILIA"
												+ getResources().getText(
														R.string.nonexistentContent2));
					}
					break;
				}
			}
		}
	};
}
