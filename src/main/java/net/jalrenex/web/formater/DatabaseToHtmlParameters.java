/*
 * Plain public render flags and verse lists that callers set directly; nothing here reads or
 * checks them.
 */
package net.jalrenex.web.formater;

import java.util.List;

/**
 * Render options shared by DatabaseToHtmlHandler and VerseHandler. The fragment sets them before
 * each document.
 */
public class DatabaseToHtmlParameters
{
    public boolean isLeftToRight = true;

    /** Verse numbers that get a note link; null for none. */
    public List<Integer> versetWithNotes;

    /** Verse numbers shown with their bookmark colour; null for none. */
    public List<Integer> bookmarkedVersets;

    /**
     * No default is given, so it starts false.
     */
    public boolean isVersePerline;

    /** Verse numbers are the links to the verse pop-up, so they are on by default. */
    public boolean isShowVerseNumbers = true;
}
