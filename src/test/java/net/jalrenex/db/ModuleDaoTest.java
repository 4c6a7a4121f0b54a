/*
 * Checks that reading plans map a plan day to the right passages in a Bible module. Each test
 * installs a translation and the four plan modules, then opens the translation's BibleDao and a
 * plan's ReadDao from the installed lists. A day is asked from the plan as a DevotionalRead and
 * passed to getVersets with the plan's layout type, 1 to 4. The helpers flatten the verses to
 * book:chapter or book:chapter:verse strings, and for the interlinear module they add each verse's
 * word count.
 */
package net.jalrenex.db;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.jalrenex.AppTestBase;
import net.jalrenex.db.entity.ContentEntity;
import net.jalrenex.db.entity.DevotionalRead;
import net.jalrenex.db.entity.Verset;

import org.junit.Test;

/** The queries the daily-reading screen rests on, against the modules the stand-in serves. */
public class ModuleDaoTest extends AppTestBase {

    @Test
    public void readingPlanLayoutsGiveTheDaysPassages() {
        startApp();
        install("KJV", "CIT1an", "CIT2dinVtsiNt", "CIT3din3locuri", "CIT4pesaptamini");
        BibleDao kjv = bible("KJV");
        // 1 January: Genesis 1-2; 2 January: John 1 alone (CHP2 = 0)
        assertEquals(Arrays.asList("1:1", "1:2"), chapters(kjv, 1, plan("CIT1an").loadReadByLine(1, 1)));
        assertEquals(Arrays.asList("43:1"), chapters(kjv, 1, plan("CIT1an").loadReadByLine(1, 2)));
        // two rows a day: Genesis 2:1-3 (a verse range), then John 2 (a whole chapter)
        assertEquals(Arrays.asList("1:2:1", "1:2:2", "1:2:3", "43:2:1", "43:2:2", "43:2:3"),
                verses(kjv, 2, plan("CIT2dinVtsiNt").loadReadByVTandNT(1, 2)));
        // three places in their order: Genesis 2, John 2, Genesis 1
        assertEquals(Arrays.asList("1:2", "43:2", "1:1"), chapters(kjv, 3, plan("CIT3din3locuri").loadReadFrom3Places(1, 2)));
        // by week: Sunday and Monday of week 1 read from other columns
        assertEquals(Arrays.asList("1:1"), chapters(kjv, 4, plan("CIT4pesaptamini").loadReadByWeek(1, 1)));
        assertEquals(Arrays.asList("43:1"), chapters(kjv, 4, plan("CIT4pesaptamini").loadReadByWeek(1, 2)));
    }

    @Test
    public void interlinearReadingKeepsChaptersAndPlacesApart() {
        startApp();
        install("NTBIO", "CIT1an", "CIT2dinVtsiNt", "CIT3din3locuri", "CIT4pesaptamini");
        BibleDao ntbio = bible("NTBIO");
        List<String> john1 = Arrays.asList("43:1:1/17", "43:1:2/7");
        // In NTBIO each verse carries its word list, and the count after the slash is its size. A
        // wrong chapter, or verses mixed between places, would change these numbers.
        assertEquals(john1, words(ntbio, 1, plan("CIT1an").loadReadByLine(1, 2)));
        assertEquals(john1, words(ntbio, 4, plan("CIT4pesaptamini").loadReadByWeek(1, 2)));
        // A DevotionalRead built by hand with layout 1 spans chapters 1 and 2 of book 43 and
        // returns their verses in reading order.
        assertEquals(Arrays.asList("43:1:1/17", "43:1:2/7", "43:2:1/18"),
                words(ntbio, 1, new DevotionalRead(0, 1, 0, 2, 43, 1, 2)));
        // Genesis is not in the text; John 2 comes from the second row / the second place
        assertEquals(Arrays.asList("43:2:1/18"), words(ntbio, 2, plan("CIT2dinVtsiNt").loadReadByVTandNT(1, 2)));
        // Genesis is absent here, so only the second place's chapter comes back. The remaining
        // places must be skipped, not shifted into its slot.
        assertEquals(Arrays.asList("43:2:1/18"), words(ntbio, 3, plan("CIT3din3locuri").loadReadFrom3Places(1, 2)));
    }

    private static ContentEntity module(ContentEntity[] installed, String name) {
        for (ContentEntity e : installed) {
            if (e.name.equals(name)) {
                return e;
            }
        }
        // Fails the test with the module's name when it is missing from the installed list.
        throw new AssertionError(name + " not installed");
    }

    private BibleDao bible(String name) {
        ContentEntity e = module(new ContentDao(activity).loadBibleTranslationList(), name);
        BibleDao dao = BibleDao.recreateInstance(activity, e.path, e.name);
        dao.getBooks(); // the reader finds the other places' books among the installed ones
        return dao;
    }

    private ReadDao plan(String name) {
        ContentEntity e = module(new ContentDao(activity).loadCitList(), name);
        // The plan's ReadDao is opened from the citation list's path and name, the same way the
        // Bible's DAO is.
        return ReadDao.recreateInstance(activity, e.path, e.name);
    }

    private static List<String> verses(BibleDao dao, int type, DevotionalRead read) {
        List<String> out = new ArrayList<String>();
        // getVersets returns a pair; only its second part, the verse list, is used.
        for (Verset v : dao.getVersets(type, read).second) {
            out.add(v.bookId + ":" + v.chapter + ":" + v.verset);
        }
        return out;
    }

    /** Book:chapter of the passage's chapters, in reading order. */
    private static List<String> chapters(BibleDao dao, int type, DevotionalRead read) {
        List<String> out = new ArrayList<String>();
        for (String v : verses(dao, type, read)) {
            // Cuts off the verse number; consecutive verses of one chapter collapse into one
            // entry. For example, 1:1:1, 1:1:2, 1:2:1 gives 1:1, 1:2. A chapter that comes back
            // after a different one is listed again, which keeps the three-places order visible.
            String chapter = v.substring(0, v.lastIndexOf(':'));
            if (out.isEmpty() || !out.get(out.size() - 1).equals(chapter)) {
                out.add(chapter);
            }
        }
        return out;
    }

    private static List<String> words(BibleDao dao, int type, DevotionalRead read) {
        List<String> out = new ArrayList<String>();
        for (Verset v : dao.getVersets(type, read).second) {
            out.add(v.bookId + ":" + v.chapter + ":" + v.verset + "/" + v.words.size());
        }
        return out;
    }
}
