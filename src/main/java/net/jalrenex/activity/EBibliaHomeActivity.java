/*
 * Hosts every screen of the app as a child of one ViewFlipper, indexed by the VIEW_* constants.
 * Most children are backed by a fragment that is found or created on first use.
 * AsyncInitialization finds the flipper and adds the menu and chooser fragments; until it
 * finishes, viewFlipper is null and configuration changes are held back. switchToView shows a
 * child and may first send the user to the chooser (VIEW_SELECTION) through chooseBook.
 * updateFragment hands the chosen book, chapter and verse back to the view stored in
 * activeViewBeforeSelection, and onBackPressed uses that field and prevActiveViewBeforeSelection
 * to pick where to return. Fragment getters return true when they just committed a new fragment,
 * and callers then delay their follow-up work by 200 or 500 ms instead of posting it at once.
 */
package net.jalrenex.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.bugsense.trace.BugSenseHandler;
import com.sriramramani.droid.inspector.server.ViewServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import net.jalrenex.Constants;
import net.jalrenex.R;
import net.jalrenex.books.Book;
import net.jalrenex.books.Books;
import net.jalrenex.broadcast.CustomBroadcastReceiver;
import net.jalrenex.content.BibleService;
import net.jalrenex.content.BibleService.BOOKS_FILTER;
import net.jalrenex.content.BookNameUtil;
import net.jalrenex.content.UpdateService;
import net.jalrenex.content.UpdateService.UpdateServiceListener;
import net.jalrenex.db.ContentDao;
import net.jalrenex.db.entity.ContentEntity;
import net.jalrenex.db.entity.NoteEntity;
import net.jalrenex.exceptionhandler.NoContentException;
import net.jalrenex.fragment.AuthenticateFragment;
import net.jalrenex.fragment.BibliaFragment;
import net.jalrenex.fragment.BookmarksFragment;
import net.jalrenex.fragment.BookmarksFragment.BookmarkListener;
import net.jalrenex.fragment.ChooseFragment;
import net.jalrenex.fragment.ChooseFragment.FIRE_EVENT_ON;
import net.jalrenex.fragment.CommentsFragment;
import net.jalrenex.fragment.DevotionalFragment;
import net.jalrenex.fragment.DictionarFragment;
import net.jalrenex.fragment.MenuFragment;
import net.jalrenex.fragment.NotesFragment;
import net.jalrenex.fragment.NotesFragment.NoteListener;
import net.jalrenex.fragment.OutlinesFragment;
import net.jalrenex.fragment.SearchFragment;
import net.jalrenex.fragment.SettingsFragment;
import net.jalrenex.fragment.StudyFragment;
import net.jalrenex.fragment.UserNotesControlFragment;
import net.jalrenex.ui.DialogFactory;
import net.jalrenex.util.FileUtil;
import net.jalrenex.util.LogService;
import net.jalrenex.util.NameMapping;
import net.jalrenex.webservice.UserNotesApiUtil;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * The VIEW_* values are passed straight to ViewFlipper.setDisplayedChild, so each value must equal
 * the index of its child in the home_screen layout.
 */
public class EBibliaHomeActivity extends FragmentActivity {

	public static final String TAG = EBibliaHomeActivity.class.getSimpleName();

	/**
	 * Dialog ids passed to showDialog by switchToView; onCreateDialog builds each dialog once, and
	 * onPrepareDialog refills its list every time it is shown.
	 */
	public static class DIALOG {
		public static final int DIALOG_TRANSLATIONS = 101;
		public static final int DIALOG_DICTIONARIES = 102;
		public static final int DIALOG_COMMENT_BOOKS = 103;
		public static final int DIALOG_OUTLINE_BOOKS = 104;
		public static final int DIALOG_STUDY_BOOKS = 105;
	}

	/**
	 * Translation last picked in the translations dialog; prepareBibliaScreen passes it to
	 * loadBibleBooks, and it is null until a pick is made.
	 */
	protected ContentEntity selectedBibleBook;
	/**
	 * Set by the comment-books dialog and passed to loadBibleBooks with the COMMENTS filter when
	 * the comments view has no selection.
	 */
	protected ContentEntity selectedCommentBook;
	/**
	 * Set by the outline-books dialog and passed to loadBibleBooks with the OUTLINES filter.
	 */
	protected ContentEntity selectedOutlineBook;
	/**
	 * View that receives the chooser's result in updateFragment and that onBackPressed returns to;
	 * each prepare method sets it only when opening the chooser succeeded.
	 */
	private volatile int activeViewBeforeSelection;
	/**
	 * One step further back than activeViewBeforeSelection; goToSearch and goToView store the
	 * current target here before they jump, and onBackPressed falls back to it when the target is
	 * the view being left.
	 */
	private int prevActiveViewBeforeSelection;
	private BibliaFragment bibliaFragment;
	private DictionarFragment dictionarFragment;
	private CommentsFragment commentsFragment;
	private OutlinesFragment outlinesFragment;
	private StudyFragment studyFragment;
	private MenuFragment menuFragment;
	private BookmarksFragment bookmarksFragment;
	private DevotionalFragment devotionalFragment;
	private UserNotesControlFragment userNotesControlFragment;
	private AuthenticateFragment authenticateFragment;
	private SettingsFragment settingsFragment;
	private SearchFragment searchFragment;
	private ChooseFragment chooseFragment;
	private NotesFragment notesFragment;
	private ViewFlipper viewFlipper;
	private NameMapping nameMappingUtil;
	private SharedPreferences settings;
	private Configuration config;
	/**
	 * Child indexes in the flipper; VIEW_AUTHENTICATE_FOR_USER_NOTES (12) is declared before
	 * VIEW_SETTINGS (11), but only the values matter.
	 */
	public static final int VIEW_MENU = 0;
	public static final int VIEW_DEVOTIONAL = 1;
	public static final int VIEW_BIBLIA = 2;
	public static final int VIEW_SEARCH = 3;
	public static final int VIEW_DICTIONAR = 4;
	public static final int VIEW_COMMNETS = 5;
	public static final int VIEW_OUTLINES = 6;
	public static final int VIEW_STUDY = 7;
	public static final int VIEW_BOOKMARK = 8;
	public static final int VIEW_NOTE = 9;
	public static final int VIEW_SELECTION = 10;
	public static final int VIEW_AUTHENTICATE_FOR_USER_NOTES = 12;

	public static final int VIEW_SETTINGS = 11;
	public static final int VIEW_USER_NOTES_CONTROL = 13;

	/**
	 * Built when the activity object is created on the main thread, so the runnables posted to it
	 * run on the UI thread, in the order they were posted when their delays are equal.
	 */
	Handler mHandler = new Handler();
	/**
	 * Raised when the user backs out of the chooser while the Bible view was waiting for a
	 * selection.
	 */
	private boolean returnedToMenu = false;
	/**
	 * Raised after a bookmark reload or a bookmark jump in goToView, so the Bible view knows the
	 * next load comes from a bookmark.
	 */
	private boolean loadBibleViewFromBookmark = false;
	/**
	 * Together with config, holds a configuration change that arrived before initialization set
	 * viewFlipper; onPostExecute replays it.
	 */
	private boolean onConfigRequest = false;
	private ProgressBar progressBar;

	/**
	 * Listens for connectivity changes; onCreate replaces this instance before registering it.
	 */
	private CustomBroadcastReceiver receiver = new CustomBroadcastReceiver();

	/**
	 * Content entries the daily update check marked for download; onCreate resets it to null, and
	 * the update callback fills it before opening settings.
	 */
	public static ArrayList<ContentEntity> DownloadList;

	/**
	 * Dictionary entries found by checkDictionaryExistance; recreateProperDictionaryInstance reads
	 * their path and name when the matching exists flag in Constants is true.
	 */
	private ContentEntity dic_DGE;
	private ContentEntity dic_DGR;
	private ContentEntity dic_DER;
	private ContentEntity dic_DEE;
	public static String sPref;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_screen);

		ViewServer.get(this).addWindow(this);

		BugSenseHandler.initAndStartSession(this, "BUGSENSE_API_KEY");

		// The bar stays visible until AsyncInitialization.onPostExecute hides it.
		progressBar = (ProgressBar) findViewById(R.id.async_progress_bar);
		progressBar.setVisibility(View.VISIBLE);
		// Initialization runs asynchronously, so viewFlipper, menuFragment and nameMappingUtil may
		// still be unset when the rest of onCreate and the first lifecycle calls run.
		new AsyncInitialization(this).execute();

		setKeepScreenOn(this, true);
		// Only updates Constants.SCREEN_ORIENTATION_LAND from the current display size.
		setContentBasedOnLayout();

		// Registers for connectivity broadcasts; onDestroy unregisters the same receiver.
		IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		receiver = new CustomBroadcastReceiver();
		registerReceiver(receiver, filter);

		// Settings must be loaded before shouldCheckContent, which reads the last check time from
		// them.
		settings = getSharedPreferences("EBIBLIA_SETTTINGS", Context.MODE_PRIVATE);

		ContentDao dao = new ContentDao(this);
		dao.setLastCalledMethodToNothing();

		// The list is static and outlives the activity, so it is cleared here; without this a new
		// activity could reuse entries from an earlier run.
		DownloadList = null;

		// The update request goes out at most once per day; see shouldCheckContent for the time
		// test.
		if (shouldCheckContent()) {
			checkForNewMaterialVersion();
		}
	}

	/**
	 * Called from every onResume. When an email is stored in settings, it sends an authorization
	 * request with the stored email, password and display name and a key that ends in the device
	 * id. With no stored email it does nothing.
	 */
	private void startUpSync() {

		LogService.log(TAG, "startupsync");

		String email = settings.getString("USER_NOTES_EMAIL", "");
		String password = settings.getString("USER_NOTES_PASSWORD", "");
		String displayName = settings.getString("USER_NOTES_DISPLAY_NAME", "");

		// An empty stored email means no user-notes account is set up, so no request is sent.
		if (!email.equalsIgnoreCase("")) {
			UserNotesApiUtil.authorize(this, "RequestAuthorization", "ACCESS_KEY_PLACEHOLDER-"
					+ UserNotesApiUtil.getUniqueDeviceId(), email, password, displayName, -1);
		}

	}

	/**
	 * Returns true when at least a full day has passed since the stored last_check_time. The
	 * default of 1 makes a first run always return true. Example: a last check at T and now T +
	 * 3,600,000 ms gives a diff of one hour, below 86,400,000, so it returns false. A clock set
	 * back before the stored time gives a negative diff, which also returns false.
	 */
	private boolean shouldCheckContent() {
		long timeNow = System.currentTimeMillis();
		long diff = timeNow - settings.getLong("last_check_time", 1);

		// check at most once a day
		if (diff >= 86400000L) {
			return true;
		}
		else {
			return false;
		}
	}

	private void checkForNewMaterialVersion() {
		// The time is stored before the request is made, so a request that fails still uses up
		// that day's check.
		settings.edit().putLong("last_check_time", System.currentTimeMillis()).commit();

		// Both callbacks come from UpdateService; onError only shows the message as a toast.
		UpdateService updateService = new UpdateService(this, new UpdateServiceListener() {

			@Override
			public void onError(String result) {
				LogService.toast(EBibliaHomeActivity.this, result);
			}

			@Override
			public void onComplete(HashMap<Integer, ArrayList<ContentEntity>> itemsToDownload) {

				// Flattens every group of the map into one list of the entries marked
				// willDownload, whatever their key.
				ArrayList<ContentEntity> ceList = new ArrayList<ContentEntity>();
				for (Map.Entry<Integer, ArrayList<ContentEntity>> entry : itemsToDownload.entrySet()) {
					for (ContentEntity ceUpdate : entry.getValue()) {
						if (ceUpdate.willDownload) {
							ceList.add(ceUpdate);
							// reset in order to prevent multiple automatic
							// updates
							ceUpdate.willDownload = false;
						}
						// Logs every entry returned, not only the ones added to the list.
						LogService.log(TAG, "Updating: " + ceUpdate.name);
					}
				}

				// With nothing to download the user stays where they are; otherwise the list is
				// published in DownloadList and the settings view is opened to handle it.
				if (ceList.size() > 0) {
					LogService.toast(EBibliaHomeActivity.this, "Actualizare.. " + ceList.get(0).name);
					DownloadList = ceList;
					switchToSettingsView();
				}
			}
		});

		updateService.loadAllUpdatesFromServer();
	}

	/**
	 * Creates and adds the settings fragment only the first time, then shows the settings child;
	 * loading updates is left to the caller.
	 */
	void switchToSettingsView() {
		if (settingsFragment == null) {
			settingsFragment = new SettingsFragment();
			getSupportFragmentManager().beginTransaction().add(R.id.fragment_settings, settingsFragment).commit();
		}
		viewFlipper.setDisplayedChild(VIEW_SETTINGS);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ViewServer.get(this).removeWindow(this);
		// Releases the shared Bible service and ends the crash-report session before the process
		// is shut down below; the exit menu item performs the same teardown.
		BibleService.destroy();
		BugSenseHandler.closeSession(this);
		finish();
		android.os.Process.killProcess(android.os.Process.myPid());
		System.exit(1);
		Constants.APP_KILLED = true;
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Read elsewhere through Constants; onResume clears it again.
		Constants.APP_SENT_TO_BACKGROUND = true;
	}

	/**
	 * Stores the raw display width and height in Constants; it runs during initialization and on
	 * each configuration change, so the values follow rotation.
	 */
	private void calculateScreenDimensions() {
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		Constants.SCREEN_WIDTH = d.getWidth();
		Constants.SCREEN_HEIGHT = d.getHeight();
	}

	/**
	 * Adds or clears FLAG_KEEP_SCREEN_ON on the window of the given activity, not necessarily on
	 * this one.
	 */
	public void setKeepScreenOn(Activity act, boolean isOn) {
		if (isOn) {
			act.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		else {
			act.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		ViewServer.get(this).setFocusedWindow(this);
		// Both process-wide flags are cleared here because onPause and onDestroy set them.
		Constants.APP_SENT_TO_BACKGROUND = false;
		Constants.APP_KILLED = false;
		// onStop clears the keep-screen-on flag, so it is set again on the way back.
		setKeepScreenOn(this, true);
		// Re-authorizes the user-notes account on every resume, not only at start.
		startUpSync();

		// Shows a warning when the storage check on the app's private files directory fails; the
		// screen still opens.
		if (!FileUtil.checkStorage(getFilesDir())) {
			DialogFactory.getInstance()
							.displayWarning(this, getResources().getString(R.string.lowDiskSpace));
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		setKeepScreenOn(this, false);
	}

	/**
	 * Rebuilds the currently displayed view after a configuration change. If
	 * the initialization has not finished yet, the request is kept until it
	 * does.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		LogService.log(TAG, "============onConfigurationChanged===========");

		// A null flipper means AsyncInitialization has not finished; the newest change overwrites
		// any earlier one held in config.
		if (viewFlipper == null) {
			onConfigRequest = true;
			config = newConfig;
		}
		else {
			try {
				// CHECK FOR ORIENTATION CHANGE UPDATE CONSTANTS
				calculateScreenDimensions();
				if (viewFlipper != null) {
					// The current child is read first so the same screen can be restored after the
					// orientation flag is recomputed.
					int whichChild = viewFlipper.getDisplayedChild();
					setContentBasedOnLayout();
					// Menu and Bible keep their fragments, and the Bible fragment is told about
					// the rotation. Study, settings, devotional, search and dictionary get new
					// fragment instances. Each of these except settings has its old instance run
					// its own back handling first. All other children are left as they are.
					switch (whichChild) {
					case VIEW_MENU:
						viewFlipper.setDisplayedChild(whichChild);
						break;
					case VIEW_BIBLIA:
						if (bibliaFragment != null) {
							bibliaFragment.onOrientationChange();
						}
						viewFlipper.setDisplayedChild(whichChild);
						break;
					case VIEW_STUDY:
						studyFragment.onCustomBackPressed();
						studyFragment = new StudyFragment();
						// commitAllowingStateLoss lets the replacement go through even if the
						// activity has already saved its state.
						getSupportFragmentManager().beginTransaction().replace(R.id.fragment_study, studyFragment)
										.commitAllowingStateLoss();
						break;
					case VIEW_SETTINGS:
						settingsFragment = new SettingsFragment();
						getSupportFragmentManager().beginTransaction().replace(R.id.fragment_settings, settingsFragment)
										.commitAllowingStateLoss();
						break;
					case VIEW_DEVOTIONAL:
						devotionalFragment.onCustomBackPressed();
						devotionalFragment = new DevotionalFragment();
						getSupportFragmentManager().beginTransaction().replace(R.id.fragment_devotional, devotionalFragment)
										.commitAllowingStateLoss();
						break;
					case VIEW_SEARCH:
						searchFragment.onCustomBackPressed();
						searchFragment = new SearchFragment();
						getSupportFragmentManager().beginTransaction().replace(R.id.fragment_search, searchFragment)
										.commitAllowingStateLoss();
						break;
					case VIEW_DICTIONAR:
						dictionarFragment.onCustomBackPressed();
						dictionarFragment = new DictionarFragment();
						getSupportFragmentManager().beginTransaction().replace(R.id.fragment_dictionar, dictionarFragment)
										.commitAllowingStateLoss();
						break;
					default:
						break;
					}
				}
			}
			catch (NoContentException e) {
				// The warning puts the exception message between two string resources, the same
				// pattern used wherever content is missing.
				DialogFactory.getInstance()
								.displayWarning(this,
												getResources().getText(R.string.nonexistentContent1) + e.getMessage()
																+ getResources().getText(R.string.nonexistentContent2));
			}
			catch (Error e) {
				// Errors thrown while rebuilding are logged and not rethrown, so the activity
				// keeps running with whatever view is shown.
				LogService.err("ERROR", e.getMessage(), e);
			}
		}
	}

	private void setContentBasedOnLayout() {
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		WindowManager mgr = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

		if (mgr != null) {
			int width = mgr.getDefaultDisplay().getWidth();
			int height = mgr.getDefaultDisplay().getHeight();
			int orientation = mgr.getDefaultDisplay().getRotation();
			// Both rotation branches apply the same test, so the flag is simply width > height.
			// Example: 1920 x 1080 gives true; 1080 x 1920 gives false.
			if (orientation == Surface.ROTATION_0 || orientation == Surface.ROTATION_180) {
				if (width > height) {
					Constants.SCREEN_ORIENTATION_LAND = true;
				}
				else {
					Constants.SCREEN_ORIENTATION_LAND = false;
				}
			}
			else {
				if (width > height) {
					Constants.SCREEN_ORIENTATION_LAND = true;
				}
				else {
					Constants.SCREEN_ORIENTATION_LAND = false;
				}

			}
		}
	}

	/**
	 * Switches the view flipper to the given child, preparing its fragment or
	 * showing the selection dialog first when needed.
	 */
	public void switchToView(int whichChild, boolean showDialog, boolean clear, Book selectedBook,
					boolean autoSelectOnShowDialog) {

		// For the content views, showDialog chooses between the selection dialog and the prepare
		// method, and autoSelectOnShowDialog skips the dialog. With showDialog false the prepare
		// method runs at once. Only VIEW_NOTE reads clear, and selectedBook is not read in this
		// method.
		switch (whichChild) {
		case VIEW_MENU:
			viewFlipper.setDisplayedChild(whichChild);
			break;
		case VIEW_BIBLIA:
			if (showDialog) {
				if (bibliaFragment != null) {
					// The Bible fragment's selection is reset before either path, so any earlier
					// book, chapter and verse is not kept when a new choice starts.
					bibliaFragment.setNoSelection();
				}
				if (autoSelectOnShowDialog) {
					prepareBibliaScreen(whichChild);
				}
				else {
					showDialog(EBibliaHomeActivity.DIALOG.DIALOG_TRANSLATIONS);
				}
			}
			else {
				prepareBibliaScreen(whichChild);
			}
			break;
		case VIEW_COMMNETS:
			if (showDialog) {
				if (autoSelectOnShowDialog) {
					prepareComentariiScreen(whichChild);
				}
				else {
					showDialog(EBibliaHomeActivity.DIALOG.DIALOG_COMMENT_BOOKS);
				}
			}
			else {
				prepareComentariiScreen(whichChild);
			}
			break;
		case VIEW_STUDY:
			if (showDialog) {
				if (autoSelectOnShowDialog) {
					prepareStudiuBiblicScreen(whichChild);
				}
				else {
					showDialog(EBibliaHomeActivity.DIALOG.DIALOG_STUDY_BOOKS);
				}
			}
			else {
				prepareStudiuBiblicScreen(whichChild);
			}
			break;
		case VIEW_OUTLINES:
			if (showDialog) {
				if (autoSelectOnShowDialog) {
					prepareSchitaCartiiScreen();
				}
				else {
					showDialog(EBibliaHomeActivity.DIALOG.DIALOG_OUTLINE_BOOKS);
				}
			}
			else {
				prepareSchitaCartiiScreen();
			}
			break;
		case VIEW_DICTIONAR:
			// The dictionary fragment is looked up or created before either branch, because
			// prepareDictionareScreen only clears it and the dialog's click handler calls
			// setDictionary on it.
			getDictionaryFragment();
			if (showDialog) {
				if (autoSelectOnShowDialog) {
					prepareDictionareScreen(whichChild);
				}
				else {
					showDialog(EBibliaHomeActivity.DIALOG.DIALOG_DICTIONARIES);
				}
			}
			else {
				prepareDictionareScreen(whichChild);
			}
			break;
		case VIEW_DEVOTIONAL:
			if (devotionalFragment == null) {
				// A fragment already held by the fragment manager, for example one restored after
				// recreation, is reused before a new one is added.
				devotionalFragment = (DevotionalFragment) getSupportFragmentManager()
								.findFragmentById(R.id.fragment_devotional);
				if (devotionalFragment == null) {
					devotionalFragment = new DevotionalFragment();
					getSupportFragmentManager().beginTransaction().add(R.id.fragment_devotional, devotionalFragment)
									.commit();
				}
			}
			viewFlipper.setDisplayedChild(whichChild);
			break;
		case VIEW_SEARCH:
			getSearchFragment();
			viewFlipper.setDisplayedChild(whichChild);
			if (searchFragment != null) {
				// A search that has already loaded content is cleared and run again, so the
				// results match the current state.
				if (searchFragment.contentLoaded) {
					searchFragment.clear();
					searchFragment.search();
				}
				activeViewBeforeSelection = VIEW_SEARCH;
			}
			break;
		case VIEW_BOOKMARK:
			if (bookmarksFragment == null) {
				bookmarksFragment = (BookmarksFragment) getSupportFragmentManager().findFragmentById(
								R.id.fragment_bookmark);
				if (bookmarksFragment == null) {
					bookmarksFragment = new BookmarksFragment();
					getSupportFragmentManager().beginTransaction().add(R.id.fragment_bookmark, bookmarksFragment)
									.commit();
				}
			}
			else {
				// On later visits the bookmarks are reloaded 200 ms after the flip, and
				// loadBibleViewFromBookmark is raised for the next Bible load.
				Runnable toBeExecuteAfterTransaction = new Runnable() {

					@Override
					public void run() {
						bookmarksFragment.reloadBookmarks();
						bookmarksFragment.setBookmarkFilterButtonText();
						loadBibleViewFromBookmark = true;
					}
				};
				mHandler.postDelayed(toBeExecuteAfterTransaction, 200);
			}
			viewFlipper.setDisplayedChild(whichChild);
			break;
		case VIEW_NOTE:
			getNoteFragment();

			// The clear flag only affects the notes view, where it drops the fragment's current
			// selection before the check below.
			if (clear && notesFragment != null) {
				notesFragment.clearSelection();
			}

			// Stays true unless chooseBook finds no books. If loading throws NoContentException,
			// only a warning is shown and it stays true, so VIEW_NOTE is still recorded.
			boolean canContinue = true;
			if (!notesFragment.hasSelection()) {

				Books books;
				try {
					// Notes without a selection open the chooser on books loaded with the DEFAULT
					// filter and no preferred translation.
					books = BibleService.getInstance(getApplicationContext()).loadBibleBooks(this,
									BOOKS_FILTER.DEFAULT, null);
					canContinue = chooseBook(true, FIRE_EVENT_ON.VERSE_SELECTION, books);
				}

				catch (NoContentException e) {
					DialogFactory.getInstance()
									.displayWarning(this,
													getResources().getText(R.string.nonexistentContent1)
																	+ e.getMessage()
																	+ getResources().getText(
																					R.string.nonexistentContent2));
				}
			}
			else {
				viewFlipper.setDisplayedChild(VIEW_NOTE);
			}

			if (canContinue) {
				activeViewBeforeSelection = VIEW_NOTE;
			}
			break;
		case VIEW_SELECTION:
			getChooseFragment();
			viewFlipper.setDisplayedChild(whichChild);
			break;
		case VIEW_SETTINGS:
			switchToSettingsView();

			// Server updates are requested only if the flip to settings actually took effect.
			if (viewFlipper.getDisplayedChild() == VIEW_SETTINGS) {
				settingsFragment.loadAllUpdatesFromServer();
			}

			break;
		case VIEW_AUTHENTICATE_FOR_USER_NOTES:
			if (authenticateFragment == null) {
				authenticateFragment = new AuthenticateFragment();
				getSupportFragmentManager().beginTransaction().add(R.id.fragment_authenticate, authenticateFragment)
								.commit();
			}
			// Records this view so that backing out of it, or out of the user-notes control
			// screen, leads to settings.
			activeViewBeforeSelection = VIEW_AUTHENTICATE_FOR_USER_NOTES;
			viewFlipper.setDisplayedChild(whichChild);
			break;
		case VIEW_USER_NOTES_CONTROL:
			if (userNotesControlFragment == null) {
				userNotesControlFragment = new UserNotesControlFragment();
				getSupportFragmentManager().beginTransaction()
								.add(R.id.fragment_user_notes_control, userNotesControlFragment).commit();
			}
			// The control screen records the authenticate id too, so onBackPressed sends both
			// screens back to settings.
			activeViewBeforeSelection = VIEW_AUTHENTICATE_FOR_USER_NOTES;
			viewFlipper.setDisplayedChild(whichChild);
		default:
			break;
		}
	}


	private void prepareBibliaScreenOld(boolean clear, Book selectedBook) {

		getBibliaFragment();

		if (!bibliaFragment.hasSelection()) {
			switchToView(VIEW_SELECTION, false, clear, null, false);
			chooseFragment.setFireEventOn(FIRE_EVENT_ON.VERSE_SELECTION);
			chooseFragment.showDefaultView();
		}
		else {
			if (returnedToMenu && !loadBibleViewFromBookmark) {
				// had returned to menu
				// do the layout activity again now
				switchToView(VIEW_SELECTION, false, clear, null, false);
				returnedToMenu = false;
			}
			else if (loadBibleViewFromBookmark) {
				try {
					viewFlipper.setDisplayedChild(VIEW_BIBLIA);
					loadBibleViewFromBookmark = false;
					bibliaFragment.recreateSelectedBookObject(selectedBook.getId());
					bibliaFragment.refreshView();
				}
				catch (Exception e) {
					LogService.err(TAG, e.getMessage(), e);
				}
			}
			else {
				viewFlipper.setDisplayedChild(VIEW_BIBLIA);
				LogService.log(TAG, "selectedBook : " + selectedBook);
				if (selectedBook != null) {
					bibliaFragment.recreateSelectedBookObject(selectedBook.getId());
				}
				bibliaFragment.refreshView();
			}
		}
		activeViewBeforeSelection = VIEW_BIBLIA;

		preprocessBibliaScreen();
	}

	/**
	 * Opens the chooser with Bible books for the selected translation when the Bible fragment has
	 * no selection; otherwise it just shows the Bible view. success is false only when chooseBook
	 * reports no books, and then the previous target view is kept.
	 */
	private void prepareBibliaScreen(int whichChild) {
		getBibliaFragment();
		boolean success = true;

		if (!bibliaFragment.hasSelection()) {
			Books books;
			try {
				books = BibleService.getInstance(getApplicationContext()).loadBibleBooks(this, BOOKS_FILTER.BIBLIA, selectedBibleBook);
				success = chooseBook(true, FIRE_EVENT_ON.VERSE_SELECTION, books);
			}

			catch (NoContentException e) {
				DialogFactory.getInstance()
								.displayWarning(this,
												getResources().getText(R.string.nonexistentContent1) + e.getMessage()
																+ getResources().getText(R.string.nonexistentContent2));
			}
		}
		else {
			viewFlipper.setDisplayedChild(whichChild);
		}
		LogService.log(TAG, "Biblia success : " + success);

		if (success) {
			activeViewBeforeSelection = VIEW_BIBLIA;
		}
	}

	/**
	 * Shows the dictionary view and clears the fragment's earlier content if it exists.
	 */
	private void prepareDictionareScreen(int whichChild) {
		viewFlipper.setDisplayedChild(whichChild);
		if (dictionarFragment != null) {
			dictionarFragment.clear();
		}
	}

	/**
	 * Same flow as prepareBibliaScreen, with the COMMENTS filter and selectedCommentBook.
	 */
	private void prepareComentariiScreen(int whichChild) {
		getCommnentFragment();

		boolean success = true;
		if (!commentsFragment.hasSelection()) {
			Books books;
			try {
				books = BibleService.getInstance(getApplicationContext()).loadBibleBooks(this, BOOKS_FILTER.COMMENTS,
								selectedCommentBook);
				success = chooseBook(true, FIRE_EVENT_ON.VERSE_SELECTION, books);
			}
			catch (NoContentException e) {
				DialogFactory.getInstance()
								.displayWarning(this,
												getResources().getText(R.string.nonexistentContent1)
																+ e.getMessage()
																+ getResources().getText(R.string.nonexistentContent2));
			}
		}
		else {
			viewFlipper.setDisplayedChild(whichChild);
		}
		LogService.log(TAG, "Comentarii success : " + success);
		if (success) {
			activeViewBeforeSelection = VIEW_COMMNETS;
		}
	}

	/**
	 * Outlines work per book, so the chooser fires on BOOK_SELECTION instead of verse selection;
	 * updateFragment then passes only the book.
	 */
	private void prepareSchitaCartiiScreen() {
		getOutlinesFragment();
		boolean success = true;
		if (!outlinesFragment.hasSelection()) {
			Books books;
			try {
				books = BibleService.getInstance(getApplicationContext()).loadBibleBooks(this, BOOKS_FILTER.OUTLINES,
								selectedOutlineBook);
				// Prints the loaded book list before the chooser is filled.
				books.printBooks();
				success = chooseBook(true, FIRE_EVENT_ON.BOOK_SELECTION, books);
			}
			catch (NoContentException e) {
				DialogFactory.getInstance()
								.displayWarning(this,
												getResources().getText(R.string.nonexistentContent1)
																+ e.getMessage()
																+ getResources().getText(R.string.nonexistentContent2));
			}
		}
		else {
			viewFlipper.setDisplayedChild(VIEW_OUTLINES);
		}

		if (success) {
			activeViewBeforeSelection = VIEW_OUTLINES;
		}
	}

	/**
	 * Study has no chooser step: it flips first, then makes sure the study fragment exists.
	 */
	private void prepareStudiuBiblicScreen(int whichChild) {
		viewFlipper.setDisplayedChild(whichChild);
		if (studyFragment == null) {
			studyFragment = (StudyFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_study);
			if (studyFragment == null) {
				studyFragment = new StudyFragment();
				getSupportFragmentManager().beginTransaction().add(R.id.fragment_study, studyFragment).commit();
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Any exception while leaving a view is logged and not rethrown, so a back press never
		// ends with an uncaught exception from here.
		try {
			int whichChild = viewFlipper.getDisplayedChild();
			LogService.log(TAG, "onBackpressed whichChild: " + whichChild);
			switch (whichChild) {
			case VIEW_MENU:
				// The menu is the root screen, so the back press is passed to the platform
				// handling.
				super.onBackPressed();
				break;
			case VIEW_DEVOTIONAL:
				// Goes back to the recorded target, then resets the target to the menu, so a
				// second back from there returns to the menu.
				switchToView(activeViewBeforeSelection, false, false, null, false);
				activeViewBeforeSelection = VIEW_MENU;
				devotionalFragment.onCustomBackPressed();
				break;
			case VIEW_BIBLIA:
				LogService.log(TAG, "activeViewBeforeSelection : " + activeViewBeforeSelection);
				LogService.log(TAG, "prevActiveViewBeforeSelection : " + prevActiveViewBeforeSelection);

				// Keeps the Bible view from returning to itself. Example: menu to Bible leaves
				// active at 2 and prev at 0, so active becomes 0 and the menu is shown. If prev
				// was also 2, it is first turned into 0.
				if (prevActiveViewBeforeSelection == VIEW_BIBLIA) {
					prevActiveViewBeforeSelection = VIEW_MENU;
				}

				if (activeViewBeforeSelection == VIEW_BIBLIA) {
					activeViewBeforeSelection = prevActiveViewBeforeSelection;
				}

				switchToView(activeViewBeforeSelection, false, false, null, false);
				activeViewBeforeSelection = VIEW_MENU;
				bibliaFragment.onCustomBackPressed();
				break;
			case VIEW_SEARCH:
				// goToSearch stored the caller in prev, so leaving search returns to the view that
				// started the search.
				if (activeViewBeforeSelection == VIEW_SEARCH) {
					activeViewBeforeSelection = prevActiveViewBeforeSelection;
				}
				searchFragment.onCustomBackPressed();
				searchFragment.resetVars();
				searchFragment.clear();
				switchToView(activeViewBeforeSelection, false, false, null, false);
				break;
			case VIEW_DICTIONAR:
				// The comparison is against VIEW_SEARCH, so a dictionary opened while search was
				// the target returns to prev.
				if (activeViewBeforeSelection == VIEW_SEARCH) {
					activeViewBeforeSelection = prevActiveViewBeforeSelection;
				}
				dictionarFragment.onCustomBackPressed();
				dictionarFragment.clearWebView();
				switchToView(activeViewBeforeSelection, false, false, null, false);
				break;
			case VIEW_COMMNETS:
				if (activeViewBeforeSelection == VIEW_COMMNETS) {
					activeViewBeforeSelection = prevActiveViewBeforeSelection;
				}
				commentsFragment.onCustomBackPressed();
				switchToView(activeViewBeforeSelection, false, false, null, false);
				break;
			case VIEW_OUTLINES:
				if (activeViewBeforeSelection == VIEW_OUTLINES) {
					activeViewBeforeSelection = prevActiveViewBeforeSelection;
				}
				outlinesFragment.onCustomBackPressed();
				switchToView(activeViewBeforeSelection, false, false, null, false);
				break;
			case VIEW_STUDY:
				// Only when study is itself the target does the study fragment run its back
				// handling and the target move to the menu; otherwise the recorded view is shown.
				if (activeViewBeforeSelection == VIEW_STUDY) {
					studyFragment.onCustomBackPressed();
					activeViewBeforeSelection = VIEW_MENU;
				}
				switchToView(activeViewBeforeSelection, false, false, null, false);
				break;
			case VIEW_BOOKMARK:
				LogService.log(TAG, "activeViewBeforeSelection : " + activeViewBeforeSelection);
				LogService.log(TAG, "prevActiveViewBeforeSelection : " + prevActiveViewBeforeSelection);

				// Skips both the bookmark and the Bible entries. Example: active 8 and prev 2
				// first gives 2, and the second test then gives prev again, 2, so the Bible view
				// is shown. With prev 0 the menu is shown.
				if (activeViewBeforeSelection == VIEW_BOOKMARK) {
					activeViewBeforeSelection = prevActiveViewBeforeSelection;
				}
				if (activeViewBeforeSelection == VIEW_BIBLIA) {
					activeViewBeforeSelection = prevActiveViewBeforeSelection;
				}
				bookmarksFragment.onCustomBackPressed(activeViewBeforeSelection);
				LogService.log(TAG, "activeViewBeforeSelection : " + activeViewBeforeSelection);
				LogService.log(TAG, "prevActiveViewBeforeSelection : " + prevActiveViewBeforeSelection);
				switchToView(activeViewBeforeSelection, false, false, null, false);
				break;
			case VIEW_NOTE:
				if (activeViewBeforeSelection == VIEW_NOTE) {
					activeViewBeforeSelection = prevActiveViewBeforeSelection;
				}
				notesFragment.onCustomBackPressed();
				switchToView(activeViewBeforeSelection, false, false, null, false);
				break;
			case VIEW_SELECTION:
				LogService.log(TAG, " VIEW : " + whichChild);
				// onBack returns false while the chooser can still step back inside itself, for
				// example from chapters to books; only true leaves the chooser.
				boolean canGoToMenu = chooseFragment.onBack();
				if (canGoToMenu) {
					LogService.log(TAG, "activeViewBeforeSelection" + activeViewBeforeSelection);
					LogService.log(TAG, "prevActiveViewBeforeSelection" + prevActiveViewBeforeSelection);
					// Bible, notes, comments and outlines are waiting for a choice the user
					// abandoned, so the chooser returns to the menu instead; only the Bible case
					// raises returnedToMenu.
					if (activeViewBeforeSelection == VIEW_BIBLIA) {
						activeViewBeforeSelection = VIEW_MENU;
						prevActiveViewBeforeSelection = VIEW_MENU;
						returnedToMenu = true;

					}

					if ((activeViewBeforeSelection == VIEW_NOTE) || (activeViewBeforeSelection == VIEW_COMMNETS)
									|| (activeViewBeforeSelection == VIEW_OUTLINES)) {
						activeViewBeforeSelection = VIEW_MENU;
						prevActiveViewBeforeSelection = VIEW_MENU;
					}
					switchToView(activeViewBeforeSelection, false, false, null, false);
					// After the jump the target moves one step back and prev resets to the menu;
					// for the four views above both were already set to the menu.
					activeViewBeforeSelection = prevActiveViewBeforeSelection;
					prevActiveViewBeforeSelection = VIEW_MENU;
				}
				break;
			case VIEW_SETTINGS:
				if (activeViewBeforeSelection == VIEW_SETTINGS) {
					activeViewBeforeSelection = VIEW_MENU;
				}

				if (settingsFragment != null) {
					// The settings fragment is closed before leaving, and a settings target left
					// over from the settings view itself is replaced by the menu.
					settingsFragment.close();
				}

				switchToView(activeViewBeforeSelection, false, false, null, false);
				break;
			case VIEW_AUTHENTICATE_FOR_USER_NOTES:
				if (activeViewBeforeSelection == VIEW_AUTHENTICATE_FOR_USER_NOTES) {
					// Both user-notes screens record the authenticate id, which is turned into
					// settings, so back from either leads to the settings view.
					activeViewBeforeSelection = VIEW_SETTINGS;
				}
				switchToView(activeViewBeforeSelection, false, false, null, false);
				break;
			case VIEW_USER_NOTES_CONTROL:
				if (activeViewBeforeSelection == VIEW_AUTHENTICATE_FOR_USER_NOTES) {
					activeViewBeforeSelection = VIEW_SETTINGS;
				}
				switchToView(activeViewBeforeSelection, false, false, null, false);
				break;
			default:
				super.onBackPressed();
				break;
			}
		}
		catch (Exception e) {
			LogService.err(TAG, e.getMessage(), e);
		}
	}

	/**
	 * Loads the given books into the chooser and shows it. Returns false and
	 * warns the user when there are no books to choose from.
	 */
	public boolean chooseBook(final boolean reset, final FIRE_EVENT_ON fireEvent, final Books books) {
		boolean hasContent = false;
		// A null or empty book set shows a warning instead of the chooser, and the method returns
		// false so callers keep their previous target view.
		if ((books != null) && !books.getBooks().isEmpty()) {
			hasContent = true;
			Runnable toBeExecuteAfterTransaction = new Runnable() {

				@Override
				public void run() {

					// With reset, the chooser first returns to its books page so that a chapter or
					// verse page from an earlier choice is not left showing.
					if (reset && (chooseFragment != null)) {
						// clear the fragment
						chooseFragment.switchToView(ChooseFragment.VIEW_BOOKS);
					}
					chooseFragment.loadBooks(books);

					// The fire event decides whether the chooser reports after a book or after a
					// verse; notes, Bible and comments use verses, outlines use books.
					chooseFragment.setFireEventOn(fireEvent);
				}
			};
			// A newly added chooser is only committed asynchronously, so the load waits 200 ms; an
			// existing one gets the load posted at once.
			boolean wait = getChooseFragment();
			if (wait) {
				mHandler.postDelayed(toBeExecuteAfterTransaction, 200);
			}
			else {
				mHandler.post(toBeExecuteAfterTransaction);
			}
			// The flip to the chooser happens immediately, before the posted load runs.
			switchToView(VIEW_SELECTION, false, false, null, false);

		}
		else {
			try {
				// The warning names the current Bible from its metadata; if even that is missing,
				// a plain toast with the same text is used.
				ContentEntity bmd = BibleService.getInstance(getApplicationContext()).getBibleMetaData();
				DialogFactory.getInstance()
								.displayWarning(this,
												getResources().getText(R.string.nonexistentContentForSelectedMaterial)
																+ "\n[" + bmd.fullName + "]");
			}
			catch (NoContentException e) {
				Toast.makeText(this, getResources().getText(R.string.nonexistentContentForSelectedMaterial),
								Toast.LENGTH_LONG).show();
			}
		}

		return (hasContent);
	}

	/**
	 * Passes the selection made in the chooser to the view that requested it.
	 * 
	 * @param selectedBook
	 * @param selectedChapter
	 * @param selectedVerse
	 */
	public void updateFragment(Book selectedBook, int selectedChapter, int selectedVerse) {
		// A null book is ignored. Otherwise the selection goes to the fragment of the waiting view
		// and that view is shown again; outlines receive only the book, and other targets are just
		// shown.
		if (selectedBook != null) {
			switch (activeViewBeforeSelection) {
			case VIEW_BIBLIA:
				bibliaFragment.updateSelection(selectedBook, selectedChapter, selectedVerse);
				break;
			case VIEW_OUTLINES:
				outlinesFragment.updateSelection(selectedBook);
				break;
			case VIEW_COMMNETS:
				commentsFragment.updateSelection(selectedBook, selectedChapter, selectedVerse);
				break;
			case VIEW_SEARCH:
				searchFragment.updateSelection(selectedBook, selectedChapter, selectedVerse);
				break;
			case VIEW_NOTE:
				notesFragment.updateSelection(selectedBook, selectedChapter, selectedVerse);
				break;
			default:
				break;
			}

			switchToView(activeViewBeforeSelection, false, false, null, false);
		}

	}

	public void searchInDictionar(final String text) {

		try {
			// Only checks that dictionary metadata exists; when it does not, a warning is shown
			// and no fragment is created.
			BibleService.getInstance(getApplicationContext()).getDicMetaData();
		}
		catch (NoContentException e) {
			DialogFactory.getInstance()
							.displayWarning(this,
											getResources().getText(R.string.nonexistentContent1) + e.getMessage()
															+ getResources().getText(R.string.nonexistentContent2));
			return;
		}
		boolean waitToComplete = getDictionaryFragment();

		Runnable toBeExecuteAfterTransaction = new Runnable() {

			@Override
			public void run() {

				viewFlipper.setDisplayedChild(VIEW_DICTIONAR);
				if (dictionarFragment != null) {
					dictionarFragment.doSearch(text);
				}
			}
		};
		// A fragment added just now gets 500 ms before the flip and search; an existing one gets
		// the work posted at once.
		if (waitToComplete) {
			mHandler.postDelayed(toBeExecuteAfterTransaction, 500);
		}
		else {
			mHandler.post(toBeExecuteAfterTransaction);
		}
	}

	/**
	 * Sets the exists flag and keeps the entry for each known dictionary name, comparing names
	 * without regard to case. It only ever sets flags to true; if two entries share a name, the
	 * later one is kept.
	 */
	public void checkDictionaryExistance() {

		ContentDao dal = new ContentDao(getApplicationContext());
		ContentEntity[] dicBooks = dal.loadDicList();
		for (ContentEntity dic : dicBooks) {

			if (dic.name.equalsIgnoreCase("DGR")) {
				dic_DGR = dic;
				Constants.DGR_DICTIONARY_EXISTS = true;
			}
			if (dic.name.equalsIgnoreCase("DER")) {
				dic_DER = dic;
				Constants.DER_DICTIONARY_EXISTS = true;
			}
			if (dic.name.equalsIgnoreCase("DGE")) {
				dic_DGE = dic;
				Constants.DGE_DICTIONARY_EXISTS = true;
			}
			if (dic.name.equalsIgnoreCase("DEE")) {
				dic_DEE = dic;
				Constants.DEE_DICTIONARY_EXISTS = true;
			}
		}
	}

	/**
	 * Chooses the dictionary for the current Bible by its metadata name: NTBIO and LXX use DGR,
	 * VTBIO uses DER. KJV uses DEE when Constants.OLD_TESTAMENT is set and DGE otherwise. The
	 * selectedTranslation argument is not read; the current metadata decides.
	 */
	public void recreateProperDictionaryInstance(ContentEntity selectedTranslation) {

		try {
			ContentEntity bmd = BibleService.getInstance(getApplicationContext()).getBibleMetaData();

			if (bmd.name.equalsIgnoreCase("NTBIO")) {

				if (Constants.DGR_DICTIONARY_EXISTS) {
					BibleService.getInstance(this).recreateInstanceDic(this, dic_DGR.path, dic_DGR.name);
				}
				else {
					Constants.DGR_DICTIONARY_EXISTS = false;
					contentMissingAlert(getString(R.string.dgr));
				}
			}

			if (bmd.name.equalsIgnoreCase("VTBIO")) {

				if (Constants.DER_DICTIONARY_EXISTS) {
					BibleService.getInstance(this).recreateInstanceDic(this, dic_DER.path, dic_DER.name);
				}
				else {
					Constants.DER_DICTIONARY_EXISTS = false;
					contentMissingAlert(getString(R.string.der));
				}
			}

			if (bmd.name.equalsIgnoreCase("LXX")) {

				if (Constants.DGR_DICTIONARY_EXISTS) {
					BibleService.getInstance(this).recreateInstanceDic(this, dic_DGR.path, dic_DGR.name);
				}
				else {
					contentMissingAlert(getString(R.string.dgr));
					Constants.DGR_DICTIONARY_EXISTS = false;
				}
			}
			if (bmd.name.equalsIgnoreCase("KJV")) {

				// KJV needs both English dictionaries. Example: DEE present and DGE missing gives
				// an alert naming only the DGE string, and then both flags are cleared, so later
				// calls alert for both until checkDictionaryExistance runs again.
				if (Constants.DEE_DICTIONARY_EXISTS && Constants.DGE_DICTIONARY_EXISTS) {
					if (Constants.OLD_TESTAMENT) {
						BibleService.getInstance(this).recreateInstanceDic(this, dic_DEE.path, dic_DEE.name);
					}
					else {
						BibleService.getInstance(this).recreateInstanceDic(this, dic_DGE.path, dic_DGE.name);
					}
				}
				else {
					contentMissingAlert((!Constants.DEE_DICTIONARY_EXISTS ? getString(R.string.dee) : "")
									+ (!Constants.DGE_DICTIONARY_EXISTS ? getString(R.string.dge) : ""));
					Constants.DEE_DICTIONARY_EXISTS = false;
					Constants.DGE_DICTIONARY_EXISTS = false;
				}
			}
		}
		catch (NoContentException e) {
			DialogFactory.getInstance()
							.displayWarning(this,
											getResources().getText(R.string.nonexistentContent1) + e.getMessage()
															+ getResources().getText(R.string.nonexistentContent2));
			return;
		}
	}

	/**
	 * Show alert dialog.
	 * 
	 * @param dictionar
	 */
	public void contentMissingAlert(final String dictionar) {

		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(EBibliaHomeActivity.this);
				dialogBuilder.setMessage(new StringBuilder(getString(R.string.inexistent_dictionary_part1)).append(
								dictionar).append(getString(R.string.inexistent_dictionary_part2)).toString());
				dialogBuilder.setNeutralButton("OK", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				});
				AlertDialog dialog = dialogBuilder.create();
				dialog.show();
			}
		});

	}

	public void goToSearch(final ContentEntity selectedBibleTranslation) {
		// The current target is saved in prev so that backing out of search returns to it.
		prevActiveViewBeforeSelection = activeViewBeforeSelection;
		boolean waitToComplete = getSearchFragment();
		Runnable toBeExecuteAfterTransaction = new Runnable() {

			@Override
			public void run() {
				viewFlipper.setDisplayedChild(VIEW_SEARCH);
				if (searchFragment != null) {
					searchFragment.doSearch(selectedBibleTranslation);
				}
			}
		};
		if (waitToComplete) {
			mHandler.postDelayed(toBeExecuteAfterTransaction, 500);
		}
		else {
			mHandler.post(toBeExecuteAfterTransaction);
		}
	}

	public void goToView(final int goToView, final Book book, final int chapter, final int verse,
					final String translation, final int bookId, final int color) {
		// Posts two steps: the first hands the target fragment its data, the second flips to the
		// view. When the fragment was just created they run 200 ms and 500 ms later, so the data
		// arrives before the flip; otherwise both are posted at once and run in posting order.
		boolean waitToComplete = false;
		prevActiveViewBeforeSelection = activeViewBeforeSelection;
		Runnable toBeExecuteAfterTransaction = null;

		switch (goToView) {
		case VIEW_BIBLIA:
			toBeExecuteAfterTransaction = new Runnable() {

				@Override
				public void run() {
					// Bookmark data is applied first, then the plain selection, then the book
					// object is rebuilt from bookId.
					bibliaFragment.updateSelectionByBookmark(book, chapter, verse, translation, bookId);
					loadBibleViewFromBookmark = true;
					bibliaFragment.updateSelection(book, chapter, verse);
					bibliaFragment.recreateSelectedBookObject(bookId);
				}
			};
			waitToComplete = getBibliaFragment();
			if (waitToComplete) {
				mHandler.postDelayed(toBeExecuteAfterTransaction, 200);
			}
			else {
				mHandler.post(toBeExecuteAfterTransaction);
			}
			break;
		case VIEW_NOTE:
			toBeExecuteAfterTransaction = new Runnable() {

				@Override
				public void run() {
					notesFragment.updateSelection(book, chapter, verse);
				}
			};
			waitToComplete = getNoteFragment();
			if (waitToComplete) {
				mHandler.postDelayed(toBeExecuteAfterTransaction, 200);
			}
			else {
				mHandler.post(toBeExecuteAfterTransaction);
			}
			break;

		case VIEW_COMMNETS:
			toBeExecuteAfterTransaction = new Runnable() {

				@Override
				public void run() {
					commentsFragment.updateSelection(book, chapter, verse);
				}
			};
			waitToComplete = getCommnentFragment();
			if (waitToComplete) {
				mHandler.postDelayed(toBeExecuteAfterTransaction, 200);
			}
			else {
				mHandler.post(toBeExecuteAfterTransaction);
			}
			break;
		case VIEW_OUTLINES:
			toBeExecuteAfterTransaction = new Runnable() {

				@Override
				public void run() {
					outlinesFragment.updateSelection(book);
				}
			};
			waitToComplete = getOutlinesFragment();
			if (waitToComplete) {
				mHandler.postDelayed(toBeExecuteAfterTransaction, 200);
			}
			else {
				mHandler.post(toBeExecuteAfterTransaction);
			}
			break;
		case VIEW_BOOKMARK:
			// Only bookmarks use color, and only the Bible case uses translation and bookId.
			LogService.log(TAG, "colorCode : " + color);

			toBeExecuteAfterTransaction = new Runnable() {

				@Override
				public void run() {
					// getBookmark itself flips to the bookmarks view; the bookmark is added with
					// the Bible fragment's current translation.
					getBookmark().addBookmark(bibliaFragment.getSelectedTranslation(), book, chapter, verse, color);
					switchToView(VIEW_BOOKMARK, false, false, null, false);
				}
			};

			waitToComplete = getBookmarkFragment();
			if (waitToComplete) {
				mHandler.postDelayed(toBeExecuteAfterTransaction, 200);
			}
			else {
				mHandler.post(toBeExecuteAfterTransaction);
			}
			break;

		default:
			break;
		}

		// Unknown targets skip the switch above, leave waitToComplete false and get only this
		// flip, posted at once.
		toBeExecuteAfterTransaction = new Runnable() {

			@Override
			public void run() {
				switchToView(goToView, false, false, null, false);
			}
		};

		if (waitToComplete) {
			mHandler.postDelayed(toBeExecuteAfterTransaction, 500);
		}
		else {
			mHandler.post(toBeExecuteAfterTransaction);
		}
	}

	/**
	 * Returns the bookmarks fragment by way of a full switch to the bookmarks view, which creates
	 * the fragment if needed; calling it changes the displayed screen.
	 */
	public BookmarksFragment getBookmark() {
		switchToView(VIEW_BOOKMARK, false, false, null, false);

		return bookmarksFragment;
	}

	/**
	 * onCreateDialog builds each dialog once per id, so the list is refilled here on every show;
	 * items added since creation, or a rebuilt name mapping, then appear in the list.
	 */
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		String[] items;
		ArrayAdapter<String> arrayAdapter;
		switch (id) {
		case DIALOG.DIALOG_TRANSLATIONS:
			arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item);
			items = getNameMapping().getFullNameItems(NameMapping.LIST.BIBLE_TRANS);
			for (int i = 0; i < items.length; i++) {
				arrayAdapter.add(items[i]);
			}
			((AlertDialog) dialog).getListView().setAdapter(arrayAdapter);
			break;
		case DIALOG.DIALOG_DICTIONARIES:
			arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item);
			items = getNameMapping().getFullNameItems(NameMapping.LIST.DICTIONARIES);
			for (int i = 0; i < items.length; i++) {
				arrayAdapter.add(items[i]);
			}
			((AlertDialog) dialog).getListView().setAdapter(arrayAdapter);
			break;
		case DIALOG.DIALOG_COMMENT_BOOKS:
			arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item);
			items = getNameMapping().getFullNameItems(NameMapping.LIST.COMMENT_BOOKS);
			for (int i = 0; i < items.length; i++) {
				arrayAdapter.add(items[i]);
			}
			((AlertDialog) dialog).getListView().setAdapter(arrayAdapter);
			break;
		case DIALOG.DIALOG_OUTLINE_BOOKS:
			arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item);
			items = getNameMapping().getFullNameItems(NameMapping.LIST.OUTLINES_BOOKS);
			for (int i = 0; i < items.length; i++) {
				arrayAdapter.add(items[i]);
			}
			((AlertDialog) dialog).getListView().setAdapter(arrayAdapter);
			break;
		case DIALOG.DIALOG_STUDY_BOOKS:
			arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item);
			items = getNameMapping().getFullNameItems(NameMapping.LIST.STUDY_BOOKS);
			for (int i = 0; i < items.length; i++) {
				arrayAdapter.add(items[i]);
			}
			((AlertDialog) dialog).getListView().setAdapter(arrayAdapter);
			break;

		default:
			break;
		}
	}

	private int dialogSelectedItem = -1;

	private void preprocessBibliaScreen() {
		ContentEntity selectedItem;
		if (dialogSelectedItem != -1) {
			selectedItem = (ContentEntity) getNameMapping().getValue(NameMapping.LIST.BIBLE_TRANS, dialogSelectedItem);
			dialogSelectedItem = -1;
		}
		else {
			selectedItem = (ContentEntity) getNameMapping().getValue(NameMapping.LIST.BIBLE_TRANS, 0);
		}
		if (BibleService.getInstance(getApplicationContext()).checkDefaultBible(getApplicationContext(), selectedItem)) {
			if (bibliaFragment != null) {
				bibliaFragment.clearSelectedBook();
			}
		}

		LogService.log(TAG, "chooseFragment : " + chooseFragment);
		if (chooseFragment != null) {
			chooseFragment.loadBooks(null);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Each click handler switches to its view before calling the fragment, because
		// switchToView is what creates the fragment; reversing the order could reach a fragment
		// field that is still null.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		Dialog dialog = null;
		switch (id) {
		case DIALOG.DIALOG_TRANSLATIONS:
			LogService.log(TAG, "onCreateDialog");
			builder.setTitle(getResources().getText(R.string.select_translation));
			builder.setItems(getNameMapping().getFullNameItems(NameMapping.LIST.BIBLE_TRANS),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int item) {

									// A checkDefaultBible result of true resets the Bible fragment
									// before the new translation is applied.
									dialogSelectedItem = item;
									selectedBibleBook = (ContentEntity) getNameMapping().getValue(
													NameMapping.LIST.BIBLE_TRANS, item);

									if (BibleService.getInstance(getApplicationContext()).checkDefaultBible(
													getApplicationContext(), selectedBibleBook)) {
										if (bibliaFragment != null) {
											bibliaFragment.reset();
										}
									}

									LogService.log(TAG, "chooseFragment : " + chooseFragment);
									if (chooseFragment != null) {
										Books books = null;
										try {
											// If the translation has no content, books stays null
											// and the chooser gets null.
											books = BibleService.getInstance(getApplicationContext())
															.loadBibleBooks(getApplicationContext(),
																			BOOKS_FILTER.BIBLIA, selectedBibleBook);
										}
										catch (NoContentException e) {
										}
										chooseFragment.loadBooks(books);
									}

									// The switch creates the Bible fragment when needed, so
									// setTranslation below has an instance to call.
									switchToView(VIEW_BIBLIA, false, false, null, false);
									bibliaFragment.setTranslation(selectedBibleBook);
								}
							});
			dialog = builder.create();
			break;

		case DIALOG.DIALOG_DICTIONARIES:
			builder.setTitle(getResources().getText(R.string.select_dictionary));
			builder.setItems(getNameMapping().getFullNameItems(NameMapping.LIST.DICTIONARIES),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int item) {
									switchToView(VIEW_DICTIONAR, false, false, null, false);
									ContentEntity selectedItem = (ContentEntity) getNameMapping().getValue(
													NameMapping.LIST.DICTIONARIES, item);
									Toast.makeText(EBibliaHomeActivity.this.getApplicationContext(), selectedItem.name,
													Toast.LENGTH_SHORT).show();
									dictionarFragment.setDictionary(selectedItem);
								}
							});
			dialog = builder.create();
			break;

		case DIALOG.DIALOG_COMMENT_BOOKS:
			builder.setTitle(getResources().getText(R.string.select_comment_book));
			builder.setItems(getNameMapping().getFullNameItems(NameMapping.LIST.COMMENT_BOOKS),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int item) {
									selectedCommentBook = (ContentEntity) getNameMapping().getValue(
													NameMapping.LIST.COMMENT_BOOKS, item);
									Toast.makeText(EBibliaHomeActivity.this.getApplicationContext(),
													selectedCommentBook.name, Toast.LENGTH_SHORT).show();
									// The old selection is cleared before the switch, so
									// prepareComentariiScreen finds no selection and opens the
									// chooser for the new book.
									if (commentsFragment != null) {
										commentsFragment.clearSelection();
									}
									switchToView(VIEW_COMMNETS, false, false, null, false);
									commentsFragment.setBook(selectedCommentBook);
								}
							});
			dialog = builder.create();
			break;

		case DIALOG.DIALOG_OUTLINE_BOOKS:
			builder.setTitle(getResources().getText(R.string.select_outline_book));
			builder.setItems(getNameMapping().getFullNameItems(NameMapping.LIST.OUTLINES_BOOKS),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int item) {
									selectedOutlineBook = (ContentEntity) getNameMapping().getValue(
													NameMapping.LIST.OUTLINES_BOOKS, item);
									Toast.makeText(EBibliaHomeActivity.this.getApplicationContext(),
													selectedOutlineBook.name, Toast.LENGTH_SHORT).show();

									// Same order as for comments: clear, switch, then hand the
									// fragment the outline book.
									if (outlinesFragment != null) {
										outlinesFragment.clearSelection();
									}
									switchToView(VIEW_OUTLINES, false, false, null, false);
									outlinesFragment.setSchiitaBook(selectedOutlineBook);
								}
							});
			dialog = builder.create();
			break;

		case DIALOG.DIALOG_STUDY_BOOKS:
			builder.setTitle(getResources().getText(R.string.select_study_book));
			builder.setItems(getNameMapping().getFullNameItems(NameMapping.LIST.STUDY_BOOKS),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int item) {
									switchToView(VIEW_STUDY, false, false, null, false);
									ContentEntity selectedItem = (ContentEntity) getNameMapping().getValue(
													NameMapping.LIST.STUDY_BOOKS, item);
									Toast.makeText(EBibliaHomeActivity.this.getApplicationContext(), selectedItem.name,
													Toast.LENGTH_SHORT).show();
									studyFragment.setBook(selectedItem);
								}
							});
			dialog = builder.create();
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * Builds the mapping on first use and caches it until recreateNameMapping replaces it.
	 */
	public NameMapping getNameMapping() {
		if (nameMappingUtil == null) {
			nameMappingUtil = new NameMapping(this);
		}
		return nameMappingUtil;
	}

	/**
	 * The context is used only if no mapping is cached yet; otherwise the existing mapping is
	 * returned unchanged.
	 */
	public NameMapping getNameMapping(Context context) {
		if (nameMappingUtil == null) {
			nameMappingUtil = new NameMapping(context);
		}
		return nameMappingUtil;
	}

	/**
	 * Replaces the cached mapping so that the next dialog lists are built from fresh data.
	 */
	public void recreateNameMapping() {
		nameMappingUtil = new NameMapping(this);
	}

	/**
	 * Maps the stored ORIENTATION value to a requested orientation, with AUTO as the default; any
	 * other stored value leaves the current request unchanged.
	 */
	public void setOrientation() {
		settings = getSharedPreferences("EBIBLIA_SETTTINGS", Context.MODE_PRIVATE);
		String orientation = settings.getString("ORIENTATION", "AUTO");
		if (orientation.equals("AUTO")) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
		else if (orientation.equals("PORTRAIT")) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		else if (orientation.equals("LANDSCAPE")) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
	}

	/**
	 * Returns true if the fragment had to be created and its transaction may
	 * still be pending, false if it already existed.
	 * 
	 * @return
	 */
	private boolean getBibliaFragment() {
		if (bibliaFragment == null) {
			bibliaFragment = (BibliaFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_biblia);
			if (bibliaFragment == null) {
				bibliaFragment = new BibliaFragment();
				getSupportFragmentManager().beginTransaction().add(R.id.fragment_biblia, bibliaFragment).commit();
				return true;
			}
		}
		return false;
	}

	/**
	 * Same pattern as getBibliaFragment, for the chooser; chooseBook uses the result to choose
	 * between a delayed and an immediate load.
	 */
	private boolean getChooseFragment() {
		if (chooseFragment == null) {
			chooseFragment = (ChooseFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_choose);
			if (chooseFragment == null) {
				chooseFragment = new ChooseFragment();
				getSupportFragmentManager().beginTransaction().add(R.id.fragment_choose, chooseFragment).commit();
				return true;
			}
		}
		return false;
	}

	/**
	 * Same pattern for the comments fragment.
	 */
	private boolean getCommnentFragment() {
		if (commentsFragment == null) {
			commentsFragment = (CommentsFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_comments);
			if (commentsFragment == null) {
				commentsFragment = new CommentsFragment();
				getSupportFragmentManager().beginTransaction().add(R.id.fragment_comments, commentsFragment).commit();
				return true;
			}
		}
		return false;
	}

	/**
	 * Same pattern for the outlines fragment.
	 */
	private boolean getOutlinesFragment() {
		if (outlinesFragment == null) {
			outlinesFragment = (OutlinesFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_outlines);
			if (outlinesFragment == null) {
				outlinesFragment = new OutlinesFragment();
				getSupportFragmentManager().beginTransaction().add(R.id.fragment_outlines, outlinesFragment).commit();
				return true;
			}
		}
		return false;
	}

	/**
	 * Same pattern for the search fragment; goToSearch waits 500 ms when it returns true.
	 */
	private boolean getSearchFragment() {
		if (searchFragment == null) {
			searchFragment = (SearchFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_search);
			if (searchFragment == null) {
				searchFragment = new SearchFragment();
				getSupportFragmentManager().beginTransaction().add(R.id.fragment_search, searchFragment).commit();
				return true;
			}
		}
		return false;
	}

	/**
	 * Same pattern for the dictionary fragment; searchInDictionar waits 500 ms when it returns
	 * true.
	 */
	private boolean getDictionaryFragment() {
		if (dictionarFragment == null) {
			dictionarFragment = (DictionarFragment) getSupportFragmentManager().findFragmentById(
							R.id.fragment_dictionar);
			if (dictionarFragment == null) {
				dictionarFragment = new DictionarFragment();
				getSupportFragmentManager().beginTransaction().add(R.id.fragment_dictionar, dictionarFragment).commit();
				return true;
			}
		}
		return false;
	}

	private boolean getNoteFragment() {
		if (notesFragment == null) {
			notesFragment = (NotesFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_notes);
			if (notesFragment == null) {
				notesFragment = new NotesFragment();
				getSupportFragmentManager().beginTransaction().add(R.id.fragment_notes, notesFragment).commit();
				// The listener refreshes the Bible view whenever a note changes; it is attached
				// only in this creation branch.
				notesFragment.addNoteListener(new NoteListener() {

					@Override
					public void onNoteUpdated(NoteEntity note) {
						if (bibliaFragment != null) {
							bibliaFragment.refreshView();
						}
					}
				});
				return true;
			}
		}
		return false;
	}

	private boolean getBookmarkFragment() {
		if (bookmarksFragment == null) {
			bookmarksFragment = (BookmarksFragment) getSupportFragmentManager().findFragmentById(
							R.id.fragment_bookmark);
			if (bookmarksFragment == null) {
				bookmarksFragment = new BookmarksFragment();
				getSupportFragmentManager().beginTransaction().add(R.id.fragment_bookmark, bookmarksFragment).commit();
				// As with notes, a bookmark change refreshes the Bible view, and the listener is
				// attached only when the fragment is created here.
				bookmarksFragment.addBookmarkListener(new BookmarkListener() {

					@Override
					public void onBookmarkUpdated() {
						if (bibliaFragment != null) {
							bibliaFragment.refreshView();
						}
					}
				});
				return true;
			}
		}
		return false;
	}

	/**
	 * Can return null before initialization has run getChooseFragment.
	 */
	public ChooseFragment getChooser() {
		return chooseFragment;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.main_menu, menu);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_exit:
			// Exit tears down the shared Bible service, then ends the whole process.
			BibleService.destroy();
			finish();
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(1);
			break;
		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	private class AsyncInitialization extends AsyncTask<Void, Void, Void> {

		private final Context context;

		private AsyncInitialization(Context context) {
			this.context = context;
		}

		@Override
		protected Void doInBackground(Void... params) {
			LogService.log(TAG, "===viewFlipper==");
			// Loads the encryption library's native code, which must happen before any encrypted
			// database is opened.
			SQLiteDatabase.loadLibs(context);

			BookNameUtil.loadBookNameProperties(context);

			calculateScreenDimensions();
			setOrientation();

			// Once viewFlipper is set, later configuration changes are handled directly instead of
			// being deferred.
			viewFlipper = (ViewFlipper) findViewById(R.id.view_flipper_home);

			menuFragment = (MenuFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_home_menu);
			if (menuFragment == null) {
				menuFragment = new MenuFragment();
				getSupportFragmentManager().beginTransaction().add(R.id.fragment_home_menu, menuFragment).commit();
			}

			// The chooser is added here so that chooseBook usually finds an existing chooser and
			// needs no delay.
			getChooseFragment();
			nameMappingUtil = new NameMapping(context);

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (progressBar != null) {
				progressBar.setVisibility(View.GONE);
			}
			// Replays the configuration change that arrived while viewFlipper was still null.
			if (onConfigRequest) {
				onConfigRequest = false;
				onConfigurationChanged(config);
			}
		}
	}

	/**
	 * Refreshes the fragments named by each qualifier in the set on the UI thread of the given
	 * activity. Unknown qualifiers are ignored, and fragments not created yet are skipped.
	 */
	public synchronized void refreshFragments(Activity act, final Set<String> set) {
		Object ob = new Object();
		synchronized (ob) {
			act.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					for (Iterator<String> iterator = set.iterator(); iterator.hasNext();) {
						// Each qualifier is handled in its own try block, so a failing refresh is
						// logged and the remaining qualifiers are still processed.
						try {
							String refreshQualifier = iterator.next();
							// BIBLII also refreshes search and devotional; the devotional view is
							// refreshed for BIBLII, CARTI_MEDITATII and CITIRE.
							if (refreshQualifier.equals("BIBLII")) {
								if (bibliaFragment != null) {
									bibliaFragment.refresh();
								}
								if (searchFragment != null) {
									searchFragment.refresh();
								}
								if (devotionalFragment != null) {
									devotionalFragment.refresh();
								}
							}
							else if (refreshQualifier.equals("COMENTARII")) {
								if (commentsFragment != null) {
									commentsFragment.refresh();
								}
							}
							else if (refreshQualifier.equals("DICTIONARE")) {
								if (dictionarFragment != null) {
									dictionarFragment.refresh();
								}
							}
							else if (refreshQualifier.equals("STUDII_BIBLICE")) {
								if (studyFragment != null) {
									studyFragment.refresh();
								}
							}
							else if (refreshQualifier.equals("SCHITE_DE_CARTE")) {
								if (outlinesFragment != null) {
									outlinesFragment.refresh();
								}
							}
							else if (refreshQualifier.equals("CARTI_MEDITATII")) {
								if (devotionalFragment != null) {
									devotionalFragment.refresh();
								}
							}
							else if (refreshQualifier.equals("CITIRE")) {
								if (devotionalFragment != null) {
									devotionalFragment.refresh();
								}
							}
						}
						catch (Exception e) {
							LogService.err(TAG, e.getMessage(), e);
						}
					}
				}
			});
		}
	}

	public void showProgressBar(boolean show) {
		LogService.log(TAG, "progressBar : " + progressBar);
		if (progressBar != null) {
			if (show) {
				progressBar.setVisibility(View.VISIBLE);
			}
			else {
				// Hiding uses INVISIBLE, which keeps the bar's layout space, whereas onPostExecute
				// uses GONE.
				progressBar.setVisibility(View.INVISIBLE);
			}
		}
	}

}
