/*
 * Edits one note per Bible verse. The selected book, chapter and verse drive the label button and
 * the editor, whose text updateNote loads through BibleService. updateSelection sets the position
 * from outside, while next and prev step it through the activity's chooser with chained async
 * lookups that each end in updateNote. saveNote stores the stripped editor text locally,
 * authorizes with the notes API when an account email is stored, and after two delays reads remote
 * state and pushes the saved note. onCreateView must run before updateSelection, because the label
 * button is created there.
 */
package net.jalrenex.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import net.jalrenex.Constants;
import net.jalrenex.R;
import net.jalrenex.activity.EBibliaHomeActivity;
import net.jalrenex.books.Book;
import net.jalrenex.books.Books;
import net.jalrenex.content.BibleService;
import net.jalrenex.content.BibleServiceListener;
import net.jalrenex.content.UpdateService;
import net.jalrenex.db.ContentDao;
import net.jalrenex.db.entity.ContentEntity;
import net.jalrenex.db.entity.NoteEntity;
import net.jalrenex.exceptionhandler.NoContentException;
import net.jalrenex.fragment.ChooseFragment.FIRE_EVENT_ON;
import net.jalrenex.fragment.ChooseFragment.NAVIGATION;
import net.jalrenex.ui.DialogFactory;
import net.jalrenex.util.CommonUtils;
import net.jalrenex.util.LogService;
import net.jalrenex.webservice.ApiSyncHelper;
import net.jalrenex.webservice.UserNotesApiUtil;

/**
 * A selection must exist before saving, sharing or stepping, since those paths read selectedBook's
 * number and short title.
 */
public class NotesFragment extends Fragment {

	private static final String TAG = NotesFragment.class.getSimpleName();
	/**
	 * A null selectedBook means no selection; hasSelection and clearSelection test and reset only
	 * this field.
	 */
	private Book selectedBook;
	private int selectedChapter, selectedVerse;
	private String selectedTranslation;
	private EditText droidWriter;
	private Button btnVerse;
	private View addBtn, saveBTN, prevBTN, nextBTN, cancelBTN;
	/**
	 * Holds the note updateNote loaded for the shown verse, or null when none exists. saveNote
	 * edits it in place or creates a new one.
	 */
	private NoteEntity noteEntity;
	private NoteListener noteListener;
	private SharedPreferences settings;
	/**
	 * email is read only in saveNote; password and displayName are read when the view is created
	 * and read again in saveNote.
	 */
	private String email, displayName, password;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved) {

		View view = inflater.inflate(R.layout.notes_screen, null);

		view.findViewById(R.id.btn_note).setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				// The keyboard is hidden before the menu view replaces this screen.
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

				((EBibliaHomeActivity) getActivity()).switchToView(EBibliaHomeActivity.VIEW_MENU, false, false, null,false);
			}
		});

		// navigate to next verse
		nextBTN = view.findViewById(R.id.btn_next);
		nextBTN.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				next();
			}
		});

		// navigate to previous verse
		prevBTN = view.findViewById(R.id.btn_prev);
		prevBTN.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				prev();
			}
		});

		cancelBTN = view.findViewById(R.id.btn_cancel);
		cancelBTN.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// Only the editor is cleared; nothing is saved, and noteEntity keeps its loaded
				// value.
				droidWriter.setText("");
			}
		});

		droidWriter = (EditText) view.findViewById(R.id.droid_editor);
		btnVerse = (Button) view.findViewById(R.id.btn_verse);
		// Opens the book chooser for verse selection over the NOTES book list; getBooks yields
		// null if that list could not be loaded.
		btnVerse.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				((EBibliaHomeActivity)getActivity()).chooseBook(true,FIRE_EVENT_ON.VERSE_SELECTION, getBooks());
			}
		});

		addBtn = view.findViewById(R.id.btn_add_edit);
		addBtn.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				// Hides the keyboard of the focused view before saveNote switches the activity to
				// the Bible view.
				if (imm.isActive()) {
					imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
				}

				saveNote();
			}
		});

		saveBTN = view.findViewById(R.id.btn_save);
		saveBTN.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// Save first offers the editor text to a mail chooser, then stores it. The shared
				// text uses the current selection, so a book must be selected.
				share("", droidWriter.getText().toString(), "mail");
				saveNote();
			}
		});
		// The same preferences name is read in setText().
		settings = getActivity().getSharedPreferences("EBIBLIA_SETTTINGS", Context.MODE_PRIVATE);
		// These account values are read again in saveNote, so a login made after this point still
		// counts.
		password = settings.getString("USER_NOTES_PASSWORD", "");
		displayName = settings.getString("USER_NOTES_DISPLAY_NAME", "");

		return view;
	}

	private void share(String subject, String note, String type) {
		// fire mail client

		final Intent i = new Intent(Intent.ACTION_SEND);

		// The message/rfc822 type narrows the chooser to apps that handle mail. The subject comes
		// from a resource, not from the subject argument.
		i.setType("message/rfc822");

		i.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.note_email_subject));
		String shareableText = addHeaderToShareableText(note);
		shareableText = addFooterToShareableText(shareableText);

		i.putExtra(Intent.EXTRA_TEXT, shareableText);

		startActivity(Intent.createChooser(i, "Trimite prin"));

	}

	private String addHeaderToShareableText(String text) {
		// For short title "In", chapter 3 and verse 16 this gives "In 3:16", a newline, the header
		// string, a newline, then the note.
		return new StringBuilder().append(selectedBook.getShortTitle()).append(" ").append(selectedChapter).append(":").append(selectedVerse)
				.append("\n").append(getString(R.string.note_email_header)).append("\n").append(text).toString();
	}

	private String addFooterToShareableText(String text) {
		// The footer string follows the text after one blank line.
		return new StringBuilder().append(text).append("\n\n").append(getString(R.string.bookmarkMailSubjectFooter)).toString();
	}

	/**
	 * Returns null when NoContentException is thrown, after showing the warning dialog.
	 */
	protected Books getBooks() {
		Books books = null;
		try {
			books = BibleService.getInstance(getActivity().getApplicationContext()).loadBibleBooks(getActivity(), BibleService.BOOKS_FILTER.NOTES,null);
		} catch (NoContentException e) {
			LogService.err("NO CONTENT", e.getMessage(), e);
			DialogFactory.getInstance().displayWarning(getActivity(),
					getResources().getText(R.string.nonexistentContent1) + e.getMessage() + getResources().getText(R.string.nonexistentContent2));

		}
		return books;
	}

	protected void next() {
		((EBibliaHomeActivity)getActivity()).getChooser().getAsyncNextVerse(selectedBook, selectedChapter, selectedVerse,
				new BibleServiceListener<Integer>() {
					public void done(Integer nextVerse, String error) {
						// The same verse back means the chapter's last verse: the editor moves to
						// verse 1 of the next chapter, or of the next book after the last chapter.
						final boolean lastVerse = nextVerse == selectedVerse;
						selectedVerse = lastVerse ? 1 : nextVerse;
						((EBibliaHomeActivity)getActivity()).getChooser().getAsyncNextChapter(selectedBook, selectedChapter,
								new BibleServiceListener<Integer>() {
									public void done(Integer nextChapter, String error) {
										// The label and note are refreshed only when the chapter
										// lookup answers.
										if (nextChapter != null) {
											// The chooser gives back the same chapter when no
											// later chapter exists, so after a book's last verse
											// the editor moves to the next book, chapter 1.
											if (lastVerse && nextChapter == selectedChapter) {
												selectedBook = ((EBibliaHomeActivity)getActivity()).getChooser().getBook(selectedBook,NAVIGATION.NEXT);
												selectedChapter = 1;
											} else if (lastVerse) {
												// Example: last verse of chapter 5 with next chapter
												// 6 gives chapter 6, verse 1. When it is not the
												// last verse, only the verse changes.
												selectedChapter = nextChapter;
											}
											btnVerse.setText(new StringBuilder().append(selectedBook.getShortTitle()).append(" ")
													.append(selectedChapter).append(".").append(selectedVerse));
											updateNote();
										}

									};
								});
					};
				});
	}

	protected void prev() {
		if (selectedBook != null) {
			// Within a chapter the verse steps back locally; at verse 1 the editor moves to the last
			// verse of the previous chapter, or of the previous book's last chapter.
			if (selectedVerse > 1) {
				selectedVerse--;

				if (selectedBook != null) {
					btnVerse.setText(new StringBuilder().append(selectedBook.getShortTitle()).append(" ").append(selectedChapter).append(".")
							.append(selectedVerse));
					updateNote();
				}
			} else {
				// Example: chapter 3, verse 1 gives prevChapter 2. Chapter 1, verse 1 gives 0, so
				// the book steps back first.
				final int prevChapter = selectedChapter - 1;
				if (prevChapter < 1) {
					selectedBook = ((EBibliaHomeActivity)getActivity()).getChooser().getBook(selectedBook,NAVIGATION.PREV);
				}
				((EBibliaHomeActivity)getActivity()).getChooser().getAsyncLastChapter(selectedBook, new BibleServiceListener<Integer>() {
					public void done(Integer lastChapter, String error) {

						if (lastChapter != null) {
							selectedChapter = prevChapter < 1 ? lastChapter : prevChapter;
							((EBibliaHomeActivity)getActivity()).getChooser().getAsyncLastVerse(selectedBook, selectedChapter,
									new BibleServiceListener<Integer>() {
										public void done(Integer lastVerse, String error) {
											if (lastVerse != null) {
												// The verse becomes the last verse of the new
												// chapter, so stepping back from verse 1 lands on
												// that chapter's final verse.
												selectedVerse = lastVerse;
												btnVerse.setText(new StringBuilder().append(selectedBook.getShortTitle()).append(" ")
														.append(selectedChapter).append(".").append(selectedVerse));
												updateNote();
											}
										};
									});
						}

					};
				});
			}
		}
	}

	protected void saveNote() {
		// An existing note keeps its own id and ts and only gets the new text. A new one takes the
		// current time in milliseconds, as a string, for its ts.
		if (noteEntity != null) {
			String s = CommonUtils.stripNote(droidWriter.getText().toString());
			noteEntity.setNote(s);

		} else {
			String s = CommonUtils.stripNote(droidWriter.getText().toString());
			Date date = new Date();
			noteEntity = new NoteEntity(s, "" + date.getTime(), selectedBook.getNumber(), selectedChapter, 0);
		}
		// The modified flag is set to 1 on every save, new or existing.
		noteEntity.setModified(1);
		// save to local database instantly
		BibleService.getInstance(getActivity().getApplicationContext()).saveNote(noteEntity, selectedBook.getNumber(), selectedChapter,
				selectedVerse);

		// The id is built after the local save, as book, chapter and verse joined by underscores,
		// e.g. book 43, chapter 3, verse 16 gives "43_3_16". This id goes with the remote copy.
		noteEntity.setId(new StringBuilder().append(selectedBook.getNumber()).append("_").append(selectedChapter).append("_").append(selectedVerse).toString());
		

		// save into remote database ( only when user is authorized ); the account is read now, as
		// the user may have logged in after this view was created
		email = settings.getString("USER_NOTES_EMAIL", "");
		password = settings.getString("USER_NOTES_PASSWORD", "");
		displayName = settings.getString("USER_NOTES_DISPLAY_NAME", "");
		// Authorization runs only with a stored email. The delayed sync below still runs and
		// depends only on the stored session id.
		if (email.length() > 0) {
			UserNotesApiUtil.authorize(getActivity(), "RequestAuthorization", "YOUR_PRODUCT_ID-" + UserNotesApiUtil.getUniqueDeviceId(),
					email, password, displayName, Constants.AVOID_SESSION_EXPIRED_ERROR);
		}

		// The delayed code sends this entity, because updateNote below may replace noteEntity
		// before the delays end.
		final NoteEntity savedNote = noteEntity;
		Handler h = new Handler();
		// After 1000 ms the session id and timestamp are read from ContentDao. An empty session id
		// means nothing is sent. The read asks from the timestamp plus one, e.g. "41" gives "42".
		h.postDelayed(new Runnable() {
			@Override
			public void run() {

				ContentDao contentDao = new ContentDao(getActivity());
				String sessionId = contentDao.getSessionId();
				String ts = contentDao.getTimestamp();

				if(sessionId.length() > 0 ){
					LogService.log(TAG, "SAVE NOTE");
					UserNotesApiUtil.read(getActivity(), "Read", email, sessionId, "" + (Long.parseLong(ts) + 1));
					Handler h = new Handler();
					// A further 3000 ms lets the read finish before its stored result is checked.
					h.postDelayed(new Runnable() {

						@Override
						public void run() {
							ContentDao contentDao = new ContentDao(getActivity());
							LogService.log(TAG, "getRead : " + contentDao.getLastCalledMethod().getRead());
							LogService.log(TAG, "getStore: " + contentDao.getLastCalledMethod().getStore());
							LogService.log(TAG, "storedAlready constant : " + Constants.STORED_SUCCESSFULLY);
							LogService.log(TAG, "last action was merge : " + Constants.LAST_ACTION_WAS_MERGE);
							// The note saved four seconds ago, whatever verse the editor shows now.
							NoteEntity saveableNoteEntity = new NoteEntity(savedNote.getId(),savedNote.getNoteValue(),savedNote.getTs(),"-1");
							// Either check sends the note, once.
							if (contentDao.getLastCalledMethod().getStore()==1) {
								saveLocalNoteToRemoteServer(saveableNoteEntity);
							} else if (!Constants.LAST_ACTION_WAS_MERGE) {
								saveLocalNoteToRemoteServer(saveableNoteEntity);
							}
						}
					}, 3000);
				}
			}
		}, 1000);
		// The listener is told at once, before any remote sync happens.
		if (noteListener != null) {
			noteListener.onNoteUpdated(noteEntity);
		}
		// Reloads the stored note for the same verse, then shows the Bible view at the selected
		// book.
		updateNote();
		((EBibliaHomeActivity)getActivity()).switchToView(EBibliaHomeActivity.VIEW_BIBLIA, false, false, selectedBook,false);
	}

	/**
	 * Takes a context instead of using the field because it is called from async callbacks. It
	 * reads font size from the same preferences name.
	 */
	protected void setText(String htmlText, Context context) {
		SharedPreferences settings = context.getSharedPreferences("EBIBLIA_SETTTINGS", Context.MODE_PRIVATE);
		int fontSize = settings.getInt("FONT_SIZE", SettingsFragment.FONT_DEFAULT_VALUE);
		// The stored size is scaled by 1.2 and applied in sp, e.g. the default 12 gives 14.4 and 10
		// gives 12.0.
		droidWriter.setTextSize((float) (fontSize * 1.2));
		droidWriter.setText(htmlText);
	}

	/**
	 * A missing translation only triggers the warning; the new position is still applied.
	 * selectedBook must be non-null and the view must exist.
	 */
	public void updateSelection(Book selectedBook, int selectedChapter, int selectedVerse) {

		try {
			selectedTranslation = BibleService.getInstance(getActivity().getApplicationContext()).getBibleMetaData().name;
		} catch (NoContentException e) {
			LogService.err("NO CONTENT", e.getMessage(), e);
			DialogFactory.getInstance().displayWarning(getActivity(),
					getResources().getText(R.string.nonexistentContent1) + e.getMessage() + getResources().getText(R.string.nonexistentContent2));

		}

		this.selectedBook = selectedBook;
		this.selectedChapter = selectedChapter;
		this.selectedVerse = selectedVerse;

		btnVerse.setText(new StringBuilder().append(selectedBook.getShortTitle()).append(" ").append(this.selectedChapter).append(".")
				.append(this.selectedVerse));

		updateNote();

	}

	/**
	 * Wraps the single note in a list for the helper's batch save.
	 */
	private void saveLocalNoteToRemoteServer(NoteEntity noteEntity) {
		ApiSyncHelper helper = new ApiSyncHelper(getActivity());
		List<NoteEntity> ne = new ArrayList<NoteEntity>();
		ne.add(noteEntity);
		helper.saveLocalNotesIntoRemoteDatabase(ne);
	}

	/**
	 * The async result always replaces noteEntity, even with null, so the next save creates a new
	 * entity. The editor text is overwritten, and unsaved edits are lost.
	 */
	private void updateNote() {
		BibleService.getInstance(getActivity().getApplicationContext()).getAsyncNote(getActivity(), selectedBook.getNumber(), selectedChapter,
				selectedVerse, new BibleServiceListener<NoteEntity>() {

					public void done(NoteEntity t, String error) {
						noteEntity = t;

						if (noteEntity != null) {
							setText(noteEntity.getNoteValue(), getActivity());
						} else {
							setText("", getActivity());
						}
					}
				});
	}

	public boolean hasSelection() {
		return selectedBook != null;
	}

	public static interface NoteListener {
		public void onNoteUpdated(NoteEntity note);
	}

	public void addNoteListener(NoteListener noteListener) {
		this.noteListener = noteListener;
	}

	public void clearSelection() {
		// Chapter and verse are kept, so hasSelection turns false while the old position stays in
		// the fields.
		selectedBook = null;
	}

	public void onCustomBackPressed() {

		// With a book, a non-zero chapter and a non-zero verse, the selection is applied again.
		// This reloads the label and the stored note and drops unsaved editor text.
		if (selectedBook != null) {

			if (selectedChapter != 0) {
				if (selectedVerse != 0) {
					updateSelection(selectedBook, selectedChapter, selectedVerse);
				}

			}
		}

	}
	
    /**
     * On either outcome the listener shows a toast and hides the shared progress dialog; the
     * completed map is not read.
     */
    UpdateService.UpdateServiceListener updateServiceListener = new UpdateService.UpdateServiceListener() {

		@Override
		public void onError(String msg) {
			Toast.makeText(getActivity(), "onError - msg : " + msg, Toast.LENGTH_SHORT).show();
			DialogFactory.getInstance().hideProgress();
		}
		
		@Override
		public void onComplete(HashMap<Integer, ArrayList<ContentEntity>> map) {
			Toast.makeText(getActivity(),"onComplete", Toast.LENGTH_SHORT).show();
			DialogFactory.getInstance().hideProgress();
		}
    };
}
