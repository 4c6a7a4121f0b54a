package net.jalrenex.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import net.jalrenex.R;

/**
 * The buttons shown depend on the type. Every button reports exactly one Action to the listener
 * and then dismisses the dialog.
 */
public class BibleOptionsDialog extends Dialog {

    /**
     * Actions performed by the user when clicking on 
     * the button. 
     */
    public static enum Action {
        /**
         * Search in comments the selected text. 
         */
        SEARCH_IN_COMMENTS,
        /**
         * Offered only for VERSE_POPUP, next to SEARCH_IN_COMMENTS.
         */
        SEARCH_IN_OUTLINES,
        /**
         * Search for any reference of the selected string. 
         */
        SEARCH_REFERENCES,
        /**
         * Search in the dictionary for the selected text. 
         */
        SEARCH_IN_DICTIONARY,
        /**
         * Add the selected text as a note. 
         */
        ADD_NOTE,
        /**
         * Add the selected text as a bookmark. 
         */
        ADD_BOOKMARK,
        /**
         * Cancel the dialog. 
         */
        CANCELED,
    }

    /**
     * Can have two different types of actions depending 
     * on what the user selected - a verse or a word. 
     * When a verse is selected the options would be based 
     * around searching outlines / comments 
     * or create bookmarks or notes. 
     *  
     * When a word is selected the options should be 
     * searching the word in other references and 
     * dictionary. 
     */
    public static enum TYPE {
        /**
         * Verse in the Bible. 
         */
        VERSE_POPUP,
        /**
         * Word in the Bible. 
         */
        WORD_POPUP
    }

    private final ActionListener actionListener;
    private final TYPE type;

    /**
     * requestWindowFeature must run before any content is set. Calling it in the constructor keeps
     * it ahead of setContentView in onCreate.
     */
    public BibleOptionsDialog(final Context context, final ActionListener al, final TYPE type) {
        super(context);
        actionListener = al;
        this.type = type;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    /**
     * Listener for the buttons. 
     */
    public static interface ActionListener {

        /**
         * Called once per button click, before the dialog is dismissed.
         */
        public void onAtion(Action action);
    }

    private String text = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bible_options_dialog);

        // Only the buttons of the matching type are made visible here. With any other type only
        // the cancel button is wired.
        if (type == TYPE.VERSE_POPUP) {
            Button commentBtn = (Button)findViewById(R.id.btn_bDialog_comments);
            commentBtn.setVisibility(Button.VISIBLE);
            commentBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The listener is notified before dismiss(), so it runs while the dialog is
                    // still showing.
                    actionListener.onAtion(Action.SEARCH_IN_COMMENTS);
                    dismiss();
                }
            });

            Button outlinesBtn = (Button)findViewById(R.id.btn_bDialog_outlines);
            outlinesBtn.setVisibility(Button.VISIBLE);
            outlinesBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    actionListener.onAtion(Action.SEARCH_IN_OUTLINES);
                    dismiss();
                }
            });

            Button noteBtn = (Button)findViewById(R.id.btn_bDialog_note);
            noteBtn.setVisibility(Button.VISIBLE);
            noteBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    actionListener.onAtion(Action.ADD_NOTE);
                    dismiss();
                }
            });

            Button bookmarBtn = (Button)findViewById(R.id.btn_bDialog_bookmark);
            bookmarBtn.setVisibility(Button.VISIBLE);
            bookmarBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    actionListener.onAtion(Action.ADD_BOOKMARK);
                    dismiss();
                }
            });

        } else if (type == TYPE.WORD_POPUP) {
            Button searchBtn = (Button)findViewById(R.id.btn_bDialog_search);
            searchBtn.setVisibility(Button.VISIBLE);
            searchBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    actionListener.onAtion(Action.SEARCH_REFERENCES);
                    dismiss();
                }
            });

            Button dictionaryBtn = (Button)findViewById(R.id.btn_bDialog_dictionary);
            dictionaryBtn.setVisibility(Button.VISIBLE);
            dictionaryBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    actionListener.onAtion(Action.SEARCH_IN_DICTIONARY);
                    dismiss();
                }
            });
        }

        // Cancel is wired for both types. Only this button reports CANCELED; closing the dialog
        // any other way sends no action.
        findViewById(R.id.btn_bDialog_cancel).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                actionListener.onAtion(Action.CANCELED);
                dismiss();
            }
        });
    }

    public void setText(final String str) {
        text = str;
    }
}
