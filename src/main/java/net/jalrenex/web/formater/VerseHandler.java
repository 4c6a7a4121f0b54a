package net.jalrenex.web.formater;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.jalrenex.db.ContentDao;
import net.jalrenex.db.entity.Verset;

/**
 * Builds the HTML for one verse (number link, optional note link and the text with word, Strong
 * and morphology links) and sends it to the shared writer.
 */
public class VerseHandler
{
	private static final String TAG = VerseHandler.class.getSimpleName();

	private static final String OSIS_ELEMENT_VERSE = "verse";

	private final DatabaseToHtmlParameters parameters;
	private final HtmlTextWriter writer;
	private SharedPreferences settings;

	public VerseHandler(final DatabaseToHtmlParameters parameters,
			final DatabaseToHtmlHandler.VerseInfo verseInfo, final HtmlTextWriter writer)
	{
		this.parameters = parameters;

		this.writer = writer;
	}

	/**
	 * Get OSIS element name handled by this handler
	 */
	public String getTagName()
	{
		return OSIS_ELEMENT_VERSE;
	}

	/**
	 * Every call ends with end(), so one closing div is written after each verse whether or not
	 * verse-per-line mode opened one.
	 */
	public void startAndUpdateVerse(Verset verset, boolean isParalel,
			Context context)
	{
		if (parameters.isVersePerline)
		{
			// The previous verse's div was closed by its own end().
			writer.write("<div>");
		}
		writeVerse(verset, isParalel, context);

		end();
	}

	public void end()
	{
		writer.write("</div>");
	}

	/**
	 * Writes the verse reference, optional note link and the verse text as html.
	 * 
	 * If verse numbers are disabled then the verse numbers are not displayed but are included in a hidden span.
	 */
	private void writeVerse(Verset verset, boolean isParalel, Context context)
	{
		StringBuilder verseHtml = new StringBuilder();

		int verseNo = verset.verset;

		// For example, book id 1, short name "Gen", chapter 2, verse 3 gives "1_Gen_2_3". The
		// verse link and the note link both use this key.
		String link = verset.bookId + "_"
				+ verset.bookShortName + "_"
				+ verset.chapter + "_"
				+ verset.verset + "";
		
		if (parameters.isShowVerseNumbers)
		{
			String anchor = verset.verset + "";
			verseHtml.append("<a href=\"#").append(anchor)
					.append("\" style=\"text-decoration:none\"></a>")
			.append(" <a id=\"").append(anchor)
					.append("\" href=\"" + DatabaseToHtmlHandler.BASE_URL + "verset/").append(link).append("\"  style=\"text-decoration:none\"><span dir='ltr' class='verse' id='")				
					.append(verseNo).append("'>").append(verset.bookShortName + " " + verset.chapter + ":" + verset.verset).append("</span></a>");
			if (isParalel)
			{
				// In parallel view a hidden span carries a version_book_chapter_verse key, for
				// example "KJV_Gen_2_3".
				verseHtml.append("<span dir='ltr' class='verse' id='ref")
				.append(verseNo).append("'>")
				.append("<font color=\"#F0073D\" style=\"display:none\"> &nbsp;/&nbsp; #"+ verset.bibleVersion +"_"+ verset.bookShortName+ "_"
						+ verset.chapter + "_" + verset.verset  + "</font></span>");
			}
			verseHtml.append("&nbsp;").append("</a>");	// Needed to create space between verse number and text
		}
		else
		{
			// With numbers hidden, a span with the verse id and a zero-width space is still
			// written, so the verse can still be found by its id.
			verseHtml.append(" <span class='verse' id='")
					.append(verseNo).append("'/>&#x200b;</span>");
		}
		// A null note set means no verse gets a note link.
		if((parameters.versetWithNotes!=null) && (parameters.versetWithNotes.contains(verset.verset)))
			verseHtml.append("<span id=\"noteRef\"><a href=\"" + DatabaseToHtmlHandler.BASE_URL + "note/").append(link).append("\">Note</a></span>");
		verseHtml.append(" <br/>");
		/**
		 * If this is a STRONG type verse do this
		 */
		if (verset.type.equals(Verset.STRONG))
		{
			StringBuilder text = new StringBuilder();
			ArrayList<Verset.Word> words = verset.words;
			for (int i = 0; i < words.size(); i++)
			{
				Verset.Word w = words.get(i);
				String wordString = null;

				// type 1: greek word, type 2: hebrew word
				if (w.type == 1)
				{
					// The first Greek or Hebrew word opens the one span around the verse text in
					// verseHtml, closed after it; the word links are collected in text and
					// appended later.
					if (i == 0)
						verseHtml
						.append("<span style=\"font-family: MyFontGreek;\">");
					wordString = w.getGreek();
				}
				else
					if (w.type == 2)
					{
						if (i == 0)
							verseHtml.append("<span dir='rtl'>");
						wordString = w.getHebrew();
					}
					else
					{
						wordString = w.greek;
					}
				// A word with no text is skipped completely, including its morphology and Strong
				// links.
				if (wordString != null)
				{
					String strong = w.getStrong();
					String refsearch = "#";
					// the strong id could be null in which the link should do
					// nothing!
					if (strong != null)
						refsearch = DatabaseToHtmlHandler.BASE_URL + "searchstrong/"
								+ strong;
					text.append(" <a href='" + refsearch + "' class='verseText'>"
							+ wordString + "</a>");
					if (w.morphology_en != null)
					{
						// The label shows morphology_en, but the href uses morphology_ro. The link
						// is only added when morphology_en is not null.
						String ref = DatabaseToHtmlHandler.BASE_URL + "morphology/" + w.morphology_ro;
						text.append("<a href='" + ref + "' class='morphologynew'"
								+ " name='morphology' > " + " " + w.morphology_en
								+ " " + "</a>");
					}

					if (strong != null)
					{
						String ref = DatabaseToHtmlHandler.BASE_URL + "strong/" + strong;
						text.append("<a href='" + ref + "' class='morphology'"
								+ " name='strong' >" + strong + "</a>");
					}
				}
			}
			verseHtml.append("<span class='verseText'>" + generateBibleVersionPrefix(verset.bibleVersion) + " " + text.toString() + "</span>");
			// close the strong span
			verseHtml.append("</span>");
		}
		else
		{
			String st = verset.text;
			// UTF-8 is supported on every Java platform, so the catch should not run. If it did,
			// st would keep the stored text.
			try
			{
				// re-decodes the text bytes as UTF-8
				st = new String(st.getBytes(), "UTF-8");
			}
			catch (UnsupportedEncodingException e)
			{
			}

			// protect the special symbols with placeholders
			if (st.contains("&#10017;"))
				st = st.replace("&#10017;", "\uE001");
			if (st.contains("&#10040;"))
				st = st.replace("&#10040;", "\uE002");

			// Both symbols are protected, and restored after needToGenerateStar. The placeholders
			// are private-use characters, which no verse text holds: they keep the entity's digits
			// from being linked and its '#' from being read as a span-end marker, and are not read
			// as the '@' span-start marker.
			if(verset.bibleVersion.equalsIgnoreCase("KJV"))
			{
				// Wraps each span as "@<span...>...</span>#". For example, "a <span x>b</span> c"
				// becomes "a @<span x>b</span># c". The split below finds the spans through the
				// first '@' and '#'.
				String markedText = st.replaceAll("<span[^>]*>(.+?)</span>",
						"@$0#");

				int spanOccurrenceNumber = checkOccurrence(markedText);
				int firstIndex1 = -1;
				int firstIndex2 = -1;

				firstIndex1 = markedText.indexOf("@");
				firstIndex2 = markedText.indexOf("#");

				// KJV text with two or more spans is split at each span in turn by default.
				switch (spanOccurrenceNumber)
				{
				case 0:
					st = simpleaddHrefForKJV(st);
					st = addMorfologyHrefKJV(st);
					break;
				case 1:
				{
					if ((firstIndex1 > -1) && (firstIndex2 > -1))
					{
						String simpleStart = markedText.substring(0, firstIndex1);
						String sfirstSpan = markedText.substring(firstIndex1 + 1, firstIndex2);
						String simpleEnd = markedText.substring(firstIndex2 + 1, markedText.length());

						String simpleStartR = simpleaddHrefForKJV(simpleStart);
						simpleStartR = addMorfologyHrefKJV(simpleStartR);

						// Only the inner text of spans with class 'Isus' (single quotes) is kept.
						// Any other span inside this part becomes empty.
						String sfirstSpanR = removeHardcodedSpanKJV(sfirstSpan);
						sfirstSpanR = " " + sfirstSpanR + " ";
						sfirstSpanR = addHrefForKJV(sfirstSpanR);
						sfirstSpanR = addMorfologyHrefKJV(sfirstSpanR);

						String simpleEndR = simpleaddHrefForKJV(simpleEnd);
						simpleEndR = addMorfologyHrefKJV(simpleEndR);
						st = simpleStartR
								+ "<span class=\"Isus\">"
								+ sfirstSpanR + "</span>" + simpleEndR;
					}
				}
				break;
				default:
				{
					// As case 1 for each span: the text before it, then the span; the text after
					// the last span ends it.
					String rest = markedText;
					st = "";
					while (((firstIndex1 = rest.indexOf("@")) > -1)
							&& ((firstIndex2 = rest.indexOf("#", firstIndex1)) > -1))
					{
						String simpleStartR = addMorfologyHrefKJV(simpleaddHrefForKJV(rest.substring(0, firstIndex1)));
						String sfirstSpanR = " " + removeHardcodedSpanKJV(rest.substring(firstIndex1 + 1, firstIndex2)) + " ";
						sfirstSpanR = addMorfologyHrefKJV(addHrefForKJV(sfirstSpanR));
						st = st + simpleStartR + "<span class=\"Isus\">" + sfirstSpanR + "</span>";
						rest = rest.substring(firstIndex2 + 1);
					}
					st = st + addMorfologyHrefKJV(simpleaddHrefForKJV(rest));
				}
				break;
				}

			}
			else
			{
				String markedText = st.replaceAll("<span[^>]*>(.+?)</span>",
					"@$0#");

				int spanOccurrenceNumber = checkOccurrence(markedText);
				int firstIndex1 = -1;
				int firstIndex2 = -1;

				int betweenIndex1 = -1;
				int betweenIndex2 = -1;

				int lastIndex1 = -1;
				int lastIndex2 = -1;

				// first open tag
				firstIndex1 = markedText.indexOf("@");
				// first close tag
				firstIndex2 = markedText.indexOf("#");

				// if there is a second pair
				betweenIndex1 = markedText.indexOf("@", firstIndex1 + 1);

				// if there is a (possible) second pair
				betweenIndex2 = markedText.indexOf("#", firstIndex2 + 1);

				// if there is a third pair
				lastIndex1 = markedText.lastIndexOf("@");
				// if there is a third pair
				lastIndex2 = markedText.lastIndexOf("#");

				// Case 0 uses markedText, which equals st because nothing was wrapped.
				switch (spanOccurrenceNumber)
				{
				case 0:
					st = addHref(markedText);
					break;
				case 1:
				{
					if ((firstIndex1 > -1) && (firstIndex2 > -1))
					{
						String simpleStart = markedText.substring(0, firstIndex1);
						String sfirstSpan = markedText.substring(firstIndex1 + 1, firstIndex2);
						String simpleEnd = markedText.substring(firstIndex2 + 1, markedText.length());

						simpleStart = addHref(simpleStart);
						sfirstSpan = removeHardcodedSpan(sfirstSpan);
						simpleEnd = addHref(simpleEnd);

						st = simpleStart + sfirstSpan + simpleEnd;
					}
				}
				break;
				case 2:
				{
					// verify if the indexes are not the same
					if ((firstIndex1 > -1) && (firstIndex2 > -1)
							&& (betweenIndex1 != firstIndex1)
							&& (betweenIndex2 != firstIndex2))
					{
						String doubleStart = markedText.substring(0, firstIndex1);
						String dfirstSpan = markedText.substring(firstIndex1 + 1, firstIndex2);
						String dtextBetweenSpans = markedText.substring(firstIndex2 + 1, betweenIndex1);
						String dsecondSpan = markedText.substring(betweenIndex1 + 1, betweenIndex2);
						String doubleEnd = markedText.substring(betweenIndex2 + 1, markedText.length());

						doubleStart = addHref(doubleStart);
						dfirstSpan = removeHardcodedSpan(dfirstSpan);
						dtextBetweenSpans = addHref(dtextBetweenSpans);
						dsecondSpan = removeHardcodedSpan(dsecondSpan);
						doubleEnd = addHref(doubleEnd);

						st = doubleStart + dfirstSpan + dtextBetweenSpans + dsecondSpan + doubleEnd;
					}
				}
				break;
				case 3:
				{
					// verify if the indexes are not the same
					if ((firstIndex1 > -1) && (firstIndex2 > -1)
							&& (betweenIndex1 != firstIndex1)
							&& (betweenIndex2 != firstIndex2)
							&& (lastIndex1 != betweenIndex1)
							&& (lastIndex2 != betweenIndex2))
					{
						String tripleStart = markedText.substring(0, firstIndex1);
						String tfirstSpan = markedText.substring(firstIndex1 + 1, firstIndex2);
						String ttextBetweenSpans1 = markedText.substring(firstIndex2 + 1, betweenIndex1);
						String tsecondSpan = markedText.substring(betweenIndex1 + 1, betweenIndex2);
						String ttextBetweenSpans2 = markedText.substring(betweenIndex2 + 1, lastIndex1);
						String tthirdSpan = markedText.substring(lastIndex1 + 1, lastIndex2);
						String tripleEnd = markedText.substring(lastIndex2 + 1, markedText.length());

						tripleStart = addHref(tripleStart);
						tfirstSpan = removeHardcodedSpan(tfirstSpan);
						ttextBetweenSpans1 = addHref(ttextBetweenSpans1);
						tsecondSpan = removeHardcodedSpan(tsecondSpan);
						ttextBetweenSpans2 = addHref(ttextBetweenSpans2);
						tthirdSpan = removeHardcodedSpan(tthirdSpan);
						tripleEnd = addHref(tripleEnd);

						st = tripleStart + tfirstSpan + ttextBetweenSpans1 + tsecondSpan + ttextBetweenSpans2 + tthirdSpan + tripleEnd;
					}
				}
				break;

				default:
					break;
				}

			}

			// Runs after the links are added, so the '*' and '%' markers become red symbols in
			// reading order.
			st = needToGenerateStar(st);
			if (st.contains("\uE001"))
				st = st.replace("\uE001", "<span class='specialfont'>&#10017;</span>");
			if (st.contains("\uE002"))
				st = st.replace("\uE002", "<span class='specialfont'>&#10040;</span>");

			// highlighting if this verse has a bookmark
			if ((parameters.bookmarkedVersets != null)
					&& (parameters.bookmarkedVersets.contains(verset.verset)))
			{

				// The bookmark key uses bookId, not the short name, for example "KJV_1_2_3". The
				// colour returned is appended to the class name.
				ContentDao contentDao = new ContentDao(context);
				st = "<span class='backgrBookmark"
						+ contentDao.getBookmarkColor(verset.bibleVersion
						+ "_" + verset.bookId + "_" + verset.chapter
								+ "_" + verset.verset) + "'>" + st + "</span>";
			}

			verseHtml.append("<span class='verseText'>" + generateBibleVersionPrefix
					(verset.bibleVersion) + " " + st + "</span>");
		}

		writer.write(verseHtml.toString());
	}

	private String removeHardcodedSpanKJV(String st)
	{
		Pattern p = Pattern.compile("<span class='Isus'>(.+?)</span>");
		Matcher m = p.matcher(st);
		String strippedText = "";

		while (m.find())
		{
			strippedText = strippedText.concat(m.group(1));
		}
		return strippedText;
	}

	private String addHrefForKJV(String st)
	{
		// Links runs of three or more characters that are not '|', '.', whitespace, a digit, '+'
		// or '¦', and colours them red.
		return st.replaceAll("[^\\|.\\s\\d+\u00A6]{3,}",
				"<a style=\"color:red\" href=\"" + DatabaseToHtmlHandler.BASE_URL + "searchword/$0\" class='verseTextHref'>$0</a>" );
	}

	private String simpleaddHrefForKJV(String st)
	{
		// The possessive quantifier stops backtracking, so no part of a run directly before '¦' (a
		// Strong code) is linked. Those codes are left for addMorfologyHrefKJV.
		return st.replaceAll("[\\p{L}\\p{N}]{3,}+(?![\u00A6])",
				"<a href=\"" + DatabaseToHtmlHandler.BASE_URL + "searchword/$0\" class='verseTextHref'>$0</a>" );
	}

	private String addMorfologyHrefKJV(String st)
	{
		// Matches '|', any one character, digits and '¦', then removes every '|' and '¦'. For
		// example, "|H7225¦" becomes a strong/H7225 link. This must run after the word links, or
		// the code would also be linked as a word.
		return st.replaceAll("\\|.\\d+\u00A6",
				 "<a href='" + DatabaseToHtmlHandler.BASE_URL + "strong/$0' class='morphology' name='strong' >&nbsp;$0&nbsp;</a>" ).replace("\u00A6","").replace("|", "");
	}

	/***
	 * inserts href links on words in verses
	 *
	 * @param st: the text on which we should insert the links
	 */
	private String addHref(String st)
	{
		return st.replaceAll("[\\p{L}\\p{N}]{3,}+",
				"<a href=\"" + DatabaseToHtmlHandler.BASE_URL + "searchword/$0\" class='verseTextHref'>$0</a>" );
	}

	/***
	 * removes the hardcoded spans: generates href links on words in red text
	 *
	 * @param text: the text on which we should insert the links
	 */
	private String removeHardcodedSpan(String text)
	{
		// Each match replaces the whole text, so only the last span survives. With no match, the
		// text is returned without links.
		Pattern p = Pattern.compile("<.*?>(.*?)<\\/.*?>");
		Matcher m = p.matcher(text);
		while (m.find())
		{
			text = m.group(1).replaceAll("[\\p{L}\\p{N}]{3,}+",
					 "<a href=\"" + DatabaseToHtmlHandler.BASE_URL + "searchword/$0\" class='verseTextHref'>$0</a>" )
					 .replaceAll("<a ", "<a style=\"color:red;\"");
			text = "<span class=\'Isus\'>" + text + "</span>";
		}
		return text;
	}

	/***
	 * check the number of occurrences for the spans
	 *
	 * @param st: the text in which the spans are counted
	 */
	private int checkOccurrence(String st)
	{
		// Matches do not overlap, and an empty span is not counted because (.+?) needs at least
		// one character.
		Pattern p = Pattern.compile("<span[^>]*>(.+?)</span>");
		Matcher m = p.matcher(st);
		int counter = 0;

		while (m.find())
			counter++;

		return counter;
	}

	private String generateBibleVersionPrefix(String bible)
	{
		// For example, "kjv" gives "KJV " in small red text. A null version throws.
		return "<font size=\"2\" color=\"#F0073D\">" + bible.toUpperCase() + " " +"</font>";
	}

	private String needToGenerateStar(String st)
	{
		int foundStars = 0;
		int foundNotes = 0;

		StringBuffer r = new StringBuffer();

		for (int i = 0; i < st.length(); i++)
		{
			char cur = st.charAt(i);
			if ((cur == '*') || (cur == '%'))
			{
				if (cur == '*')
				{
					foundStars++;
					r.append(generateStar(foundStars));
				}
				else
					if (cur == '%')
					{
						foundNotes++;
						r.append(generateFootNote(foundNotes));
					}
			}
			else
			{
				r.append(cur);
			}
		}
		return r.toString();
	}

	public static String replaceCharAt(String s, int pos, char c)
	{
		StringBuffer buf = new StringBuffer(s);
		// pos must lie in [0, s.length()), or this throws.
		buf.setCharAt(pos, c);
		return buf.toString();
	}

	public static String generateStar(int nr)
	{
		String stars = "<font color=\"red\">";

		// For numbers outside 1 to 10, only the empty red font tags are returned.
		switch (nr)
		{
		case 1:
			stars += "*";
			break;
		case 2:
			stars += "**";
			break;
		case 3:
			stars += "\u2020";
			break;
		case 4:
			stars += "\u2020\u2020";
			break;
		case 5:
			stars += "*\u2020";
			break;
		case 6:
			stars += "\u2020*";
			break;
		case 7:
			stars += "***";
			break;
		case 8:
			stars += "**\u2020";
			break;
		case 9:
			stars += "*\u2020\u2020";
			break;
		case 10:
			stars += "\u2020\u2020\u2020";
			break;
		}
		return stars + "</font>";
	}

	public static String generateFootNote(int nr)
	{
		String footNote = "<font color=\"red\" style=\"font-size:small;\"><sup>";
		char[] letters =
		{ 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l' };

		// nr must be 1 to 12. Any other value throws ArrayIndexOutOfBoundsException.
		footNote += letters[nr - 1];

		return footNote + "</sup></font>";
	}
}
