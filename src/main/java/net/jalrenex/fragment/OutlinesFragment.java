/*
 * Shows outline documents for Bible books in a web view, with a spinner of outline books and
 * buttons to step between Bible books. The outline-book lists come from the activity's name
 * mapping and are narrowed to those whose content covers the selected Bible book. Each Sch record
 * is fetched from BibleService and rendered as HTML whose image paths are rewritten to point at an
 * image server. Fields such as schBook, selectedBibleBook and the parallel name arrays are shared
 * by all the handlers, and selectedSch is static, so every instance sees the same one.
 * setSchiitaBook only stores the book until onCreateView has run; after that it drives the spinner
 * and reloads the page.
 */
package net.jalrenex.fragment;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;

import net.jalrenex.Constants;
import net.jalrenex.R;
import net.jalrenex.activity.EBibliaHomeActivity;
import net.jalrenex.books.Book;
import net.jalrenex.books.Books;
import net.jalrenex.content.BibleService;
import net.jalrenex.content.BibleServiceListener;
import net.jalrenex.db.entity.ContentEntity;
import net.jalrenex.db.entity.Sch;
import net.jalrenex.exceptionhandler.NoContentException;
import net.jalrenex.list.CustomAdapter;
import net.jalrenex.ui.DialogFactory;
import net.jalrenex.util.CommonUtils;
import net.jalrenex.util.LogService;
import net.jalrenex.util.NameMapping;
import net.jalrenex.web.BibleView;
import net.jalrenex.web.CustomWebClient;

public class OutlinesFragment extends GeneralFragment {


    /**
     * Static, so it is shared by every instance of this fragment; it holds the last Sch loaded by
     * prev, next, updateSelection or setBookFromSpinner.
     */
    protected static Sch selectedSch;
    /**
     * A null value means nothing is selected (see hasSelection); its id filters the outline list
     * and picks the Sch to load.
     */
    private Book selectedBibleBook;

    // Views
    private BibleView mWebview;
    /**
     * Entry looked up by the name picked in the spinner; its path is compared with the service's
     * current metadata path.
     */
    private ContentEntity selectedItem;

    private Button btnNext;
    private Button btnPrevious;

    private Button btnVerse;

    private Spinner spinnerSchite;
    private CustomAdapter spinnerAdapter;

    /**
     * updateLists refills this and the three arrays below together, so index i in each refers to
     * the same entry until resolveAvailableOutlinesOnly narrows schItems and schItemsFull.
     */
    private NameMapping.NameObject outlineItems;
    private ContentEntity schBook;
    private ContentEntity schMetaData;
    /**
     * Short names shown in the spinner; positions are found by comparing them with schBook.name.
     */
    private String[] schItems;
    private String[] schItemsFull;
    /**
     * Each entry is either a "start-end" range of book ids or a comma-separated list of ids; while
     * it is null, updateSelection only shows a warning.
     */
    private String[] schItems_content;

    /**
     * Set at the end of onCreateView; setSchiitaBook uses it to choose between only storing the
     * book and applying it to the views.
     */
    private boolean alreadyCreated = false;


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // schBook is set here only when setSchiitaBook ran before the view existed, so on attach
        // the service's Sch source is rebuilt from that book's path and name.
        if (activity != null && schBook != null) {
            BibleService.getInstance(activity.getApplicationContext()).recreateInstanceSch(activity.getApplicationContext(), schBook.path, schBook.name);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.outlines_screen, null);

        rootView.findViewById(R.id.btn_outline).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((EBibliaHomeActivity) getActivity()).switchToView(EBibliaHomeActivity.VIEW_MENU,false,false,null,false);
            }
        });

        // setting Webview - with Jscript
        mWebview = (BibleView) rootView.findViewById(R.id.outlinesWebview);
        // JavaScript must stay enabled because onCustomBackPressed calls stopScroll() inside the
        // loaded page.
        mWebview.getSettings().setJavaScriptEnabled(true);


        mWebview.initialiseFont(getActivity());



        // Set OnTouchListener for gestures
        mWebview.setGestureDetector(gestureDetector);

        mWebview.setWebViewClient(new CustomWebClient(mWebview));


        spinnerSchite = (Spinner) rootView.findViewById(R.id.spinner_outline_books);


        // refresh must run first because it fills schItems and the spinner adapter that the
        // position search below relies on.
        refresh();
        // Init - Select schita book if possible
        if (schBook != null) {
            // Linear search for the stored book's name, for example names {"A","B","C"} with
            // schBook.name "B" give foundPos 1; with no match the spinner keeps its default
            // position.
            int foundPos = -1;
            for (int i = 0; i < schItems.length; i++) {
                if (schItems[i].equals(schBook.name)) {
                    foundPos = i;
                    break;
                }
            }
            if (foundPos > -1) {
                spinnerSchite.setSelection(foundPos);
            }
        }

        // On each pick, the chosen name is mapped to its entity and the service's current metadata
        // is requested; the book is switched only when the metadata path differs, so reselecting
        // the outline book already in use does not reload it.
        spinnerSchite.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                selectedItem = (ContentEntity) ((EBibliaHomeActivity) getActivity()).getNameMapping().getValueByName(NameMapping.LIST.OUTLINES_BOOKS, schItems[pos]);

                BibleService.getInstance(getActivity().getApplicationContext()).getAsyncSchMetaData(getActivity(), new BibleServiceListener<ContentEntity>() {

                    @Override
                    public void done(ContentEntity t, String e) {
                        if (t != null) {
                            OutlinesFragment.this.schMetaData = t;
                            if (!OutlinesFragment.this.schMetaData.path.equals(selectedItem.path)) {
                                setSchiitaBook(selectedItem);
                            }
                        }
                    }

                });

            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }

        });


        btnVerse = (Button) rootView.findViewById(R.id.btn_verse);


        btnNext = (Button) rootView.findViewById(R.id.btn_next);
        btnPrevious = (Button) rootView.findViewById(R.id.btn_prev);

        // Opens the book chooser, limited to the Bible books that have outlines in schBook (see
        // getBooks).
        btnVerse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((EBibliaHomeActivity) getActivity()).chooseBook(true, ChooseFragment.FIRE_EVENT_ON.BOOK_SELECTION, getBooks());
            }
        });

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                next();
            }
        });
        btnPrevious.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                prev();
            }
        });

        alreadyCreated = true;

        return rootView;

    }

    /**
     * Returns null when the service throws NoContentException, after logging it and showing a
     * warning, and callers pass that null straight to chooseBook.
     */
    public Books getBooks() {
        Books books = null;
        try {
            books = BibleService.getInstance(getActivity().getApplicationContext()).loadBibleBooks(getActivity(), BibleService.BOOKS_FILTER.OUTLINES, schBook);
        } catch (NoContentException e) {
            LogService.err("NO CONTENT", e.getMessage(), e);
            DialogFactory.getInstance().displayWarning(getActivity(), getResources().getText(R.string.nonexistentContent1) + e.getMessage() + getResources().getText(R.string.nonexistentContent2));
        }
        return books;
    }

    /**
     * Asks the activity's chooser for the book before selectedBibleBook, updates the button label
     * at once, then loads that book's Sch asynchronously; the page changes only when the callback
     * receives a non-null Sch, so a missing one leaves the previous content on screen.
     */
    private void prev() {
        selectedBibleBook = ((EBibliaHomeActivity) getActivity()).getChooser().getBook(selectedBibleBook, ChooseFragment.NAVIGATION.PREV);
        btnVerse.setText(selectedBibleBook.getShortTitle());
        BibleService.getInstance(getActivity().getApplicationContext()).getAsyncSch(getActivity(), selectedBibleBook.getId(), new BibleServiceListener<Sch>() {
            @Override
            public void done(Sch sch, String error) {
                if (sch != null) {
                    selectedSch = sch;
                    if (selectedSch != null) {
                        mWebview.showHtmlContent(generateSch(selectedSch));
                    } else {
                        mWebview.loadDataWithBaseURL("http://bible-site.example", "<b>No result for book[" + selectedBibleBook.getShortTitle() + "]</b>", "text/html", "UTF-8", "http://historyUrl");
                    }
                }
            }
        });
    }

    /**
     * Same flow as prev, moving to the following book.
     */
    private void next() {
        selectedBibleBook = ((EBibliaHomeActivity) getActivity()).getChooser().getBook(selectedBibleBook, ChooseFragment.NAVIGATION.NEXT);
        btnVerse.setText(selectedBibleBook.getShortTitle());
        BibleService.getInstance(getActivity().getApplicationContext()).getAsyncSch(getActivity(), selectedBibleBook.getId(), new BibleServiceListener<Sch>() {
            @Override
            public void done(Sch sch, String error) {
                if (sch != null) {
                    selectedSch = sch;
                    if (selectedSch != null) {
                        mWebview.showHtmlContent(generateSch(selectedSch));
                    } else {
                        mWebview.loadDataWithBaseURL("http://bible-site.example", "<b>No result for book[" + selectedBibleBook.getShortTitle() + "]</b>", "text/html", "UTF-8", "http://historyUrl");
                    }
                }
            }
        });
    }

    /**
     * Stores the book, narrows the spinner to the outline books that cover it, reselects schBook
     * if it is still listed, then loads the Sch synchronously; any exception in this block is only
     * logged.
     */
    public void updateSelection(Book selectedBook) {

        selectedBibleBook = selectedBook;

        if (schItems_content == null) {
            DialogFactory.getInstance().displayWarning(getActivity(), getResources().getText(R.string.nonexistentContent1) + "SCHITA CARTII" + getResources().getText(R.string.nonexistentContent2));
        } else {
            resolveAvailableOutlinesOnly();

            try {

                if (schItems != null) {
                    // This is a local variable, so the spinnerAdapter field keeps the adapter set
                    // by refresh.
                    CustomAdapter spinnerAdapter = new CustomAdapter(getActivity(), new String[][]{schItems, schItemsFull});
                    spinnerSchite.setAdapter(spinnerAdapter);

                    if (schBook != null) {
                        // Select schita book if possible
                        int foundPos = -1;
                        for (int i = 0; i < schItems.length; i++) {
                            if (schItems[i].equals(schBook.name)) {
                                foundPos = i;
                                break;
                            }
                        }
                        if (foundPos > -1) {
                            spinnerSchite.setSelection(foundPos);
                        }
                    }
                }

                btnVerse.setText(selectedBook.getShortTitle());
                // Synchronous lookup; a null result shows a short placeholder naming the book
                // instead of the outline.
                selectedSch = BibleService.getInstance(getActivity().getApplicationContext()).getSch(selectedBibleBook.getId());
                if (selectedSch != null) {
                    mWebview.showHtmlContent(generateSch(selectedSch));
                } else {
                    mWebview.loadDataWithBaseURL("http://bible-site.example", "<b>No result for book[" + selectedBibleBook.getShortTitle() + "]</b>", "text/html", "UTF-8", "http://historyUrl");
                }


            } catch (Exception e) {
                LogService.err(OutlinesFragment.class.getSimpleName(), e.getMessage(), e);
            }

        }
    }

    /**
     * Before onCreateView has finished, the views do not exist yet, so the book is only stored and
     * later applied in onAttach and onCreateView.
     */
    public void setSchiitaBook(ContentEntity schBook) {
        if (alreadyCreated) {
            setBookFromSpinner(schBook);
        } else {
            OutlinesFragment.this.schBook = schBook;
        }
    }


    /**
     * If the book's name is not among the current spinner names, the book chooser opens so a Bible
     * book is picked first; otherwise the list is narrowed again, the service source is rebuilt
     * and the outline is reloaded.
     */
    private void setBookFromSpinner(ContentEntity schBook) {

        boolean skip = false;
        this.schBook = schBook;
        if (schItems != null) {
            for (int i = 0; i < schItems.length; i++) {
                if (schItems[i].equals(schBook.name)) {
                    skip = true;
                }
            }
        }

        if (!skip) {
            ((EBibliaHomeActivity) getActivity()).chooseBook(true, ChooseFragment.FIRE_EVENT_ON.BOOK_SELECTION, getBooks());
        } else if (getActivity() != null) {

            // Narrowing replaces schItems, so the position of schBook is searched only after this
            // call.
            resolveAvailableOutlinesOnly();

            BibleService.getInstance(getActivity().getApplicationContext()).recreateInstanceSch(getActivity().getApplicationContext(), schBook.path, schBook.name);

            // Select schita book if possible
            int foundPos = -1;
            for (int i = 0; i < schItems.length; i++) {
                if (schItems[i].equals(schBook.name)) {
                    foundPos = i;
                    break;
                }
            }

            // Nothing is reloaded until a Bible book has been selected.
            if (selectedBibleBook != null) {
                // Fall back to the first installed book if the current one is not installed
                Book bk = Books.installed().getBookById(selectedBibleBook.getId());
                // If the selected book is not in the installed set, for example the book was
                // chosen under a different source, the first installed book takes its place and
                // the label is updated.
                if (bk == null) {
                    selectedBibleBook = Books.installed().getBook(0);
                    btnVerse.setText(selectedBibleBook.getShortTitle());
                }

                if (foundPos > -1) {
                    // Both branches install a fresh adapter over the narrowed arrays before
                    // selecting, since the spinner may still hold an adapter over the older list.
                    spinnerSchite.setAdapter(new CustomAdapter(getActivity(), new String[][]{schItems, schItemsFull}));
                    spinnerSchite.setSelection(foundPos);
                } else {
                    CustomAdapter spinnerAdapter = new CustomAdapter(getActivity(), new String[][]{schItems, schItemsFull});
                    spinnerSchite.setAdapter(spinnerAdapter);
                    for (int i = 0; i < schItems.length; i++) {
                        if (schItems[i].equals(schBook.name)) {
                            foundPos = i;
                            break;
                        }
                    }
                    spinnerSchite.setSelection(foundPos);
                }

                try {
                    // getSch can throw NoContentException, which is shown as a warning instead of
                    // updating the page.
                    selectedSch = BibleService.getInstance(getActivity().getApplicationContext()).getSch(selectedBibleBook.getId());
                    if (selectedSch != null) {
                        mWebview.showHtmlContent(generateSch(selectedSch));
                    } else {
                        mWebview.loadDataWithBaseURL("http://bible-site.example", "<b>No result for book[" + selectedBibleBook.getShortTitle() + "]</b>", "text/html", "UTF-8", "http://historyUrl");
                    }
                } catch (NoContentException e) {
                    DialogFactory.getInstance().displayWarning(getActivity(), getResources().getText(R.string.nonexistentContent1) + e.getMessage() + getResources().getText(R.string.nonexistentContent2));
                }
            }
        }

    }

    /**
     * Builds the outline html, with image paths pointing to the image server
     */
    private String generateSch(Sch sch) {
        // The title header comes first, followed by the Sch text exactly as stored.
        String source = generateHeader(sch);
        source += sch.text;

        // The image folder is the lower-cased book name with "sch-" added unless it already starts
        // that way, for example "Abc" gives "sch-abc" and "sch-Abc" gives "sch-abc".
        String prefix = "sch-";
        try {
            // schBook is null when setSchiitaBook was never called; the service's current metadata
            // is then used and kept for later calls.
            if (schBook == null) {
                schBook = BibleService.getInstance(getActivity().getApplicationContext()).getSchMetaData();
            }
            if (schBook.name.toLowerCase().startsWith("sch-")) {
                prefix = "";
            }

            // Use the closest image server, falling back to the other one when it is not reachable
            boolean lastCheckedServerIsRo;
            String url;
            // When getClosestServer returns 1, server a is tried first, otherwise server b.
            if (CommonUtils.getClosestServer() == 1) {
                lastCheckedServerIsRo = true;
                url = "http://images-a.bible-site.example/android/materiale_criptate/schite/images/";
            } else {
                lastCheckedServerIsRo = false;
                url = "http://images-b.bible-site.example/android/materiale_criptate/schite/images/";
            }
            try {
                // If the chosen server cannot be reached, the other one is used; a timeout,
                // unknown host or protocol error during the check keeps the first choice.
                if (!CommonUtils.isOnline(getActivity(), url)) {
                    if (lastCheckedServerIsRo) {
                        url = "http://images-b.bible-site.example/android/materiale_criptate/schite/images/";
                    } else {
                        url = "http://images-a.bible-site.example/android/materiale_criptate/schite/images/";
                    }
                }
            } catch (SocketTimeoutException | UnknownHostException | ProtocolException e) {
                // keep the server chosen above
            }

            // For example, on a phone with book "Abc" the prefix is the server url followed by
            // "phone/sch-abc/".
            String imgUrlPrefix = url + (Constants.IS_PHONE ? "phone" : "tablet") + "/" + prefix + schBook.name.toLowerCase() + "/";
            // Every src that opens with a double quote is prefixed, so a relative "x.png" becomes
            // the full server path plus "x.png"; sources in any other form are left as they are.
            source = source.replace("<img src=\"", "<img src=\"" + imgUrlPrefix);
            // The text is still returned when offline; the toast only warns that the images will
            // not load.
            if (source.contains("<img src=") && !CommonUtils.hasNetworkConnection(getActivity())) {
                Toast.makeText(getActivity(), getResources().getString(R.string.needInternet), Toast.LENGTH_LONG).show();
            }
        } catch (NoContentException e) {
            LogService.err("NO CONTENT", e.getMessage(), e);
            DialogFactory.getInstance().displayWarning(getActivity(), getResources().getText(R.string.nonexistentContent1) + e.getMessage() + getResources().getText(R.string.nonexistentContent2));
        }

        return source;
    }


    /**
     * custom header
     */
    private String generateHeader(Sch sch) {
        return "<p><b>" + sch.title + "</b></p>";
    }


    public boolean hasSelection() {
        return selectedBibleBook != null;
    }

    public void clearSelection() {
        selectedBibleBook = null;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        super.onSharedPreferenceChanged(sharedPreferences, key);
        // Only these two keys are handled here, applying the inherited fontsize and style values
        // to the web view after the superclass has run.
        if (key.equals("FONT_SIZE")) {
            mWebview.applyFontSize(fontsize);
        }
        if (key.equals("NIGHT_VISION")) {
            mWebview.applyStyle(style);
        }
    }

    /**
     * Reloads the full lists, then keeps the entries whose content covers the selected book id,
     * for example "40-43" keeps id 42 with both ends inclusive, and "1,5,19" keeps id 5; entries
     * with neither separator are dropped and a non-numeric part throws NumberFormatException.
     */
    private void resolveAvailableOutlinesOnly() {
        // Keep only outlines that cover the current book
        if (selectedBibleBook != null) {
            updateLists();

            ArrayList<String> outlinesToShow = new ArrayList<String>();
            ArrayList<String> outlinesFullNameToShow = new ArrayList<String>();
            for (int i = 0; i < schItems_content.length; i++) {
                String item = schItems_content[i];
                if (item.contains("-")) {
                    String[] subBooks = item.split("-");
                    int startB = Integer.parseInt(subBooks[0]);
                    int endB = Integer.parseInt(subBooks[1]);
                    if (selectedBibleBook.getId() >= startB && selectedBibleBook.getId() <= endB) {
                        outlinesToShow.add(schItems[i]);
                        outlinesFullNameToShow.add(schItemsFull[i]);
                    }
                } else if (item.contains(",")) {
                    String[] subBooks = item.split(",");
                    for (int j = 0; j < subBooks.length; j++) {
                        if (selectedBibleBook.getId().equals(Integer.parseInt(subBooks[j]))) {
                            outlinesToShow.add(schItems[i]);
                            outlinesFullNameToShow.add(schItemsFull[i]);
                            break;
                        }
                    }
                }
            }

            // Only names and full names are replaced, so schItems_content keeps its full length
            // and lines up with them again only after the next updateLists.
            schItems = outlinesToShow.toArray(new String[0]);
            schItemsFull = outlinesFullNameToShow.toArray(new String[0]);
        }

    }

    /**
     * Takes all three arrays from the same mapping object so that their indexes stay parallel.
     */
    private void updateLists() {
        outlineItems = ((EBibliaHomeActivity) getActivity()).getNameMapping().getObjectItems(NameMapping.LIST.OUTLINES_BOOKS);
        schItems = outlineItems.names;
        schItems_content = outlineItems.content;
        schItemsFull = outlineItems.fullNames;
    }

    @Override
    public void refresh() {

        // Resets the spinner to the unfiltered list; if the mapping gives no names, the existing
        // adapter is left in place.
        updateLists();

        if (schItems != null) {
            spinnerAdapter = new CustomAdapter(getActivity(), new String[][]{schItems, schItemsFull});
            spinnerSchite.setAdapter(spinnerAdapter);
        }



    }


    /**
     * Stops the page's scrolling through JavaScript and clears the global scrolling flag.
     */
    public void onCustomBackPressed() {
        mWebview.loadUrl("javascript:stopScroll()");
        Constants.SCROLLING = false;
    }
}
