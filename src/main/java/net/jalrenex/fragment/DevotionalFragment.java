/*
 * Shows a devotional screen with two web views. One shows the verses of a daily reading for a
 * chosen date, the other a meditation text for the same date. onAttach fetches the current Bible,
 * reading and meditation metadata from the BibleService singleton and pulls six name arrays from
 * the host activity's name mapping. onCreateView builds three spinners from those arrays, wires
 * the resize buttons, the date picker and the double-tap scroll toggles, and then starts both
 * asynchronous loads. A spinner change or a new date switches content in BibleService and repaints
 * the matching view through populateReading or populateMeditationBook, whose callbacks write the
 * versets and result fields that generateVerset reads.
 */
package net.jalrenex.fragment;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Pair;
import android.view.GestureDetector.OnDoubleTapListener;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import net.jalrenex.Constants;
import net.jalrenex.R;
import net.jalrenex.activity.EBibliaHomeActivity;
import net.jalrenex.content.BibleService;
import net.jalrenex.content.BibleServiceListener;
import net.jalrenex.db.entity.ContentEntity;
import net.jalrenex.db.entity.DevotionalMed;
import net.jalrenex.db.entity.DevotionalRead;
import net.jalrenex.db.entity.Verset;
import net.jalrenex.exceptionhandler.NoContentException;
import net.jalrenex.list.CustomAdapter;
import net.jalrenex.ui.DialogFactory;
import net.jalrenex.util.DateUtil;
import net.jalrenex.util.LogService;
import net.jalrenex.util.NameMapping;
import net.jalrenex.web.BibleView;
import net.jalrenex.web.CustomWebClient;
import net.jalrenex.web.formater.DatabaseToHtmlHandler;
import net.jalrenex.web.formater.DatabaseToHtmlParameters;

public class DevotionalFragment extends GeneralFragment {

	 /**
	  * Tag passed to LogService.log for the generated reading HTML and the double-tap traces.
	  */
	 private final static String TAG = DevotionalFragment.class.getSimpleName(); 
	
	 /**
	  * Its text is the formatted selected date, and onDateSet compares a new pick against this
	  * text to decide whether to reload.
	  */
	 private Button devotionalDateBtn;
	 private Spinner btn_carte;
	 private Spinner transSpinner;
	 private Spinner citireSpinner;
	 /**
	  * Meditation web view; populateMeditationBook writes into it and the second resize button
	  * maximizes its panel.
	  */
	 private BibleView devotional_read_med;
	 /**
	  * Reading web view; each populateReading callback writes into it and the first resize button
	  * maximizes its panel.
	  */
	 private BibleView devotional_read_text;
	
	 /**
	  * Last meditation delivered by loadAsyncMed; its text is pushed into the meditation view as
	  * soon as it arrives.
	  */
	 private DevotionalMed med;
	 /**
	  * Verses of the last reading result. generateVerset iterates this field rather than taking
	  * the list as a parameter, so a callback must store it before building HTML.
	  */
	 private ArrayList<Verset> versets;
	 /**
	  * Last pair delivered by loadAsyncVersetForRead: first is the reading header that
	  * generateVerset receives, second is the verse list.
	  */
	 private Pair<DevotionalRead, ArrayList<Verset>> result;
	 
	 
	 /**
	  * Date passed to both loads; it starts as the current moment and becomes midnight of the
	  * picked day after onDateSet.
	  */
	 private Date selectedDate = new Date();
	 
	 /**
	  * Short names and full names for translations. The translation listener assumes position i in
	  * these arrays matches getValue(BIBLE_TRANS, i).
	  */
	 private String[] _translation_options;
	 private String[] _translation_full_options;		
	 
	 /**
	  * Reading lists. Short names are matched against selectedReading.name, while the full names
	  * are what the spinner shows and what becomes the heading of the reading.
	  */
	 private String [] _citire_options;
	 private String [] _citire_options_fullname;
	 
	 /**
	  * Meditation lists, index-aligned the same way. Matching uses the short names and the spinner
	  * shows the full names.
	  */
	 private String [] _meditation_options;
	 private String [] _meditation_options_fullname;
	 
	 private CustomAdapter spinnerAdapter;
	 private ArrayAdapter<CharSequence> spinnerMedAdapter;
	 private ArrayAdapter<CharSequence> citireAdapter;	 
	
	 /**
	  * All three metadata entries stay null if onAttach hits NoContentException on its first
	  * attach, and onCreateView then builds no controls.
	  */
	 private ContentEntity defaultBibleMetaData;
	 private ContentEntity medMetaData;
	 private ContentEntity selectedReading;
	 
	 /**
	  * Records whether the last NIGHT_VISION change actually changed the style held by the HTML
	  * handler.
	  */
	 private boolean shouldReloadWebview;
	 /**
	  * Builds the reading HTML. Its writer is reset before every document, and its style follows
	  * the current theme.
	  */
	 private DatabaseToHtmlHandler databaseToHtmlHandler;
	 private Button resize_devotionat_read_btn;
	 private Button resize_devotional_med_btn;
	 /**
	  * Shared by both resize buttons. While maximized, pressing either button restores the even
	  * split, whichever panel was enlarged.
	  */
	 private boolean isMaximized;
	 /**
	  * Chooses which margins the resize handlers change: bottom and top when stacked in portrait,
	  * right and left when side by side.
	  */
	 private boolean isPortrait;
	 
	 /**
	  * The three getters run in order on the same singleton. If one throws, the later ones are
	  * skipped and the warning dialog is shown, but the spinner lists are still loaded below.
	  */
	 @Override
	public void onAttach(Activity activity) {
	    super.onAttach(activity);	  
	    
	    try {
			defaultBibleMetaData = BibleService.getInstance(getActivity().getApplicationContext()).getBibleMetaData();
			selectedReading = BibleService.getInstance(getActivity().getApplicationContext()).getReadMetaData();
			medMetaData = BibleService.getInstance(getActivity().getApplicationContext()).getMedMetaData();
        } catch (NoContentException e) {
            LogService.err("NO CONTENT", e.getMessage(), e);
            DialogFactory.getInstance().displayWarning(getActivity(), getResources().getText(R.string.nonexistentContent1) + e.getMessage() + getResources().getText(R.string.nonexistentContent2));
        }
	    
	    // extract bible versions name from mapping
	    refreshSpinnerLists();	
	 
	}
	 
	 
	 /**
	  * Casts the host to the home activity and copies all six arrays from its name mapping.
	  * onAttach calls it before any view exists, and refresh calls it again before rebuilding the
	  * adapters.
	  */
	 public void refreshSpinnerLists() {
	    _translation_options = ((EBibliaHomeActivity) getActivity()).getNameMapping().getItems(NameMapping.LIST.BIBLE_TRANS);
	    _translation_full_options = ((EBibliaHomeActivity) getActivity()).getNameMapping().getFullNameItems(NameMapping.LIST.BIBLE_TRANS);
	    _citire_options = ((EBibliaHomeActivity) getActivity()).getNameMapping().getItems(NameMapping.LIST.READ_BOOKS);
	    _citire_options_fullname = ((EBibliaHomeActivity) getActivity()).getNameMapping().getFullNameItems(NameMapping.LIST.READ_BOOKS);
	    // extract meditation files name from mapping
	    _meditation_options = ((EBibliaHomeActivity) getActivity()).getNameMapping().getItems(NameMapping.LIST.MED_BOOKS);
	    _meditation_options_fullname = ((EBibliaHomeActivity) getActivity()).getNameMapping().getFullNameItems(NameMapping.LIST.MED_BOOKS);
	 }
	 
	 /**
	  * The handler is created once per fragment instance and takes the inherited style value, so
	  * the first page is rendered in the current theme.
	  */
	 @Override
	 public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    DatabaseToHtmlParameters parameters = new DatabaseToHtmlParameters();
	    databaseToHtmlHandler = new DatabaseToHtmlHandler(parameters);
	    databaseToHtmlHandler.style = style;
	 }
	
	 @Override
	 public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle saved) {

        // Read on each view creation; both resize handlers consult it at click time.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            isPortrait = true;
        } else {
            isPortrait = false;
        }

        // Inflated without a parent, so the layout is returned even when the metadata check below
        // fails and no listener is wired.
        final View view = inflater.inflate(R.layout.devotional_screen, null);

        // All three metadata entries are required. Otherwise the fields for spinners and web views
        // stay unset and only the warning is shown.
        if (defaultBibleMetaData != null && selectedReading != null && medMetaData != null) {
                 
            view.findViewById(R.id.scrollView_1);
            // Returns the host activity to its menu view.
            Button devotionalBtn = (Button) view.findViewById(R.id.btn_devotional);
            devotionalBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((EBibliaHomeActivity) getActivity()).switchToView(EBibliaHomeActivity.VIEW_MENU, false, false, null, false);
                }
            });
        
            resize_devotionat_read_btn = (Button) view.findViewById(R.id.resize_devotional_read_text_btn);
            resize_devotional_med_btn = (Button) view.findViewById(R.id.resize_devotional_read_med_btn);

            // Toggles the reading panel. Maximizing gives it weight 2 and the meditation panel
            // weight 0, and clears the gap margins. Restoring sets both weights to 1 and puts back
            // a 6-pixel gap. Only this button's icon becomes the minimize image, while restoring
            // resets both icons.
            resize_devotionat_read_btn.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {

                    if (isPortrait) {

                        // Example: with the meditation panel maximized (isMaximized true), a tap
                        // here restores the 1:1 split instead of maximizing the reading panel.
                        if (isMaximized) {

                            isMaximized = false;
                            resize_devotionat_read_btn.setBackgroundResource(R.drawable.max_btn);
                            resize_devotional_med_btn.setBackgroundResource(R.drawable.max_btn);

                            // The layouts are looked up on every click from the captured root
                            // view. Their params are cast to LinearLayout params, so both panels
                            // must sit directly in a LinearLayout.
                            RelativeLayout read = (RelativeLayout) view.findViewById(R.id.layout_read);
                            RelativeLayout med = (RelativeLayout) view.findViewById(R.id.layout_med);
                            LinearLayout.LayoutParams lp_read = (LinearLayout.LayoutParams) read.getLayoutParams();
                            LinearLayout.LayoutParams lp_med = (LinearLayout.LayoutParams) med.getLayoutParams();
                            lp_read.weight = 1;
                            lp_med.weight = 1;
                            // In portrait only the reading panel's bottom margin carries the
                            // 6-pixel gap; the meditation panel's top margin stays 0.
                            lp_read.bottomMargin = 6;
                            lp_med.topMargin = 0;
                            read.setLayoutParams(lp_read);
                            med.setLayoutParams(lp_med);

                        } else {

                            isMaximized = true;
                            resize_devotionat_read_btn.setBackgroundResource(R.drawable.min_btn);

                            RelativeLayout read = (RelativeLayout) view.findViewById(R.id.layout_read);
                            RelativeLayout med = (RelativeLayout) view.findViewById(R.id.layout_med);
                            LinearLayout.LayoutParams lp_read = (LinearLayout.LayoutParams) read.getLayoutParams();
                            LinearLayout.LayoutParams lp_med = (LinearLayout.LayoutParams) med.getLayoutParams();

                            // Weight 2 against 0 hands all remaining space to the reading panel.
                            lp_read.weight = 2;
                            lp_med.weight = 0;
                            lp_read.bottomMargin = 0;
                            lp_med.topMargin = 0;
                            read.setLayoutParams(lp_read);
                            med.setLayoutParams(lp_med);
                        }

                    } else {

                        if (isMaximized) {

                            isMaximized = false;
                            resize_devotionat_read_btn.setBackgroundResource(R.drawable.max_btn);
                            resize_devotional_med_btn.setBackgroundResource(R.drawable.max_btn);

                            RelativeLayout read = (RelativeLayout) view.findViewById(R.id.layout_read);
                            RelativeLayout med = (RelativeLayout) view.findViewById(R.id.layout_med);
                            LinearLayout.LayoutParams lp_read = (LinearLayout.LayoutParams) read.getLayoutParams();
                            LinearLayout.LayoutParams lp_med = (LinearLayout.LayoutParams) med.getLayoutParams();
                            // In landscape each panel gets 6 pixels on its inner side, giving a
                            // 12-pixel gap between them.
                            lp_read.weight = 1;
                            lp_med.weight = 1;
                            lp_read.rightMargin = 6;
                            lp_med.leftMargin = 6;
                            read.setLayoutParams(lp_read);
                            med.setLayoutParams(lp_med);

                        } else {

                            isMaximized = true;
                            resize_devotionat_read_btn.setBackgroundResource(R.drawable.min_btn);

                            RelativeLayout read = (RelativeLayout) view.findViewById(R.id.layout_read);
                            RelativeLayout med = (RelativeLayout) view.findViewById(R.id.layout_med);
                            LinearLayout.LayoutParams lp_read = (LinearLayout.LayoutParams) read.getLayoutParams();
                            LinearLayout.LayoutParams lp_med = (LinearLayout.LayoutParams) med.getLayoutParams();
                            lp_read.weight = 2;
                            lp_med.weight = 0;
                            lp_read.rightMargin = 0;
                            lp_med.leftMargin = 0;
                            read.setLayoutParams(lp_read);
                            med.setLayoutParams(lp_med);
                        }
                    }
                }
            });

            // Mirror of the reading handler with the weights reversed: maximizing gives the
            // meditation panel weight 2 and the reading panel weight 0.
            resize_devotional_med_btn.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {

                    if (isPortrait) {

                        if (isMaximized) {

                            isMaximized = false;
                            resize_devotional_med_btn.setBackgroundResource(R.drawable.max_btn);
                            resize_devotionat_read_btn.setBackgroundResource(R.drawable.max_btn);

                            RelativeLayout read = (RelativeLayout) view.findViewById(R.id.layout_read);
                            RelativeLayout med = (RelativeLayout) view.findViewById(R.id.layout_med);
                            LinearLayout.LayoutParams lp_read = (LinearLayout.LayoutParams) read.getLayoutParams();
                            LinearLayout.LayoutParams lp_med = (LinearLayout.LayoutParams) med.getLayoutParams();
                            lp_read.weight = 1;
                            lp_med.weight = 1;
                            lp_read.bottomMargin = 6;
                            lp_med.topMargin = 0;
                            read.setLayoutParams(lp_read);
                            med.setLayoutParams(lp_med);

                        } else {
                            isMaximized = true;
                            resize_devotional_med_btn.setBackgroundResource(R.drawable.min_btn);

                            RelativeLayout read = (RelativeLayout) view.findViewById(R.id.layout_read);
                            RelativeLayout med = (RelativeLayout) view.findViewById(R.id.layout_med);
                            LinearLayout.LayoutParams lp_read = (LinearLayout.LayoutParams) read.getLayoutParams();
                            LinearLayout.LayoutParams lp_med = (LinearLayout.LayoutParams) med.getLayoutParams();
                            // Weight 0 for the reading panel and 2 for the meditation panel hands
                            // all remaining space to the meditation panel.
                            lp_read.weight = 0;
                            lp_med.weight = 2;
                            lp_read.bottomMargin = 0;
                            lp_med.topMargin = 0;
                            read.setLayoutParams(lp_read);
                            med.setLayoutParams(lp_med);
                        }
                    } else {
                        if (isMaximized) {
                            isMaximized = false;
                            resize_devotional_med_btn.setBackgroundResource(R.drawable.max_btn);
                            resize_devotionat_read_btn.setBackgroundResource(R.drawable.max_btn);

                            RelativeLayout read = (RelativeLayout) view.findViewById(R.id.layout_read);
                            RelativeLayout med = (RelativeLayout) view.findViewById(R.id.layout_med);
                            LinearLayout.LayoutParams lp_read = (LinearLayout.LayoutParams) read.getLayoutParams();
                            LinearLayout.LayoutParams lp_med = (LinearLayout.LayoutParams) med.getLayoutParams();
                            lp_read.weight = 1;
                            lp_med.weight = 1;
                            lp_read.rightMargin = 6;
                            lp_med.leftMargin = 6;
                            read.setLayoutParams(lp_read);
                            med.setLayoutParams(lp_med);

                        } else {
                            isMaximized = true;
                            resize_devotional_med_btn.setBackgroundResource(R.drawable.min_btn);

                            RelativeLayout read = (RelativeLayout) view.findViewById(R.id.layout_read);
                            RelativeLayout med = (RelativeLayout) view.findViewById(R.id.layout_med);
                            LinearLayout.LayoutParams lp_read = (LinearLayout.LayoutParams) read.getLayoutParams();
                            LinearLayout.LayoutParams lp_med = (LinearLayout.LayoutParams) med.getLayoutParams();
                            lp_read.weight = 0;
                            lp_med.weight = 2;
                            lp_read.rightMargin = 0;
                            lp_med.leftMargin = 0;
                            read.setLayoutParams(lp_read);
                            med.setLayoutParams(lp_med);
                        }
                    }
                }
            });

            devotionalDateBtn = (Button) view.findViewById(R.id.btn_devotional_date);
            // Shows today's date in the DateUtil format, while selectedDate starts as the current
            // moment.
            devotionalDateBtn.setText(DateUtil.format(new Date()));
            devotionalDateBtn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showDatePicker();
                }
            });
         
            transSpinner = (Spinner) view.findViewById(R.id.spinner_translation);
            // The custom adapter receives both translation arrays together, short names first.
            spinnerAdapter = new CustomAdapter(getActivity(), new String[][] { _translation_options, _translation_full_options });
            transSpinner.setAdapter(spinnerAdapter);
            // Starts at 0 rather than -1, so when no short name equals the current Bible name
            // (case-sensitive here), the first translation stays selected.
            int foundPos = 0;
            for (int i = 0; i < _translation_options.length; i++) {
                if (_translation_options[i].equals(defaultBibleMetaData.name)) {
                    foundPos = i;
                    break;
                }
            }
            if (foundPos > -1) {
                transSpinner.setSelection(foundPos);
            }
            // A spinner also reports its initial selection. The path comparison below turns that
            // call, and any reselection of the current Bible, into a no-op.
            transSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> arg0, View arg1, int pos, long arg3) {
                    try {
                        // Position pos is used directly as an index into the BIBLE_TRANS mapping,
                        // relying on the adapter order matching it.
                        ContentEntity selectedItem = (ContentEntity) ((EBibliaHomeActivity) getActivity()).getNameMapping().getValue(NameMapping.LIST.BIBLE_TRANS, pos);
                        ContentEntity bibleMetaData = BibleService.getInstance(getActivity().getApplicationContext()).getBibleMetaData();
                        if (bibleMetaData.path.equals(selectedItem.path)) {
                            // ignore this is the same path
                        } else {
                            // Only a different path switches the Bible, which also reloads the
                            // reading in the new translation.
                            setBook(selectedItem);
                        }
                    } catch (NoContentException e) {
                        LogService.err("NO CONTENT", e.getMessage(), e);
                        DialogFactory.getInstance().displayWarning(getActivity(), getResources().getText(R.string.nonexistentContent1) + e.getMessage() + getResources().getText(R.string.nonexistentContent2));
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                }
            });

            btn_carte = (Spinner) view.findViewById(R.id.btn_carte);
            // Shows full names, while the match below uses short names at the same positions.
            spinnerMedAdapter = new ArrayAdapter<CharSequence>(getActivity(), R.layout.bible_simple_spinner_item, _meditation_options_fullname);
            spinnerMedAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            btn_carte.setAdapter(spinnerMedAdapter);
            if (medMetaData != null) {
                // Reset to -1 here, so an unmatched name leaves the spinner at its default first
                // item without an explicit setSelection.
                foundPos = -1;
                for (int i = 0; i < _meditation_options.length; i++) {
                    if (_meditation_options[i].equalsIgnoreCase(medMetaData.name)) {
                        foundPos = i;
                        break;
                    }
                }
                if (foundPos > -1) {
                    btn_carte.setSelection(foundPos);
                }
            }
            btn_carte.setOnItemSelectedListener(new OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> arg0, View arg1, int pos, long arg3) {
                    try {
                        // The local medMetaData shadows the field and holds what the service uses
                        // right now, not what onAttach saw.
                        ContentEntity selectedItem = (ContentEntity) ((EBibliaHomeActivity) getActivity()).getNameMapping().getValue(NameMapping.LIST.MED_BOOKS, pos);
                        ContentEntity medMetaData = BibleService.getInstance(getActivity().getApplicationContext()).getMedMetaData();
                        if (medMetaData.path.equalsIgnoreCase(selectedItem.path)) {
                            // ignore this is the same path
                        } else {
                            setMedBook(selectedItem);
                        }
                    } catch (NoContentException e) {
                        LogService.err("NO CONTENT", e.getMessage(), e);
                        DialogFactory.getInstance().displayWarning(getActivity(), getResources().getText(R.string.nonexistentContent1) + e.getMessage() + getResources().getText(R.string.nonexistentContent2));
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                }
            });

            citireSpinner = (Spinner) view.findViewById(R.id.spinner_citire);
            // Matched case-insensitively against the reading name from onAttach; no match leaves
            // the spinner at its first entry.
            foundPos = -1;
            for (int i = 0; i < _citire_options.length; i++) {
                if (_citire_options[i].equalsIgnoreCase(selectedReading.name)) {
                    foundPos = i;
                    break;
                }
            }
            citireAdapter = new ArrayAdapter<CharSequence>(getActivity(), R.layout.bible_simple_spinner_item, _citire_options_fullname);
            citireAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            citireSpinner.setAdapter(citireAdapter);
            if (foundPos > -1) {
                citireSpinner.setSelection(foundPos);
            }

            citireSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> arg0, View arg1, int pos, long arg3) {
                    try {
                        // The field is replaced before the path check, so even an ignored
                        // reselection leaves selectedReading pointing at the mapping's entry,
                        // which later populateReading calls use.
                        selectedReading = (ContentEntity) ((EBibliaHomeActivity) getActivity()).getNameMapping().getValue(NameMapping.LIST.READ_BOOKS, pos);
                        ContentEntity readMetaData = BibleService.getInstance(getActivity().getApplicationContext()).getReadMetaData();
                        if (readMetaData.path.equalsIgnoreCase(selectedReading.path)) {
                            // ignore this is the same path
                        } else {
                            setReadBook(selectedReading);
                        }
                    } catch (NoContentException e) {
                        LogService.err("NO CONTENT", e.getMessage(), e);
                        DialogFactory.getInstance().displayWarning(getActivity(), getResources().getText(R.string.nonexistentContent1) + e.getMessage() + getResources().getText(R.string.nonexistentContent2));
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                }
            });

            devotional_read_text = (BibleView) view.findViewById(R.id.devotional_read_text);
            // JavaScript is needed because the double-tap listeners call the page's pageScroll and
            // stopScroll functions through javascript: URLs.
            devotional_read_text.getSettings().setJavaScriptEnabled(true);
            devotional_read_text.initialiseFont(getActivity());
            // The inherited text gesture detector gets the text double-tap listener. The
            // meditation view below uses a second inherited detector, so each view toggles only
            // its own scrolling.
            devotional_read_text.setGestureDetector(gestureDetector);
            gestureDetector.setOnDoubleTapListener(devTextDoubleTapListener);

            devotional_read_med = (BibleView) view.findViewById(R.id.devotional_read_med);
            devotional_read_med.getSettings().setJavaScriptEnabled(true);
            devotional_read_med.initialiseFont(getActivity());
            devotional_read_med.setGestureDetector(devotionalGestureDetector);
            devotionalGestureDetector.setOnDoubleTapListener(devMedDoubleTapListener);

            // Both views decode loaded content as UTF-8.
            devotional_read_text.getSettings().setDefaultTextEncodingName("utf-8");
            devotional_read_med.getSettings().setDefaultTextEncodingName("utf-8");

            // Returning true from shouldOverrideUrlLoading keeps the view on the rendered page.
            devotional_read_text.setWebViewClient(new CustomWebClient(devotional_read_text) {
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    return true;
                }
            });

            devotional_read_med.setWebViewClient(new CustomWebClient(devotional_read_med) {
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    return true;
                }
                // After each page finishes, the meditation view's default size is set two points
                // above the shared font size: fontsize 16 gives 18.
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    devotional_read_med.getSettings().setDefaultFontSize(fontsize + 2);
                }
            });
            // Both loads start with the initial selectedDate and the reading and meditation that
            // onAttach found.
            populateReading();
            populateMeditationBook();           
        } else {
            DialogFactory.getInstance().displayWarning(getActivity(), getResources().getText(R.string.nonexistentContent).toString());
        }

        return view;
	 }
	
	 /**
	  * Picks a count from the reading name: "CIT2dinVtsiNt" gives 2, "CIT3din3locuri" gives 3,
	  * "CIT4pesaptamini" gives 4, and any other name gives 1. The count goes with selectedDate to
	  * loadAsyncVersetForRead. Each callback stores the pair and its verses, renames the header to
	  * the reading's full display name, and shows either a no-verses message or the generated
	  * HTML. A null verse list loads an empty page instead.
	  */
	 private void populateReading () {
		 try {
			 	if (selectedReading.name.equalsIgnoreCase("CIT2dinVtsiNt")){
					BibleService.getInstance(getActivity().getApplicationContext()).loadAsyncVersetForRead(getActivity(), selectedDate, 2, new BibleServiceListener<Pair<DevotionalRead, ArrayList<Verset>>>() {
						@Override
						public void done(Pair<DevotionalRead, ArrayList<Verset>> t, String error) {
						    // Results that are null or that arrive after the fragment is detached
						    // are dropped, because getResources and generateVerset need an
						    // attached activity.
						    if (t != null && DevotionalFragment.this.isAdded()) {
								result = t;
								if (result != null) {
									versets = result.second;
								}
								if (versets != null) {
									int readFoundPos = -1;
									// Looked up again inside the callback, because selectedReading
									// may have changed while the load was running.
									for (int i = 0; i < _citire_options.length; i++) {
										if (_citire_options[i].equalsIgnoreCase(selectedReading.name)) {
											readFoundPos = i;
											break;
										}
									}
									if (readFoundPos > -1) {
										// The header's name is overwritten with the full display
										// name, so generateVerset renders the spinner's label
										// rather than the short key.
										result.first.name = _citire_options_fullname[readFoundPos];
									}
									// An empty but non-null list shows the no-verses message
									// instead of a heading with no verses.
									if (result.second.isEmpty()) {
										devotional_read_text.showHtmlContent(getResources().getString(R.string.no_verset_forTrans));
									} else {
										String html = generateVerset(result.first); 
										LogService.log(TAG, html);
										devotional_read_text.showHtmlContent(html);
									}																																																			
								} else {
									devotional_read_text.loadDataWithBaseURL("http://scripture-reader.example", "", "text/html", "UTF-8", "http://historyUrl");
								}
							}
						}               
					});		
			 	} else if (selectedReading.name.equalsIgnoreCase("CIT3din3locuri")){
					BibleService.getInstance(getActivity().getApplicationContext()).loadAsyncVersetForRead(getActivity(), selectedDate, 3, new BibleServiceListener<Pair<DevotionalRead, ArrayList<Verset>>>() {
						@Override
						public void done(Pair<DevotionalRead, ArrayList<Verset>> t, String error) {
						    if (t != null && DevotionalFragment.this.isAdded()) {
								result = t;
								if (result != null) {
									versets = result.second;
								}
								if (versets != null) {
									int readFoundPos = -1;
									for (int i = 0; i < _citire_options.length; i++) {
										if (_citire_options[i].equalsIgnoreCase(selectedReading.name)) {
											readFoundPos = i;
											break;
										}
									}
									if (readFoundPos > -1) {
										result.first.name = _citire_options_fullname[readFoundPos];
									}
									if (result.second.isEmpty()) {
										devotional_read_text.showHtmlContent(getResources().getString(R.string.no_verset_forTrans));
									} else {
										devotional_read_text.showHtmlContent(generateVerset(result.first));
									}																																																			
								} else {
									devotional_read_text.loadDataWithBaseURL("http://scripture-reader.example", "", "text/html", "UTF-8", "http://historyUrl");
								}
							}
						}               
					});
			 	} else if (selectedReading.name.equalsIgnoreCase("CIT4pesaptamini")){
			 		BibleService.getInstance(getActivity().getApplicationContext()).loadAsyncVersetForRead(getActivity(), selectedDate, 4, new BibleServiceListener<Pair<DevotionalRead, ArrayList<Verset>>>() {
						@Override
						public void done(Pair<DevotionalRead, ArrayList<Verset>> t, String error) {
							if (t != null && DevotionalFragment.this.isAdded()) {
								result = t;
								if (result != null) {
									versets = result.second;
								}
								if (versets != null) {
									int readFoundPos = -1;
									for (int i = 0; i < _citire_options.length; i++) {
										if (_citire_options[i].equalsIgnoreCase(selectedReading.name)) {
											readFoundPos = i;
											break;
										}
									}
									// Only this branch checks that the header is non-null before
									// renaming it.
									if (result.first != null && readFoundPos > -1) {
										result.first.name = _citire_options_fullname[readFoundPos];
									}									
									if (result.second.isEmpty()) {
										devotional_read_text.showHtmlContent(getResources().getString(R.string.no_verset_forTrans));
									} else {
										devotional_read_text.showHtmlContent(generateVerset(result.first));										
									}																																																			
								} else {
									devotional_read_text.loadDataWithBaseURL("http://scripture-reader.example", "", "text/html", "UTF-8", "http://historyUrl");
								}
							}
						}
					});
			 	} else {
			 		BibleService.getInstance(getActivity().getApplicationContext()).loadAsyncVersetForRead(getActivity(), selectedDate, 1, new BibleServiceListener<Pair<DevotionalRead, ArrayList<Verset>>>() {
						@Override
						public void done(Pair<DevotionalRead, ArrayList<Verset>> t, String error) {
						    if (t != null && DevotionalFragment.this.isAdded()) {
								result = t;
								if (result != null) {
									versets = result.second;
								}
								if (versets != null) {
									int readFoundPos = -1;
									for (int i = 0; i < _citire_options.length; i++) {
										if (_citire_options[i].equalsIgnoreCase(selectedReading.name)) {
											readFoundPos = i;
											break;
										}
									}
									if (readFoundPos > -1) {
										result.first.name = _citire_options_fullname[readFoundPos];
									}									
									if (result.second.isEmpty()) {
										devotional_read_text.showHtmlContent(getResources().getString(R.string.no_verset_forTrans));
									} else {
										devotional_read_text.showHtmlContent(generateVerset(result.first));
									}																																																			
								} else {
									devotional_read_text.loadDataWithBaseURL("http://scripture-reader.example", "", "text/html", "UTF-8", "http://historyUrl");
								}
							} else {
								devotional_read_text.loadDataWithBaseURL("http://scripture-reader.example", "", "text/html", "UTF-8", "http://historyUrl");
							}
						}
					});
			 	}				
			} catch (Exception e) {
				LogService.err("", e.getMessage(), e);
			}
	}
	 
	 /**
	  * Loads the meditation for selectedDate and shows its text as-is. A null result leaves the
	  * previous text in place, and nothing in this callback checks whether the fragment is still
	  * attached.
	  */
	 private void populateMeditationBook () {
		 try {
			BibleService.getInstance(getActivity().getApplicationContext()).loadAsyncMed(getActivity(), selectedDate, new BibleServiceListener<DevotionalMed>() {
				@Override
				public void done(DevotionalMed t, String error) {
					if (t!= null) {
						med = t;
						devotional_read_med.showHtmlContent(med.text);
					}
				} 
			});
		 } catch (Exception e) {
			LogService.err("", e.getMessage(), e);
		 }		
	 }
	 
	 /**
	  * The dialog always opens at today's date, not at selectedDate, and its result goes to
	  * mDateSetListener.
	  */
	 protected void showDatePicker() {
		 Calendar cal = Calendar.getInstance();		
		 int year = cal.get(Calendar.YEAR);
		 int month = cal.get(Calendar.MONTH);
		 int day = cal.get(Calendar.DAY_OF_MONTH);
		 DatePickerDialog datePicker = new DatePickerDialog(getActivity(), mDateSetListener, year, month, day);
		 datePicker.show();
	 }
	 
	 private final DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
		 @Override
		 public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			 // Builds midnight of the picked day in the default time zone, so selectedDate carries
			 // no time of day.
			 Calendar cal = new GregorianCalendar(year, monthOfYear, dayOfMonth, 0, 0, 0);
		 	 String newDateString = DateUtil.format(cal.getTime());
		 	 // Compares formatted strings, so picking the day already shown on the button reloads
		 	 // nothing.
		 	 if (!newDateString.equalsIgnoreCase(devotionalDateBtn.getText().toString())) {
		 		devotionalDateBtn.setText(newDateString);
		 		// Set before the two reloads because both read selectedDate when they start.
		 		selectedDate = cal.getTime();
		 		// repopulate data
		 		populateReading(); 
		 		populateMeditationBook();
		 	 }
	 	 }
	 };
	 
	 	 
	 /**
	  * Returns an empty string when detached or when the service has no Bible metadata; in the
	  * second case a warning dialog is also shown. Otherwise it resets the shared writer so
	  * earlier HTML is not carried over, stamps every stored verse with showRef false and the
	  * current Bible name, and renders the verses under the given header.
	  */
	 private String generateVerset (DevotionalRead devotionalRead) {
		if (this.getActivity() == null) {
			return "";
		}
		try {
			databaseToHtmlHandler.getWriter().reset();
			String bibleVersion = BibleService.getInstance(getActivity().getApplicationContext()).getBibleMetaData().name;
			for (int i = 0; i < versets.size(); i++) {
				Verset verset = versets.get(i);
				// Stamped in place, so the verses held in the versets field keep these values
				// afterwards.
				verset.showRef = false;
				verset.bibleVersion = bibleVersion;
			}
			databaseToHtmlHandler.startDocumentForDevotional(versets, devotionalRead, getActivity());
			return databaseToHtmlHandler.getWriter().getHtml();
		} catch (NoContentException e) {
            LogService.err("NO CONTENT", e.getMessage(), e);
            DialogFactory.getInstance().displayWarning(getActivity(), getResources().getText(R.string.nonexistentContent1) + e.getMessage() + getResources().getText(R.string.nonexistentContent2));
        }
		return "";
	 }	
	 	 
	   /**
	    * Switches the service to the given Bible first, then reselects that translation and
	    * reloads the reading so its verses use the new version. If the name is not in the list,
	    * the service still switches but nothing is reloaded.
	    */
	   public void setBook(ContentEntity bibleVersion) {
		   if (getActivity() == null) {
			   return;
		   }
		   // Recreated with the application context so the service instance is not tied to this
		   // activity.
		   BibleService.getInstance(getActivity().getApplicationContext()).recreateInstanceBible(getActivity().getApplicationContext(), bibleVersion.path, bibleVersion.name);
		   if (transSpinner != null) {
			   int foundPos = -1;
			   for (int i = 0; i < _translation_options.length; i++) {
			      if (_translation_options[i].equalsIgnoreCase(bibleVersion.name)){
			 	      foundPos = i;
			 	      break;
			      }
			   }
			   if (foundPos > -1) {
				   transSpinner.setSelection(foundPos);
				   populateReading();
			   }			
		   }
		}
	
	   /**
	    * Acts only after the view exists, and calls recreateInstanceRead only when the book's name
	    * is in the reading list. The spinner is then set to that position and the reading reloads
	    * for the current date.
	    */
	   public void setReadBook(ContentEntity book) {
		   if (getActivity() == null) {
			   return;
		   }
		   if (transSpinner != null) {
			   int foundPos = -1;
			   for (int i = 0; i < _citire_options.length; i++) {
			  	  if (_citire_options[i].equalsIgnoreCase(book.name)){
				 	  foundPos = i;
				 	  break;
				  }
			   }
			   if (foundPos > -1) {
					BibleService.getInstance(getActivity().getApplicationContext()).recreateInstanceRead(getActivity().getApplicationContext(), book.path, book.name);
					citireSpinner.setSelection(foundPos);
				   	populateReading();
			   }
		   }			
	   }
	  
	   /**
	    * Switches the service's meditation source before searching the list. A name the list lacks
	    * leaves the service switched with the old text still shown.
	    */
	   private void setMedBook(ContentEntity book) {
		   if (getActivity() == null) {
			   return;
		   }
		   BibleService.getInstance(getActivity().getApplicationContext()).recreateInstanceMed(getActivity().getApplicationContext(), book.path, book.name);
		   if (btn_carte != null) {
			   int foundPos = -1;
			   for (int i = 0; i < _meditation_options.length; i++) {
				   if (_meditation_options[i].equalsIgnoreCase(book.name)){
					   foundPos = i;
					   break;
				   }
			   }
			   if (foundPos > -1) {
				   btn_carte.setSelection(foundPos);
				   populateMeditationBook();
			   }			
		   }	    	
	   }	
	   
	   /**
	    * Each double tap flips the static Constants.DEVOTIONAL_TEXT_SCROLLING flag and starts or
	    * stops the page's scroll script. The flag is static, so its state outlives this fragment
	    * until onCustomBackPressed clears it.
	    */
	   OnDoubleTapListener devTextDoubleTapListener = new OnDoubleTapListener() {
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				return false;
			}
			@Override
			public boolean onDoubleTapEvent(MotionEvent e) {
				return false;
			}
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				LogService.log(TAG, "INNER DOUBLETAP FOR TEXT");
				if(!Constants.DEVOTIONAL_TEXT_SCROLLING){
					Constants.DEVOTIONAL_TEXT_SCROLLING = true;
					devotional_read_text.loadUrl("javascript:pageScroll()");
				}else{
					devotional_read_text.loadUrl("javascript:stopScroll()");
					Constants.DEVOTIONAL_TEXT_SCROLLING=false;
				}						
				// Returning false leaves the double tap unconsumed, so the detector's other
				// handling still sees it.
				return false;
			}		
	 };
	   
	 /**
	  * Same toggle for the meditation view, kept in the separate static flag
	  * Constants.DEVOTIONAL_MED_SCROLLING.
	  */
	 OnDoubleTapListener devMedDoubleTapListener = new OnDoubleTapListener() {
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				return false;
			}
			@Override
			public boolean onDoubleTapEvent(MotionEvent e) {
				return false;
			}
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				LogService.log(TAG, "INNER DOUBLETAP FOR MED");
				if(!Constants.DEVOTIONAL_MED_SCROLLING){
					Constants.DEVOTIONAL_MED_SCROLLING = true;
					devotional_read_med.loadUrl("javascript:pageScroll()");
				}else{
					devotional_read_med.loadUrl("javascript:stopScroll()");
					Constants.DEVOTIONAL_MED_SCROLLING=false;
				}						
				return false;
			}		
	 };
	   
	 /**
	  * Runs super first, then reads the inherited fontsize and style. Font size changes go to both
	  * views. A night-vision change updates the HTML handler and restyles both views.
	  */
	 @Override
	 public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		 super.onSharedPreferenceChanged(sharedPreferences, key);
		
		 if (key.equals("FONT_SIZE")) {
			devotional_read_text.applyFontSize(fontsize);
			devotional_read_med.applyFontSize(fontsize);
		 }
		 if (key.equals("NIGHT_VISION")) {
			// The old handler style is compared before it is overwritten, so the reload flag is
			// true only when the theme actually changed.
			if (!databaseToHtmlHandler.style.equalsIgnoreCase(style)) {
				shouldReloadWebview = true;
			} else {
				shouldReloadWebview = false;
			}				
			// Later generateVerset calls render in the new style.
			databaseToHtmlHandler.style = style;
			devotional_read_text.applyStyle(style);
			devotional_read_med.applyStyle(style);
		 }
	 }
	 
	 @Override
	 public void refresh() {
		 // Setting a new adapter fires the selection listeners with position 0, so each spinner is
		 // set back to the item it showed, which the same-path checks then ignore; an item no
		 // longer listed gives position 0. Empty meditation or reading lists keep the previous
		 // adapter.
		 refreshSpinnerLists();
		 if (_translation_options != null) {
			if (_translation_options != null) {
				// Read before setAdapter, because attaching the new adapter discards the current
				// selection.
				Object shown = transSpinner.getSelectedItem();
				spinnerAdapter = new CustomAdapter(getActivity(), new String[][] { _translation_options, _translation_full_options });
				transSpinner.setAdapter(spinnerAdapter);
				// The previous item is looked up among the short translation names, while the
				// other two spinners are matched by full names.
				transSpinner.setSelection(Math.max(0, Arrays.asList(_translation_options).indexOf(shown)));
			}
			if (_meditation_options_fullname.length != 0 ) {
				Object shown = btn_carte.getSelectedItem();
				spinnerMedAdapter = new ArrayAdapter<CharSequence>(getActivity(), R.layout.bible_simple_spinner_item, _meditation_options_fullname);
				spinnerMedAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				spinnerMedAdapter.notifyDataSetChanged();
				btn_carte.setAdapter(spinnerMedAdapter);
				btn_carte.setSelection(Math.max(0, Arrays.asList(_meditation_options_fullname).indexOf(shown)));
			}
			if (_citire_options_fullname.length != 0) {
				Object shown = citireSpinner.getSelectedItem();
				citireAdapter = new ArrayAdapter<CharSequence>(getActivity(), R.layout.bible_simple_spinner_item, _citire_options_fullname);
				citireAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				citireAdapter.notifyDataSetChanged();
				citireSpinner.setAdapter(citireAdapter);	
				citireSpinner.setSelection(Math.max(0, Arrays.asList(_citire_options_fullname).indexOf(shown)));
			}
		 }
	 }
	 
	 /**
	  * Stops the scroll scripts in both views and clears all three static scrolling flags, so the
	  * next double tap starts scrolling again.
	  */
	 public void onCustomBackPressed () {
		devotional_read_med.loadUrl("javascript:stopScroll()");
		devotional_read_text.loadUrl("javascript:stopScroll()");
		Constants.SCROLLING = false;
		Constants.DEVOTIONAL_MED_SCROLLING = false;
		Constants.DEVOTIONAL_TEXT_SCROLLING = false;							
	 }	
}
