/*
 * Runs a verse text search over one Bible translation and shows the hits as a list of "Book
 * chapter.verse" rows, with the tapped verse rendered as HTML in a web view where the query is
 * highlighted. The search can be limited to a start and end verse picked through the book chooser,
 * or to a Bible part picked in a spinner, which fills that range. search() builds a SearchCriteria
 * and hands it to BibleService.find. The callback posts DISPLAY_RESULT to mHandler, which runs
 * displayResult to build the list. A multi-word query also starts a second find whose new verses
 * are merged into the list. Across a configuration change the inputs and highlighted row are kept
 * in the static saveState, restored by doSavedSearch and dropped 200 ms after populateFields runs.
 */
package net.jalrenex.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.jalrenex.Constants;
import net.jalrenex.R;
import net.jalrenex.activity.EBibliaHomeActivity;
import net.jalrenex.books.Book;
import net.jalrenex.books.Books;
import net.jalrenex.content.BibleService;
import net.jalrenex.content.BibleServiceListener;
import net.jalrenex.db.entity.ContentEntity;
import net.jalrenex.db.entity.Verset;
import net.jalrenex.exceptionhandler.NoContentException;
import net.jalrenex.list.CustomAdapter;
import net.jalrenex.search.SearchCriteria;
import net.jalrenex.ui.DialogFactory;
import net.jalrenex.util.FontUtil;
import net.jalrenex.util.LogService;
import net.jalrenex.util.NameMapping;
import net.jalrenex.web.BibleView;
import net.jalrenex.web.CustomWebClient;
import net.jalrenex.web.formater.VerseHandler;

/**
 * The search screen; selectedTranslation, saveState and CLIPTEXT are static and so are shared by
 * every instance and outlive the one that set them.
 */
public class SearchFragment extends GeneralFragment {

	private final static String TAG = SearchFragment.class.getSimpleName();
	private Button btnFrom;
	private Button btnTo;
	private EditText etextSearch;
	private ImageButton imgBtnSearch;
	private LayoutInflater mInflater;
	private ListView mListview;
	private View loadMore;
	/**
	 * Number of hits asked for per query: starts at 20 and each "load more" doubles it (20, 40,
	 * 80...), while every new query sets it back to 20.
	 */
	private int searchLimit = 20;
	private BibleView mWebview;
	private String[] _translation_options;
	private String[] _translation_options_full;
	private Spinner transSpinner;
	private Spinner spinnerBibleParts;
	private TextView tv;
	private ArrayAdapter<String> dataAdapter;
	private ArrayAdapter<CharSequence> spinnerBiblePartsAdapter;
	private List<String> strings;
	private String searchedText;
	/**
	 * Static, so a translation chosen on one instance is still used after the fragment is rebuilt;
	 * onCreateView loads the service's default only while this is null.
	 */
	private static ContentEntity selectedTranslation;
	private String findText;
	/**
	 * Hits of the last query, in the same order as the list rows, so a row position indexes
	 * straight into it; null after a failed search.
	 */
	private ArrayList<Verset> foundVerset;
	/**
	 * Start of the verse range; a null book means no start was chosen, and search() then sends
	 * book id 0.
	 */
	private Book sSelectedBook;
	private int sSelectedChapter;
	private int sSelectedVerse;
	/**
	 * End of the verse range, filled when endFlagActive is set; a null book means no end was
	 * chosen.
	 */
	private Book eSelectedBook;
	private int eSelectedChapter;
	private int eSelectedVerse;
	
	private CustomAdapter spinnerAdapter;
	/**
	 * Set by the "to" button so the next updateSelection writes the end of the range instead of
	 * the start, and reset there.
	 */
	private boolean endFlagActive;
	/**
	 * Static so the snapshot taken in onConfigurationChanged survives the instance being destroyed
	 * and is read by the new one in doSavedSearch.
	 */
	public static SaveState saveState;
	/**
	 * Position in the Bible parts spinner, passed to SearchCriteria to get a part's verse range.
	 */
	private int selectedBiblePart;
	private SearchCriteria searchCriteria;
	private ContentEntity defaultBibleMetaData;
	private String[] bibleParts;
	/**
	 * Tells onDestroy that the snapshot was taken for a configuration change and must be kept.
	 */
	private boolean isOnSaveStateFired = false;
	/**
	 * Gate for clear(); the from/to buttons set it false so that a clear() running while the book
	 * chooser is in use leaves the query and range in place.
	 */
	public boolean shouldClear = true;
	public boolean contentLoaded = false;
	/**
	 * Static text placed in the search box on creation and used as the query by populateSearch;
	 * doSavedSearch overwrites it with the saved text.
	 */
	public static String CLIPTEXT = null;
	/**
	 * Row drawn in the highlight colour by the list adapter; resetPos sets it back to the first
	 * row.
	 */
	private int listSelectedItem;

	/**
	 * Snapshot of the query, highlighted row, range and part that onConfigurationChanged takes and
	 * doSavedSearch and populateFields read back.
	 */
	private static class SaveState {
		public String text;
		public int pos;
		public Book sSelectedBook;
		public int sSelectedChapter;
		public int sSelectedVerse;
		public int eSelectedChapter;
		public Book eSelectedBook;
		public int eSelectedVerse;
		public int selectedBiblePart;

		public SaveState(String text, int pos, Book sSelectedBook,
				int sSelectedChapter, int sSelectedVerse, Book eSelectedBook,
				int eSelectedChapter, int eSelectedVerse, int selectedBiblePart) {
			this.text = text;
			this.pos = pos;
			this.sSelectedBook = sSelectedBook;
			this.sSelectedChapter = sSelectedChapter;
			this.sSelectedVerse = sSelectedVerse;
			this.eSelectedChapter = eSelectedChapter;
			this.eSelectedBook = eSelectedBook;
			this.eSelectedVerse = eSelectedVerse;
			this.selectedBiblePart = selectedBiblePart;
		}

		@Override
		public String toString() {
			return "SaveState [text=" + text + ", pos=" + pos
					+ ", sSelectedBook=" + sSelectedBook + ", sSelectedChapter="
					+ sSelectedChapter + ", sSelectedVerse=" + sSelectedVerse
					+ ", eSelectedChapter=" + eSelectedChapter
					+ ", eSelectedBook=" + eSelectedBook + ", eSelectedVerse="
					+ eSelectedVerse + ", selectedBiblePart="
					+ selectedBiblePart + "]";
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		refreshSpinnerLists();
		contentLoaded = true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.search_screen, null);

		v.findViewById(R.id.btn_search).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (etextSearch != null) {
							InputMethodManager imm = (InputMethodManager) getActivity()
									.getSystemService(
											Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(etextSearch
									.getWindowToken(), 0);
							// shouldClear forces refresh to empty the search box, web view and
							// list before switching to the menu.
							shouldClear = true;
							resetPos();
							refresh();
							((EBibliaHomeActivity) getActivity()).switchToView(
									EBibliaHomeActivity.VIEW_MENU, false, false, null, false);
						}
					}
				});

		transSpinner = (Spinner) v.findViewById(R.id.spinner_translation);
		try {
			// The default translation is fetched once per instance and only used to preselect the
			// translation spinner row whose short name matches it.
			if(defaultBibleMetaData == null){
				defaultBibleMetaData = BibleService.getInstance(getActivity().getApplicationContext())
						.getBibleMetaData();
			}
			
			// Must run before the CustomAdapter is built, because the adapter is given both name
			// arrays.
			refreshSpinnerLists();
			
			spinnerAdapter = new CustomAdapter(getActivity(), new String[][]{_translation_options,_translation_options_full});
			transSpinner.setAdapter(spinnerAdapter);

			if (this.defaultBibleMetaData != null) {
				int foundPos = -1;
				// Linear search by short name; with no match the spinner keeps its initial
				// selection.
				for (int i = 0; i < _translation_options.length; i++) {
					if (_translation_options[i]
							.equals(this.defaultBibleMetaData.name)) {
						foundPos = i;
						break;
					}
				}
				if (foundPos > -1) {
					transSpinner.setSelection(foundPos);
				}
			}

		} catch (NoContentException nce) {
			LogService.err("NO CONTENT", nce.getMessage(), nce);
			DialogFactory.getInstance().displayWarning(
					getActivity(),
					getResources()
							.getText(R.string.nonexistentContent1)
							+ nce
									.getMessage()
							+ getResources()
									.getText(R.string.nonexistentContent2));
			return v;
		}

		transSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view,
							int pos, long id) {

						if (getActivity() == null) {
							return;
						}
						// The spinner position is mapped to its ContentEntity through the same
						// NameMapping list that refreshSpinnerLists reads, so both stay in the
						// same order.
						ContentEntity selectedItem = (ContentEntity) ((EBibliaHomeActivity) getActivity())
								.getNameMapping().getValue(
										NameMapping.LIST.BIBLE_TRANS, pos);
				        Toast.makeText(getActivity().getApplicationContext(), selectedItem.name, Toast.LENGTH_SHORT).show();
						setBook(selectedItem);
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
						// Do nothing.
					}
				});

		etextSearch = (EditText) v.findViewById(R.id.etext_search);

		etextSearch
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						boolean handled = false;
						// && binds tighter than ||, so this reads as "the IME Done action, or a
						// key event whose flags equal the Done action constant".
						if (actionId == EditorInfo.IME_ACTION_DONE
								|| event != null
								&& event.getFlags() == EditorInfo.IME_ACTION_DONE) {
							// Only stores the query and resets the limit; the search itself is run
							// from the search image button. An empty box stores nothing, but the
							// action is still reported as handled.
							if (etextSearch.getText().toString().length() > 0) {
								InputMethodManager imm = (InputMethodManager) getActivity()
										.getSystemService(
												Context.INPUT_METHOD_SERVICE);
								imm.hideSoftInputFromWindow(etextSearch
										.getWindowToken(), 0);
								searchedText = etextSearch.getText().toString();
								searchLimit = 20;
							}
							handled = true;
						}
						return handled;
					}
				});

		if(CLIPTEXT!=null){
			etextSearch.setText(CLIPTEXT);
		}

		imgBtnSearch = (ImageButton) v.findViewById(R.id.imgBtn_search);
		imgBtnSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) getActivity()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(etextSearch.getWindowToken(), 0);
				// search() rereads the box, resets the limit to 20 and shows no verse until a row
				// is tapped.
				search();
			}
		});

		btnFrom = (Button) v.findViewById(R.id.btn_from);
		btnFrom.setSelected(true);
		btnFrom.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// endFlagActive is left as it is (false after the last updateSelection), so this
				// chooser pick goes to the start of the range.
				resetPos();
				shouldClear = false;
				((EBibliaHomeActivity) getActivity()).chooseBook(true,
						ChooseFragment.FIRE_EVENT_ON.VERSE_SELECTION, getBooks());
			}
		});

		btnTo = (Button) v.findViewById(R.id.btn_to);
		btnTo.setSelected(true);
		btnTo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Makes the next updateSelection fill the end of the range.
				endFlagActive = true;
				resetPos();
				shouldClear = false;
				((EBibliaHomeActivity) getActivity()).chooseBook(true,
						ChooseFragment.FIRE_EVENT_ON.VERSE_SELECTION, getBooks());
			}
		});

		spinnerBibleParts = (Spinner) v.findViewById(R.id.spinner_the_hole_bible);
		try {
			// Only loaded when no earlier instance has set the shared translation.
			if(selectedTranslation == null){
				selectedTranslation = BibleService.getInstance(getActivity().getApplicationContext())
						.getBibleMetaData();
			}
			
			// BOS and VBA use the orthodox parts list. NTBIO and LXX get the Greek font and VTBIO
			// the Hebrew font. The same mapping is repeated in setBook and in showFoundVerset, so
			// the three must be kept in step.
			if(selectedTranslation.name.equalsIgnoreCase("BOS") || selectedTranslation.name.equalsIgnoreCase("VBA")){
				bibleParts = getResources().getStringArray(R.array.bible_parts_ortodox);
			}else{
				bibleParts = getResources().getStringArray(R.array.bible_parts);
			}
			
			if(selectedTranslation.name.equalsIgnoreCase("NTBIO") || selectedTranslation.name.equalsIgnoreCase("LXX")){
				FontUtil.setLayoutFont(FontUtil.getGreekFont(getActivity()), etextSearch);
			}else{
				if(selectedTranslation.name.equalsIgnoreCase("VTBIO")){
					FontUtil.setLayoutFont(FontUtil.getHebrewFont(getActivity()), etextSearch);
				}else{
					FontUtil.setDefaultLayoutFont(etextSearch);
				}
			}
			
			// Reloads the name arrays before the parts adapter is built; the parts list itself
			// comes from the array chosen above.
			refreshSpinnerLists();

			spinnerBiblePartsAdapter = new ArrayAdapter<CharSequence>(
					getActivity(),R.layout.bible_simple_spinner_item,bibleParts);
			spinnerBiblePartsAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinnerBibleParts.setAdapter(spinnerBiblePartsAdapter);
		} catch (NoContentException nce) {
			LogService.err("NO CONTENT", nce.getMessage(), nce);
			DialogFactory.getInstance().displayWarning(
					getActivity(),
					getResources()
							.getText(R.string.nonexistentContent1)
							+ nce
									.getMessage()
							+ getResources()
									.getText(R.string.nonexistentContent2));
			return v;
		}

		spinnerBibleParts
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view,
							int pos, long id) {
						// Storing the part and calling populateCustomSearch turns the part into a
						// start and end verse when the part names both end books.
						selectedBiblePart = pos;
						populateCustomSearch();
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});

		mWebview = (BibleView) v.findViewById(R.id.searchWebview);
		// JavaScript is needed for the stopScroll() call made in onCustomBackPressed.
		mWebview.getSettings().setJavaScriptEnabled(true);
		mWebview.initialiseFont(getActivity());
		mWebview.setGestureDetector(gestureDetector);
		mWebview.setWebViewClient(new CustomWebClient(mWebview) {
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Once a verse page has loaded, the WebView's own find marks the query followed by
				// a space. setFindIsUp is looked up by reflection and any failure is swallowed so
				// that the page still shows.
				if (findText != null && findText != "") {
					mWebview.findAll(findText + " ");
					try {
						Method m = WebView.class.getMethod("setFindIsUp",
								Boolean.TYPE);
						m.invoke(mWebview, true);
					} catch (Throwable ignored) {
					}
				}
			}
		});

		mListview = (ListView) v.findViewById(R.id.searchList);
		mListview.setDivider(null);

		mInflater = getLayoutInflater(savedInstanceState);
		// Footer row that asks for more hits; displayResult shows it only when the last query
		// filled its limit.
		loadMore = mInflater.inflate(R.layout.list_load_more, null);
		loadMore.findViewById(R.id.loadMore).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Doubles the limit and reruns the same query, e.g. 20 becomes 40, with -1
						// so that no verse is preselected.
						searchLimit = searchLimit + searchLimit;
						search(searchedText, -1);
					}
				});
		// Added as not selectable, so item clicks only ever report result rows.
		mListview.addFooterView(loadMore, null, false);

		mListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The highlighted row is stored first and the adapter notified, so getView
				// recolours the rows before the verse is rendered.
				listSelectedItem = position;
				dataAdapter.notifyDataSetChanged();
				showFoundVerset(position);
			}
		});

		doSavedSearch();

		return v;
	}

	/**
	 * Shows the found verse at this position in the font of the selected translation.
	 */
	private void showFoundVerset(int position) {
		// Uses the same translation-to-font mapping as onCreateView and setBook; foundVerset must
		// hold this position.
		if(selectedTranslation.name.equalsIgnoreCase("NTBIO") || selectedTranslation.name.equalsIgnoreCase("LXX")){
			mWebview.showGreekHtmlContent(generateVerset(foundVerset
					.get(position)));
		}else{
			if(selectedTranslation.name.equalsIgnoreCase("VTBIO")){
				mWebview.showHebrewHtmlContent(generateVerset(foundVerset
						.get(position)));
			}else{
				mWebview.showHtmlContent(generateVerset(foundVerset
						.get(position)));
			}
		}
	}

	/**
	 * Entry point for a fresh search: reads the box, restarts at 20 hits and passes -1 so no row
	 * is preselected.
	 */
	public void search() {
		if (etextSearch != null) {
			searchedText = etextSearch.getText().toString();
			searchLimit = 20;
			search(searchedText, -1);
		}
	}

	/**
	 * Lets the next clear() empty the screen and moves the highlight back to the first row.
	 */
	public void resetVars() {
		shouldClear = true;
		resetPos();
	}

	private void resetPos() {
		listSelectedItem = 0;
	}

	/**
	 * Snapshots the current inputs into the static saveState before the instance is rebuilt, and
	 * flags that so onDestroy keeps it.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		saveState = null;
		saveState = new SaveState(etextSearch.getText().toString(), listSelectedItem,
				sSelectedBook, sSelectedChapter, sSelectedVerse, eSelectedBook,
				eSelectedChapter, eSelectedVerse, selectedBiblePart);
		isOnSaveStateFired = true;
	}

	@Override
	public void onDestroy() {
		// Without a configuration change the snapshot is dropped, so a later fresh fragment starts
		// empty.
		if (!isOnSaveStateFired) {
			saveState = null;
		}
		super.onDestroy();
	}

	/**
	 * Fills the short and full translation names from the host activity's NameMapping; needs the
	 * fragment to be attached to an EBibliaHomeActivity.
	 */
	public void refreshSpinnerLists() {
		_translation_options = ((EBibliaHomeActivity) getActivity())
		.getNameMapping().getItems(
				NameMapping.LIST.BIBLE_TRANS);
		
		_translation_options_full = ((EBibliaHomeActivity) getActivity())
		.getNameMapping().getFullNameItems(
				NameMapping.LIST.BIBLE_TRANS);
	}

	/**
	 * Books of the current content for the chooser; after a NoContentException a warning is shown
	 * and null is returned.
	 */
	protected Books getBooks() {
		Books books = null;
		try {
			books = BibleService.getInstance(
					getActivity().getApplicationContext()).loadBibleBooks(
					getActivity(), BibleService.BOOKS_FILTER.SEARCH, null);
		} catch (NoContentException nce) {
			LogService.err("NO CONTENT", nce.getMessage(), nce);
			DialogFactory.getInstance().displayWarning(
					getActivity(),
					getResources()
							.getText(R.string.nonexistentContent1)
							+ nce
									.getMessage()
							+ getResources()
									.getText(R.string.nonexistentContent2));
		}

		return books;
	}

	/**
	 * Switches to the given translation, then reruns the search for CLIPTEXT; populateSearch does
	 * nothing while CLIPTEXT is null.
	 */
	public void doSearch(ContentEntity selectedBibleTranslation) {
		setBook(selectedBibleTranslation);
		populateSearch();
	}

	public void doSavedSearch() {
		if (saveState != null) {
			// The saved query replaces CLIPTEXT, so later populateSearch calls also use it.
			CLIPTEXT = saveState.text;
			
			if (CLIPTEXT != null && etextSearch != null) {
				etextSearch.setText(CLIPTEXT);
				searchedText = CLIPTEXT;
				searchLimit = 20;
				// The old rows are emptied first so stale hits are not shown while the new query
				// runs.
				if (dataAdapter != null) {
					dataAdapter.clear();
					dataAdapter.notifyDataSetChanged();
					mListview.setAdapter(dataAdapter);
					loadMore.setVisibility(View.GONE);
				}
				refreshSpinnerLists();
				sSelectedBook = saveState.sSelectedBook;
				sSelectedChapter = saveState.sSelectedChapter;
				sSelectedVerse = saveState.sSelectedVerse;
				eSelectedBook = saveState.eSelectedBook;
				eSelectedChapter = saveState.eSelectedChapter;
				eSelectedVerse = saveState.eSelectedVerse;
				selectedBiblePart = saveState.selectedBiblePart;
				
				// populateFields reads saveState and schedules its removal after 200 ms, so
				// saveState.pos is still readable on the next line.
				populateFields();
				try {
					// The saved row is preselected once results arrive; displayResult clamps it to
					// the last hit if fewer come back.
					search(searchedText, saveState.pos);
				} catch (Exception e) {
						
				}
			}
		}else{
			// With no snapshot the widgets are filled from the current fields, and only then is
			// the part reset to the first entry.
			populateFields();
			selectedBiblePart = 0;
		}

	}

	/**
	 * Makes the given translation current. When its name is already in the spinner it is selected
	 * and the parts list and search font are swapped; otherwise the name lists and spinner adapter
	 * are rebuilt and it is looked up again.
	 */
	protected void setBook(final ContentEntity selectedItem) {

		this.selectedTranslation = selectedItem;
		if ((getActivity() != null)&&(this.transSpinner != null)) {
			
			int foundPos = -1;
			for (int i = 0; i < _translation_options.length; i++) {
				if (_translation_options[i]
						.equals(selectedItem.name)) {
					foundPos = i;
					break;
				}
			}

			if (foundPos > -1) {
				try{
					// Selects only when the adapter really has that many rows, since the name
					// arrays and the adapter can be built at different times.
					if(this.transSpinner.getAdapter().getCount() > foundPos){
						this.transSpinner.setSelection(foundPos);
					}
				}catch (Exception e) {
					
				}
				Toast.makeText(getActivity().getApplicationContext(), selectedItem.name, Toast.LENGTH_SHORT).show();
				
		        if(selectedTranslation.name.equalsIgnoreCase("BOS") || selectedTranslation.name.equalsIgnoreCase("VBA")){
					bibleParts = getResources().getStringArray(R.array.bible_parts_ortodox);
				}else{
					bibleParts = getResources().getStringArray(R.array.bible_parts);
				}
				
				if(selectedTranslation.name.equalsIgnoreCase("NTBIO") || selectedTranslation.name.equalsIgnoreCase("LXX")){
					FontUtil.setLayoutFont(FontUtil.getGreekFont(getActivity()), etextSearch);
				}else{
					if(selectedTranslation.name.equalsIgnoreCase("VTBIO")){
						FontUtil.setLayoutFont(FontUtil.getHebrewFont(getActivity()), etextSearch);
					}else{
						FontUtil.setDefaultLayoutFont(etextSearch);
					}
				}

				spinnerBiblePartsAdapter = new ArrayAdapter<CharSequence>(
						getActivity(),R.layout.bible_simple_spinner_item,bibleParts);
				spinnerBiblePartsAdapter
						.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				// A new adapter is needed because the orthodox and standard part lists differ in
				// content.
				spinnerBibleParts.setAdapter(spinnerBiblePartsAdapter);
				
				return;
			}
			
			// Name not found in the current list: reload the names, since the translation may have
			// been added after the adapter was built.
			refreshSpinnerLists();
			CustomAdapter spinnerAdapter = new CustomAdapter(getActivity(), new String[][]{_translation_options,_translation_options_full});
			this.transSpinner.setAdapter(spinnerAdapter);
			for (int i = 0; i < _translation_options.length; i++) {
				if (_translation_options[i]
						.equals(selectedItem.name)) {
					foundPos = i;
					break;
				}
			}
			this.transSpinner.setSelection(foundPos);
		}
	}

	/**
	 * Copies the fields into the widgets. While saveState exists its part and range win: the saved
	 * start is shown when the snapshot has an end book and nonzero start chapter and verse, and
	 * the saved end when it has an end book and nonzero end chapter and verse.
	 */
	private void populateFields() {
		if (selectedTranslation != null) {
			// Falls back to the first spinner row when the translation name is not listed.
			int transIndex = 0;
			for (int i = 0; i < _translation_options.length; i++) {
				if (selectedTranslation.name
						.equals(_translation_options[i])) {
					transIndex = i;
					break;
				}
			}
			transSpinner.setSelection(transIndex);
		}
		if(selectedBiblePart>=0){
			if(saveState!=null){
				spinnerBibleParts.setSelection(saveState.selectedBiblePart);
			}else{
				spinnerBibleParts.setSelection(selectedBiblePart);
			}
		}
		if (searchedText != null) {
			etextSearch.setText(searchedText);
		}
		if (sSelectedBook != null) {
			if (!(saveState != null && saveState.eSelectedBook != null
					&& saveState.sSelectedChapter != 0
					&& saveState.sSelectedVerse != 0)) {
				btnFrom.setText(sSelectedBook.getShortTitle() + " "
						+ sSelectedChapter + "." + sSelectedVerse);
			} else {
				btnFrom.setText(saveState.sSelectedBook.getShortTitle() + " "
						+ saveState.sSelectedChapter + "."
						+ saveState.sSelectedVerse);
			}
		}

		if (eSelectedBook != null) {
			if (!(saveState != null && saveState.eSelectedBook != null
					&& saveState.eSelectedChapter != 0
					&& saveState.eSelectedVerse != 0)) {
				btnTo.setText(eSelectedBook.getShortTitle() + " "
						+ eSelectedChapter + "." + eSelectedVerse);
			} else {
				btnTo.setText(saveState.eSelectedBook.getShortTitle() + " "
						+ saveState.eSelectedChapter + "."
						+ saveState.eSelectedVerse);
			}
		}

		// The Handler posts to this thread's looper; after 200 ms the snapshot is dropped so later
		// calls use the live fields.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				saveState = null;
			}
		}, 200);

		// Loading an empty page clears the verse shown for the previous selection.
		mWebview.loadDataWithBaseURL("http://app.example", "", "text/html",
				"UTF-8", "http://historyUrl");
	}

	/**
	 * Builds the criteria and starts the lookup; a null or blank query returns before anything is
	 * cleared or the loading dialog shown.
	 */
	protected void search(String query, int preselectedPosition) {

		if (query == null || query.trim().length() == 0) {
			return;
		}

		findText = query;
		
		if(dataAdapter!=null){
			dataAdapter.clear();
		}
		
		// Hidden again at the end of displayResult, which both the success and failure paths
		// reach.
		DialogFactory.getInstance().displayLoading(getActivity());
		
		searchCriteria = new SearchCriteria(selectedTranslation, findText);
		// Without a range the whole translation is searched, unless a part other than the first
		// spinner entry is chosen. With any range book set, the range wins and a missing book goes
		// in as id 0.
		if ((sSelectedBook == null) && (eSelectedBook == null)) {
			if (spinnerBibleParts.getSelectedItemPosition() > 0) {
				searchCriteria = new SearchCriteria(selectedTranslation,findText, selectedBiblePart);
			}
		} else {

			searchCriteria = new SearchCriteria(selectedTranslation,findText,
					((sSelectedBook != null) ? sSelectedBook.getId().intValue() : 0),
					sSelectedChapter, sSelectedVerse, eSelectedChapter,
					((eSelectedBook != null) ? eSelectedBook.getId().intValue() : 0),
					eSelectedVerse);
		}

		// The same limit is also used by displayResult to decide whether "load more" is shown.
		searchCriteria.limit = searchLimit;
		
		BibleService.getInstance(getActivity().getApplicationContext()).find(getActivity(),
				searchCriteria, new BibleServiceListener<ArrayList<Verset>>() {
					@Override
					public void done(final ArrayList<Verset> versets, String err) {
						
						LogService.log(TAG, "DONE : "+System.currentTimeMillis());
						
						if (versets != null) {
							foundVerset = versets;
							// Results go through mHandler so displayResult runs on the thread that
							// owns the views, with the preselected row in arg1.
							mHandler.sendMessage(Message.obtain(mHandler,
									MyHandlerCallback.DISPLAY_RESULT, preselectedPosition, 0));							
							/* this code is for a second query */
							if (searchCriteria.search.split(" ").length > 1) {
								BibleService.getInstance(getActivity())
										.find(getActivity(),
												searchCriteria,
												new BibleServiceListener<ArrayList<Verset>>() {

													@Override
													public void done(
															ArrayList<Verset> versets,
															String err) {
														// Each new hit is compared on book id, chapter and
														// verse with every listed hit and appended only when
														// absent; any exception in the merge is swallowed,
														// leaving the first result set on screen.
														try{
														// a verse that the first query found is listed once
														for (Verset found : versets) {
															boolean listed = false;
															for (Verset v : foundVerset) {
																listed |= v.bookId.equals(found.bookId) && v.chapter.equals(found.chapter)
																		&& v.verset.equals(found.verset);
															}
															if (!listed) {
																foundVerset.add(found);
															}
														}
														// The rows are rebuilt from the merged list in
														// order, so row positions keep matching foundVerset.
														dataAdapter.clear();
														
														for (int i = 0; i < foundVerset.size(); i++) {
															Verset v = foundVerset
																	.get(i);
															dataAdapter.add(v.bookShortName
																	+ " "
																	+ v.chapter
																	+ "."
																	+ v.verset);
														}
														dataAdapter
																.notifyDataSetChanged();

														}catch (Exception e) {
														}														
													}

												}, true);
							}
						} else {
							// A failed search empties the list and tells why; displayResult also
							// hides the loading dialog.
							foundVerset = null;
							LogService.toast(getActivity(), err);
							mHandler.sendMessage(Message.obtain(mHandler,
									MyHandlerCallback.DISPLAY_RESULT, preselectedPosition, 0));
						}
					}

				}, false);
	}

	/**
	 * Runs on mHandler's thread; returns quietly if the fragment is detached, since resources and
	 * the adapter need the activity.
	 */
	private void displayResult(int preselectItemPostion) {
		if (getActivity() == null) {
			return;
		}
		mWebview.loadDataWithBaseURL("http://app.example", "", "text/html",
				"UTF-8", "http://historyUrl");
		if (foundVerset != null) {
			strings = new ArrayList<String>(foundVerset.size());
			for (int i = 0; i < foundVerset.size(); i++) {
				Verset v = foundVerset.get(i);
				strings.add(v.bookShortName + " " + v.chapter + "." + v.verset);
			}
			// A full page of hits means more may exist: with a limit of 20, 20 hits show the
			// footer and 13 hide it.
			if (foundVerset.size() >= searchLimit) {
				loadMore.setVisibility(View.VISIBLE);
			} else {
				loadMore.setVisibility(View.GONE);
			}
			// getView colours the row at listSelectedItem and draws every other row in black.
			dataAdapter = new ArrayAdapter<String>(getActivity(),
					R.layout.word_search_list_item, strings) {
				@Override
				public View getView(int position, View convertView,
						ViewGroup parent) {
					View v;
					if (convertView == null) {
						v = mInflater.inflate(R.layout.word_search_list_item,
								parent, false);
					} else {
						v = convertView;
					}
					// Each getView call points the shared tv field at the row being drawn.
					tv = (TextView) v.findViewById(android.R.id.text1);
					tv.setText(getItem(position));
					if (listSelectedItem == position) {
						tv.setTextColor(getResources().getColor(
								R.color.blue_selected_item));
					} else {
						tv.setTextColor(Color.BLACK);
					}
					return v;
				}
			};

			mListview.setAdapter(dataAdapter);

			// A position past the end is clamped to the last hit, e.g. 25 with 20 hits becomes 19.
			if (preselectItemPostion > -1 && !foundVerset.isEmpty()) {
				if(preselectItemPostion >= foundVerset.size()){
					preselectItemPostion = foundVerset.size() - 1;
				}				
				listSelectedItem = preselectItemPostion;
				showFoundVerset(preselectItemPostion);
			}

		} else {
			// On failure the old adapter is emptied and reattached and the footer hidden.
			if (dataAdapter != null) {
				dataAdapter.clear();
				dataAdapter.notifyDataSetChanged();
				mListview.setAdapter(dataAdapter);
				loadMore.setVisibility(View.GONE);
			}
		}
		DialogFactory.getInstance().hideProgress();
	}

	/**
	 * Builds the HTML for one verse: header, then tokens, then star and footnote markers, then the
	 * highlight of the query.
	 */
	private String generateVerset(Verset verset) {

		String source = generateHeader(verset);
		Pattern vp = Pattern.compile("\\|");
		Pattern wp = Pattern.compile("\\\u00a6");
		// The text is split into tokens on "|", and each token into a code and a word on the
		// broken bar U+00A6.
		String[] verses = vp.split(verset.text);
		if (verses.length > 0) {
			for (String verse : verses) {
				String[] words = wp.split(verse);
				// A lone part holding a code such as "G25" or "H1234" (letters g or h, any
				// character, then digits) is styled as morphology; anything else is styled as
				// verse text.
				if (words.length == 1) {
					Pattern p = (Pattern.compile("[gGhH]+.\\d+"));
					Matcher m = p.matcher(words[0]);
					if (m.find()) {
						source += "<span class='morphology'> " + words[0]
								+ "&nbsp;</span>";
					} else {
						source += "<span class='verseText'> " + words[0]
								+ "&nbsp;</span>";
					}
				} else {
					// Two parts are a code followed by its word; any further parts are not shown.
					source += "<span class='morphology'> " + words[0]
							+ "&nbsp;</span>";
					source += "<span class='verseText'> " + words[1]
							+ "&nbsp;</span>";
				}
			}
		}

		// Each "*" and "%" is replaced by numbered markup, counted apart: "a*b*c%" gives star 1,
		// star 2 and footnote 1.
		int starsCount = 0;
		int ftCount = 0;
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < source.length(); i++) {
			char cur = source.charAt(i);
			if (cur == '*' || cur == '%') {
				if (cur == '*') {
					starsCount++;
					result.append(VerseHandler.generateStar(starsCount));
				} else if (cur == '%') {
					ftCount++;
					result.append(VerseHandler.generateFootNote(ftCount));
				}
			} else {
				result.append(cur);
			}
		}
		source = result.toString();

		String findTextWithNbsp = findText + "&nbsp;";
		// Highlighting runs only on API level 11 and above; on older platforms the verse is shown
		// without highlights. "$0" puts the matched text back unchanged, so the case of the verse
		// text is kept. For STRONG verses the pattern also requires the trailing "&nbsp;" that
		// closes every span. That way "G25" matches only a whole token such as "G25&nbsp;" and not
		// the start of "G2532&nbsp;". Text inside a tag or an entity such as "&nbsp;" is markup, not
		// verse text, and is never matched.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			// Java needs a bounded lookbehind, so at most 10 name characters after "&" are
			// checked.
			String notInEntity = "(?<!&[#\\w]{0,10})";
			String notInTag = "(?![^<]*>)";
			// the search text is matched literally, case-insensitive
			if(verset.type.equals("STRONG")){
				source = source.replaceAll("(?i)" + notInEntity + Pattern.quote(findTextWithNbsp) + notInTag,
					"<span style=\"text-decoration: underline;background-color:#77A827;display:inline;\">$0</span>");
			}else{
				source = source.replaceAll("(?i)" + notInEntity + Pattern.quote(findText) + notInTag,
						"<span style=\"text-decoration: underline;background-color:#77A827;display:inline;\">$0</span>");	
			}
			
		}

		// A trailing "&nbsp;" closes the verse HTML.
		source += "&nbsp;";
		return source;
	}

	/**
	 * Bold reference line such as "Gen 1.1" placed above the verse text.
	 */
	private String generateHeader(Verset verset) {
		return "<span class='verse'><b>" + verset.bookShortName + " "
				+ verset.chapter + "." + verset.verset + " </b></span>";
	}

	/**
	 * Applies a chooser pick to the end of the range when the "to" button opened it, else to the
	 * start; book must not be null. Afterwards the part spinner is reselected and the shown verse
	 * cleared.
	 */
	public void updateSelection(Book book, int selectedChapter,
			int selectedVerse) {
		if (endFlagActive) {
			this.eSelectedBook = book;
			this.eSelectedChapter = selectedChapter;
			this.eSelectedVerse = selectedVerse;
			btnTo.setText(eSelectedBook.getShortTitle() + " "
					+ this.eSelectedChapter + "." + eSelectedVerse);
			endFlagActive = false;
		} else {
			this.sSelectedBook = book;
			this.sSelectedChapter = selectedChapter;
			this.sSelectedVerse = selectedVerse;
			btnFrom.setText(sSelectedBook.getShortTitle() + " "
					+ this.sSelectedChapter + "." + sSelectedVerse);
		}
		spinnerBibleParts.setSelection(selectedBiblePart);
		mWebview.loadDataWithBaseURL("http://app.example", "", "text/html",
				"UTF-8", "http://historyUrl");
	}

	/**
	 * Turns the chosen part into a verse range. When the part's criteria name both end books they
	 * are looked up in the current content; when either id is 0 the range fields are left as they
	 * were. The list is then cleared and the widgets refreshed.
	 */
	private void populateCustomSearch() {

		SearchCriteria searchCriteria = new SearchCriteria(selectedTranslation,findText, selectedBiblePart);

		if ((searchCriteria != null)
				&& (getActivity() != null)
				&& (searchCriteria.sSelectedBook != 0)
				&& (searchCriteria.eSelectedBook != 0)) {
			sSelectedBook = BibleService.getInstance(getActivity().getApplicationContext())
					.getBook(searchCriteria.sSelectedBook);
			sSelectedChapter = searchCriteria.sSelectedChapter;
			sSelectedVerse = searchCriteria.sSelectedVerse;
			eSelectedBook = BibleService.getInstance(getActivity().getApplicationContext())
					.getBook(searchCriteria.eSelectedBook);
			eSelectedChapter = searchCriteria.eSelectedChapter;
			eSelectedVerse = searchCriteria.eSelectedVerse;
			// A Bible without one of the part's end books searches by the part itself.
			if (sSelectedBook == null || eSelectedBook == null) {
				sSelectedBook = null;
				eSelectedBook = null;
				btnFrom.setText(R.string.lbl_from);
				btnTo.setText(R.string.lbl_to);
			}
		}

		if (dataAdapter != null) {
			dataAdapter.clear();
			dataAdapter.notifyDataSetChanged();
			loadMore.setVisibility(View.GONE);
		}

		populateFields();
	}

	/**
	 * fontsize and style come from GeneralFragment; only the font size and night vision keys
	 * change the web view.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		super.onSharedPreferenceChanged(sharedPreferences, key);

		if (key.equals("FONT_SIZE")) {
			mWebview.applyFontSize(fontsize);
		}

		if (key.equals("NIGHT_VISION")) {
			mWebview.applyStyle(style);
		}
	}

	/**
	 * Handles only DISPLAY_RESULT; any other message returns false and is left for the Handler's
	 * own handling.
	 */
	private class MyHandlerCallback implements Handler.Callback {
		private static final int DISPLAY_RESULT = 1;

		@Override
		public boolean handleMessage(Message msg) {
			boolean ret = true;
			switch (msg.what) {
			case DISPLAY_RESULT:
				displayResult(msg.arg1);
				break;
			default:
				ret = false;
			}
			return ret;
		}
	}

	/**
	 * Created with the fragment, so its callback runs on the looper of the thread that constructed
	 * the fragment.
	 */
	private final Handler mHandler = new Handler(new MyHandlerCallback());

	/**
	 * Reruns the search for CLIPTEXT from scratch. It does nothing until both CLIPTEXT and the
	 * view exist, and clears the list and web view before searching.
	 */
	private void populateSearch() {
		if (CLIPTEXT != null && etextSearch != null) {
			etextSearch.setText(CLIPTEXT);
			searchedText = CLIPTEXT;
			searchLimit = 20;

			if (dataAdapter != null) {
				dataAdapter.clear();
				dataAdapter.notifyDataSetChanged();
				mListview.setAdapter(dataAdapter);
				loadMore.setVisibility(View.GONE);
			}

			if (mWebview != null) {
				mWebview.loadDataWithBaseURL("http://app.example", "",
						"text/html", "UTF-8", "http://historyUrl");
			}
			
			if (this.spinnerBiblePartsAdapter != null) {
				spinnerBiblePartsAdapter.notifyDataSetChanged();
			}
			
			refreshSpinnerLists();
			populateFields();
			// Errors from the search are printed and otherwise ignored.
			try {
				search(searchedText, -1);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void refresh() {
		// The translation adapter is rebuilt only when the name list loaded; clear() still obeys
		// shouldClear.
		refreshSpinnerLists();
		if(this._translation_options!=null){
			this.spinnerAdapter = new CustomAdapter(getActivity(),new String[][]{_translation_options, _translation_options_full});
			transSpinner.setAdapter(this.spinnerAdapter);	
			clear();
		}
	}

	public void clear() {
		
		// Empties the box, web view and list only when shouldClear allows it.
		if (shouldClear) {
			clearSearchBox();
			clearWebView();
			clearSearchList();
		}
	}

	public void clearWebView() {
		if (mWebview != null) {
			mWebview.loadDataWithBaseURL("http://app.example", "", "text/html",
					"UTF-8", "http://historyUrl");
		}
	}

	public void clearSearchBox() {
		if (etextSearch != null) {
			etextSearch.setText("");
		}
	}

	public void clearSearchList() {
		if (mListview != null) {
			// Detaching the adapter hides the rows without emptying dataAdapter, which the next
			// search clears.
			mListview.setAdapter(null);
		}
	}
	
	public void onCustomBackPressed(){
		if(mWebview!=null){
			// Calls the page's stopScroll() script and clears the global scrolling flag.
			mWebview.loadUrl("javascript:stopScroll()");
			Constants.SCROLLING = false;
		}
	}
}
