/*
 * Builds one HTML page in an HtmlTextWriter: startHtml writes the head and body tag, a document
 * method writes the verses, and endHtml closes the page. writeVerse sorts each verse's rows, gives
 * the text row to VerseHandler, and writes titles, footnotes and reference links itself.
 * VerseHandler shares the same writer, so its output lands between the other parts in order. Head
 * assets are read once and kept in a static cache that all instances and BibleView share.
 */
package net.jalrenex.web.formater;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Set;
import java.util.TreeSet;

import net.jalrenex.db.entity.DevotionalRead;
import net.jalrenex.db.entity.Verset;
import net.jalrenex.fragment.SettingsFragment;
import net.jalrenex.util.LogService;
import net.jalrenex.webservice.WebServiceTask;

/**
 * Turns the verse rows read from a Bible database into one HTML document: titles, verse text
 * (through VerseHandler), cross-references and footnotes.
 */
public class DatabaseToHtmlHandler
{
    private static final String TAG = DatabaseToHtmlHandler.class.getSimpleName();

    /** Base URL of the pages and host of every link in them; BibliaFragment catches links on it. */
    public static final String BASE_URL = "http://scripture-reader.example/";

    /**
     * Maps an asset name to its text; filled by asset under its lock and never emptied.
     */
    private static final HashMap<String, String> ASSETS = new HashMap<String, String>();

    /** Stylesheet asset of the page: "style.css" or "night_mode.css". */
    public String style = SettingsFragment.STYLE_DEFAULT;

    private final DatabaseToHtmlParameters parameters;
    private final HtmlTextWriter writer = new HtmlTextWriter();
    private final VerseHandler verseHandler;

    /** Per-document state for VerseHandler; it holds none. */
    static class VerseInfo
    {
    }

    public DatabaseToHtmlHandler(DatabaseToHtmlParameters parameters)
    {
        this.parameters = parameters;
        // VerseHandler and this class write to the same writer; VerseInfo carries no data.
        verseHandler = new VerseHandler(parameters, new VerseInfo(), writer);
    }

    public HtmlTextWriter getWriter()
    {
        return writer;
    }

    /** One chapter of one translation; the map holds the rows of each verse in database order. */
    public void startDocument(HashMap<Integer, ArrayList<Verset>> verses, Context context)
    {
        startHtml(context);
        // Each verse's rows are written in the map's iteration order.
        for (ArrayList<Verset> rows : verses.values())
        {
            writeVerse(rows, false, context);
        }
        endHtml();
    }

    /** One chapter in several translations: one column per translation, one row per verse. */
    public void startDocument(ArrayList<HashMap<Integer, ArrayList<Verset>>> translations,
            String noVerseText, Context context)
    {
        startHtml(context);
        // The union of verse numbers in ascending order: if one translation has verses 1 to 3 and
        // another has 1, 2 and 4, rows 1 to 4 are written, with noVerseText in the second column
        // of row 3 and in the first column of row 4.
        TreeSet<Integer> numbers = new TreeSet<Integer>();
        for (HashMap<Integer, ArrayList<Verset>> verses : translations)
        {
            numbers.addAll(verses.keySet());
        }
        writer.write("<table class='parallel'>");
        for (Integer number : numbers)
        {
            writer.write("<tr>");
            for (HashMap<Integer, ArrayList<Verset>> verses : translations)
            {
                writer.write("<td>");
                if (verses.containsKey(number))
                {
                    // true tells VerseHandler that the verse sits in a parallel column.
                    writeVerse(verses.get(number), true, context);
                }
                else
                {
                    writer.write(noVerseText);
                }
                writer.write("</td>");
            }
            writer.write("</tr>");
        }
        writer.write("</table>");
        endHtml();
    }

    /** A daily reading: its name, then a heading for each book and chapter it spans. */
    public void startDocumentForDevotional(ArrayList<Verset> verses, DevotionalRead read, Context context)
    {
        startHtml(context);
        writer.write("<h2>" + read.name + "</h2>");
        ArrayList<Verset> rows = new ArrayList<Verset>();
        Verset last = null;
        for (Verset verset : verses)
        {
            // Consecutive rows with the same book, chapter and verse form one group; a change in
            // any of them writes the group collected so far.
            boolean newChapter = last == null || !verset.bookId.equals(last.bookId)
                    || !verset.chapter.equals(last.chapter);
            if (newChapter || !verset.verset.equals(last.verset))
            {
                // On the first row the group is empty, so nothing is written. Rows Gen 1:1 text,
                // Gen 1:1 reference, Gen 1:2 and Gen 2:1 give heading Gen 1, verse 1 with both
                // rows, verse 2, heading Gen 2, then verse 1.
                writeVerse(rows, false, context);
                rows = new ArrayList<Verset>();
            }
            if (newChapter)
            {
                writer.write("<h3>" + verset.bookShortName + " " + verset.chapter + "</h3>");
            }
            rows.add(verset);
            last = verset;
        }
        // Writes the last group; for an empty list the page holds only the reading's name.
        writeVerse(rows, false, context);
        endHtml();
    }

    /**
     * Page head shared with BibleView: the stylesheet and the page script, inlined because a page
     * on an http base URL cannot load file assets.
     */
    public static String head(Context context, String style)
    {
        // Both assets come from the cache, so only the first page for each stylesheet reads the
        // files.
        return "<html><head><meta charset='utf-8'><style>" + asset(context, style)
                + "</style><script>" + asset(context, "script.js") + "</script></head>";
    }

    private static synchronized String asset(Context context, String name)
    {
        String text = ASSETS.get(name);
        if (text == null)
        {
            try
            {
                text = WebServiceTask.toString(context.getAssets().open(name));
            }
            catch (IOException e)
            {
                LogService.err(TAG, e.getMessage(), e);
                // A missing asset is cached as empty text, so it is not read again and the page
                // simply lacks that style or script.
                text = "";
            }
            ASSETS.put(name, text);
        }
        return text;
    }

    private void startHtml(Context context)
    {
        // Reads the public style field, so it must be set before a startDocument call;
        // right-to-left translations get dir='rtl' on the body.
        writer.write(head(context, style) + (parameters.isLeftToRight ? "<body>" : "<body dir='rtl'>"));
    }

    private void endHtml()
    {
        writer.write("</body></html>");
    }

    /**
     * Writes the rows of one verse in type order: titles, title references and footnotes, text,
     * then the verse's references and footnotes. Stars label references and letters footnotes,
     * counted as VerseHandler counts the '*' and '%' markers.
     */
    private void writeVerse(ArrayList<Verset> rows, boolean isParalel, Context context)
    {
        // Sorts the caller's list in place.
        Collections.sort(rows);
        // stars counts reference rows and notes counts footnotes within the verse.
        int stars = 0;
        int notes = 0;
        for (Verset verset : rows)
        {
            String type = verset.type;
            if (type.equals(Verset.TTL))
            {
                for (String title : verset.titles)
                {
                    writer.write("<div class='title'>" + title + "</div>");
                }
            }
            else if (type.equals(Verset.SCR) || type.equals(Verset.STRONG))
            {
                // The markers in the verse text are counted from one again.
                stars = 0;
                notes = 0;
                if (!parameters.isVersePerline)
                {
                    // VerseHandler closes this div
                    writer.write("<div>");
                }
                verseHandler.startAndUpdateVerse(verset, isParalel, context);
            }
            else if (type.equals(Verset.FTN_TTL) || type.equals(Verset.FTN_SCR))
            {
                for (String note : type.equals(Verset.FTN_TTL) ? verset.titleFootNotes : verset.footNotes)
                {
                    // ++notes numbers from 1: a title footnote gets 1, the text row resets the
                    // count, and the verse's two footnotes then get 1 and 2.
                    writer.write("<div class='footnotes'>" + VerseHandler.generateFootNote(++notes) + " "
                            + note + "</div>");
                }
            }
            else if (!verset.showRef)
            {
                // references are left out of devotional readings
            }
            else if (type.equals(Verset.REF_VDC))
            {
                // Reached only when showRef is true; titles, text and footnotes above are written
                // whatever showRef is.
                writer.write("<div class='references'>" + verset.refVdc + "</div>");
            }
            else if (type.equals(Verset.XRF_TTL) || type.equals(Verset.XRF_SCR))
            {
                // The first reference row after the text gets star 1, and the next gets star 2.
                writeReferences(type.equals(Verset.XRF_TTL) ? verset.titleRefferences : verset.refferences,
                        verset, ++stars);
            }
        }
    }

    /** Each reference links to "refference/<bookId>_<short name>_<chapter>_<verse>"; a chapter alone links to its verse 1. */
    private void writeReferences(Set<ArrayList<Verset>> refferences, Verset verset, int star)
    {
        StringBuilder html = new StringBuilder("<div class='references'>").append(VerseHandler.generateStar(star));
        for (ArrayList<Verset> list : refferences)
        {
            // The first entry of a list is preceded by a space and later ones by "; ", so separate
            // lists are parted by a space only.
            for (int i = 0; i < list.size(); i++)
            {
                Verset ref = list.get(i);
                // bookId 1, short name Gen, chapter 1 and verses 3 to 5 link to
                // refference/1_Gen_1_3 and read Gen 1:3-5; with no verse the link ends in _1 and
                // reads Gen 1.
                html.append(i == 0 ? " " : "; ")
                        .append("<a href='").append(BASE_URL).append("refference/").append(ref.bookId).append('_')
                        .append(ref.bookShortName).append('_').append(ref.chapter).append('_').append(ref.verset != null ? ref.verset : 1)
                        .append("'>").append(ref.bookShortName).append(' ').append(ref.chapter);
                if (ref.verset != null)
                {
                    html.append(':').append(ref.verset);
                }
                if (ref.toVerset != null)
                {
                    html.append('-').append(ref.toVerset);
                }
                html.append("</a>");
            }
        }
        // Texts without a link target are added after the links as plain words.
        for (String text : verset.nonRedirectRefferences)
        {
            html.append(' ').append(text);
        }
        // The whole block goes to the writer in one call.
        writer.write(html.append("</div>").toString());
    }
}
