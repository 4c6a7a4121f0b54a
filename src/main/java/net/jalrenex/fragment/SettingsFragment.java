/*
 * Runs the content settings screen. It loads the list of available and installed content through
 * an UpdateService into an expandable list grouped by module, and lets the user pick items to
 * download or delete installed ones. It also stores font size, orientation and night style in
 * private shared preferences. A download goes from the download button to startBackgroundDownload,
 * which holds a wake lock, pins the orientation and starts a DownloadService. Every terminal
 * callback of downloadServiceListener undoes that setup and reloads the list. Checkbox picks and
 * deletions add content types to itemsToRefresh, with per-type counters, and refreshFragments
 * later hands those types to the home activity. onCreateView must run first because it creates
 * updateService, settings and itemsToRefresh.
 */
package net.jalrenex.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import net.jalrenex.R;
import net.jalrenex.activity.EBibliaHomeActivity;
import net.jalrenex.content.BibleService;
import net.jalrenex.content.UpdateService;
import net.jalrenex.db.ContentDao;
import net.jalrenex.db.DatabaseFiller;
import net.jalrenex.db.entity.ContentEntity;
import net.jalrenex.progress.Progress;
import net.jalrenex.ui.DialogFactory;
import net.jalrenex.ui.NumberPicker;
import net.jalrenex.util.CommonUtils;
import net.jalrenex.util.LogService;
import net.jalrenex.webservice.AsyncParams;
import net.jalrenex.webservice.DownloadHeaders;
import net.jalrenex.webservice.DownloadService;
import net.jalrenex.webservice.DownloadServiceListener;

/**
 * Several paths cast getActivity() or context to EBibliaHomeActivity, so the fragment must be
 * hosted by that activity.
 */
public class SettingsFragment extends Fragment {

    /**
     * Matched case-insensitively against ContentEntity.name in onDownloadComplete: when a
     * downloaded header carries the matching file code, downloaded entries with this name are
     * deleted.
     */
    private static final String DELETE_BIBLE_CODE = "NTC";
    private static final String DELETE_SCHITA_CODE = "schBB";

    /**
     * This is the NIGHT_VISION value meaning normal style. Any other stored value makes the night
     * toggle start checked.
     */
    public static final String STYLE_DEFAULT = "style.css";

	/**
	 * Name of the preferences file, opened in private mode in onCreateView and again in
	 * resolveOrientation.
	 */
	public static final String SETTINGS = "EBIBLIA_SETTTINGS";

	/**
	 * Font size used when FONT_SIZE has never been stored.
	 */
	public static final int FONT_DEFAULT_VALUE = 12;

	private final static String TAG = SettingsFragment.class.getSimpleName();

	/**
	 * Replaced by a new instance on each startBackgroundDownload. The listener callbacks use its
	 * notificationHelper, so they rely on a download having been started here.
	 */
	private DownloadService ds;
	/**
	 * Created in onCreateView. The public loadAllUpdatesFromServer at the end checks it for null
	 * before use.
	 */
	private UpdateService updateService;

	/**
	 * Rebuilt as a new instance by each displayContent, so the selectedItems of the previous
	 * adapter are dropped whenever the list reloads.
	 */
	private MyExpandableListAdapter adapter;

	private ExpandableListView expandableList;
	private Button registerOnlineButton;
	
	/**
	 * System layout inflater that the adapter uses to build every group and child row.
	 */
	LayoutInflater inflater;

	private SharedPreferences settings;

	/**
	 * Kept as a field so the night-vision dialog's cancel handler can set it back.
	 */
	private ToggleButton nightVisionToggle;

	/**
	 * Set of ContentType names whose home fragments should be rebuilt. It is filled by
	 * addItemsToRefresh, reduced by removeItemsToRefresh and emptied by refreshFragments.
	 */
	private Set<String> itemsToRefresh;

	/**
	 * Per-type counts of items marked for refresh. A type leaves itemsToRefresh only when its
	 * count falls back to zero: checking two Bible items gives 2, unchecking one leaves 1 and
	 * BIBLII stays, and unchecking the other gives 0 and BIBLII is removed.
	 */
	private int counter_BIBLII = 0;
	private int counter_COMENTARII = 0;
	private int counter_DICTIONARE = 0;
	private int counter_STUDII_BIBLICE = 0;
	private int counter_SCHITE_CARTE = 0;
	private int counter_CARTI_MEDITATII = 0;
	private int counter_CITIRE = 0;

	/**
	 * Monitor held by refreshFragments while it reads and clears itemsToRefresh and resets the
	 * counters.
	 */
	private final Object lock = new Object();

	/**
	 * Created lazily by setScreenLock and set to null after a release, so the next lock request
	 * builds a fresh one.
	 */
	private PowerManager.WakeLock mWakeLock;

	/**
	 * The hosting activity, captured in onCreate and used for toasts, the network check and casts.
	 */
	private Context context;
	/**
	 * Download progress UI, created per download and hidden by each terminal download callback and
	 * by onDestroy.
	 */
	private Progress progress;

	/**
	 * Receives the result of each loadAllUpdatesFromServer call. Both paths hide the progress
	 * dialog that callers show before starting a load.
	 */
	UpdateService.UpdateServiceListener updateServiceListener = new UpdateService.UpdateServiceListener() {

		@Override
		public void onError(String message) {
			try {
				// display a message here with the ERROR that occured when connecting to the SERVER
				Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
				DialogFactory.getInstance().hideProgress();
				// Only the counters are zeroed here; the entries of itemsToRefresh stay.
				resetCounters();

			}catch (Exception e){
				LogService.err(TAG, e.getMessage(), e);
			}
		}

		@Override
		public void onComplete(HashMap<Integer, ArrayList<ContentEntity>> result) {

			// displayContent does nothing once the fragment is detached, but the progress dialog
			// is hidden in either case.
			displayContent(result);
			DialogFactory.getInstance().hideProgress();
		}
	};


	/**
	 * Each terminal callback undoes what startBackgroundDownload set up. It finishes the
	 * notification, hides the progress UI, releases the wake lock, restores the stored orientation
	 * and clears the shared DOWNLOAD_IN_PROGRESS flag that the download button checks. Each of
	 * them then reloads the list.
	 */
	DownloadServiceListener downloadServiceListener = new DownloadServiceListener() {

		@Override
		public void onNoDiskSpace() {
			ds.notificationHelper.completed();
            if (progress != null) {
                progress.hide();
            }
			setScreenLock(false);
			resolveOrientation(false);
			// Clearing the flag lets the download button and the pending-list check in
			// onCreateView start another download.
			DownloadService.DOWNLOAD_IN_PROGRESS = false;
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					DialogFactory.getInstance().displayWarning(
							getActivity(),
							SettingsFragment.this.getResources()
									.getString(
											R.string.lowDiskSpace));
				};
			});
			// Reloading builds a new adapter, which discards the items that were selected for this
			// download.
			updateService.loadAllUpdatesFromServer();

		}

		// Intentionally empty: start events need no handling here.
		@Override
		public void onStartDownloading(String fileCode, String fileName,
				int fileSize) {
		}

		@Override
		public void onRemoteCallError(String filecode, String fileName) {
			ds.notificationHelper.completed();
            if (progress != null) {
                progress.hide();
            }
            setScreenLock(false);
            resolveOrientation(false);
			DownloadService.DOWNLOAD_IN_PROGRESS = false;

			// Posted to the UI thread, as in onNoDiskSpace: the download reports from its own thread.
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					DialogFactory.getInstance().displayWarning(
							getActivity(),
							"Download failed");
				};
			});
			
			updateService.loadAllUpdatesFromServer();

		}

		@Override
		public void onNoInternetError() {
			ds.notificationHelper.completed();
            if (progress != null) {
                progress.hide();
            }

			// Unlike the disk-space and remote-error callbacks, this one shows no warning dialog.
			resolveOrientation(false);
			setScreenLock(false);
			DownloadService.DOWNLOAD_IN_PROGRESS = false;
			
			updateService.loadAllUpdatesFromServer();
		}

		@Override
		public void onEmptyCallComplete(String filecode, String fileName) {

			ds.notificationHelper.completed();
            if (progress != null) {
                progress.hide();
            }

			// The notification ends with a cancellation text instead of a warning dialog.
			ds.notificationHelper.done("EBiblia download canceled.");
			resolveOrientation(false);
			setScreenLock(false);
            DownloadService.DOWNLOAD_IN_PROGRESS = false;

			updateService.loadAllUpdatesFromServer();
		}

		@Override
		public void onDownloading(String message, final String fileName,
				int percentage) {

			// Only the notification shows the percentage; the Progress object is not updated here.
			ds.notificationHelper.progressUpdate(percentage);

		}

		@Override
		public void onDownloadComplete(ArrayList<DownloadHeaders> args) {

			// Cleanup here does not call notificationHelper.completed; the notification is
			// finished with done() further down.
			LogService.log(TAG, " === the download Completed ");

            DownloadService.DOWNLOAD_IN_PROGRESS = false;
            if (progress != null) {
                progress.hide();
            }
			resolveOrientation(false);
			setScreenLock(false);

            // For each downloaded file header, two file codes trigger the removal of an existing
            // downloaded entry, looked up by name in the adapter's current data.
            for (DownloadHeaders downloadHeader : args) {
                if (downloadHeader.fileCode.equalsIgnoreCase("VBRC")) {
                    ContentEntity[][] entityArray = adapter.getContentEntities();
                    for (int i = 0; i < entityArray.length; i++) {
                        for (int j = 0; j < entityArray[i].length; j++) {
                            ContentEntity c = entityArray[i][j];
                            // Only entries already marked downloaded can be deleted here.
                            if (c.downloaded) {
                                if (c.name.equalsIgnoreCase(DELETE_BIBLE_CODE)) {
                                    try {
                                        c.isDefault = false;
                                        // A failed deletion is printed and skipped, so the
                                        // remaining groups and headers are still processed.
                                        new DatabaseFiller(getActivity().getApplicationContext(), null).deleteContent(getActivity().getApplicationContext(), c);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    // This break leaves only the inner loop, so the remaining
                                    // groups are still searched for the same name.
                                    break;
                                }
                            }
                        }
                    }
                } else if (downloadHeader.fileCode.equalsIgnoreCase("SchRC")) {
                    ContentEntity[][] entityArray = adapter.getContentEntities();
                    for (int i = 0; i < entityArray.length; i++) {
                        for (int j = 0; j < entityArray[i].length; j++) {
                            ContentEntity c = entityArray[i][j];
                            if (c.downloaded) {
                                // There is no break in this branch, so every downloaded entry with
                                // this name in every group is deleted.
                                if (c.name.equalsIgnoreCase(DELETE_SCHITA_CODE)) {
                                    try {
                                        new DatabaseFiller(getActivity().getApplicationContext(), null).deleteContent(getActivity().getApplicationContext(), c);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // After the deletions, BibleService is destroyed and created again around a reset and
            // rebuild of the name mapping, so it starts from the content now in the database.
            try {
                ds.notificationHelper.done("Download completed!");

                BibleService.destroy();
                // When the fragment is no longer attached, the process is ended instead of
                // rebuilding.
                if (getActivity() != null) {
                    DialogFactory.getInstance().displayProgress(getActivity(), R.string.settings_loading);
                    ((EBibliaHomeActivity) getActivity()).getNameMapping().reset();
                    ((EBibliaHomeActivity) getActivity()).recreateNameMapping();
                    BibleService.create(getActivity().getApplicationContext());
                } else {
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(1);
                }

                // The list reload also hides the progress dialog shown above, through
                // updateServiceListener.
                updateService.loadAllUpdatesFromServer();

                // Hands the content types collected from checkbox picks to the home activity and
                // then clears them.
                refreshFragments();

            }catch(Throwable e){
                // Some throwables carry no message, so a fixed text is logged in that case.
                if (e != null && e.getMessage() != null) {
                    LogService.err("DOWNLOAD ERROR", e.getMessage(), e);
                } else {
                    LogService.err("DOWNLOAD ERROR", "-------DOWNLOAD ERROR-----", e);
                }
            }

		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
		// Without this call onCreateOptionsMenu would not be called and the Refresh item would not
		// appear.
		setHasOptionsMenu(true);

	}

    /**
     * Builds every control, starts the first list load behind a progress dialog and then starts
     * any pending download that the home activity left in DownloadList.
     */
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view=layoutInflater.inflate(R.layout.settings_screen, null);
        expandableList = (ExpandableListView) view.findViewById(R.id.expList_available_items);

		inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		settings = getActivity().getSharedPreferences(SETTINGS, Context.MODE_PRIVATE);

		// Must exist before the first load below and before any listener callback calls
		// loadAllUpdatesFromServer.
		updateService = new UpdateService(getActivity(), updateServiceListener);

		DialogFactory.getInstance().displayProgress(getActivity(), R.string.settings_loading);

		updateService.loadAllUpdatesFromServer();

		// Manage the Download button click event
		Button downloadButton = (Button) view.findViewById(R.id.btn_settings_download);
		downloadButton.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clicks do nothing until the first list has arrived and created the adapter.
				if (adapter != null) {
					if (!DownloadService.DOWNLOAD_IN_PROGRESS) {

						try {
							// An empty selection starts nothing. If starting throws, the catch
							// only requests the stored orientation again.
							startBackgroundDownload(adapter.getSelectedItems());
						} catch (Exception ex) {
							resolveOrientation(false);
						}
					} else {
						DialogFactory.getInstance().displayWarning(getActivity(),
								"Download in progress. Wait after it finishes...");
					}
				}
			}
		});

		// registerOnlineButton
		registerOnlineButton = (Button) view.findViewById(R.id.btn_settings_inregistrare_online);
		registerOnlineButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (CommonUtils.hasNetworkConnection(context)) {
					// start login view
					ContentDao cdao = new ContentDao(context);
					// An empty session id sends the user to the authentication view; otherwise the
					// notes control view opens.
					if (cdao.getSessionId().length() < 1) {
						((EBibliaHomeActivity) getActivity())
								.switchToView(EBibliaHomeActivity.VIEW_AUTHENTICATE_FOR_USER_NOTES, true, true, null, false);
					} else {
						((EBibliaHomeActivity) getActivity())
								.switchToView(EBibliaHomeActivity.VIEW_USER_NOTES_CONTROL, true, true, null, false);
					}
				} else {
					LogService.toast(context, "No internet connection!");
				}
			}
		});

		// Manage the number picker for selecting the font size
		NumberPicker numberpicker = (NumberPicker) view.findViewById(R.id.number_picker);
		// Starts at the stored size, or 12 when none is stored. Each change is committed to the
		// preferences at once.
		numberpicker.setValue(settings.getInt(Settings.FONT_SIZE, FONT_DEFAULT_VALUE));
		numberpicker.setOnValueChangeListener(new NumberPicker.OnValueChangedListener() {
			@Override
			public void onValueChanged(Integer newValue) {
				settings.edit().putInt(Settings.FONT_SIZE, newValue).commit();

			}
		});


		RadioGroup orientationRadioGroup = (RadioGroup) view.findViewById(R.id.settings_orientation_radiogroup);
		orientationRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int newValue) {
				// Maps each radio id to its stored Orientation value. Any other id writes nothing.
				switch (newValue) {
					case R.id.settings_orientation_auto:
						settings.edit().putString(Settings.ORIENTATION, Orientation.AUTO).commit();
						break;
					case R.id.settings_orientation_portrait:
						settings.edit().putString(Settings.ORIENTATION, Orientation.PORTRAIT).commit();
						break;
					case R.id.settings_orientation_landscape:
						settings.edit().putString(Settings.ORIENTATION, Orientation.LANDSCAPE).commit();
						break;
				}
			}
		});

		// The change listener is already attached, so checking the stored button here fires it and
		// commits the same value again.
		String orientation = settings.getString(Settings.ORIENTATION, Orientation.AUTO);
		if(orientation.equals(Orientation.AUTO)) {
			((RadioButton) view.findViewById(R.id.settings_orientation_auto)).setChecked(true);
		} else if(orientation.equals(Orientation.PORTRAIT)) {
			((RadioButton) view.findViewById(R.id.settings_orientation_portrait)).setChecked(true);
		} else if(orientation.equals(Orientation.LANDSCAPE)) {
			((RadioButton) view.findViewById(R.id.settings_orientation_landscape)).setChecked(true);
		}

		nightVisionToggle = (ToggleButton) view.findViewById(R.id.settings_night_vision);
		String style = settings.getString(Settings.NIGHT_VISION, STYLE_DEFAULT);

		// The initial state is set before the listener is attached, so restoring it opens no
		// dialog.
		nightVisionToggle.setChecked(!style.equals(STYLE_DEFAULT));

		nightVisionToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				displayNightVisionWarning(isChecked);
			}

		});

		itemsToRefresh = new HashSet<>();

        LogService.log(TAG,"EBibliaHomeActivity.DownloadList : " + EBibliaHomeActivity.DownloadList );
        LogService.log(TAG,"!DownloadService.DOWNLOAD_IN_PROGRESS : " + !DownloadService.DOWNLOAD_IN_PROGRESS);
        // The pending list is handled only while no download runs; otherwise it is kept in
        // DownloadList for a later pass. Each entry is first deleted, and only entries deleted
        // without an exception are downloaded again. For example, three entries with one failed
        // deletion lead to two downloads.
        if (EBibliaHomeActivity.DownloadList != null && !DownloadService.DOWNLOAD_IN_PROGRESS) {
            ArrayList<ContentEntity> li = new ArrayList<ContentEntity>();
            for (ContentEntity c : EBibliaHomeActivity.DownloadList) {
                if (bgDeleteItem(c)) {
                    li.add(c);
                }
            }
            // Cleared even if every deletion failed, so the same list is never handled twice.
            EBibliaHomeActivity.DownloadList = null;
            if (li.size() > 0) {
                try {
                    startBackgroundDownload(li);

                } catch (Exception ex) {
                    resolveOrientation(false);
                }
            }
        }


        return view;

    }

	/**
	 * 
	 * Acquires or releases a wake lock that keeps the screen on
	 * 
	 * @param lock
	 *            - true will acquire the wake lock, false will release it
	 */
	protected void setScreenLock(boolean lock) {
		try {
			// Called with false while no lock exists, this still creates a new lock before the
			// release below.
			if (mWakeLock == null && getActivity() != null) {
				// acquire lock on screen
				final PowerManager pm = (PowerManager) getActivity().getSystemService(
						Context.POWER_SERVICE);

				// ON_AFTER_RELEASE keeps the screen on for a short time after the lock is
				// released.
				@SuppressWarnings("deprecation")
				int flags = PowerManager.SCREEN_DIM_WAKE_LOCK
						| PowerManager.ON_AFTER_RELEASE;

				mWakeLock = pm.newWakeLock(flags, "EBIBLIA_WAKE_LOCK");

			}

			if (mWakeLock != null) {

				// Every exception from acquire or release is swallowed by the catch below.
				if (lock) {

					mWakeLock.acquire();
				} else {
					mWakeLock.release();
					mWakeLock = null;
				}
			}

		} catch (Exception exw) {
		}

	}

	/**
	 * Zeroes every per-type counter; itemsToRefresh itself is not touched.
	 */
	private void resetCounters(){
		counter_BIBLII = 0;
		counter_CARTI_MEDITATII = 0;
		counter_CITIRE = 0;
		counter_COMENTARII = 0;
		counter_DICTIONARE = 0;
		counter_SCHITE_CARTE = 0;
		counter_STUDII_BIBLICE = 0;
	}

	/**
	 * Copies the map into a jagged array indexed by each key. The keys must be exactly 0 to
	 * size-1: keys {0,1,2} fill three rows, while a key of 3 among three keys would go past the
	 * array.
	 */
	private void displayContent(HashMap<Integer, ArrayList<ContentEntity>> contentContainer) {
		// Requires the fragment to be attached because getResources and the list view are used
		// below.
		if (isAdded()) {
			Iterator<Integer> iter = contentContainer.keySet().iterator();

			ContentEntity[][] children = new ContentEntity[contentContainer.keySet().size()][];
			while (iter.hasNext()) {
				Integer idx = iter.next();

				ArrayList<ContentEntity> contentEntities = contentContainer.get(idx);
				children[idx] = new ContentEntity[contentEntities.size()];

				for (int i = 0; i < contentEntities.size(); i++) {
					children[idx][i] = contentEntities.get(i);
				}
			}

			// Set up our adapter
			adapter = new MyExpandableListAdapter();
			// The group titles come from the settings_modules string array. Group i shows row i of
			// children, so the array must not be longer than the number of rows.
			adapter.setGroups(getResources().getStringArray(R.array.settings_modules));
			adapter.setChildrens(children);

			expandableList.setAdapter(adapter);
			adapter.notifyDataSetChanged();

		}
	}

	private void startBackgroundDownload(ArrayList<ContentEntity> selectedItems) {

		// A null or empty list starts nothing and leaves the screen and orientation as they are.
		if (selectedItems != null && !selectedItems.isEmpty()) {

			// Wake lock and orientation lock are taken first; each terminal download callback
			// releases them.
			setScreenLock(true);
			resolveOrientation(true);


			progress = new Progress(getActivity());

			progress.createDownloadProgress(new Progress.DismissAndCancelListener() {

				@Override
				public void onDismiss() {

					// Dismissing the progress UI hides it and stops the download in progress.
					if(ds != null)
					{
						progress.hide();
						ds.stopDownload();
					}
				}
			});

			// One AsyncParams per selected entity, in list order, built from its url, type, name,
			// full name and version.
			AsyncParams[] params = new AsyncParams[selectedItems.size()];
			for (int i = 0; i < selectedItems.size(); i++) {
				ContentEntity cont = selectedItems.get(i);
				params[i] = new AsyncParams(true, cont.url, cont.type, cont.name, cont.fullName, cont.version);
			}

			ds = new DownloadService(getActivity(), downloadServiceListener, true);
			ds.notificationHelper.createNotification("eBiblia content...");
			// The current time in milliseconds, as a decimal string, identifies this batch of
			// downloads.
			ds.downloadFiles(System.currentTimeMillis() + "", params);
		}
	}

	/**
	 * 
	 * @param startButton
	 *            - true if you want to lock current orientation during download
	 *            , false if you want to restore the orientation from the settings
	 */
	public void resolveOrientation(boolean startButton) {

		// true pins the current shape of the screen. false reads the stored orientation again and
		// requests it, mapping AUTO to unspecified.
		if (startButton) {

			// lock the current orientation
			setOrientation();

		} else {

			// If the fragment is detached, getActivity() returns null and the exception is
			// swallowed here.
			try {
				settings = getActivity().getSharedPreferences(SETTINGS, Context.MODE_PRIVATE);
				String orientation = settings.getString(Settings.ORIENTATION, Orientation.AUTO);
				if (orientation.equals(Orientation.AUTO)) {
					getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
				} else if (orientation.equals(Orientation.PORTRAIT)) {
					getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				} else if (orientation.equals(Orientation.LANDSCAPE)) {
					getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				}
			} catch (Exception e) {
			}
		}

	}

	/**
	 * Requests the orientation matching the current display size
	 */
	private void setOrientation() {

		WindowManager winMan = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
		if (winMan != null) {

			// Both rotation branches apply the same width-versus-height test: 1920 by 1080
			// requests landscape, and 1080 by 1920 requests portrait.
			int width = winMan.getDefaultDisplay().getWidth();
            int height = winMan.getDefaultDisplay().getHeight();

            int rotation = winMan.getDefaultDisplay().getRotation();
            if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {

                if (width > height) // landscape
                    getActivity().setRequestedOrientation(
                            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                else
                    getActivity().setRequestedOrientation(
                            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else {
                if (width > height) // landscape
                    getActivity().setRequestedOrientation(
                            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                else
                    getActivity().setRequestedOrientation(
                            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
		}
	}

	/**
	 * Asks before switching the stored style. OK stores night_mode.css or the default style,
	 * finishes the activity and starts the home activity again with CLEAR_TOP. Cancel checks the
	 * toggle back to the stored style.
	 */
	private void displayNightVisionWarning(boolean isEnableNightMode) {
		final String style = settings.getString(Settings.NIGHT_VISION, STYLE_DEFAULT);

		// A dialog appears only when the toggle moves away from the stored style: on while the
		// default style is stored, or off while another is stored. Cancel's check back to the
		// stored style therefore asks nothing.
		if(isEnableNightMode == style.equals(STYLE_DEFAULT)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			String question;
			if(isEnableNightMode) {
				question = getResources().getString(R.string.settings_tonightvision);
			} else {
				question = getResources().getString(R.string.settings_tonormalvision);
			}

			// Copied into a final local so the OK handler can read it.
			final boolean isCurrentlyNightVision = isEnableNightMode;
			// The dialog cannot be dismissed with back, so one of the two buttons has to be
			// pressed.
			builder.setCancelable(false)
					.setTitle("Info")
					.setMessage(question)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {

								public void onClick(
										DialogInterface dialog,
										int which) {

									settings.edit().putString(Settings.NIGHT_VISION,
											isCurrentlyNightVision ? "night_mode.css" : STYLE_DEFAULT)
											.commit();
									getActivity().finish();
									Intent i = new Intent(
                                            getActivity(),
											EBibliaHomeActivity.class);
									i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									startActivity(i);

								}
							})
					.setNegativeButton("CANCEL",
							new DialogInterface.OnClickListener() {

								public void onClick(
										DialogInterface dialog,
										int id) {
									dialog.cancel();
									nightVisionToggle.setChecked(!style.equals(STYLE_DEFAULT));
								}
							});

			AlertDialog alert = builder.create();
			alert.show();

		}
	}

	/**
	 * Refreshes the home activity fragments of the changed content types
	 */
	private synchronized void refreshFragments() {
		// With no activity attached the process is ended. Otherwise the pending types are sent and
		// cleared under lock, and the counters are reset whether or not any type was pending.
		if(getActivity() == null)
		{
			android.os.Process.killProcess(android.os.Process.myPid());
		}
		else {
			synchronized (lock) {
				if (!itemsToRefresh.isEmpty()) {
					((EBibliaHomeActivity) getActivity()).getNameMapping().reset();
					((EBibliaHomeActivity) context).refreshFragments((EBibliaHomeActivity) context, new HashSet<>(itemsToRefresh));
					itemsToRefresh.clear();
				}
				// we need to reset values
				resetCounters();
			}
		}
	}

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Releases the wake lock and hides the download progress; the orientation is not changed
        // here.
        setScreenLock(false);

        if(progress != null)
        {
            progress.hide();
            progress = null;
        }
    }

    @Override
	public void onSaveInstanceState(Bundle bundle) {
		// Stores nothing of its own; the list and its selection come back from the next load.
		super.onSaveInstanceState(bundle);
	}

	// update menu clicked to refresh the contents
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
		// onOptionsItemSelected finds this item by its title, so the two "Refresh" strings must
		// match.
		menu.add("Refresh").setIcon(android.R.drawable.ic_menu_rotate);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (item.getTitle().equals("Refresh")) {
			DialogFactory.getInstance().displayProgress(getActivity(), R.string.settings_loading);
			// Shows the loading dialog and reloads; updateServiceListener hides the dialog when
			// the reload ends.
			updateService.loadAllUpdatesFromServer();
		}
		// Returns the superclass result even when the item was handled here.
		return super.onOptionsItemSelected(item);
	}

    /*
    * Deletes the content without any message or refresh
     */
    private boolean bgDeleteItem(ContentEntity c) {
        // Returns true only when deleteContent returns without throwing. It shows nothing and
        // triggers no reload or refresh.
        boolean success = false;
        try {
            Context ctx = getActivity().getApplicationContext();
            new DatabaseFiller(ctx, null).deleteContent(ctx, c);
            success = true;
        } catch (Exception ex) {

        }
        return success;
    }

    /**
     * Deletes the item, then rebuilds BibleService and the name mapping the same way
     * onDownloadComplete does, reloads the list and marks the item's type for refresh. Any
     * exception shows a toast and returns false, and steps already done stay done.
     */
    public boolean deleteItem(ContentEntity item) {
        boolean success = false;
        try {
            new DatabaseFiller(getActivity().getApplicationContext(), null).deleteContent(getActivity().getApplicationContext(), item);
            Toast.makeText(getActivity(), "Content deleted.", Toast.LENGTH_SHORT).show();
            DialogFactory.getInstance().displayProgress(getActivity(), R.string.settings_loading);
            BibleService.destroy();
            ((EBibliaHomeActivity) getActivity()).getNameMapping().reset();
            ((EBibliaHomeActivity) getActivity()).recreateNameMapping();
            BibleService.create(getActivity().getApplicationContext());

            updateService.loadAllUpdatesFromServer();

            // This also raises the type's counter, which refreshFragments then resets to zero.
            addItemsToRefresh(item);
            refreshFragments();
            success = true;
        } catch (Exception e) {
            Toast.makeText(getActivity(), "Cannot be deleted!", Toast.LENGTH_SHORT).show();
        }
        return success;
    }

    /**
     * Releases only the wake lock; the progress UI and orientation are left alone, and exceptions
     * are swallowed.
     */
    public void close() {

        try {
            if (mWakeLock != null) {
                mWakeLock.release();
                mWakeLock = null;
            }
        } catch (Exception ex) {
        }
    }

	/**
	 * Shows the group titles and the jagged children array from displayContent. It tracks in
	 * selectedItems the items that are not yet downloaded and that the user checked for download.
	 */
	public class MyExpandableListAdapter extends BaseExpandableListAdapter {
		private String[] groups;
		private ContentEntity[][] children;
		private final ArrayList<ContentEntity> selectedItems = new ArrayList<>();

		public void setGroups(String[] groups) {
			this.groups = groups;
		}

		public void setChildrens(ContentEntity[][] children) {
			this.children = children;
		}

		/**
		 * Returns the live list itself, which startBackgroundDownload reads directly.
		 */
		public ArrayList<ContentEntity> getSelectedItems() {
			return selectedItems;
		}

		public ContentEntity[][] getContentEntities(){
			return children;
		}

		//
		// Children
		//
		@Override
		public Object getChild(int groupPosition, int childPosition) {
			// Returns null for a slot cleared by deleteChild.
			return children[groupPosition][childPosition];
		}

		/**
		 * Clears the slot but keeps the child count, so the row stays and is drawn with no text or
		 * handlers.
		 */
		public void deleteChild(int groupPosition, int childPosition) {
			children[groupPosition][childPosition] = null;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// Child ids repeat across groups because only the child position is used.
			return childPosition;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return children[groupPosition].length;
		}

		@Override
		public View getChildView(final int groupPosition, final int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {

			// A new row is inflated on every call, so the listeners are attached to fresh views
			// each time.
			final View view = inflater.inflate(R.layout.settings_exp_list_item, null);

			TextView textName = (TextView) view.findViewById(R.id.expList_item_name);
			textName.setSelected(true);
			CheckBox chkBox = (CheckBox) view.findViewById(R.id.expList_item_btn);
			ImageButton deleteBtn = (ImageButton) view.findViewById(R.id.delete_item_btn);

            final ContentEntity item = (ContentEntity) getChild(groupPosition, childPosition);

			if (item != null) {
				textName.setText(item.fullName);
                // Downloaded items show a checked, disabled box. Their delete button appears only
                // when the item is not a default one.
                if (item.downloaded) {
					chkBox.setChecked(true);
					chkBox.setEnabled(false);
                    if (!item.isDefault) {
                        deleteBtn.setVisibility(View.VISIBLE);
                        deleteBtn.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                deleteItem(item);
                            }
                        });
                    } else {
                        deleteBtn.setVisibility(View.INVISIBLE);
                    }
				} else {
                    deleteBtn.setVisibility(View.INVISIBLE);
					// The checked state is restored before the listener is attached, so restoring
					// it does not add the item a second time.
					if(selectedItems.contains(item)) {
						chkBox.setChecked(true);
					}
					chkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							if (isChecked) {
								// Checking adds the item for download and counts its type for
								// refresh; unchecking undoes both.
								selectedItems.add((ContentEntity) getChild(groupPosition, childPosition));
								addItemsToRefresh(item);
							} else {
                                // Removes the first entry equal to this child.
                                selectedItems.remove(getChild(groupPosition, childPosition));
                                removeItemsToRefresh(item);
							}
						}
					});
				}
            }

            return view;
		}

		//
		// Group
		//
		@Override
		public Object getGroup(int groupPosition) {
			return groups[groupPosition];
		}

		@Override
		public int getGroupCount() {
			// The count comes from the string array and not from the number of children rows.
			return groups.length;
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
				ViewGroup parent) {
			// convertView is not reused, a new view is inflated each time
			View view = inflater.inflate(R.layout.settings_exp_list_header_item, null);

			TextView textName = (TextView) view.findViewById(R.id.expList_group_name);
			Object group = getGroup(groupPosition);
			if (group != null) {
				textName.setText(group.toString());
			}

			return view;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

		@Override
		public boolean hasStableIds() {
			// Reports stable ids even though the child ids depend only on position.
			return true;
		}
	}

	/**
	 * Type names placed in itemsToRefresh and handed to the home activity.
	 */
	public class ContentType {
		public static final String BIBLII = "BIBLII";
		public static final String COMENTARII = "COMENTARII";
		public static final String DICTIONARE = "DICTIONARE";
		public static final String STUDII_BIBLICE = "STUDII_BIBLICE";
		public static final String SCHITE_DE_CARTE = "SCHITE_DE_CARTE";
		public static final String CARTI_MEDITATII = "CARTI_MEDITATII";
		public static final String CITIRE = "CITIRE";
	}

	/**
	 * Values stored under Settings.ORIENTATION and read back by onCreateView and
	 * resolveOrientation.
	 */
	public class Orientation {
		public static final String AUTO = "AUTO";
		public static final String PORTRAIT = "PORTRAIT";
		public static final String LANDSCAPE = "LANDSCAPE";
	}

	/**
	 * Keys used in the SETTINGS preferences file.
	 */
	public class Settings
	{
		public static final String FONT_SIZE = "FONT_SIZE";
        public static final String NIGHT_VISION = "NIGHT_VISION";
        public static final String ORIENTATION = "ORIENTATION";
    }

    /**
     * Maps the type codes 0 to 6 to a ContentType name and raises that type's counter. For
     * example, type 3 gives DICTIONARE and counter_DICTIONARE goes from 0 to 1. Any other code
     * counts nothing and adds nothing.
     */
    private void addItemsToRefresh(ContentEntity c)
	{
		String value = null;
		switch(c.type) {
		case 0:
			value = ContentType.BIBLII;
			counter_BIBLII ++;
			break;
		case 1:
			value = ContentType.CARTI_MEDITATII;
			counter_CARTI_MEDITATII ++;
			break;
		case 2:
			value = ContentType.CITIRE;
			counter_CITIRE ++;
			break;
		case 3:
			value = ContentType.DICTIONARE;
			counter_DICTIONARE ++;
			break;
		case 4:
			value = ContentType.SCHITE_DE_CARTE;
			counter_SCHITE_CARTE ++;
			break;
		case 5:
			value = ContentType.STUDII_BIBLICE;
			counter_STUDII_BIBLICE ++;
			break;
		case 6:
			value = ContentType.COMENTARII;
			counter_COMENTARII ++;
			break;
		}

		if(itemsToRefresh != null && value != null)
			itemsToRefresh.add(value);
	}

	/**
	 * Lowers the type's counter and removes the type name only when the counter reaches zero. For
	 * example, counter_CITIRE at 2 drops to 1 and CITIRE stays. Unknown codes change nothing.
	 */
	private void removeItemsToRefresh(ContentEntity c)
	{
		String value = null;
		switch(c.type) {
		case 0:
			counter_BIBLII --;
			if(counter_BIBLII == 0)
				value = ContentType.BIBLII;
			break;
		case 1:
			counter_CARTI_MEDITATII --;
			if(counter_CARTI_MEDITATII == 0)
				value = ContentType.CARTI_MEDITATII;
			break;
		case 2:
			counter_CITIRE--;
			if(counter_CITIRE == 0)
				value = ContentType.CITIRE;
			break;
		case 3:
			counter_DICTIONARE--;
			if(counter_DICTIONARE == 0)
				value = ContentType.DICTIONARE;
			break;
		case 4:
			counter_SCHITE_CARTE--;
			if(counter_SCHITE_CARTE == 0)
				value = ContentType.SCHITE_DE_CARTE;
			break;
		case 5:
			counter_STUDII_BIBLICE --;
			if(counter_STUDII_BIBLICE == 0)
				value = ContentType.STUDII_BIBLICE;
			break;
		case 6:
			counter_COMENTARII --;
			if(counter_COMENTARII == 0)
				value = ContentType.COMENTARII;
			break;
		}

		if(itemsToRefresh != null && value != null)
			itemsToRefresh.remove(value);
	}

	/**
	 * Shows no progress dialog itself; the result reaches updateServiceListener, which displays
	 * the list.
	 */
	public void loadAllUpdatesFromServer() {
        if (updateService != null) {
            updateService.loadAllUpdatesFromServer();
        }
	}
}
