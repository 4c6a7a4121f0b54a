package net.jalrenex.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ProgressBar;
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
import net.jalrenex.db.entity.Comment;
import net.jalrenex.db.entity.ContentEntity;
import net.jalrenex.exceptionhandler.NoContentException;
import net.jalrenex.list.CustomAdapter;
import net.jalrenex.ui.BigToast;
import net.jalrenex.ui.DialogFactory;
import net.jalrenex.util.CommonUtils;
import net.jalrenex.util.LogService;
import net.jalrenex.util.NameMapping;
import net.jalrenex.web.BibleView;
import net.jalrenex.web.CustomWebClient;

public class CommentsFragment extends GeneralFragment{
	
	private static final String TAG = CommentsFragment.class.getSimpleName();
	
	// bible view
	private BibleView comment_view;
	private Comment comment;
	
	// left hand menu ui components
	private Spinner commentsSpinner;
	private ProgressBar progressBar;
	private Button btnVerse;
	
	// selected verse entities
	private Book selectedBibleBook;
	private int selectedChapter, selectedVerse;
	
	//connectivity manager to check if internet connection exist
	private ConnectivityManager connect;
	
	//the spinner vector of selectable options
	private String[] _comments_options, _comments_full_options, _comments_content;
	private CustomAdapter spinnerAdapter;
	//the current comment book
	private ContentEntity commentBook;
	//name mapping items of the comment books
	private NameMapping.NameObject commentBookItems;
	
	private boolean alreadyCreated = false;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity != null && commentBook != null) {
			// After reattaching, the service is pointed back at this fragment's comment book using
			// the application context.
			BibleService.getInstance(activity.getApplicationContext()).recreateInstanceCom(activity.getApplicationContext(), commentBook.path, commentBook.name);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		resolveAvailableCommentsOnly();
	}
	
	//LayoutInflater gives us the ability to load the layout from xml file to java instance
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.comments_screen, null);
		
		view.findViewById(R.id.btn_comment).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				((EBibliaHomeActivity) getActivity()).switchToView(EBibliaHomeActivity.VIEW_MENU, false, false,null, false);
			}
		});
		

		commentsSpinner = (Spinner)view.findViewById(R.id.spinner_translation);
		// refresh needs commentsSpinner, so it must come after the findViewById above it.
		refresh();
		//preset the spinner with selection
		if(commentBook != null){
			int foundPos = -1;
			for (int i = 0; i < _comments_options.length; i++) {
				if(_comments_options[i].equals(commentBook.name)){
					foundPos = i;
					break;
				}
			}
			if(foundPos > -1){
				commentsSpinner.setSelection(foundPos);
			}
		}
		//adjust on select spinner listener
		commentsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				try {
					ContentEntity selectedItem = (ContentEntity) ((EBibliaHomeActivity)getActivity()).getNameMapping().getValueByName(NameMapping.LIST.COMMENT_BOOKS, _comments_options[position]);
					//check if the user really selects something new
					ContentEntity comMetaData = BibleService.getInstance(getActivity().getApplicationContext()).getComMetaData();
					// Setting an adapter or a selection can fire this listener. Comparing paths
					// with the loaded comment book keeps the same book from being reloaded.
					if(!comMetaData.path.equals(selectedItem.path)){
						Toast.makeText(getActivity().getApplicationContext(), selectedItem.name, Toast.LENGTH_SHORT).show();
						setBookFromSpinner(selectedItem);
					}
				} catch (NoContentException e) {
					LogService.err("NO CONTENT",e.getMessage(),e);
					DialogFactory.getInstance().displayWarning(getActivity(), getResources().getText(R.string.nonexistentContent1)+e.getMessage()+getResources().getText(R.string.nonexistentContent2));
				}
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		
		// verse number button
		btnVerse = (Button)view.findViewById(R.id.btn_verse);
		btnVerse.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				((EBibliaHomeActivity) getActivity()).chooseBook(true, ChooseFragment.FIRE_EVENT_ON.VERSE_SELECTION,getBooks());
			}
		});
		
		// bible view
		comment_view = (BibleView) view.findViewById(R.id.comment_view);
		// JavaScript is needed for the stopScroll call made on back press.
		comment_view.getSettings().setJavaScriptEnabled(true); 
		comment_view.initialiseFont(getActivity());
		comment_view.setWebViewClient(new CustomWebClient(comment_view));
		comment_view.setGestureDetector(gestureDetector);
		
		Button prevBtn = (Button)view.findViewById(R.id.btn_prev);
		prevBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				prevVerse();
			}
		});
		
		Button nextBtn = (Button)view.findViewById(R.id.btn_next);
		nextBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				nextVerse();
			}
		});
		
		connect = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		
		//marks the view as created, so setBook can update it directly
		alreadyCreated = true;
		
		return view;
	}
	
	protected Books getBooks(){
		Books books;
		try {
			books = BibleService.getInstance(getActivity().getApplicationContext()).loadBibleBooks(getActivity(), BibleService.BOOKS_FILTER.COMMENTS, commentBook);
		} catch (NoContentException e) {
			LogService.err("NO CONTENT",e.getMessage(),e);
			DialogFactory.getInstance().displayWarning(getActivity(), getResources().getText(R.string.nonexistentContent1)+e.getMessage()+getResources().getText(R.string.nonexistentContent2));
			// A null result is passed on to the book chooser after the warning is shown.
			books = null;
		}
		return books;
	}
	
	protected void nextVerse(){
		//check if we have a non-null selected book to fix the null pointer exceptions
		if(selectedBibleBook != null){
			try {
				((EBibliaHomeActivity) getActivity()).getChooser().getAsyncNextVerse(selectedBibleBook, selectedChapter, selectedVerse, new BibleServiceListener<Integer>() {
		
					@Override
					public void done(final Integer nextVerse, String error) {
						if (nextVerse != null) {
							// Getting the same verse back marks the end of the chapter: then the
							// next chapter, or after the last chapter the following book.
							((EBibliaHomeActivity) getActivity()).getChooser().getAsyncLastChapter(selectedBibleBook, new BibleServiceListener<Integer>() {
	
								@Override
								public void done(Integer lastChapter, String error) {
									if (nextVerse == selectedVerse) { // next chapter or book
										if (selectedChapter < lastChapter) {
											selectedChapter++;
										} else {
											selectedBibleBook = ((EBibliaHomeActivity) getActivity()).getChooser().getBook(
													selectedBibleBook, ChooseFragment.NAVIGATION.NEXT);
											selectedChapter = 1;
										}
										selectedVerse = 1;
									} else {
										selectedVerse = nextVerse;
									}
									btnVerse.setText(selectedBibleBook.getShortTitle() + " " + selectedChapter + "." +selectedVerse);
									BibleService.getInstance(getActivity().getApplicationContext()).getAsyncComment(getActivity(),
											selectedBibleBook.getId(), selectedChapter, selectedVerse,
											new BibleServiceListener<Comment>() {
	
												@Override
												public void done(Comment loadedComment, String error) {
													comment = loadedComment;
													if (comment != null) {
														comment_view.showHtmlContent(generateComment(comment));
													} else {
														comment_view.loadDataWithBaseURL("http://bible-app.example", "<b>" + getResources().getString(R.string.no_comment_found)
															+ "</b>", "text/html", "UTF-8", "http://historyUrl");
													}
												}
											});
								}
							});
						}
					}
				});
			} catch (Exception e) {
				LogService.err(TAG,e.getMessage(),e);
			}
		}
	}
	
	protected void prevVerse(){
		//check if we have a non-null selected book to fix the null pointer exceptions
		if(selectedBibleBook != null){
			if (selectedVerse > 1) {
				selectedVerse--;
				// request the comment from the Comment database file
				if (selectedBibleBook != null) {
					btnVerse.setText(selectedBibleBook.getShortTitle() + " " + selectedChapter + "." +selectedVerse);
					BibleService.getInstance(getActivity().getApplicationContext()).getAsyncComment(getActivity(),
							selectedBibleBook.getId(), selectedChapter, selectedVerse,
							new BibleServiceListener<Comment>() {
	
								@Override
								public void done(Comment loadedComment, String error) {
										comment = loadedComment;
										if (comment != null) {
											comment_view.showHtmlContent(generateComment(comment));
										} else {
											comment_view.loadDataWithBaseURL("http://bible-app.example", "<b>" + getResources().getString(R.string.no_comment_found)
												+ "</b>", "text/html", "UTF-8", "http://historyUrl");
										}
								}
							});
				}
			} else {
				// At verse 1 the code moves to the last verse of the previous chapter, or of the
				// previous book's last chapter. The two lookups are chained, so the comment loads
				// only after both return.
				final int prevChapter = selectedChapter - 1;
				if (prevChapter < 1) {
					selectedBibleBook = ((EBibliaHomeActivity) getActivity()).getChooser().getBook(
							selectedBibleBook, ChooseFragment.NAVIGATION.PREV);
				}
				((EBibliaHomeActivity) getActivity()).getChooser().getAsyncLastChapter(selectedBibleBook, new BibleServiceListener<Integer>() {
	
					@Override
					public void done(Integer lastChapter, String error) {
						if (lastChapter != null) {
							selectedChapter = prevChapter < 1 ? lastChapter : prevChapter;
							((EBibliaHomeActivity) getActivity()).getChooser().getAsyncLastVerse(selectedBibleBook,
									selectedChapter, new BibleServiceListener<Integer>() {
	
										@Override
										public void done(Integer lastVerse, String error) {
											if (lastVerse != null) {
												selectedVerse = lastVerse;
												btnVerse.setText(selectedBibleBook.getShortTitle() + " " + selectedChapter + "." +selectedVerse);
												BibleService.getInstance(getActivity().getApplicationContext()).getAsyncComment(getActivity(),
														selectedBibleBook.getId(), selectedChapter, selectedVerse,
														new BibleServiceListener<Comment>() {
	
															@Override
															public void done(Comment loadedComment,String error) {
																comment = loadedComment;
																if (comment != null) {
																	comment_view.showHtmlContent(generateComment(comment));
																} else {
																	comment_view.loadDataWithBaseURL("http://bible-app.example", "<b>" + getResources().getString(R.string.no_comment_found)
																		+ "</b>", "text/html", "UTF-8", "http://historyUrl");
																}
															}
														});
											}
										}
									});				
						}
					}
				});			
			}
		}
	}
	
	
	public void updateSelection(Book selectedBook, int selectedChapter, int selectedVerse){
		selectedBibleBook = selectedBook;
		this.selectedChapter = selectedChapter;
		this.selectedVerse = selectedVerse;
		// A null content array means the name-mapping lists were never loaded. The new selection
		// is still stored, but nothing is shown.
		if(_comments_content == null){
			DialogFactory.getInstance().displayWarning(getActivity(), getResources().getText(R.string.nonexistentContent1)+"COMENTARII"+getResources().getText(R.string.nonexistentContent2));
			return;
		}
		// Filtering runs after the selection fields are set, so the spinner lists only comment
		// books covering the new Bible book.
		resolveAvailableCommentsOnly();
		
		btnVerse.setText(selectedBook.getShortTitle() + " " + this.selectedChapter + "." + this.selectedVerse);
		try{
			//update the list
			CustomAdapter spinnerAdapter = new CustomAdapter(getActivity(), new String[][]{_comments_options,_comments_full_options});
			commentsSpinner.setAdapter(spinnerAdapter);
			LogService.log(TAG," value of the commentbook : "+commentBook);
			if(commentBook != null){
				int foundPos = -1;
				for (int i = 0; i < _comments_options.length; i++) {
					LogService.log(TAG,_comments_options[i]+" --- "+commentBook.name);
					if(_comments_options[i].equals(commentBook.name)){
						foundPos = i;
						break;
					}
				}
				if(foundPos > -1){
					commentsSpinner.setSelection(foundPos);
				}
			}
			// request the comment from the Comment database file
			BibleService.getInstance(getActivity().getApplicationContext()).getAsyncComment(getActivity(), selectedBook.getId(), this.selectedChapter,
					this.selectedVerse, new BibleServiceListener<Comment>() {
	
						@Override
						public void done(Comment loadedComment, String error) {
							if (loadedComment != null) {
								comment = loadedComment;
								comment_view.showHtmlContent(generateComment(comment));
							} else {
								comment_view.loadDataWithBaseURL("http://bible-app.example", "<b>" + getResources().getString(R.string.no_comment_found)
										+ "</b>", "text/html", "UTF-8", "http://historyUrl");
							}
						}
					});
		} catch (Exception e) {
			LogService.err(CommentsFragment.class.getSimpleName(),e.getMessage(),e);
		}
	}
	
	/** Generate the html formatted comment concatenated with the header,
	 *  with image sources pointing to the closest reachable image server.
	 *  */
	private String generateComment(Comment comment){
		String source = generateHeader(comment);
		try {
			source += comment.text;
			String prefix = "com-";
			//daca la inceput scrie com- atunci nu mai adaugam
			if(commentBook == null){
				// The comment book falls back to the service's current metadata when none was set.
				// A NoContentException there returns the header and text with image sources left
				// as they were.
				commentBook = BibleService.getInstance(getActivity().getApplicationContext()).getComMetaData();
			}
			// Folder names get "com-" in front unless the book name already starts with it, in any
			// case. "Abc" becomes "com-abc/" and "Com-Xy" becomes "com-xy/".
			if(commentBook.name.toLowerCase().startsWith("com-")){
				prefix = "";
			}
			String url = "http://mirror-b.example/android/materiale_criptate/comentarii/images/";
			boolean lastCheckedServerIsRo = false;
			// A result of 1 selects the first image server. If that server does not answer, the
			// other one is used instead. If the check throws, the first choice stays.
			if(CommonUtils.getClosestServer() == 1){
				url = "http://mirror-a.example/android/materiale_criptate/comentarii/images/";
				lastCheckedServerIsRo = true;
			}
			//the default server could have dropped on default connection. Lets check here before preceeding:
			try {
				if(!CommonUtils.isOnline(getActivity(),url)){
					//switch to the other server
					if(lastCheckedServerIsRo){
						url = "http://mirror-b.example/android/materiale_criptate/comentarii/images/";
					}else{
						url = "http://mirror-a.example/android/materiale_criptate/comentarii/images/";
					}
				}
			} catch (SocketTimeoutException | UnknownHostException | ProtocolException ignored) {
			}
			
			//the image folder depends on the device type and the comment book
			url += (Constants.IS_PHONE ? "phone" : "tablet") + "/"+prefix+commentBook.name.toLowerCase()+"/";
			// Every image source in the comment text gets the server folder put in front of it, so
			// the stored sources are taken as paths relative to that folder.
			source = source.replace("<img src=\"", "<img src=\""+url);
			// The warning is only a toast. The HTML is still returned and shown, just without
			// reachable images.
			if(source.contains("<img src=") && !CommonUtils.hasNetworkConnection(getActivity())){
				BigToast.show(getActivity(),getResources().getString(R.string.needInternet));
			}
		} catch (NoContentException e) {
			LogService.err("NO CONTENT",e.getMessage(),e);
			DialogFactory.getInstance().displayWarning(getActivity(), getResources().getText(R.string.nonexistentContent1)+e.getMessage()+getResources().getText(R.string.nonexistentContent2));
		}
		return source;
	}
	
	/** Generate the comment header based on the user selection
	 * for example \<b\>Ioan.3:23-23\</b\> may be something like that
	 * */
	private String generateHeader(Comment comment){
		// selectedBibleBook must be non-null here. Chapter 3 with verses 23 to 23 renders as
		// "Ioan.3:23-23".
		return "<font size=\"4\" color=\"#5B6840\"><b>" + selectedBibleBook.getShortTitle() + "." 
				+ comment.chapter + ":" + comment.startVerset + "-" 
				+ comment.endVerset + " </b></font>";
	}
	
	/** Check if the user has a selection.
	 * @return true if a book, a chapter or a verse is selected
	 * */
	public boolean hasSelection(){
		// Zero chapter and verse mean "nothing selected", matching clearSelection.
		return (selectedBibleBook!=null||selectedChapter!=0||selectedVerse!=0);
	}
	
	//sets the active comment book, and updates the view if it is already created
	public void setBook(ContentEntity book){
		commentBook = book;
		// Before the view exists only the book is stored. onCreateView later presets the spinner
		// from it.
		if(alreadyCreated){
			setBookFromSpinner(book);
		}
	}
	
	private void setBookFromSpinner(ContentEntity book){
		commentBook = book;
		// check if the book is in the filtered set of available comments
		boolean skip = false;
		for (int i = 0; i < _comments_options.length; i++) {
			if(_comments_options[i].equals(commentBook.name)){
				skip = true;
				break;
			}
		}
		// The chosen comment book does not cover the selected Bible book. The chooser opens to
		// pick a book it does cover, and the fragment backs out if that fails.
		if(!skip){
			boolean success = ((EBibliaHomeActivity) getActivity()).chooseBook(true, ChooseFragment.FIRE_EVENT_ON.BOOK_SELECTION, getBooks());
			if(!success){
				((EBibliaHomeActivity)getActivity()).onBackPressed();
			}
			return;
		}else if(getActivity() == null){
			return;
		}
		//update the application mechanism
		resolveAvailableCommentsOnly();
		// The service must be switched to the new comment book before any comment is requested
		// below.
		BibleService.getInstance(getActivity().getApplicationContext()).recreateInstanceCom(getActivity().getApplicationContext(), commentBook.path, commentBook.name);
		
		int foundPos = -1;
		for (int i = 0; i < _comments_options.length; i++) {
			if(_comments_options[i].equals(book.name)){
				foundPos = i;
				break;
			}
		}
		//only reload when a book is selected
		if(selectedBibleBook != null){
			Book installedBook = Books.installed().getBookById(selectedBibleBook.getId());
			//select the first book if the selected book is not installed
			if(installedBook == null){
				selectedBibleBook = Books.installed().getBook(0);
				selectedChapter = 1;
				selectedVerse = 1;
			}
			btnVerse.setText(selectedBibleBook.getShortTitle() + " " + selectedChapter + "." +selectedVerse);
			
			if(foundPos>-1){
				commentsSpinner.setSelection(foundPos);
			}else{
				//update the list
				CustomAdapter spinnerAdapter = new CustomAdapter(getActivity(), new String[][]{_comments_options, _comments_full_options});
				commentsSpinner.setAdapter(spinnerAdapter);
				for (int i = 0; i < _comments_options.length; i++) {
					if(_comments_options[i].equals(book.name)){
						foundPos = i;
						break;
					}
				}
				commentsSpinner.setSelection(foundPos);
			}
			
			// request the comment from the Comment database file
			BibleService.getInstance(getActivity().getApplicationContext()).getAsyncComment(getActivity(),
					selectedBibleBook.getId(), selectedChapter, selectedVerse,
					new BibleServiceListener<Comment>() {
	
						@Override
						public void done(Comment loadedComment, String error) {
							comment = loadedComment;
							if (comment != null) {
								comment_view.showHtmlContent(generateComment(comment));
							} else {
								comment_view.loadDataWithBaseURL("http://bible-app.example", "<b>" + getResources().getString(R.string.no_comment_found)
									+ "</b>", "text/html", "UTF-8", "http://historyUrl");
							}
						}
					});
		}
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		super.onSharedPreferenceChanged(sharedPreferences, key);
		if(key.equals("FONT_SIZE")){ // active bible view
			comment_view.applyFontSize(fontsize);
		}
		if(key.equals("NIGHT_VISION")){
			comment_view.applyStyle(style);
		}
	}
	
	
	/**
	 *  This function will setup the list with all available, and will update the old _comments_options deleting the not needed one
	 *  for example in case the a filter is applied
	 */
	private void resolveAvailableCommentsOnly(){
		//nothing to filter without a selected book
		if(selectedBibleBook == null){
			// With no book selected the arrays keep whatever they held before, either the full
			// list or the last filtered list.
			return;
		}
		// The three arrays are read with the same index i, so they must all come fresh from the
		// name mapping before filtering. Filtering arrays that were already filtered would pair an
		// option with the wrong content entry.
		updateLists();
		ArrayList<String> comBooksToShow = new ArrayList<String>();
		ArrayList<String> comBooksFullNameToShow = new ArrayList<String>();
		// Each content entry says which Bible book ids a comment book covers: "a-b" is an
		// inclusive range, so "40-43" is shown for book id 41. "a,b,c" is a list, so "3,4,13" is
		// shown for 4 but not 5. An entry with neither a dash nor a comma is never shown.
		for (int i = 0; i < _comments_content.length; i++) {
			String item = _comments_content[i];
			if(item.contains("-")){
				String[] subBooks = item.split("-");
				int startB = Integer.parseInt(subBooks[0]);
				int endB = Integer.parseInt(subBooks[1]);
				if(selectedBibleBook.getId()>=startB && selectedBibleBook.getId()<=endB){
					comBooksToShow.add(_comments_options[i]);
					comBooksFullNameToShow.add(_comments_full_options[i]);
				}
				continue;
			}
			//some items are using comma to separate the books, for example 3,4,13
			if(item.contains(",")){
				String[] subBooks = item.split(",");
				for (int j = 0; j < subBooks.length; j++) {
					// getId() is compared with equals against the parsed number, so the match is
					// by value.
					if(selectedBibleBook.getId().equals(Integer.parseInt(subBooks[j]))){
						comBooksToShow.add(_comments_options[i]);
						comBooksFullNameToShow.add(_comments_full_options[i]);
						break;
					}
				}
				continue;
			}
		}
		// The options and full-name arrays are rebuilt together and stay the same length and
		// order. The content array is not filtered, so after this it no longer lines up with them.
		_comments_options = comBooksToShow.toArray(new String[0]);
		_comments_full_options = comBooksFullNameToShow.toArray(new String[0]);
	}
	
	//update ONLY the vectors but do not manipulate the spinner
	private void updateLists(){
		commentBookItems = ((EBibliaHomeActivity) getActivity()).getNameMapping().getObjectItems(NameMapping.LIST.COMMENT_BOOKS);
		_comments_options = commentBookItems.names;
		_comments_content = commentBookItems.content;
		_comments_full_options = commentBookItems.fullNames;
	}
	
	/**
	 * @return the current active commentBook
	 */
	public ContentEntity getCommentBook() {
		return commentBook;
	}
	/**
	 * @return the alreadyCreated
	 */
	public boolean isAlreadyCreated() {
		return alreadyCreated;
	}

	/**
	 * Reloads the comment lists and resets the spinner adapter
	 */
	@Override
	public void refresh() {
		updateLists();
		// Null options leave the spinner's current adapter in place.
		if(_comments_options != null){
			spinnerAdapter = new CustomAdapter(getActivity(), new String[][]{_comments_options, _comments_full_options});
			commentsSpinner.setAdapter(spinnerAdapter);
		}
	}
	
	protected void showProgress() {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progressBar.setVisibility(View.VISIBLE);
			}
		});
	}
	
	protected void hideProgress() {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progressBar.setVisibility(View.GONE);
				comment_view.requestFocus();
			}
		});
	}

	public void clearSelection() {
		selectedBibleBook = null;
		selectedChapter = 0;
		selectedVerse = 0;
	}
	
	/*
	 * stop scrolling when back is pressed
	 * */ 
	public void onCustomBackPressed() {
		// This calls a script function in the loaded page, which only works with JavaScript
		// enabled on this view.
		comment_view.loadUrl("javascript:stopScroll()");
		Constants.SCROLLING = false;
	}
}
