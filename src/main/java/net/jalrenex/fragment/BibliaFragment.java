/*
 * Displays Bible chapters in a web view, either one translation or up to four side by side, and
 * handles chapter navigation, translation choice, streamed audio and the links the rendered page
 * emits. The current book, chapter, verse and translation live in fields that every path reads and
 * updates. show and reloadParalellBible load verses asynchronously through BibleService, group
 * them by verse number and turn them into HTML through DatabaseToHtmlHandler, which shares the
 * parameters object. The WebViewClient intercepts clicked links by prefix and then opens popups,
 * follows references, or puts a word on the clipboard proxy for the search/dictionary menu.
 * onCreate needs the hosting EBibliaHomeActivity's name mapping, and onCreateView must bind the
 * views before any navigation method runs.
 */
package net.jalrenex.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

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
import net.jalrenex.ui.BibleOptionsDialog;
import net.jalrenex.ui.BigToast;
import net.jalrenex.ui.BookmarkColorOptionsDialog;
import net.jalrenex.ui.ClipboardProxy;
import net.jalrenex.ui.DialogFactory;
import net.jalrenex.util.CommonUtils;
import net.jalrenex.util.CustomAsyncPlayer;
import net.jalrenex.util.CustomDialog;
import net.jalrenex.util.LogService;
import net.jalrenex.util.NameMapping;
import net.jalrenex.util.StringUtil;
import net.jalrenex.web.BibleView;
import net.jalrenex.web.formater.DatabaseToHtmlHandler;
import net.jalrenex.web.formater.DatabaseToHtmlParameters;

/**
 * Keeps one static reference to the most recently created fragment so other screens can reach it
 * through getInstance.
 */
public class BibliaFragment extends GeneralFragment {

	private static final String TAG = BibliaFragment.class.getSimpleName();
	public static final int VIEW_CARTE = 0;
	public static final int VIEW_CAPITOLE = 1;
	public static final int VIEW_CONTINUT = 2;
	
	private Button parallelBtn;
	private Button translationsSpinner;
	private Resources res;
	/**
	 * Short name of the single translation shown on translationsSpinner, taken from
	 * _translation_options at singleChoiceSelectedItem.
	 */
	protected CharSequence selected;
	private ProgressBar progressBar;
	public BibleView bibleView;
	/**
	 * Checked state of each translation in the parallel dialog, index-aligned with
	 * _translation_options. The AlertDialog writes clicks into this same array, so checks persist
	 * between openings until updateLists replaces it with an all-false array.
	 */
	protected boolean[] _selections;
	/**
	 * Index into _translation_options of the single translation; it is also the item pre-checked
	 * in the single-choice dialog.
	 */
	private int singleChoiceSelectedItem;
	private Button btnChapter;
	protected String[] _translation_options;
	protected String[] _translation_full_name_options;
	/**
	 * True in single-translation mode, where parallelBtn opens the parallel dialog; false in
	 * parallel mode. Every navigation path uses it to choose between show and reloadParalellBible.
	 */
	public boolean showParallelOnButton = true;

	// variables to keep track of the current view selection ;
	private int selectedChapter;
	/**
	 * Null means nothing is selected: refreshView, updateSelection and the chapter buttons then do
	 * nothing, and audio refuses to start.
	 */
	private Book selectedBook;
	/**
	 * Verse to scroll to after a page loads. Link clicks and changeVersetSelector set it, chapter
	 * changes reset it to 1, and generateVerset lowers it to the chapter's last verse when it
	 * points past the end.
	 */
	private int selectedVerse;
	private AlertDialog multipleDialog;
	
	/**
	 * Tracks whether the audio button should stop the stream (true) or start a new one (false).
	 */
	private boolean isPlaying;
	// translations shown in parallel
	public List<ContentEntity> selectedTranslations = new ArrayList<ContentEntity>();
	private HorizontalScrollView scrollView; 
	
	
	//toggle buttons
	private ToggleButton button_toggle_refferences;
	private ToggleButton button_toggle_analyze;
	private ToggleButton button_toggle_explicatii;
	private ToggleButton noteTgBtn;
	private ToggleButton button_toggle_strong;
	private ClipboardProxy clipboardProxy;
	private ImageButton audio;
	private CustomAsyncPlayer player;
  /**
   * Position saved by redirectTo before it follows a reference link, restored by goBack; only one
   * level is kept.
   */
  private Book oldSelectedBook;
  private int oldSelectedChapter;
  private int oldSelectedVerse;
  private Button back;
  /**
   * Translation open in BibleService for single display. It can be null until setTranslation,
   * reloadBible or a render fills it, and many checks read its name.
   */
  private ContentEntity selectedTranslation;
  private DatabaseToHtmlHandler databaseToHtmlHandler;
  /**
   * Anchor URL whose page finish was already handled, so onPageFinished skips the next finish for
   * the same URL.
   */
  private String lastJumpUrl = "";
  
  /**
   * Render options shared with databaseToHtmlHandler; each render sets direction and the
   * notes/bookmark data here before building HTML.
   */
  DatabaseToHtmlParameters   parameters;
  private static  BibliaFragment instance;
	
	/**
	 * Returns the fragment set by the latest onCreate, or null if none has run.
	 */
	public static final BibliaFragment getInstance(){
		return instance;
	}
	
	public void clearSelectedBook(){
		selectedBook = null;
	}
	
  /**
   * Clears the whole selection, after which hasSelection returns false.
   */
  public void reset() {
    selectedBook = null;
    selectedVerse = 0;
    selectedChapter = 0;
  }

  @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		res = getActivity().getResources();
		// Needs the activity to be an EBibliaHomeActivity, because the translation lists come from
		// its name mapping.
		updateLists();
		parameters = new DatabaseToHtmlParameters();
		databaseToHtmlHandler = new DatabaseToHtmlHandler(parameters); 
		 // select the current translation in the single-choice list
		if(selectedTranslation != null){
		  for(int i = 0 ; i < _translation_options.length ; i++){
		    if(_translation_options[i].equals(selectedTranslation.name) ){
		    	singleChoiceSelectedItem =i;
		    	break;
		    }
		  }
		}
    // The short name found here is shown on translationsSpinner once onCreateView runs.
    selected = _translation_options[singleChoiceSelectedItem];
    // Copies the inherited style into the HTML handler; onSharedPreferenceChanged copies it again
    // when night vision changes.
    databaseToHtmlHandler.style = style;
	}

	/**
	 * Rebuilds the short-name and full-name arrays, which stay index-aligned with the name
	 * mapping's BIBLE_TRANS list, and resets all parallel checks.
	 */
	public void updateLists() {
		_translation_options = ((EBibliaHomeActivity) getActivity())
				.getNameMapping().getItems(NameMapping.LIST.BIBLE_TRANS);
		_translation_full_name_options = ((EBibliaHomeActivity) getActivity())
				.getNameMapping().getFullNameItems(NameMapping.LIST.BIBLE_TRANS);
		_selections = new boolean[_translation_options.length];
	}

	/**
	 * Message 222, sent by openContextMenu, makes displayContextMenu run on this handler's looper
	 * rather than inside the WebView or clipboard callback that asked for it.
	 */
	Handler contextMenuHAndler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (msg.what == 222)
				displayContextMenu();
			return false;
		}
	});

	@Override
	public void onResume() {
		super.onResume();
		// A new proxy is created on every resume and destroyed in onStop; one left by a pause
		// without a stop is destroyed first.
		if (clipboardProxy != null)
			clipboardProxy.destroy();
		clipboardProxy = new ClipboardProxy(getActivity(),
				new ClipboardProxy.ClipboardListener() {

					@Override
					public void clipChanged(String text) {
					  // Only on SDKs where the constant is false does a clipboard change open the
					  // search menu by itself; on newer ones the menu opens from the search-word
					  // links.
					  if (!Constants.SDK_IS_GREATER_THAN_11) {
					    openContextMenu();
					  }
					}
				});
	}

	@Override
	public void onPause() {
		super.onPause();
		// Audio must not keep streaming once the screen leaves the foreground.
		stopAudio();
	}
	
	@Override
	public void onStop() {
		if (clipboardProxy != null)
			clipboardProxy.destroy();
    // Lets the screen turn off again once the fragment is no longer visible.
    if(bibleView != null) {
      bibleView.setKeepScreenOn(false);
    }
		super.onStop();
	}

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without a parent, so the layout's root layout parameters are not applied from a
		// container.
		View view = inflater.inflate(R.layout.biblia_view, null);
		
		View biblia = view.findViewById(R.id.btn_biblia);
		biblia.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				((EBibliaHomeActivity) getActivity()).switchToView(EBibliaHomeActivity.VIEW_MENU, false,false, null,false);
			}
		});
		
		
		audio = (ImageButton)view.findViewById(R.id.audio);
		audio.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
				playAudioBible();
      }
    });
		
		
		back = (Button)view.findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					goBack();
				} catch (NoContentException e) {
					LogService.err("NO CONTENT", e.getMessage(), e);
					DialogFactory.getInstance().displayWarning(getActivity(), getResources().getText(
					        R.string.nonexistentContent1)
					        + e.getMessage()
					        + getResources().getText(R.string.nonexistentContent2));
				}
			}
		});
		// The audio button appears only for the translation named VDC, the one whose chapters the
		// stream URL serves; reloadBible and setTranslation repeat this check.
		if(selectedTranslation != null && selectedTranslation.name.equalsIgnoreCase("VDC")){
		    audio.setVisibility(View.VISIBLE);
		  }else{
		    audio.setVisibility(View.GONE);
		  }
    bibleView = (BibleView)view.findViewById(R.id.currentview);
		bibleView.initialise(getActivity());
    bibleView.setGestureDetector(gestureDetector);
		WebSettings ws = bibleView.getSettings();
		// JavaScript must be on, because the toggles, jumpToVerset and stopScroll all work by
		// calling functions in the loaded page.
		ws.setJavaScriptEnabled(true);
		ws.setDefaultTextEncodingName("utf-8");
		
    bibleView.setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning true means the WebView does not navigate; the fragment handles the link
        // itself.
        boolean overrided = true;
        LogService.log(TAG, "url  " + url);
        // Index 4 of the '/'-separated parts is the segment after the route name, and its '_'
        // fields are read as book id, unused, chapter, verse. For example "43_x_3_16" gives
        // chapter 3, verse 16. A URL with fewer parts has no such fields.
        String[] parts = url.split("\\/");
        String[] fields = parts.length > 4 ? parts[4].split("_") : new String[0];

        if (url.startsWith("http://scripture-reader.example/verset/")) {
        	// The verse is stored before the popup opens, so a later reload scrolls back to the
        	// clicked verse.
        	selectedVerse = Integer.parseInt(fields[3]);
          openPopUpForVerset(url);
        }else if(url.startsWith("http://scripture-reader.example/note/")){
        	selectedVerse = Integer.parseInt(fields[3]);
          openPopUpForNote(url);
        }else if(url.startsWith("http://scripture-reader.example/selection/")){
        	selectedVerse = Integer.parseInt(fields[3]);
          openPopUpForSelectedText(url);
        }else if(url.startsWith("http://scripture-reader.example/refference/")){
          // A reference link moves the whole view to another passage and saves the current one for
          // the back button.
          redirectTo(url);
        }else if(url.startsWith("http://scripture-reader.example/strong/")){
          openPopUpForStrong(url);
        }else if(url.startsWith("http://scripture-reader.example/searchword/")){
          // Keeps the last path segment, removes punctuation and turns %20 into spaces before
          // decoding, so a segment like light; becomes light. The word then travels to the menu
          // through the clipboard proxy.
          String word = url.substring(url.lastIndexOf("/")+1).replace(",", "").replace(".", "").replace(";", "").replace("*", "").replace("!", "").replace(":", "").replaceAll("%20", " ");
          word = URLDecoder.decode(word);
          // displayContextMenu reads the text back from the proxy and clears it afterwards.
          clipboardProxy.setText(word);
          openContextMenu();
        }else if(url.startsWith("http://scripture-reader.example/searchstrong/")){
        	// A Strong number is passed on as is, with no punctuation stripping or decoding.
        	String word = url.substring(url.lastIndexOf("/")+1);
        	clipboardProxy.setText(word);
        	openContextMenu();
        }else if(url.startsWith("http://scripture-reader.example/morphology/")){
          openPopUpForMorphology(url);
        }
        else {
          // Any other URL gets the default handling, so the WebView loads it normally.
          overrided = super.shouldOverrideUrlLoading(view, url);
        }
        return overrided;
      }

			@Override
			public void onPageFinished(WebView view, String url) {
				// The first finish of a # anchor URL is recorded and handled; an immediate second
				// finish for that same URL is skipped and clears the record. For example, finishes
				// for A, A, A run the jump, skip it, then run it again.
				if (lastJumpUrl.equalsIgnoreCase(url)) {
					lastJumpUrl = "";
				} else {
					if (url.trim().startsWith("http://scripture-reader.example/#")) {
						lastJumpUrl = url;
					}
					hideProgress();
					// A freshly loaded page starts in its default state, so the notes toggle's
					// current state is sent to it again.
					showNotes(noteTgBtn.isChecked());
					// A verse of 0 (no verse chosen) scrolls to verse 1.
					bibleView.jumpToVerset(selectedVerse > 0 ? selectedVerse : 1);
				}
			}
		});

		// With a WebChromeClient set, the page's JavaScript alerts are handled; this override
		// keeps the default behaviour.
		bibleView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					JsResult result) {
				return super.onJsAlert(view, url, message, result);
			}
		});

		btnChapter = (Button) view.findViewById(R.id.btn_chapter);

		btnChapter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				((EBibliaHomeActivity) getActivity()).chooseBook(true, ChooseFragment.FIRE_EVENT_ON.VERSE_SELECTION,getBooks());
			}
		});

		Button btnprev = (Button) view.findViewById(R.id.btn_prev);
		btnprev.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					prevChapter();
				} catch (NoContentException e) {
					LogService.err("NO CONTENT", e.getMessage(), e);
					DialogFactory.getInstance().displayWarning(getActivity(), getResources().getText(
							R.string.nonexistentContent1)
							+ e.getMessage()
							+ getResources().getText(R.string.nonexistentContent2));
				}
			}
		});

		Button btnnext = (Button) view.findViewById(R.id.btn_next);
		btnnext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				try {
					nextChapter();
				} catch (NoContentException e) {
					LogService.err("NO CONTENT", e.getMessage(), e);
					DialogFactory.getInstance().displayWarning(getActivity(), getResources().getText(
							R.string.nonexistentContent1)
							+ e.getMessage()
							+ getResources().getText(R.string.nonexistentContent2));
				}
			}
		});

		parallelBtn = (Button) view.findViewById(R.id.btn_multiple_spinner_tr);
		parallelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// From single mode this flips the flag to parallel before the dialog opens. Cancel
				// flips it back and OK leaves it parallel. From parallel mode the same button goes
				// back to choosing a single translation.
				if (showParallelOnButton) {
					showParallelOnButton = !showParallelOnButton;
					showMultipleSelectDialog();
				} else {
					showSingleSelectDialog();
				}
			}
		});

		progressBar = (ProgressBar) view.findViewById(R.id.progressbar);

		translationsSpinner = (Button) view.findViewById(R.id.btn_spinner_btranslation);
		translationsSpinner.setSelected(true);
		translationsSpinner.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This works as the inverse of parallelBtn: the translation button picks a single
				// translation in single mode and opens the parallel list in parallel mode.
				if (showParallelOnButton) {
					showSingleSelectDialog();
				} else
					showMultipleSelectDialog();
			}
		});
		translationsSpinner.setText(selected);
		scrollView = (HorizontalScrollView)view.findViewById(R.id.hscroll_bfooter);
		//TOGGLE BUTTONS Instantiation
				button_toggle_refferences = (ToggleButton)view.findViewById(R.id.toggle_bbtnbar_refernces);
				// References start shown; resetToggleButtons later checks every toggle before each
				// render.
				button_toggle_refferences.setChecked(true);
				// Each toggle listener calls a page function. setChecked fires these listeners
				// whenever the state really changes, so programmatic resets also call the page.
				button_toggle_refferences.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            showRefrences(isChecked);
          }
				});
				
				button_toggle_analyze = (ToggleButton)view.findViewById(R.id.btn_bbtnbar_analyze);
				button_toggle_analyze.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            analyze(isChecked);
          }
        });
			 
				button_toggle_explicatii = (ToggleButton)view.findViewById(R.id.btn_bbtnbar_explicatii);
				button_toggle_explicatii.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            explicatii(isChecked);
          }
        });
				noteTgBtn = (ToggleButton)view.findViewById(R.id.btn_bbtnbar_note);
				noteTgBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            showNotes(isChecked);
          }
        });
				
				button_toggle_strong  = (ToggleButton)view.findViewById(R.id.btn_bbtnbar_strong);
        button_toggle_strong .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            showStrong(isChecked);
          }
        });	
				
				Button btn_bbtnbar_inc_font = (Button)view.findViewById(R.id.btn_bbtnbar_inc_font);
				btn_bbtnbar_inc_font.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Font size buttons zoom the web view instead of changing the stored font
						// size preference.
						bibleView.zoomIn();
					}
				});
				
				Button btn_bbtnbar_dec_font = (Button)view.findViewById(R.id.btn_bbtnbar_dec_font);
				btn_bbtnbar_dec_font.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						bibleView.zoomOut();
					}
				});

		return view;
	}
	

	/**
	 * Loads the book list filtered to the Bible. On NoContentException it shows a warning and
	 * returns null, which callers pass on unchanged.
	 */
	protected Books getBooks() {
      Books b = null;
	  try {
	    b = BibleService.getInstance(getActivity().getApplicationContext()).loadBibleBooks(
          getActivity(), BibleService.BOOKS_FILTER.BIBLIA, null);
    } catch (NoContentException e1) {
      LogService.err("NO CONTENT", e1.getMessage(), e1);
      DialogFactory.getInstance().displayWarning(getActivity(), getResources().getText(
              R.string.nonexistentContent1)
              + e1.getMessage()
              + getResources().getText(R.string.nonexistentContent2));

      }
    return b;
        }

	/**
	 * Goes through contextMenuHAndler so the dialog is built on the handler's thread, whichever
	 * thread asked for it.
	 */
	public void openContextMenu() {
		contextMenuHAndler.sendEmptyMessage(222);
	}

	/**
	 * Takes the text from the clipboard proxy and clears it, then offers the search options. Item
	 * 0 searches and item 1 opens the dictionary, so the order of R.array.search_option must match
	 * these cases. Nothing happens if the fragment is detached.
	 */
	private void displayContextMenu() {
	  if (getActivity() != null) {
	    final String text = clipboardProxy.getText();
	    String title = text;
	    // Text longer than 15 characters is cut to its first 13 plus an ellipsis in quotes; a
	    // 20-character text becomes a 19-character title.
	    if (title != null && title.length() > 15) {
	      title = "'" + title.substring(0, 13) + "...'";
	    }
	    clipboardProxy.clear();
	    ArrayAdapter<String> aa = new ArrayAdapter<String>(getActivity(),
	        R.layout.context_dialog_item);
	    String[] searchOptions = getResources().getStringArray(R.array.search_option);
	    for (int i = 0; i < searchOptions.length; i++) {
        aa.add(searchOptions[i]);
      }

	    new AlertDialog.Builder(getActivity())
	        .setTitle(title)
	        .setSingleChoiceItems(aa, -1,
	            new DialogInterface.OnClickListener() {
	              @Override
	              public void onClick(DialogInterface dialog, int which) {
	                switch (which) {
	                  case 0:
	                    // The text is handed over through a static field that the search screen
	                    // reads when it opens.
	                    SearchFragment.CLIPTEXT = text;
	                    ((EBibliaHomeActivity) getActivity()).goToSearch(selectedTranslation);
	                    break;
	                  case 1:
	                   DictionarFragment.CLIPTEXT = text;
	                    ((EBibliaHomeActivity) getActivity()).searchInDictionar(text);
	                    break;
	                  default:
	                    break;
	                }
	                dialog.dismiss();
	              }
	            }
	      ).show();
	  }
	}
	/**
	 * Stops and drops the player and shows the idle icon. isPlaying is left as is, but with player
	 * null the next audio click still takes the start branch.
	 */
	private void stopAudio() {
    if(player != null) {
      player.stop();
      player = null;
    }
    if(audio != null) {
      audio.setImageResource(android.R.drawable.ic_lock_silent_mode_off);
    }
  }
	
	/**
	 * Toggles streaming. A second click while playing stops the player. Otherwise a new
	 * CustomAsyncPlayer is built and started on the chapter's MP3, with the progress bar shown
	 * until onPrepared.
	 */
	private void playAudioBible() {
    if (isPlaying && player != null) {
      hideProgress();
      audio.setImageResource(android.R.drawable.ic_lock_silent_mode_off);
      player.stop();
      isPlaying = false;
    } else {
      showProgress();
      Toast.makeText(getActivity(), "Starting audio streaming...", Toast.LENGTH_SHORT).show();
      audio.setImageResource(android.R.drawable.ic_lock_silent_mode);
      MediaPlayer.OnCompletionListener onCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
          // The player is stopped only if it still exists, so a completion that arrives after
          // stopAudio does nothing.
          if (player != null) {
            player.stop();
            // A null MediaPlayer is handled on the UI thread, where the network message appears
            // only when the device has no connection.
            if(mp == null) {
              getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                  if (!CommonUtils.hasNetworkConnection(getActivity())) {
                    BigToast.show(getActivity(), getResources().getString(
                        R.string.needInternetAudio));
                  }
                  audio.setImageResource(android.R.drawable.ic_lock_silent_mode_off);
                  hideProgress();
                }
              });
            } else {
              audio.setImageResource(android.R.drawable.ic_lock_silent_mode_off);
            }
            isPlaying = false;
          }
        }
      };
      MediaPlayer.OnPreparedListener onPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
          hideProgress();
        }
      };
      player = new CustomAsyncPlayer("BIBLE_ASYNC_AUDIO", onCompletionListener, onPreparedListener);

      String mp3Path = "";
      // Audio needs a selected book to build the file name, so without one the start is undone and
      // a toast is shown.
      if (selectedBook == null) {
        hideProgress();
        audio.setImageResource(android.R.drawable.ic_lock_silent_mode_off);
        LogService
            .toast(getActivity(),
                "Nu s-a putut porni materialul audio. V\u0103 rug\u0103m \u00eencerca\u021bi mai t\u00e2rziu.");
      } else {
        // file name: two-digit book id followed by three-digit chapter
        if (selectedBook.getId() < 10) {
          mp3Path += "0" + selectedBook.getId();
        } else {
          mp3Path += selectedBook.getId();
        }

        // For example, book 1 chapter 5 gives 01005.mp3 and book 43 chapter 119 gives 43119.mp3.
        if (selectedChapter < 10) {
          mp3Path += "00" + selectedChapter;
        } else if (selectedChapter >= 10 && selectedChapter < 100) {
          mp3Path += "0" + selectedChapter;
        } else if (selectedChapter >= 100) {
          mp3Path += selectedChapter;
        }
        mp3Path += ".mp3";
        LogService.log(TAG, "mp3Path : " + mp3Path);
        try {
        	// The folder is the unpadded book id, so book 1 chapter 5 streams from
        	// .../1/01005.mp3.
        	String url ="http://www.scripture-reader.example/download/vdc_audio/"+selectedBook.getId()+"/"+mp3Path;
        	// Plays once (no looping) on the system audio stream.
        	player.play(getActivity(), Uri.parse(url) , false, AudioManager.STREAM_SYSTEM);
        	isPlaying = true;
        } catch (Exception e) {
          e.printStackTrace();
          hideProgress();
          player.stop();
          audio.setImageResource(android.R.drawable.ic_lock_silent_mode_off);
          isPlaying = false;
        }
      }
    }
  }

	
	/**
	 * Checks all five toggles before a new chapter renders. Each toggle whose state changes sends
	 * its page function the value true.
	 */
	private void resetToggleButtons(){
		button_toggle_refferences.setChecked(true);
		button_toggle_analyze.setChecked(true);
		button_toggle_explicatii.setChecked(true);
		button_toggle_strong.setChecked(true);
		noteTgBtn.setChecked(true);
	}
	
	/**
	 * Each of these helpers runs one JavaScript function in the current page with true or false.
	 */
	protected void showRefrences(boolean isChecked) {
		 bibleView.loadUrl("javascript:showReferences("+isChecked+")");
	}
	
	protected void showStrong(boolean isChecked) {
		 bibleView.loadUrl("javascript:showStrong("+isChecked+")");
	}

  protected void showNotes(boolean isChecked) {
     bibleView.loadUrl("javascript:showNotes("+isChecked+")");
  }
	
	protected void analyze(boolean isChecked) {
		bibleView.loadUrl("javascript:showMorpho("+isChecked+")");
	}
	
	protected void explicatii(boolean isChecked) {
		bibleView.loadUrl("javascript:showExplicatii("+isChecked+")");
	}

	private float scrolledYValue;

	/**
	 * Stops the page's automatic scrolling if the shared flag says it is running, and always
	 * clears the flag.
	 */
	public void onCustomBackPressed() {
		if (Constants.SCROLLING) {
			bibleView.loadUrl("javascript:stopScroll()");
		}
		Constants.SCROLLING = false;
	}

	/**
	 * Posts to the UI thread so player callbacks can call it too.
	 */
	protected void showProgress() {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progressBar.setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * Skipped when the fragment is detached. On SDKs above HONEYCOMB_MR2 it also gives the web
	 * view focus once loading ends.
	 */
	protected void hideProgress() {
	  if (getActivity() != null) {
      getActivity().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          progressBar.setVisibility(View.GONE);
          LogService.log(TAG, "Build.VERSION.SDK_INT : " + Build.VERSION.SDK_INT);
          if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
            bibleView.requestFocus();
          }
        }
      });
    }
	}

	/**
	 * Reuses _selections as the checked array, so earlier checks reappear. OK rebuilds the
	 * parallel list, and cancel restores single mode.
	 */
	protected void showMultipleSelectDialog() {
		multipleDialog = new AlertDialog.Builder(
				new ContextThemeWrapper(getActivity(),
						R.style.Theme_CustomMultichoiceDialog))
				.setTitle(res.getText(R.string.text_parallel))
				.setMultiChoiceItems(_translation_full_name_options,
						_selections, new DialogSelectionClickHandler())
				.setPositiveButton(res.getText(android.R.string.ok),
						new DialogButtonClickHandler())
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showParallelOnButton = !showParallelOnButton;
					}
				}).create();
		multipleDialog.show();
	}

	/**
	 * The count is taken after the dialog has stored the click in _selections. Past four checks it
	 * only warns; the OK handler is what keeps the first four.
	 */
	public class DialogSelectionClickHandler implements
			DialogInterface.OnMultiChoiceClickListener {
		@Override
		public void onClick(DialogInterface dialog, int clicked,
				boolean selected) {
			Log.i("ME", _translation_options[clicked] + " selected: "
					+ selected);
			int nrOfSelected = 0;
			for (int i = 0; i < _translation_options.length; i++) {
				if (_selections[i]) {
					nrOfSelected++;
				}
			}
			// For example, checks at indices 1, 3, 4, 6 and 7 give a count of 5 and a warning, and
			// OK then keeps indices 1, 3, 4 and 6.
			if (nrOfSelected > 4) {
				Toast.makeText(getActivity(),
						"Numai patru versiuni pot fi selectate.",
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	public class DialogButtonClickHandler implements
			DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int clicked) {
			switch (clicked) {
			case DialogInterface.BUTTON_POSITIVE:
				String selectedNames = "";
				if(selectedTranslations != null){
				  // The list is rebuilt from scratch on each OK, so unchecked translations drop
				  // out.
				  selectedTranslations.clear();
				}
				for (int i = 0; i < _translation_options.length; i++) {
					if (_selections[i]) {
					  // at most 4 translations in parallel
            if (selectedTranslations.size() < 4) {
              ContentEntity selectedItem = (ContentEntity) ((EBibliaHomeActivity) getActivity())
                  .getNameMapping().getValue(NameMapping.LIST.BIBLE_TRANS,
                      i);
              selectedTranslations.add(selectedItem);
              selectedNames += _translation_options[i] + "/";
						}
					}
				}
				// Builds names such as A/B/, drops the trailing slash to show A/B, and reloads
				// only if at least one translation was kept.
				if (selectedNames.length() > 0) {
					translationsSpinner.setText(selectedNames.subSequence(0, selectedNames.length() - 1));
	        reloadParalellBible();
				}
				// The button shows the return-to-independent label even when nothing was checked,
				// since the flag stays parallel after OK.
				parallelBtn.setText(R.string.independent);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Lists the full names with the current index pre-checked. Choosing one updates the short name
	 * on translationsSpinner and reloads.
	 */
	protected void showSingleSelectDialog() {

		ArrayAdapter<String> aa = new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_spinner_dropdown_item);
		for (int i = 0; i < _translation_full_name_options.length; i++) {
			aa.add(_translation_full_name_options[i]);
		}

		new AlertDialog.Builder(getActivity()).setTitle(res.getText(R.string.select_single))
				.setSingleChoiceItems(aa, singleChoiceSelectedItem,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								singleChoiceSelectedItem = which;
								selected = _translation_options[singleChoiceSelectedItem];
								translationsSpinner.setText(selected);
								// Coming from parallel mode, the parallel list is cleared, single
								// mode is restored and the reload is forced. In single mode,
								// reloadBible switches only if the database path differs.
								if (!showParallelOnButton) {
									selectedTranslations.clear();
									// The flag is false here, so this always sets it to true and
									// the next branch sets the parallel label.
									showParallelOnButton = !showParallelOnButton ? true : false;
									if (showParallelOnButton)
										parallelBtn.setText(R.string.text_parallel);
									else
										parallelBtn.setText(R.string.independent);
									reloadBible(singleChoiceSelectedItem, true);
								} else
									reloadBible(singleChoiceSelectedItem, false);

								dialog.dismiss();
							}
						}
				).show();
	}

  /**
   * Switches BibleService to the translation at pos in the BIBLE_TRANS list, unless force is false
   * and it already uses that path. On a switch the selected book is looked up again in the new
   * database and the chapter rerenders.
   */
  public void reloadBible(int pos, boolean force) {
    try {
      stopAudio();
      ContentEntity selectedItem = (ContentEntity) ((EBibliaHomeActivity) getActivity())
          .getNameMapping().getValue(NameMapping.LIST.BIBLE_TRANS, pos);
      ContentEntity bibleMetaData = BibleService.getInstance(
          getActivity().getApplicationContext()).getBibleMetaData();
      if (force || !bibleMetaData.path.equals(selectedItem.path)) {
        Toast.makeText(getActivity().getApplicationContext(), selectedItem.name, Toast.LENGTH_SHORT)
            .show();
        BibleService.getInstance(getActivity().getApplicationContext())
        .recreateInstanceBible(getActivity().getApplicationContext(), selectedItem.path, selectedItem.name);
        selectedTranslation = selectedItem;
        if(selectedBook != null) {
          // The Book object comes from the previous database, so it is fetched again by id; if the
          // new translation lacks that book, the old object is kept.
          Book tmp = BibleService.getInstance(getActivity()).getBook(selectedBook.getId());
          if(tmp != null) {
            // Replace object reference with one from different db
            selectedBook = tmp;
          }
        }
        refreshView();
      }
      // Runs even without a switch, so the audio button follows whatever translation is current.
      if(audio != null){
        if(selectedTranslation.name.equalsIgnoreCase("VDC")){
          audio.setVisibility(View.VISIBLE);
        }else{
          audio.setVisibility(View.GONE);
        }
      }
    } catch (NoContentException e) {
      LogService.err("NO CONTENT", e.getMessage(), e);
      DialogFactory.getInstance().displayWarning(getActivity(),
              getResources().getText(R.string.nonexistentContent).toString());
    }
  }

	/**
	 * Renders the chosen parallel translations for the current book and chapter. Verses load
	 * asynchronously, and a null result leaves the page unchanged. The callback reads book,
	 * chapter and verse from the fields when it runs.
	 */
	public void reloadParalellBible(){
	  LogService.log(TAG, "reloadParalellBible");
	  stopAudio();
	  resetToggleButtons();
	  audio.setVisibility(View.GONE);
    parameters.isLeftToRight = true;
    // The writer is shared by every render, so it is reset before each new document.
    databaseToHtmlHandler.getWriter().reset(); 
		BibleService.loadAsyncVersetForParallelDisplay(getActivity(), selectedBook, selectedChapter, selectedTranslations, new BibleServiceListener<ArrayList<ArrayList<Verset>>>() {
			@Override
			public void done(final ArrayList<ArrayList<Verset>> t, final String error) {
				if(t == null) {
					return;
				}
				try {
					bibleView.showBibliaHtmlContent(generateParallelVerset(t, selectedBook, selectedChapter, selectedVerse));
					bibleView.getSettings().setDefaultFontSize(fontsize);
				} catch (NoContentException e) {
					LogService.err("NO CONTENT", e.getMessage(), e);
					DialogFactory.getInstance().displayWarning(getActivity(), getResources().getText(
					        R.string.nonexistentContent1)
					        + e.getMessage()
					        + getResources().getText(R.string.nonexistentContent2));
				}

			}
		});
	}

	/** This method is responsible for generating the view for a single translation. It creates the html by parsing the {@link Verset} object.
	 * @param selectedBookBible current selected book
	 * @param chapter current chapter
	 * @param verse current verse
	 */
	public void show(final Book selectedBookBible, final int chapter,
			final int verse) {
	  LogService.log(TAG, " selectedBook in show() method : " + selectedBookBible);
		stopAudio();
		resetToggleButtons();
		// KJV's Strong dictionary follows the shown book, however it was reached
		if (selectedBookBible != null) {
			// Book ids below 40 count as Old Testament, so id 39 sets the flag and id 40 clears
			// it.
			Constants.OLD_TESTAMENT = selectedBookBible.getId() < 40;
		}
    parameters.isLeftToRight = true;
    databaseToHtmlHandler.getWriter().reset(); 
		BibleService.getInstance(
				getActivity().getApplicationContext()).loadAsyncVerset(getActivity(), selectedBookBible, chapter,
				new BibleServiceListener<ArrayList<Verset>>() {
					@Override
					public void done(final ArrayList<Verset> t, final String error) {
						try {
							if (t != null && t.size() > 0) {
								// The HTML is built from selectedChapter and selectedVerse as they
								// are when the callback runs, not from the parameters, so callers
								// set those fields before calling show.
								bibleView.showBibliaHtmlContent(generateVerset(t, selectedBookBible, selectedChapter, selectedVerse));
									// The Greek and Hebrew texts render two points larger than the
									// font size preference.
									if (selectedTranslation.name.equalsIgnoreCase("NTBIO")
                      || selectedTranslation.name.equalsIgnoreCase("LXX") || selectedTranslation.name.equalsIgnoreCase("VTBIO")) {
										bibleView.getSettings().setDefaultFontSize(fontsize+2);
									} else {
										bibleView.getSettings().setDefaultFontSize(fontsize);
									}
							} else {
							  // An empty or null chapter shows a no-result message in place of
							  // verses.
							  bibleView.showText(getString(R.string.noresult_for_selection));
							}
						} catch (NoContentException e) {
							LogService.err("NO CONTENT", e.getMessage(), e);
							DialogFactory.getInstance().displayWarning(getActivity(), getResources().getText(
							        R.string.nonexistentContent1)
							        + e.getMessage()
							        + getResources().getText(R.string.nonexistentContent2));
						}
					}
				});
	}

	/**This method is responsible for generating the corresponding HTML for a single translation.
	 * If the verse is past the end of the chapter, the last verse of the chapter is selected.
	 * @param versetsFromDB list of verses corresponding to the current passage
	 * @param selectedBookBible 
	 * @param chapter
	 * @param verse the verse to scroll to after generating the html
	 * @return the HTML corresponding to entire passage
	 * @throws NoContentException if the translation is not existent on the device
	 */
	private String generateVerset(ArrayList<Verset> versetsFromDB,
			Book selectedBookBible, int chapter, int verse) throws NoContentException {
	  LogService.log(TAG, " generate Verset ");
		String ret = "";
		parameters.isLeftToRight = true;
    databaseToHtmlHandler.getWriter().reset(); 
	    // Uses the service's current Bible when no translation was chosen, so the name checks
	    // below always have a value.
	    if(selectedTranslation == null) {
	      selectedTranslation = BibleService.getInstance(getActivity().getApplicationContext()).getBibleMetaData();
      }
      LogService.log(TAG, "Book" + selectedBookBible.getNumber() + " - chapter" + chapter
          + " - verse"
          + verse);
      
      // Note and bookmark checks use the book number, while the lookups elsewhere use the book id.
      parameters.versetWithNotes = BibleService.getInstance(getActivity()).checkVersesHasNote(selectedBookBible.getNumber(), chapter, verse);
      parameters.bookmarkedVersets = BibleService.getInstance(getActivity()).checkVerseIsBookmarked(
          selectedBookBible.getNumber(), chapter, verse);
			HashMap<Integer, ArrayList<Verset>>  versetMap = new LinkedHashMap<Integer,  ArrayList<Verset>>();
			Verset verset;
			int verseCounter = 0;
			for (int i = 0; i < versetsFromDB.size(); i++) {
				verset = versetsFromDB.get(i);
	      verset.bibleVersion = selectedTranslation.name;
				// A STRONG row whose first word has type 2 switches the whole document to
				// right-to-left.
				if (verset.type.equals("STRONG")) {
					if (verset.words != null && !verset.words.isEmpty() && verset.words.get(0).type == 2) {
						parameters.isLeftToRight = false;
					}
				}
				
				// verseCounter counts distinct verse numbers only, so a verse with two rows counts
				// once.
				if(versetMap.containsKey(verset.verset)) {
					ArrayList<Verset> vts = versetMap.get(verset.verset);
					vts.add( verset);
				} else {
				  ++verseCounter;
					ArrayList<Verset> vts = new ArrayList<Verset>();
					vts.add(verset);
					versetMap.put(verset.verset, vts);
				}
			}
			databaseToHtmlHandler.startDocument(versetMap, getActivity());
			// For example, a request for verse 40 in a 31-verse chapter sets both the field and
			// the button to verse 31.
			if (verseCounter < verse) {
			  // verse beyond the end of the chapter
			  selectedVerse = verseCounter;
        verse = verseCounter;
			}
			btnChapter.setText(selectedBookBible.getShortTitle() + " "
          + chapter + "." + verse);
			ret = databaseToHtmlHandler.getWriter().getHtml();
			// Injects a style attribute into the first body tag so these texts use the bundled
			// Greek or Hebrew font.
			if (selectedTranslation.name.equalsIgnoreCase("NTBIO")
					|| selectedTranslation.name.equalsIgnoreCase("LXX")) {
				ret = ret.replaceFirst("<body", "<body style=\"font-family: MyFontGreek;\"");
			}
      if (selectedTranslation.name.equalsIgnoreCase("VTBIO")) {
        ret = ret.replaceFirst("<body", "<body style=\"font-family: MyFontHebrew;\"");
      }
		
		return ret;
	}

	/**
	 * Builds one verse map per loaded translation, in the order of the outer list, and lets the
	 * handler lay them out side by side. Verses that a translation lacks are rendered with the
	 * no_verset_forTrans text. Without a book the result is an empty page.
	 */
	private String generateParallelVerset(
			ArrayList<ArrayList<Verset>> versets, Book selectedBook, int chapter, int verse) throws NoContentException {
		if (selectedBook == null) {
			return "";
		}
    parameters.isLeftToRight = true;
    databaseToHtmlHandler.getWriter().reset(); 
		if (selectedTranslation == null) {
		  selectedTranslation = BibleService.getInstance(getActivity().getApplicationContext()).getBibleMetaData();
    }
		// Only notes are checked here; bookmarkedVersets keeps whatever the last single render
		// set.
		parameters.versetWithNotes = BibleService.getInstance(getActivity()).checkVersesHasNote(selectedBook.getNumber(), chapter, verse);
		ArrayList<HashMap<Integer, ArrayList<Verset>>> versetMapList = new  ArrayList<HashMap<Integer, ArrayList<Verset>>>();
		// one list of verses per parallel translation
		if(versets != null) {
			for (int i = 0; i < versets.size(); i++) {
				ArrayList<Verset> versetsFromDB= versets.get(i);
				HashMap<Integer, ArrayList<Verset>>  versetMap = new LinkedHashMap<Integer,  ArrayList<Verset>>();
				Verset verset;
				for (int j = 0; j < versetsFromDB.size(); j++) {
					verset = versetsFromDB.get(j);
					if(versetMap.containsKey(verset.verset)) {
						ArrayList<Verset> vts = versetMap.get(verset.verset);
						vts.add( verset);
					} else {
						ArrayList<Verset> vts = new ArrayList<Verset>();
						vts.add(verset);
						versetMap.put(verset.verset, vts);
					}
				}
				versetMapList.add(versetMap);
			}
		}
		btnChapter.setText(selectedBook.getShortTitle() + " "
        + chapter + "." + verse);
		databaseToHtmlHandler.startDocument(versetMapList, getString(R.string.no_verset_forTrans), getActivity());
		return databaseToHtmlHandler.getWriter().getHtml();
	}

	/**
	 * Rerenders the current single-translation chapter, doing nothing when no book is selected.
	 */
	public void refreshView() {
		if(selectedBook != null) {
			show(selectedBook, selectedChapter, selectedVerse);
		}
	}

	
	public void setNoSelection() {
		selectedBook = null;
		selectedChapter = 0;
		selectedVerse = 0;
	}

	/**
	 * Acts only for a translation whose short name matches, ignoring case, and fetches the book
	 * again by bookId. show first renders with the Book passed in, in the current translation. The
	 * forced reloadBible then switches translation and renders again from the fields. A name with
	 * no match changes nothing.
	 */
	public void updateSelectionByBookmark(Book selectedBook, int selectedChapter, int selectedVerse, String translation, int bookId) {
		for(int i = 0; i < _translation_options.length; i++) {
			if(_translation_options[i].equalsIgnoreCase(translation)) {
				translationsSpinner.setText(translation);
				Book book = BibleService.getInstance(getActivity()).getBook(bookId);
				this.selectedBook = book;
				// Saving the book as the old position makes a later back press return to the
				// bookmark.
				oldSelectedBook = book;
				this.selectedChapter = selectedChapter;
				this.selectedVerse = selectedVerse;
				show(selectedBook, selectedChapter, selectedVerse);
				reloadBible(i, true);
			}
		}
		
	}
	
	/**
	 * Stores the new position and renders it in the current mode. A null book is stored but draws
	 * nothing.
	 */
	public void updateSelection(Book selectedBook, int selectedChapter,
			int selectedVerse) {

		this.selectedBook = selectedBook;
		this.selectedChapter = selectedChapter;
		this.selectedVerse = selectedVerse;
		if(selectedBook != null){
		  if (showParallelOnButton) {
	      show(selectedBook, selectedChapter, selectedVerse);
	    } else {
	      reloadParalellBible();
	    }
		}

	}


	/**
	 * Asks the chooser for the next chapter asynchronously. If the answer equals the current
	 * chapter, the chapter is taken to be the book's last one and the view moves to chapter 1 of
	 * the next book. For example, chapter 50 of a 50-chapter book leads to chapter 1 of the next
	 * book.
	 */
	protected void nextChapter() throws NoContentException {
			if(selectedBook != null ){
			  resetToggleButtons();
			  selectedVerse = 1 ;
			  stopAudio();
			  ((EBibliaHomeActivity) getActivity()).getChooser().getAsyncNextChapter(selectedBook, selectedChapter, new BibleServiceListener<Integer>() {
					@Override
					public void done(Integer t, String error) {
						if(t != null) {
							int nextChapter = t.intValue();
							if(nextChapter == selectedChapter) {
								selectedBook = ((EBibliaHomeActivity) getActivity()).getChooser().getBook(selectedBook, ChooseFragment.NAVIGATION.NEXT);
								selectedChapter = 1;
							} else {
							  selectedChapter = nextChapter;
							}
							// When the chooser has no next book, selectedBook becomes null and
							// nothing is rendered.
							if(selectedBook != null) {
								btnChapter.setText(selectedBook.getShortTitle() + " " + selectedChapter + "." + selectedVerse);
							   if (showParallelOnButton) {
							      show(selectedBook, selectedChapter, selectedVerse);
							    } else {
							      reloadParalellBible();
							    }
							}
						}
					}
				});
		}
	}

	/**
	 * Chapters above 1 step back at once. From chapter 1 the previous book is taken, and its last
	 * chapter is fetched asynchronously before rendering.
	 */
	protected void prevChapter() throws NoContentException {
			if(selectedBook != null ){
			  resetToggleButtons();
				selectedVerse = 1;
				stopAudio();
				if(selectedChapter> 1){
					selectedChapter = selectedChapter - 1;
					if(selectedBook != null) {
						btnChapter.setText(selectedBook.getShortTitle() + " "
										+ selectedChapter + "." + selectedVerse);
					    if (showParallelOnButton) {
	              show(selectedBook, selectedChapter, selectedVerse);
	            } else {
	              reloadParalellBible();
	            }
					}
				} else {
					// need to update book;
					selectedBook = ((EBibliaHomeActivity) getActivity()).getChooser().getBook(selectedBook, ChooseFragment.NAVIGATION.PREV);
					((EBibliaHomeActivity) getActivity()).getChooser().getAsyncLastChapter(selectedBook, new BibleServiceListener<Integer>() {
						@Override
						public void done(Integer t, String error) {
							if(t != null) {
								selectedChapter = t.intValue();
									if (selectedBook != null) {
										btnChapter.setText(selectedBook.getShortTitle() + " "
												+ selectedChapter + "." + selectedVerse);
										  if (showParallelOnButton) {
									              show(selectedBook, selectedChapter, selectedVerse);
									            } else {
									              reloadParalellBible();
									            }
									}
							}
						}
					});
				}
			}		
	}

	/**
	 * True if any part of the position is set, even a chapter or verse without a book.
	 */
	public boolean hasSelection() {
		return selectedBook != null || selectedChapter != 0 || selectedVerse != 0;
	}

	/**
	 * Saves the current position, then reads the link's last segment as book id, unused, chapter,
	 * verse; for example 1_a_2_7 opens book 1, chapter 2, verse 7. The back button then appears.
	 * Exceptions while parsing or showing are caught and ignored.
	 */
	private  void redirectTo(String reference) {
		try{
			oldSelectedBook = selectedBook;
			oldSelectedChapter = selectedChapter;
			oldSelectedVerse = selectedVerse;
			
			String ref = reference.substring(reference.lastIndexOf("/")+1);
			String[] details =  ref.split("_");
			int bookId = StringUtil.parseInt(details[0]);
			int chp = StringUtil.parseInt(details[2]);
			int verset = StringUtil.parseInt(details[3]);
			// The book comes from the installed-books index, not from the current translation's
			// database.
			Book b = Books.installed().getBookById(bookId);
			updateSelection(b, chp, verset);
			back.setVisibility(View.VISIBLE);
		}catch(Exception e){
		}
	}
	
	/**
	 * Returns to the position saved by redirectTo or a bookmark and hides the button. With no
	 * saved book it does nothing.
	 */
	private void goBack() throws NoContentException {
		if (oldSelectedBook != null) {
			updateSelection(oldSelectedBook,oldSelectedChapter,oldSelectedVerse);
			back.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Parses book id, chapter and verse from the link's last segment and opens the verse options,
	 * sending each choice to the matching screen for that verse.
	 */
	private void openPopUpForVerset(String versetSelection){
		String ref = versetSelection.substring(versetSelection.lastIndexOf("/")+1);
		String[] details =  ref.split("_");
		int bookId = StringUtil.parseInt(details[0]);
		final int chp = StringUtil.parseInt(details[2]);
		final int verset = StringUtil.parseInt(details[3]);
		final Book book = Books.installed().getBookById(bookId);
		new BibleOptionsDialog(getActivity(), new BibleOptionsDialog.ActionListener() {
			@Override
			public void onAtion(BibleOptionsDialog.Action action) {
				switch (action) {
				case SEARCH_IN_COMMENTS:{
					try {
						// Fetching the DAO first means a missing commentary raises
						// NoContentException and shows a warning instead of opening the screen.
						BibleService.getInstance(getActivity().getApplicationContext()).getCommentDao();
						(	(EBibliaHomeActivity) getActivity()).goToView(EBibliaHomeActivity.VIEW_COMMNETS, book,chp,verset,null,-1,-1);
					} catch (NoContentException e) {
	          DialogFactory.getInstance().displayWarning( getActivity(),
	                getResources().getText(R.string.nonexistentContent1)
	                + e.getMessage()
	                + getResources().getText(R.string.nonexistentContent2));
					}
					break;
				}
				case SEARCH_IN_OUTLINES:{
					try {
						BibleService.getInstance(getActivity().getApplicationContext()).getSchDao();
						((EBibliaHomeActivity) getActivity()).goToView(EBibliaHomeActivity.VIEW_OUTLINES, book,chp,verset,null,-1,-1);
					} catch (NoContentException e) {
            DialogFactory.getInstance().displayWarning( getActivity(),
                getResources().getText(R.string.nonexistentContent1)
                + e.getMessage()
                + getResources().getText(R.string.nonexistentContent2));
					}
					break;
				}
				case SEARCH_REFERENCES:{
					((EBibliaHomeActivity) getActivity()).goToView(EBibliaHomeActivity.VIEW_SEARCH, book,chp,verset,null,-1,-1);
					break;
				}
				case SEARCH_IN_DICTIONARY:{
					((EBibliaHomeActivity) getActivity()).goToView(EBibliaHomeActivity.VIEW_DICTIONAR, book,chp,verset,null,-1,-1);
					break;
				}
				case ADD_NOTE: {
					((EBibliaHomeActivity) getActivity()).goToView(EBibliaHomeActivity.VIEW_NOTE, book,chp,verset,null,-1,-1);
					break;
				}
				case ADD_BOOKMARK:{
					new BookmarkColorOptionsDialog(getActivity(), new BookmarkColorOptionsDialog.ActionListener() {
	          @Override
	          public void onAtion(BookmarkColorOptionsDialog.Action action) {
	            // Maps the color choice to indices 0 to 7 in dialog order; any other action passes
	            // -1.
	            int color = -1;
	            switch (action) {
	              case ROSU:
	                color = 0;
	                break;
	              case GALBEN:
	                color = 1;
	                break;
	              case VERDE:
	                color = 2;
	                break;
	              case MARO:
	                color = 3;
	                break;
	              case CARAMIZIU:
	                color = 4;
	                break;
	              case PORTOCALIU:
	                color = 5;
	                break;
	              case GRI:
	                color = 6;
	                break;
	              case ALBASTRU:
	                color = 7;
	                break;
	              default:
	                break;
	            }
              ((EBibliaHomeActivity) getActivity()).goToView(EBibliaHomeActivity.VIEW_BOOKMARK, book,chp,verset,null,-1,color);
	          }
					  
					}).show();
					break;
				}
				default:
					break;
				}
			}
		}, BibleOptionsDialog.TYPE.VERSE_POPUP).show();
	}
	
	/**
	 * A note link goes straight to the note screen for its verse, with no dialog.
	 */
	private void openPopUpForNote(String noteUrl){
		String ref = noteUrl.substring(noteUrl.lastIndexOf("/")+1);
		String[] details =  ref.split("_");
		int bookId = StringUtil.parseInt(details[0]);
		int chp = StringUtil.parseInt(details[2]);
		int verset = StringUtil.parseInt(details[3]);
		final Book book = Books.installed().getBookById(bookId);
		((EBibliaHomeActivity) getActivity()).goToView(EBibliaHomeActivity.VIEW_NOTE, book,chp,verset,null,-1,-1);
	}
	private void openPopUpForMorphology(String morphologyUrl){
	  // Decodes the text after the last slash and shows it in a plain dialog, padded with blank
	  // lines.
	  String morph = URLDecoder.decode(morphologyUrl.substring(morphologyUrl.lastIndexOf("/")+1).replaceAll("%20", " "));
    CustomDialog dialog = new CustomDialog(getActivity());
    dialog.onBuildingCustomDialog("\n" + morph + "\n");
	}
	

  /**
   * Reloads the dictionaries for the current translation. A definition is looked up only if the
   * matching dictionaries exist: both DGE and DEE for KJV, DGR for LXX and NTBIO, DER for VTBIO.
   * Other translations open no popup.
   */
  private void openPopUpForStrong(String strongUrl) {
    String strong = URLDecoder.decode(strongUrl.substring(strongUrl.lastIndexOf("/") + 1)
        .replaceAll("%20", " "));
    ((EBibliaHomeActivity) getActivity()).checkDictionaryExistance();
    ((EBibliaHomeActivity) getActivity()).recreateProperDictionaryInstance(selectedTranslation);
    if (selectedTranslation.name.equalsIgnoreCase("KJV") && Constants.DGE_DICTIONARY_EXISTS
        && Constants.DEE_DICTIONARY_EXISTS) {
      getWordDefinition(strong);
    }
    if (selectedTranslation.name.equalsIgnoreCase("LXX")&& Constants.DGR_DICTIONARY_EXISTS) {
      getWordDefinition(strong);
    }

    if (selectedTranslation.name.equalsIgnoreCase("VTBIO") && Constants.DER_DICTIONARY_EXISTS) {
      getWordDefinition(strong);
    }

    if (selectedTranslation.name.equalsIgnoreCase("NTBIO") && Constants.DGR_DICTIONARY_EXISTS) {
      getWordDefinition(strong);
    }
  }
	
	/**
	 * Asks the service for the definition asynchronously and shows it, converted from HTML, in a
	 * dialog; a null result shows nothing.
	 */
	private void getWordDefinition(String strong){
		  if(selectedTranslation != null){
		    BibleService.getInstance(getActivity()).getAsyncWordDeffinitionForStrongPopUp(
            getActivity(),
            selectedTranslation,
            strong,
            new BibleServiceListener<String>() {
              @Override
              public void done(String t, String error) {
                if (t != null) {
                  CustomDialog dialog = new CustomDialog(getActivity());
                  dialog.onBuildingCustomDialog("\n" + Html.fromHtml(t) + "\n");
                }
              }
            });
		  }
		}

  private void openPopUpForSelectedText(String textUrl) {
    textUrl.substring(textUrl.lastIndexOf("/") + 1);
    // Opens the word popup; its listener handles no action.
    BibleOptionsDialog bibliaOptionsDialog = new BibleOptionsDialog(getActivity(),
        new BibleOptionsDialog.ActionListener() {
          @Override
          public void onAtion(BibleOptionsDialog.Action action) {
            switch (action) {
              default:
                break;
            }
          }
        }, BibleOptionsDialog.TYPE.WORD_POPUP);

    bibliaOptionsDialog.show();
  }
	
	/**
	 * Reports the verse now in view. It applies only in single mode and updates the chapter button
	 * on the UI thread.
	 */
	public void changeVersetSelector(int verset){
		if (showParallelOnButton) {
			// The first report after an orientation change is ignored, so the verse from before
			// the change survives, and the flag is cleared for later reports.
			if(!Constants.ORIENTATION_CHANGE_HAPPENED) {
				selectedVerse = verset;
			}

			Constants.ORIENTATION_CHANGE_HAPPENED = false;
      getActivity().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          if(btnChapter != null && selectedBook != null){
            btnChapter.setText(selectedBook.getShortTitle()
                + " " + selectedChapter + "." + selectedVerse);
          }
        }
      });
		}
	}
	

	
	/**
	 * Makes item the single translation and drops both the chapter and any parallel choice,
	 * returning to single mode. It then syncs the spinner and audio button when they exist. A name
	 * not in the list leaves the previous index selected.
	 */
	public void setTranslation(ContentEntity item) {
      selectedTranslation = item;
      // if user chose to change translation remove chapter selection
      selectedBook = null;
      if(selectedTranslations != null){
        selectedTranslations.clear();
      }
      showParallelOnButton = true;
      if(parallelBtn != null) {
        // set text to start parallel translation select dialog
        parallelBtn.setText(R.string.text_parallel);
      }
      if (_translation_options != null) {
        for (int i = 0; i < _translation_options.length; i++) {
          if (_translation_options[i].equals(item.name)) {
            singleChoiceSelectedItem = i;
            break;
          }
        }
        selected = _translation_options[singleChoiceSelectedItem];
        translationsSpinner.setText(selected);
      }
      if (audio != null) {
        if (selectedTranslation.name.equalsIgnoreCase("VDC")) {
          audio.setVisibility(View.VISIBLE);
        } else {
          audio.setVisibility(View.GONE);
        }
      }
	  }

  public ContentEntity getSelectedTranslation() {
    return selectedTranslation;
  }
	
  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    super.onSharedPreferenceChanged(sharedPreferences, key);
    // A font size change applies to the open page at once; a night vision change only reaches the
    // handler and shows on the next render.
    if(key.equals("FONT_SIZE")) {
      bibleView.applyFontSize(fontsize);
    }
    if(key.equals("NIGHT_VISION")) {
      databaseToHtmlHandler.style = style;
    }
  }
    
  /**
   * Marks the change for changeVersetSelector, stops auto-scroll, and rerenders the same passage
   * in the current mode.
   */
  public void onOrientationChange() throws NoContentException {
    LogService.log(TAG, " === this should cancel the scheduler : ");
    Constants.ORIENTATION_CHANGE_HAPPENED = true;
    onCustomBackPressed();
    LogService.log(TAG, " --- : " + showParallelOnButton);
      if (showParallelOnButton) {
        show(selectedBook, selectedChapter, selectedVerse);
      } else {
        reloadParalellBible();
      }
  }

	/**
	 * Reloads the translation lists and keeps the selected index if it still fits. Otherwise it
	 * falls back to 0; for example index 6 with 5 translations becomes 0.
	 */
	@Override
	public void refresh() {
    updateLists();
    if (_translation_options != null && translationsSpinner != null) {
      if (_translation_options.length <= singleChoiceSelectedItem) {
        selected = _translation_options[singleChoiceSelectedItem = 0];
      } else {
        selected = _translation_options[singleChoiceSelectedItem];
      }
      translationsSpinner.setText(selected);
    }
    
  }

  /**
   * Reloads the selected book asynchronously by id and replaces it only when the service returns
   * one.
   */
  public void recreateSelectedBookObject(int bookId) {
    BibleService.getInstance(getActivity()).loadAsyncBook(getActivity(), bookId, new BibleServiceListener<Book>() {
      @Override
      public void done(Book t, String error) {
        if(t != null) {
          selectedBook = t;
          LogService.log(TAG, "selectedBook object recreated");
        }
      }
    });
  }

}
