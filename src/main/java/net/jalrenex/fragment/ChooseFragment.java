/*
 * Lets the user pick a book, then a chapter, then a verse on three pages of a ViewFlipper, and
 * provides previous/next helpers for a reader screen. The book list is loaded synchronously in
 * onCreate, and each grid click starts an asynchronous BibleService load whose callback fills the
 * next grid and flips to it. fireEventOn decides at which level the choice is handed to
 * EBibliaHomeActivity.updateFragment: book selection opens chapter 1 verse 1, chapter selection
 * opens verse 1, and any other value continues down to the verse grid. booksMap holds book ids in
 * display order and is the sequence that getBook and getAsyncBook step through.
 */
package net.jalrenex.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.jalrenex.Constants;
import net.jalrenex.R;
import net.jalrenex.activity.EBibliaHomeActivity;
import net.jalrenex.books.Book;
import net.jalrenex.books.Books;
import net.jalrenex.content.BibleService;
import net.jalrenex.content.BibleServiceListener;
import net.jalrenex.exceptionhandler.NoContentException;
import net.jalrenex.list.BooksAdapter;
import net.jalrenex.progress.LoaderAsyncTask;
import net.jalrenex.ui.DialogFactory;
import net.jalrenex.util.LogService;

public class ChooseFragment extends Fragment {

    public static final String ITEM_BOOK_NAME = "name";
    public static final String ITEM_BOOK_COLOR = "color";

    private static final String TAG = ChooseFragment.class.getSimpleName();

    private Books bks;
    private BooksAdapter gridAdapterCartii;
    private ArrayAdapter<String> gridAdpaterCapitole;
    private ArrayAdapter<String> gridAdpaterVerse;
    private TextView title;
    private ViewFlipper viewFlipper;
    private GridView gvBooks;
    private GridView gvChapters;
    private GridView gvVerse;

    /**
     * These values are used as ViewFlipper child indices, and onBack moves back by subtracting 1,
     * so their order must match the children in the layout.
     */
    public static final int VIEW_BOOKS = 0;
    public static final int VIEW_CHAPTERS = 1;
    public static final int VIEW_VERSES = 2;

    /**
     * selectedBook holds a book id. After a click, selectedChapter and selectedVerse hold
     * zero-based grid positions, and they are converted with +1 whenever a chapter or verse number
     * is passed on.
     */
    protected int selectedBook = 1;
    protected int selectedChapter = 1;
    protected int selectedVerse = 1;

    /**
     * While this is null, no selection level matches, so clicks always continue on to the chapter
     * and verse grids.
     */
    private FIRE_EVENT_ON fireEventOn;
    String[] items;
    /**
     * Rebuilt from the current book list every time books are loaded, so navigation follows that
     * list's order.
     */
    ArrayList<Integer> booksMap;

    /**
     * Only stores the mode, unlike setFireEventOn, which also switches the displayed page.
     */
    public void setOnSelectionChangeListener(FIRE_EVENT_ON fireEventOn) {
        this.fireEventOn = fireEventOn;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        LogService.log(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        try {

            // Loaded synchronously on the calling thread. If it throws, a warning dialog is shown
            // and bks, booksMap and gridAdapterCartii stay unset.
            bks = BibleService.getInstance(getActivity().getApplicationContext()).loadBibleBooks(getActivity(), BibleService.BOOKS_FILTER.DEFAULT, null);

            createBooksMapForNavigation(bks.getBooks());

            gridAdapterCartii = new BooksAdapter(getActivity(), bks.getBooks());
        } catch (NoContentException e) {
            DialogFactory.getInstance().displayWarning(getActivity(), getResources().getText(R.string.nonexistentContent1) + e.getMessage() + getResources().getText(R.string.nonexistentContent2));
        } catch (Exception e) {
            LogService.err("ChooseFragment", e.getMessage(), e);
            DialogFactory.getInstance().displayWarning(getActivity(), "Some content has been deleted. \n Please goto Android Settings \n ->Application \n ->Manage Application \n ->Select eBiblia \n ->Force Stop and Clear data \n ->Restart application");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved) {
        View view = inflater.inflate(R.layout.biblia_select_screen, null);

        title = (TextView) view.findViewById(R.id.textView_1);
        viewFlipper = (ViewFlipper) view.findViewById(R.id.viewFlipper_biblia);
        gvBooks = (GridView) view.findViewById(R.id.grid_books);
        gvChapters = (GridView) view.findViewById(R.id.grid_chapters);
        gvVerse = (GridView) view.findViewById(R.id.grid_verse);

        gvBooks.setAdapter(gridAdapterCartii);

        gvBooks.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                // id holds the book id
                selectedBook = (int) id;

                // Book ids of 40 and above clear Constants.OLD_TESTAMENT and lower ids set it; for
                // example, id 39 gives true and id 40 gives false.
                if (selectedBook >= 40) {
                    Constants.OLD_TESTAMENT = false;
                } else {
                    Constants.OLD_TESTAMENT = true;
                }
                loadAsyncBook();
            }
        });

        gvChapters.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                // position is the zero-based chapter index
                selectedChapter = position;
                // The position is stored zero-based; loadAsyncVersetNumber adds 1 before using it.
                loadAsyncVersetNumber();
            }
        });
        gvVerse.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                // Both stored positions are zero-based, so grid positions 2 and 4 open chapter 3,
                // verse 5.
                selectedVerse = position;
                ((EBibliaHomeActivity) getActivity()).updateFragment(BibleService.getInstance(getActivity().getApplicationContext()).getBook(selectedBook), selectedChapter + 1, selectedVerse + 1);
            }
        });
        return view;
    }

    /**
     * Loads the clicked book in the background and then either opens it directly or continues to
     * the chapter grid, depending on fireEventOn. A null result is ignored.
     */
    private void loadAsyncBook() {
        BibleService.getInstance(getActivity().getApplicationContext()).loadAsyncBook(getActivity(), selectedBook, new BibleServiceListener<Book>() {
            @Override
            public void done(Book result, String error) {
                if (result != null) {
                    if (fireEventOn == FIRE_EVENT_ON.BOOK_SELECTION) {
                        // open the selected book at its first chapter and verse
                        ((EBibliaHomeActivity) getActivity()).updateFragment(result, 1, 1);
                    } else {
                        loadAsyncChapters(result);
                    }
                }
            }
        });
    }

    /**
     * Only the length of the returned array is used. Its entries become labels 1 to n, so three
     * entries give "1", "2", "3". A null or empty result leaves the current page showing.
     */
    private void loadAsyncChapters(Book book) {
        BibleService.getInstance(getActivity().getApplicationContext()).loadAsyncChapters(getActivity(), book, new BibleServiceListener<Integer[]>() {

            @Override
            public void done(Integer[] result, String error) {
                if (result != null && result.length > 0) {
                    String[] items = new String[result.length];
                    for (int i = 0; i < result.length; i++) {
                        items[i] = "" + (i + 1);
                    }

                    gridAdpaterCapitole = new ArrayAdapter<String>(getActivity(), R.layout.biblia_grid_item, items);

                    gvChapters.setAdapter(gridAdpaterCapitole);
                    switchToView(VIEW_CHAPTERS);
                }
            }
        });

    }

    /**
     * Looks the book up by id through BibleService. If the lookup returns null, the click does
     * nothing.
     */
    private void loadAsyncVersetNumber() {
        Book bk = BibleService.getInstance(getActivity().getApplicationContext()).getBook(selectedBook);
        if (bk != null) {
            if (fireEventOn == FIRE_EVENT_ON.CHAPTER_SELECTION) {
                ((EBibliaHomeActivity) getActivity()).updateFragment(bk, selectedChapter + 1, 1);
            } else {
                // The chapter is passed one-based here, so grid position 0 asks for chapter 1.
                BibleService.getInstance(getActivity().getApplicationContext()).loadAsyncNumberOfVersets(getActivity(), bk, selectedChapter + 1, new BibleServiceListener<Integer>() {

                    @Override
                    public void done(Integer result, String error) {
                        // A count of 5 produces the labels "1" to "5". A null or zero count leaves
                        // the chapter page showing.
                        if (result != null && result > 0) {
                            String[] items = new String[result];
                            for (int i = 0; i < result; i++) {
                                items[i] = "" + (i + 1);
                            }

                            gridAdpaterVerse = new ArrayAdapter<String>(getActivity(), R.layout.biblia_grid_item, items);

                            gvVerse.setAdapter(gridAdpaterVerse);
                            switchToView(VIEW_VERSES);
                        }
                    }
                });
            }
        }
    }

    /**
     * A non-null argument replaces the list immediately. A null argument reloads the default list
     * asynchronously. In both cases the grid adapter is rebuilt only if the view already exists,
     * and the books page is shown.
     */
    public void loadBooks(Books books) {
        if (books != null) {
            bks = books;
            createBooksMapForNavigation(bks.getBooks());

            if (gvBooks != null) {

                gridAdapterCartii = new BooksAdapter(getActivity(), bks.getBooks());
                gvBooks.setAdapter(gridAdapterCartii);
                gridAdapterCartii.notifyDataSetChanged();
            }

            switchToView(VIEW_BOOKS);
        } else {
            BibleService.getInstance(getActivity().getApplicationContext()).loadAsyncBibleBooks(getActivity(), BibleService.BOOKS_FILTER.DEFAULT, null, new BibleServiceListener<Books>() {
                @Override
                public void done(Books result, String error) {
                    if (result != null) {
                        bks = result;
                        createBooksMapForNavigation(bks.getBooks());
                        if (gvBooks != null) {

                            gridAdapterCartii = new BooksAdapter(getActivity(), bks.getBooks());
                            gvBooks.setAdapter(gridAdapterCartii);
                            gridAdapterCartii.notifyDataSetChanged();
                        }
                        switchToView(VIEW_BOOKS);
                    }
                }
            });
        }
    }

    /**
     * Keeps list order. If an id appears twice, indexOf in the navigation methods finds only the
     * first occurrence.
     */
    private void createBooksMapForNavigation(List<Book> all_books) {
        booksMap = new ArrayList<Integer>();
        Iterator<Book> iter = all_books.iterator();
        while (iter.hasNext()) {
            Book book = iter.next();
            booksMap.add(book.getId());
        }
    }

    /**
     * Returns true on the books page, leaving the back press to the caller. On any other page it
     * steps back one page and returns false.
     */
    public boolean onBack() {
        int whichChild = viewFlipper.getDisplayedChild();
        boolean ret = false;
        if (whichChild == VIEW_BOOKS) {
            ret = true;
        } else {
            switchToView(whichChild - 1);
        }
        return ret;
    }

    /**
     * Needs onCreateView to have run, because title and viewFlipper are dereferenced. An index
     * outside the three constants leaves the title unchanged but is still passed to the flipper.
     */
    public void switchToView(int whichChild) {
        switch (whichChild) {
            case VIEW_BOOKS:
                title.setText(getText(R.string.choose_bible_book));
                break;
            case VIEW_CHAPTERS:
                title.setText(getText(R.string.choose_bible_chapter));
                break;
            case VIEW_VERSES:
                title.setText(getText(R.string.choose_bible_verse));
                break;
        }
        viewFlipper.setDisplayedChild(whichChild);
    }

    /**
     * Any exception, for example from a view that does not exist yet, is logged and swallowed.
     */
    public void showDefaultView() {
        try {
            switchToView(VIEW_BOOKS);
        } catch (Exception e) {
            LogService.err("ERROR", e.getMessage(), e);
        }
    }

    /**
     * VERSE_SELECTION stores the mode without changing the page.
     */
    public void setFireEventOn(FIRE_EVENT_ON fireEvent) {
        fireEventOn = fireEvent;
        if (fireEventOn == FIRE_EVENT_ON.BOOK_SELECTION) {
            switchToView(VIEW_BOOKS);
        } else if (fireEventOn == FIRE_EVENT_ON.CHAPTER_SELECTION) {
            switchToView(VIEW_CHAPTERS);
        }
    }

    public enum FIRE_EVENT_ON {
        BOOK_SELECTION, CHAPTER_SELECTION, VERSE_SELECTION
    }

    public enum NAVIGATION {
        PREV, NEXT
    }

    /**
     * Computes the neighbouring book off the UI thread, using the same rules as getBook.
     */
    public void getAsyncBook(Context ctx, final Book book, final NAVIGATION flag,
                             final BibleServiceListener<Book> listener) {

        LoaderAsyncTask<Book> loader = new LoaderAsyncTask<Book>(ctx, true) {
            @Override
            protected Book doInBackground(Void... params) {
                Book book_dest = book;
                // indexOf returns -1 for an id missing from booksMap. In that case NEXT resolves
                // to the first listed book and PREV returns the given book.
                int idx = booksMap.indexOf(book.getId());

                if (flag == NAVIGATION.NEXT) {
                    // return the next book relative to the flag
                    if (idx + 1 >= booksMap.size()) {
                        book_dest = book;
                    } else {
                        book_dest = Books.installed().getBookById(booksMap.get(idx + 1));
                    }
                } else {
                    // go PREV
                    if (idx - 1 < 0) {
                        book_dest = book;
                    } else {
                        book_dest = Books.installed().getBookById(booksMap.get(idx - 1));
                    }
                }
                return book_dest;
            }

            @Override
            protected void onPostExecute(Book result) {
                super.onPostExecute(result);
            }
        };
        loader.execute();
    }

    /**
     * Synchronous version that stays put at either end. With booksMap [1, 2, 3], book 3 with NEXT
     * returns book 3 and book 2 with PREV returns book 1.
     */
    public Book getBook(Book book, NAVIGATION flag) {
        Book book_dest = book;
        int idx = booksMap.indexOf(book.getId());

        if (flag == NAVIGATION.NEXT) {
            // return the next book relative to the flag
            if (idx + 1 < booksMap.size()) {
                book_dest = Books.installed().getBookById(booksMap.get(idx + 1));
            }
        } else {
            // go PREV
            if (idx - 1 >= 0) {
                book_dest = Books.installed().getBookById(booksMap.get(idx - 1));
            }
        }
        return book_dest;
    }

    /**
     * The chapter is one-based and is compared with the book's chapter count. With 50 chapters,
     * chapter 49 yields 50 and chapter 50 yields 50. A null count produces no callback from the
     * load.
     */
    public void getAsyncNextChapter(final Book book, final int chapther, final BibleServiceListener<Integer> listener) {

        Book bk = Books.installed().getBookById(book.getId());
        if (bk == null) {
            listener.done(chapther, null);
        }

        BibleService.getInstance(getActivity().getApplicationContext()).loadAsyncChapters(getActivity(), book, new BibleServiceListener<Integer[]>() {
            @Override
            public void done(Integer[] result, String error) {
                if (result != null) {
                    if (chapther == result.length) {
                        listener.done(chapther, null);
                    } else {
                        listener.done(chapther + 1, null);
                    }
                }
            }
        });
    }

    /**
     * Reports the chapter count as the last chapter. If starting the load throws, 1 is reported
     * immediately instead.
     */
    public void getAsyncLastChapter(final Book book, final BibleServiceListener<Integer> listener) {
        try {
            BibleService.getInstance(getActivity().getApplicationContext()).loadAsyncChapters(getActivity(), Books.installed().getBookById(book.getId()), new BibleServiceListener<Integer[]>() {
                @Override
                public void done(Integer[] result, String error) {
                    if (result != null) {
                        listener.done(result.length, null);
                    }
                }
            });
        } catch (Exception e) {
            listener.done(1, null);
        }
    }


    /**
     * Works like getAsyncNextChapter but on the verse count of the given one-based chapter: with
     * 12 verses, verse 11 yields 12 and verse 12 yields 12.
     */
    public void getAsyncNextVerse(final Book book, final int chapther, final int verse, final BibleServiceListener<Integer> listener) {
        BibleService.getInstance(getActivity().getApplicationContext()).loadAsyncNumberOfVersets(getActivity(), Books.installed().getBookById(book.getId()), chapther, new BibleServiceListener<Integer>() {

            @Override
            public void done(Integer result, String error) {
                if (result != null) {
                    if (verse == result) {
                        listener.done(verse, null);
                    } else {
                        listener.done(verse + 1, null);
                    }
                }
            }
        });
    }

    public void getAsyncLastVerse(final Book book, final int chapther, final BibleServiceListener<Integer> listener) {
        BibleService.getInstance(getActivity().getApplicationContext()).loadAsyncNumberOfVersets(getActivity(), Books.installed().getBookById(book.getId()), chapther, new BibleServiceListener<Integer>() {

            @Override
            public void done(Integer result, String error) {
                // The count is forwarded unchecked, so a null result reaches the listener as null.
                listener.done(result, null);
            }
        });
    }
}
