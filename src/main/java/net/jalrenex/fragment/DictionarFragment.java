/*
 * Drives a dictionary screen: the user picks a dictionary in the spinner and types a word, and
 * BibleService is asked asynchronously for matching entries. The result list is posted through
 * mHandler, so displayResult and createAdapter fill the ListView on the fragment's thread. Tapping
 * a row calls loadDeffinition, which fetches one entry asynchronously, points its image paths at a
 * reachable server, appends extra sections and shows the HTML in the BibleView. The current
 * dictionary (dicBook), the last search text (CLIPTEXT) and the rotation snapshot (saveState) are
 * static, so they outlive one fragment instance; onConfigurationChanged stores the snapshot and
 * onCreateView replays it through doSavedSearch.
 */
package net.jalrenex.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import net.jalrenex.Constants;
import net.jalrenex.R;
import net.jalrenex.activity.EBibliaHomeActivity;
import net.jalrenex.content.BibleService;
import net.jalrenex.content.BibleServiceListener;
import net.jalrenex.db.entity.ContentEntity;
import net.jalrenex.db.entity.Dic;
import net.jalrenex.exceptionhandler.NoContentException;
import net.jalrenex.list.CustomAdapter;
import net.jalrenex.ui.BigToast;
import net.jalrenex.ui.DialogFactory;
import net.jalrenex.util.CommonUtils;
import net.jalrenex.util.FontUtil;
import net.jalrenex.util.LogService;
import net.jalrenex.util.NameMapping.LIST;
import net.jalrenex.web.BibleView;
import net.jalrenex.web.CustomWebClient;

public class DictionarFragment extends GeneralFragment {

	private static final String TAG = DictionarFragment.class.getSimpleName();

	private TextView searchField;
	private ImageButton search_lupaBtn;
	private Spinner dictSpinner;
	private CustomAdapter spinnerAdapter;
	private TextView tv;
	private BibleView mWebview;
	private String searchedText;
	private ListView mListview;
	private ArrayAdapter<String> dataAdapter;
	private LayoutInflater mInflater;
	/**
	 * Display rows built by displayResult, in the same order as foundWords, so a list position
	 * indexes both.
	 */
	private List<String> strings;

	/**
	 * Set by the search callback and read by position in displayResult and loadDeffinition.
	 */
	private ArrayList<Dic> foundWords;
	/**
	 * Static search text shared by all instances; onCreateView prefills the field from it, and
	 * doSearch and search with restoreFocus write it.
	 */
	public static String CLIPTEXT = null;
	private Dic dic;
	/**
	 * Short dictionary names in spinner order, parallel to dicListFullName; a spinner position is
	 * an index into both.
	 */
	private String[] dicList;
	/**
	 * Built when the fragment is created, so callbacks from the service thread are handled on that
	 * thread's looper.
	 */
	private final Handler mHandler = new Handler(new MyHandlerCallback());
	private String[] dicListFullName;
	/**
	 * Static so the dictionary choice survives recreation; onAttach reopens it in the service.
	 */
	private static ContentEntity dicBook;
	/**
	 * Row that getView paints in the selected colour; starts at 0.
	 */
	private int selectedItem = 0;
	private static SaveState saveState = null;
	/**
	 * Per instance; tells onDestroy whether to keep the static snapshot for the next instance.
	 */
	private boolean isOnSaveStateFired = false;

	@Override
    public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity != null) {
			// A dictionary chosen by an earlier instance is reopened by path and name, so the
			// service matches dicBook before the views are built.
			if (dicBook != null) {
				BibleService.getInstance(activity.getApplicationContext()).recreateInstanceDic(activity.getApplicationContext(), dicBook.path, dicBook.name);
			}
		}
	}
	
	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.dictionar_screen, null);
		v.findViewById(R.id.btn_dictionary).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Hides the keyboard before the activity switches to the menu view.
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(arg0.getWindowToken(), 0);
				((EBibliaHomeActivity) getActivity()).switchToView(EBibliaHomeActivity.VIEW_MENU, false, false, null, false);
			}
		});
		mWebview = (BibleView) v.findViewById(R.id.dictionarWebview);
		WebSettings webSettings = mWebview.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDefaultTextEncodingName("utf-8");
		mWebview.initialiseFont(getActivity());
		mWebview.setWebViewClient(new CustomWebClient(mWebview));
		mWebview.setGestureDetector(gestureDetector);

		search_lupaBtn = (ImageButton) v.findViewById(R.id.search_lupaBtn);
		dictSpinner = (Spinner) v.findViewById(R.id.spinner_dictionaries);

		searchField = (TextView) v.findViewById(R.id.etext_dtexttosearch);
		if (CLIPTEXT != null) {
			searchField.setText(CLIPTEXT);
		}
		searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// Accepts the Done action, or the press of an Enter key; with an empty field the
				// action is still consumed but no search runs.
				if (actionId == EditorInfo.IME_ACTION_DONE || event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
					if (searchField.getText().length() > 0) {
						searchedText = searchField.getText().toString();
						InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
						search(searchedText, false, -1);
					}
					handled = true;
				}
				return handled;
			}
		});
		dictSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> adapter, View arg1, int position, long arg3) {

				try {
					// The spinner position maps to the same index of the DICTIONARIES mapping that
					// fills dicList. The switch runs only when the path differs from the
					// dictionary the service holds, so setSelection calls that pick the current
					// dictionary don't reload it.
					ContentEntity selectedDic = (ContentEntity) ((EBibliaHomeActivity) getActivity()).getNameMapping().getValue(LIST.DICTIONARIES, position);
					ContentEntity currentDic = BibleService.getInstance(getActivity().getApplicationContext()).getDicMetaData();
					if (!currentDic.path.equals(selectedDic.path)) {

						Toast.makeText(getActivity().getApplicationContext(), selectedDic.name, Toast.LENGTH_SHORT).show();
						setDictionary(selectedDic);
					}
				} catch (NoContentException e) {
					LogService.err("NO CONTENT", e.getMessage(), e);
					// The warning text is the exception message wrapped between two string
					// resources.
					DialogFactory.getInstance().displayWarning(getActivity(), getResources().getText(R.string.nonexistentContent1) + e.getMessage() + getResources().getText(R.string.nonexistentContent2));
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		search_lupaBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Same as the Done action, except restoreFocus is true, so the text is also stored
				// in CLIPTEXT.
				if (searchField.getText().length() > 0) {
					searchedText = searchField.getText().toString();
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
					search(searchedText, true, -1);
				}
			}
		});

		mListview = (ListView) v.findViewById(R.id.wordsList);
		// turning the devider invisible
		mListview.setDivider(null);
		// Kept for getView in createAdapter, which inflates list rows with it.
		mInflater = getLayoutInflater(savedInstanceState);
		mListview.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View arg1, int position, long arg3) {

				// selectedItem is set before notifyDataSetChanged so getView recolours the rows,
				// then the tapped entry's definition is loaded.
				selectedItem = position;
				dataAdapter.notifyDataSetChanged();
				loadDeffinition(position);
			}
		});

		try {
			// Null only until some instance fetches it; after that the static value is reused.
			if (dicBook == null) {
				dicBook = BibleService.getInstance(getActivity().getApplicationContext()).getDicMetaData();
			}
			// Font rule for the search field: DEE or DER get the Hebrew font, DGE or DGR the Greek
			// font, everything else the default. createAdapter and setDictionary apply the same
			// rule.
			if (dicBook.name.equalsIgnoreCase("DEE") || dicBook.name.equalsIgnoreCase("DER")) {
				FontUtil.setLayoutFont(FontUtil.getHebrewFont(getActivity()), searchField);
			} else if (dicBook.name.equalsIgnoreCase("DGE") || dicBook.name.equalsIgnoreCase("DGR")) {
				FontUtil.setLayoutFont(FontUtil.getGreekFont(getActivity()), searchField);
			} else {
				FontUtil.setDefaultLayoutFont(searchField);
			}

			// Must run before the adapter is built, because it fills dicList and dicListFullName.
			updateLists();

			spinnerAdapter = new CustomAdapter(getActivity(), new String[][] { dicList, dicListFullName });
			dictSpinner.setAdapter(spinnerAdapter);
			int i;
			// Selects dicBook by short name; for example, dicList {"A","B","C"} with name "B"
			// selects 1. If the name is absent, the spinner keeps its default selection.
			if (dicBook != null) {
				int foundPos = -1;
				for (i = 0; i < dicList.length; i++) {
					if (dicList[i].equals(dicBook.name)) {
						foundPos = i;
						break;
					}
				}
				if (foundPos > -1) {
					dictSpinner.setSelection(foundPos);
				}
			}

		} catch (NoContentException e) {
			// With no dictionary installed only a warning is shown, and the spinner is left
			// without an adapter.
			DialogFactory.getInstance().displayWarning(getActivity(), getResources().getText(R.string.nonexistentContent).toString());
		}
		// Replays a search saved before a configuration change, now that the views exist.
		doSavedSearch();
		return v;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Snapshots the text and selected row; the flag stops onDestroy from discarding them.
		saveState = new SaveState(searchField.getText().toString(), selectedItem);
		isOnSaveStateFired = true;
	}

	@Override
	public void onDestroy() {
		// Only a destroy not preceded by onConfigurationChanged on this instance drops the
		// snapshot, so after rotation the new instance still finds it.
		if (!isOnSaveStateFired) {
			saveState = null;
		}
		super.onDestroy();
	}

	private void updateLists() {
		dicListFullName = ((EBibliaHomeActivity) getActivity()).getNameMapping().getFullNameItems(LIST.DICTIONARIES);
		dicList = ((EBibliaHomeActivity) getActivity()).getNameMapping().getItems(LIST.DICTIONARIES);
	}

	/**
	 * Stores the text in CLIPTEXT even before the views exist, so a later onCreateView prefills
	 * the field; the search itself runs only once searchField exists, and exceptions from it are
	 * swallowed.
	 */
	public void doSearch(String searchStr) {
		CLIPTEXT = searchStr;
		if (CLIPTEXT != null) {
			if (searchField != null) {
				searchField.setText(CLIPTEXT);
				searchedText = CLIPTEXT;
				try {
					search(searchedText, true, -1);
				} catch (Exception e) {
				}
			}
		}
	}

	private void doSavedSearch() {

		if (saveState != null) {
			CLIPTEXT = saveState.text;
			if (CLIPTEXT != null) {
				if (searchField != null) {
					searchField.setText(CLIPTEXT);
					searchedText = CLIPTEXT;
					try {
						// The saved row is passed as the preselect position, so createAdapter
						// reloads that row's definition once results arrive.
						search(searchedText, true, saveState.pos);
					} catch (Exception e) {
					}
				}
			}
		}
	}
	
	/**
	 * pos must be a valid index into the current foundWords.
	 */
	private void loadDeffinition(int pos) {

		try {
			if (dicBook == null) {
				dicBook = BibleService.getInstance(getActivity().getApplicationContext()).getDicMetaData();
			}
		} catch (NoContentException e) {
			LogService.err("NO CONTENT", e.getMessage(), e);

			DialogFactory.getInstance().displayWarning(getActivity(), getResources().getText(R.string.nonexistentContent).toString());
			return;
		}

		BibleService.getInstance(getActivity().getApplicationContext()).getAsyncWordDeffinition(getActivity(), foundWords.get(pos).id, new BibleServiceListener<Dic>() {

			@Override
			public void done(Dic dic, String message) {
				DictionarFragment.this.dic = dic;

				if (DictionarFragment.this.dic != null) {
					String def = DictionarFragment.this.dic.getDeffinition();

					if (def != null) {
						// With images but no network, a warning is shown and the definition is
						// still displayed.
						if (def.contains("<img src=")) {
							if (!CommonUtils.hasNetworkConnection(getActivity())) {
								BigToast.show(getActivity(), getResources().getString(R.string.needInternet));
							}
						}
						
						// The image base is picked from getClosestServer: 1 selects the first
						// mirror and sets the flag, any other value keeps the second. If isOnline
						// says the pick is unreachable, the other base is used; the exceptions
						// caught below keep the current pick.
						boolean lastCheckedServerIsRo = false;
						String url = "http://mirror2.bibleapp.example/android/materiale_criptate/dictionare/images/";
						if (CommonUtils.getClosestServer() == 1) {
							url = "http://mirror1.bibleapp.example/android/materiale_criptate/dictionare/images/";
							lastCheckedServerIsRo = true;
						}
						
						// fall back to the other image server when the chosen one is unreachable
						try {
							if (!CommonUtils.isOnline(getActivity(), url)) {
								if (lastCheckedServerIsRo) {
									url = "http://mirror2.bibleapp.example/android/materiale_criptate/dictionare/images/";
								} else {
									url = "http://mirror1.bibleapp.example/android/materiale_criptate/dictionare/images/";
								}
							}
						} catch (SocketTimeoutException e1) {
						} catch (UnknownHostException e1) {
						} catch (ProtocolException e) {
						}
						

						// Example: dictionary "DGR" on a phone gives base + "phone/dic-dgr/", and
						// every <img src="x.png" becomes <img src="<prefix>x.png".
						String imgUrlPrefix = url + (Constants.IS_PHONE ? "phone" : "tablet") + "/" + "dic-" + dicBook.name.toLowerCase() + "/";

						def = def.replace("<img src=\"", "<img src=\"" + imgUrlPrefix);
						// Optional sections are appended in the order PRN, ORG, USE, each under a
						// bold heading. The ref is prepended last, so the "Vezi" line sits at the
						// top.
						if (DictionarFragment.this.dic.prn != null) {
							def = def + "<br><B>PRN</B><br>" + DictionarFragment.this.dic.prn;
						}
						if (DictionarFragment.this.dic.org != null) {
							def = def + "<br><B>ORG</B><br>" + DictionarFragment.this.dic.org;
						}
						if (DictionarFragment.this.dic.use != null) {
							def = def + "<br><B>USE</B><br>" + DictionarFragment.this.dic.use;
						}
						if (DictionarFragment.this.dic.ref != null) {
							def = "Vezi <B>" + DictionarFragment.this.dic.ref + "</B><br><B>" + DictionarFragment.this.dic.ref + "</B><br>" + def;
						}
						// DEEX or DERX use the Hebrew display and DGE or DGR the Greek display,
						// unless the text starts with "a", which takes the plain display.
						if (dicBook.name.equalsIgnoreCase("DEEX") || dicBook.name.equalsIgnoreCase("DERX")) {
							// hebraic
							if (!def.startsWith("a")) {
								mWebview.showHebrewHtmlContent(def);
							} else {
								mWebview.showHtmlContent(def);
							}
						} else if (dicBook.name.equalsIgnoreCase("DGE") || dicBook.name.equalsIgnoreCase("DGR")) {
							// greceasca
							if (!def.startsWith("a")) {
								mWebview.showGreekHtmlContent(def);
							} else {
								mWebview.showHtmlContent(def);
							}
						} else {
							mWebview.showHtmlContent(def);
						}
					} else {
						// No definition text: only the ref line is shown if there is one;
						// otherwise the web view is left as it was.
						if (DictionarFragment.this.dic.ref != null) {
							mWebview.showHtmlContent("Vezi <B>" + DictionarFragment.this.dic.ref + "</B><br>");
						}
					}
				} else {
					// No entry came back, so the noresult string is shown in bold.
					mWebview.loadDataWithBaseURL("http://bibleapp.example", "<b>" + getResources().getString(R.string.noresult) + "</b>", "text/html", "UTF-8", "http://historyUrl");
				}
			}
		});
	}

	private void displayResult(final int preselectItemPosition) {

		// Null or empty results clear any existing list and show noresult. Both branches end by
		// hiding the loading dialog opened in search.
		if (foundWords == null || foundWords.isEmpty()) {
			if (dataAdapter != null) {

				dataAdapter.clear();
				dataAdapter.notifyDataSetChanged();
			}
			mWebview.loadDataWithBaseURL("http://bibleapp.example", "<b>" + getResources().getString(R.string.noresult) + "</b>", "text/html", "UTF-8", "http://historyUrl");
		} else {
			strings = new ArrayList<String>(foundWords.size());
			for (int i = 0; i < foundWords.size(); i++) {
				Dic foundWord = foundWords.get(i);

				// Hebrew or Greek entries show the strong value in red, with "|" and "¦" removed,
				// before the word. Other entries show the word, plus the category in brackets when
				// cat is set; for example, "abc" with cat "n" gives "abc [n]".
				if (foundWord.hebrewDatabase || foundWord.greeceDatabase) {
					String strong = "<font color=\"red\">" + foundWord.strong.replace("|", "").replace("¦", "") + "</font>";
					strings.add(strong + " " + foundWord.word);
				}else{
					 if(foundWord.cat != null){
						 strings.add(foundWord.word + " [" + foundWord.cat + "]");
					 }else{
						 strings.add(foundWord.word);
					 }				 
				}
			}

			createAdapter(preselectItemPosition);
		}
		DialogFactory.getInstance().hideProgress();
	}

	/**
	 * Search of key VIA ASYNCHRONOUSLY
	 */
	private void search(final String word, final boolean restoreFocus, final int preselectPosition) {

		// A null or blank word returns before the loading dialog is shown.
		if (word == null || word.trim().length() == 0) {
			return;
		}

		// The Done path passes false and leaves CLIPTEXT untouched.
		if (restoreFocus) {
			CLIPTEXT = word;
			searchField.setText(CLIPTEXT);
		}
		
		// Every outcome hides this dialog: displayResult, a null result, or an exception thrown
		// while starting the request.
		DialogFactory.getInstance().displayLoading(getActivity());
		try {
			BibleService.getInstance(getActivity().getApplicationContext()).getAsyncWordResults(getActivity(), word, new BibleServiceListener<ArrayList<Dic>>() {

				@Override
				public void done(ArrayList<Dic> dics, String message) {

					// Results are handed to mHandler with what=1 and the row to preselect in arg1,
					// so displayResult runs on the thread that created the fragment. No result
					// list only hides the loading dialog.
					if (dics != null) {
						foundWords = dics;
						mHandler.sendMessage(Message.obtain(mHandler, 1, preselectPosition, 0));
					} else {
						DialogFactory.getInstance().hideProgress();
					}
				}
			});
		} catch (Exception e) {
			DialogFactory.getInstance().hideProgress();
		}
	}

	private void createAdapter(final int preselectItemPosition) {

		// Results can arrive after the fragment is detached; then nothing is built.
		if (getActivity() == null) {
			return;
		}
		try {
			if (dicBook == null) {
				dicBook = BibleService.getInstance(getActivity().getApplicationContext()).getDicMetaData();
			}
		} catch (NoContentException e) {
			LogService.err("NO CONTENT", e.getMessage(), e);
			// The hard-coded warning text stands in place of a string resource.
			DialogFactory.getInstance().displayWarning(getActivity(), "Momentan nu aveti material instalat. Descarcati, folosind meniul 'Settings' .");
			return;
		}
		// The adapter wraps strings; getView reuses convertView, applies the dictionary font,
		// renders the row as HTML, and colours the selected row blue and the others black.
		dataAdapter = new ArrayAdapter<String>(getActivity(), R.layout.word_search_list_item, strings) {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View row;
				if (convertView == null) {
					row = mInflater.inflate(R.layout.word_search_list_item, parent, false);
				} else {
					row = convertView;
				}

				// The field is reassigned on every getView call, so it holds the last row bound.
				tv = (TextView) row.findViewById(android.R.id.text1);

				if (dicBook.name.equalsIgnoreCase("DEE") || dicBook.name.equalsIgnoreCase("DER")) {
					FontUtil.setLayoutFont(FontUtil.getHebrewFont(getActivity()), tv);
				} else if (dicBook.name.equalsIgnoreCase("DGE") || dicBook.name.equalsIgnoreCase("DGR")) {
					FontUtil.setLayoutFont(FontUtil.getGreekFont(getActivity()), tv);
				} else {
					FontUtil.setDefaultLayoutFont(tv);
				}

				tv.setText(Html.fromHtml(getItem(position)));
				if (selectedItem == position) {
					tv.setTextColor(getResources().getColor(R.color.blue_selected_item));
				} else {
					tv.setTextColor(Color.BLACK);
				}
				return row;
			}
		};
		mListview.setAdapter(dataAdapter);
		// Only a replayed saved search passes a position above -1; the user's own searches load no
		// definition until a row is tapped.
		if (preselectItemPosition > -1) {
			selectedItem = preselectItemPosition;
			loadDeffinition(preselectItemPosition);
		}
	}

	private class MyHandlerCallback implements Handler.Callback {

		@Override
		public boolean handleMessage(Message msg) {

			boolean handled = false;
			// Only what 1 is handled; arg1 carries the row to preselect.
			switch (msg.what) {
				case 1:
					displayResult(msg.arg1);
					handled = true;
					break;
			}
			return handled;
		}
	}

	public void setDictionary(ContentEntity dic) {

		// Stored first, even when detached, so a later onAttach reopens this dictionary.
		dicBook = dic;

		if (getActivity() != null) {
			BibleService.getInstance(getActivity().getApplicationContext()).recreateInstanceDic(getActivity().getApplicationContext(), dic.path, dic.name);

			int foundPos = -1;

			// The lists may be null if onCreateView hasn't filled them yet.
			if(dicList == null){
				updateLists();
			}
			if (dicList != null) {

				int i;
				for (i = 0; i < dicList.length; i++) {
					if (dicList[i].equals(dic.name)) {
						foundPos = i;
						break;
					}
				}

				// Clears the old definition and result list, since they belong to the previous
				// dictionary.
				mWebview.loadDataWithBaseURL("http://bibleapp.example", "", "text/html", "UTF-8", "http://historyUrl");

				if (dataAdapter != null) {
					dataAdapter.clear();
					dataAdapter.notifyDataSetChanged();
					mListview.setAdapter(dataAdapter);
				}
				if (dicBook.name.equalsIgnoreCase("DEE") || dicBook.name.equalsIgnoreCase("DER")) {
					FontUtil.setLayoutFont(FontUtil.getHebrewFont(getActivity()), searchField);
				} else if (dicBook.name.equalsIgnoreCase("DGE") || dicBook.name.equalsIgnoreCase("DGR")) {
					FontUtil.setLayoutFont(FontUtil.getGreekFont(getActivity()), searchField);
				} else {
					FontUtil.setDefaultLayoutFont(searchField);
				}

				// If the name isn't in the current list, the lists and spinner adapter are rebuilt
				// from the name mapping and searched again.
				if (foundPos > -1) {
					dictSpinner.setSelection(foundPos);
				} else {
					updateLists();
					CustomAdapter spinnerAdapter = new CustomAdapter(getActivity(), new String[][] { dicList, dicListFullName });
					dictSpinner.setAdapter(spinnerAdapter);
					for (i = 0; i < dicList.length; i++) {
						if (dicList[i].equals(dic.name)) {
							foundPos = i;
							break;
						}
					}
					dictSpinner.setSelection(foundPos);
				}
			}
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

		super.onSharedPreferenceChanged(sharedPreferences, key);
		// After the superclass handles the change, the inherited fontsize or style is pushed to
		// the web view.
		if (key.equals("FONT_SIZE")) {
			mWebview.applyFontSize(fontsize);
		}
		if (key.equals("NIGHT_VISION")) {
			mWebview.applyStyle(style);
		}
	}

	@Override
	public void refresh() {
		
		// Rebuilds the spinner from the name mapping and clears the screen; nothing changes if no
		// dictionary list is returned.
		updateLists();
		if (dicList != null) {
			spinnerAdapter = new CustomAdapter(getActivity(), new String[][] { dicList, dicListFullName });
			dictSpinner.setAdapter(spinnerAdapter);
			clear();
		}
	}

	public void clear() {

		clearWebView();
		clearSearchList();
		clearSearchBox();
	}

	public void clearSearchList() {
		if (mListview != null) {
			mListview.setAdapter(null);
		}
	}

	public void clearSearchBox() {
		if (searchField != null) {
			searchField.setText("");
		}
	}

	public void clearWebView() {

		if (mWebview != null) {
			mWebview.loadDataWithBaseURL("http://bibleapp.example", "", "text/html", "UTF-8", "http://historyUrl");
		}
	}

	public void onCustomBackPressed() {

		// Calls the page's stopScroll script function and resets the global scrolling flag.
		mWebview.loadUrl("javascript:stopScroll()");
		Constants.SCROLLING = false;
	}
	
	/**
	 * Snapshot of the search text and selected row, held statically across recreation.
	 */
	private static class SaveState {
		public String text;
		public int pos;
		public SaveState(String text, int pos) {
			this.text = text;
			this.pos = pos; 
		}
	}
}
