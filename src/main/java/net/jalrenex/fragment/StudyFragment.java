/*
 * Shows a study book's lessons in a web view, driven by two spinners: one picks the study book and
 * the other picks a lesson inside it. Choosing a book goes through setBook, which points the
 * shared BibleService at that book, rereads the lesson saved for it and calls loadLists. loadLists
 * fetches the lesson titles asynchronously and fills the lesson spinner. Selecting a lesson then
 * fetches one Std asynchronously and renders it as HTML. The book position and a lesson number for
 * each book are kept in the settings preferences, so onCreateView can reopen where the reader left
 * off; studyBook, selectedLesson and the item arrays are shared by all these callbacks.
 */
package net.jalrenex.fragment;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import net.jalrenex.Constants;
import net.jalrenex.R;
import net.jalrenex.activity.EBibliaHomeActivity;
import net.jalrenex.content.BibleService;
import net.jalrenex.content.BibleServiceListener;
import net.jalrenex.db.entity.ContentEntity;
import net.jalrenex.db.entity.Std;
import net.jalrenex.exceptionhandler.NoContentException;
import net.jalrenex.list.CustomAdapter;
import net.jalrenex.ui.DialogFactory;
import net.jalrenex.util.LogService;
import net.jalrenex.util.NameMapping;
import net.jalrenex.web.BibleView;
import net.jalrenex.web.CustomWebClient;

public class StudyFragment extends GeneralFragment {

    private static final String TAG = StudyFragment.class.getSimpleName();

	private BibleView study_view;

	private Spinner spinnerBooks;
	private Spinner spinnerLessons;

	/**
	 * Short names of the study books, parallel to stdItemsFull; the code treats an index into
	 * these arrays as both the spinner position and the NameMapping position.
	 */
	private String[] stdItems;
    private String[] stdItemsFull;

    private CustomAdapter spinnerAdapter;

	/**
	 * Lesson titles keyed by lesson number, as delivered by the service; the iteration order of
	 * the keys sets the order of the lesson spinner.
	 */
	private HashMap<Integer, String> lessons;
	/**
	 * A lesson number, not a spinner position; -1 means nothing was saved, and loadLists then
	 * takes the first key.
	 */
	private int selectedLesson;

	// current study book
	private ContentEntity studyBook;
	/**
	 * Metadata of the book the service currently holds; its path is compared with the spinner's
	 * book to avoid reloading the same book.
	 */
	private ContentEntity stdMetaData;

    // book item currently selected in the spinner
    private ContentEntity selectedItem;

	// current selected lesson
	protected static Std selectedStd;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // After a reattach, the service's Std instance is recreated for the book this fragment
        // last showed; nothing happens before a book has been set.
        if(activity != null && studyBook != null) {
            // make sure we use the correct Std
            BibleService.getInstance(activity.getApplicationContext()).recreateInstanceStd(activity.getApplicationContext(),
                    studyBook.path, studyBook.name);
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {

        View view = inflater.inflate(R.layout.study_screen, null);

        study_view = (BibleView) view.findViewById(R.id.study_view);
        // JavaScript is needed because onCustomBackPressed calls stopScroll() in the loaded page.
        study_view.getSettings().setJavaScriptEnabled(true);

        study_view.initialiseFont(getActivity());

        study_view.setWebViewClient(new CustomWebClient(study_view));
        study_view.setGestureDetector(gestureDetector);

        view.findViewById(R.id.btn_study).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((EBibliaHomeActivity)getActivity()).switchToView(EBibliaHomeActivity.VIEW_MENU, false, false, null, false);
            }
        });

        spinnerBooks = (Spinner) view.findViewById(R.id.spinner_study_books);

        refresh();
        if(studyBook != null) {
            // find position of the book in the list
            int foundPos = -1;
            for(int i = 0; i < stdItems.length; i++) {
                if(stdItems[i].equals(studyBook.name)) {
                    foundPos = i;
                    break;
                }
            }
            if(foundPos > -1) {
                // set spinner selector
                spinnerBooks.setSelection(foundPos);
            }
        }

        spinnerBooks
            .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                public void onItemSelected(AdapterView<?> arg0, View arg1,
                                          int pos, long arg3) {

                    // The spinner position indexes the same STUDY_BOOKS list, so it maps directly
                    // to the book entity.
                    selectedItem = (ContentEntity) ((EBibliaHomeActivity)getActivity()).getNameMapping().getValue(NameMapping.LIST.STUDY_BOOKS, pos);

                    try {
                        stdMetaData = BibleService.getInstance(getActivity().getApplicationContext()).getStdMetaData();
                        // Only a book whose path differs from the service's current one is loaded,
                        // so selecting the already active book does not run setBook again.
                        if (!stdMetaData.path.equals(selectedItem.path)) {
                            // do not reload if we same book is selected
                            setBook(selectedItem);
                        }
                    } catch (NoContentException e) {
                        // The warning text is two resource strings with the exception message
                        // placed between them.
                        DialogFactory.getInstance().displayWarning(
                                getActivity(),
                                getResources().getText(R.string.nonexistentContent1) + e.getMessage()
                                        + getResources().getText(R.string.nonexistentContent2));
                    }
                }

                public void onNothingSelected(AdapterView<?> arg0) {
                }
        });

        spinnerLessons = (Spinner) view.findViewById(R.id.spinner_study_lesson);
        spinnerLessons.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                      int position, long arg3) {

                // Lesson numbers are one-based: spinner position 0 requests lesson 1 and position
                // 4 requests lesson 5; the keys of the lesson map are not consulted here.
                selectedLesson = position + 1;
                BibleService.getInstance(getActivity().getApplicationContext()).getAsyncStd(getActivity(), position + 1,
                        true, new BibleServiceListener<Std>() {

                            @Override
                            public void done(Std t, String error) {
                                // Runs when the asynchronous fetch finishes; the position is saved
                                // only when a lesson was loaded, and a null result shows a fixed
                                // message instead.
                                selectedStd = t;
                                if (selectedStd != null) {
                                    // save position
                                    saveLesson();
                                    study_view.showHtmlContent(generateStd(selectedStd));

                                } else {

                                    study_view.loadDataWithBaseURL(
                                        "http://scripture.example",
                                        "<b>No result for selected lesson.</b>",
                                        "text/html",
                                        "UTF-8",
                                        "http://historyUrl");
                                }
                            }

                        });

                }

                public void onNothingSelected(AdapterView<?> arg0) {
                }
            });
		try {

            // load from preferences the last selected book
            int lastRead = settings.getInt("LAST_READ", 0);

            // loaded last read book, unless one was chosen (setBook) before the view existed; the
            // first book when the saved position is past the installed ones
            if(studyBook == null) {
                studyBook = (ContentEntity) ((EBibliaHomeActivity)getActivity()).getNameMapping().getValue(NameMapping.LIST.STUDY_BOOKS, lastRead);
            }
            if(studyBook == null) {
                studyBook = (ContentEntity) ((EBibliaHomeActivity)getActivity()).getNameMapping().getValue(NameMapping.LIST.STUDY_BOOKS, 0);
            }

            if(studyBook != null) {

                // Each book has its own key, so a book named X keeps its lesson under
                // X_STUDY_BOOK_LESSON.
                selectedLesson = settings.getInt(studyBook.name + "_" + "STUDY_BOOK_LESSON", -1);
            }

            loadLists();

            // setBook points the service at the book, selects it in the spinner and rereads its
            // saved lesson before the lessons are loaded.
            setBook(studyBook);

		} catch (Exception e) {
			// Any failure while restoring is only logged; the view is still returned with whatever
			// was already filled in.
			LogService.err(TAG, e.getMessage(), e);
		}

		return view;
	}

	private void saveLesson() {
        // LAST_READ stores the book spinner position, which the next onCreateView passes back to
        // NameMapping as an index; the lesson is stored under the book's name so each book keeps
        // its own place.
        settings.edit().putInt("LAST_READ", spinnerBooks.getSelectedItemPosition()).commit();
        settings.edit().putInt(studyBook.name + "_" + "STUDY_BOOK_LESSON", selectedLesson).commit();
    }

	@SuppressWarnings("static-access")
    private void loadLists() {
		try {

            BibleService.getInstance(getActivity().getApplicationContext()).getAsyncStdLessons(getActivity(),
                    new BibleServiceListener<HashMap<Integer, String>>() {

                        @Override
                        public void done(HashMap<Integer, String> t, String error) {
                            lessons = t;

                            List<CharSequence> items = new ArrayList<CharSequence>();

                            // A null or empty map leaves the lesson spinner as it was.
                            if (lessons != null && !lessons.isEmpty()) {
                                // Keys come in HashMap iteration order, and the spinner positions
                                // follow that same order.
                                Iterator<Integer> keys = lessons.keySet()
                                    .iterator();

                                int idx = 0;
                                int selectedIdx = 0;
                                while (keys.hasNext()) {

                                    Integer key = keys.next();

                                    // With no saved lesson, the first key becomes the selected
                                    // lesson and selectedIdx stays 0. Otherwise the position whose
                                    // key equals the saved number is chosen: keys 1, 2, 3 with 2
                                    // saved give selectedIdx 1. A number that matches no key falls
                                    // back to position 0.
                                    if(idx == 0 && selectedLesson == -1) {

                                        // if nothing selected then set to the first lesson in list
                                        selectedLesson = key;

                                    } else {
                                        if (key.equals(selectedLesson)) {
                                            selectedIdx = idx;
                                        }
                                    }

                                    items.add(lessons.get(key));
                                    idx++;
                                }

                                try {
                                    ArrayAdapter<CharSequence> spinnerLessonsAdapter = new ArrayAdapter<CharSequence>(getActivity(),
                                            R.layout.bible_simple_spinner_item, items);
                                    spinnerLessonsAdapter
                                        .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                                    spinnerLessons
                                        .setAdapter(spinnerLessonsAdapter);


                                    // Selecting the position hands control to the lesson spinner's
                                    // listener, which loads and shows that lesson.
                                    spinnerLessons.setSelection(selectedIdx);
                                } catch (Exception e) {
                                    LogService.err(TAG, e.getMessage(), e);
                                }

                            }
                        }
                    });

		} catch (Exception e) {
			LogService.err("STUDY", e.getMessage(), e);
		}

	}

	private String generateStd(Std std) {
		// Lesson and subject become bold paragraphs above the lesson text, which is appended as
		// HTML unchanged.
		String source = "<p><b>" + std.lesson + "</b></p>";
		source += "<p><b>" + std.subject + "</b></p>";

		source += std.text;

		return source;
	}

	public void setBook(ContentEntity book) {

		studyBook = book;

        // Without an activity only the book is stored; onCreateView later uses it instead of the
        // saved position.
        if(getActivity() != null) {

            stdItems = ((EBibliaHomeActivity) getActivity()).getNameMapping().getItems(NameMapping.LIST.STUDY_BOOKS);
            stdItemsFull = ((EBibliaHomeActivity) getActivity()).getNameMapping().getFullNameItems(NameMapping.LIST.STUDY_BOOKS);

            // recreate current std instance
            BibleService.getInstance(getActivity().getApplicationContext())
                    .recreateInstanceStd(getActivity().getApplicationContext(), book.path, book.name);

            // find position of the book in the list
            int foundPos = -1;
            for (int i = 0; i < stdItems.length; i++) {
                if (stdItems[i].equals(book.name)) {
                    foundPos = i;
                    break;
                }
            }

            if (foundPos > -1) {
                // set spinner selector
                spinnerBooks.setSelection(foundPos);
            }

            // Reads the lesson saved for the new book, or -1 if there is none, so loadLists can
            // preselect it.
            selectedLesson = settings.getInt(studyBook.name + "_" + "STUDY_BOOK_LESSON", -1);

            loadLists();
        }
	}

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        super.onSharedPreferenceChanged(sharedPreferences, key);

        // The inherited fontsize and style values are applied to the web view only for the two
        // keys that affect it.
        if(key.equals("FONT_SIZE")) {
            study_view.applyFontSize(fontsize);
        }

        if(key.equals("NIGHT_VISION")) {
            // update style
            study_view.applyStyle(style);
        }

    }

    @Override
    public void refresh() {

        stdItems = ((EBibliaHomeActivity)getActivity()).getNameMapping().getItems(NameMapping.LIST.STUDY_BOOKS);
        stdItemsFull = ((EBibliaHomeActivity)getActivity()).getNameMapping().getFullNameItems(NameMapping.LIST.STUDY_BOOKS);

        // With no study books the existing adapter is kept; the new adapter gets the short and
        // full names as two parallel rows.
        if(stdItems != null) {
            spinnerAdapter = new CustomAdapter(getActivity(), new String[][] {stdItems, stdItemsFull});
            spinnerBooks.setAdapter(spinnerAdapter);
        }

    }

    public void onCustomBackPressed() {

        // Stops any scrolling in the page through its stopScroll function and clears the app-wide
        // scrolling flag.
        study_view.loadUrl("javascript:stopScroll()");
        Constants.SCROLLING = false;
    }
}
