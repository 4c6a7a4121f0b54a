/*
 * Caches seven lists of ContentEntity from BibleService and turns them into display strings, or
 * returns single entities by position or by name. Each public method switches on LIST and calls a
 * private helper for that list. Every helper first fills its cache from BibleService if the cache
 * is null, so the first caller of any helper for a list does the load. Lookups by name and
 * NameObject results exist only for comment and outline books. Every other LIST value returns null
 * from those methods.
 */
package net.jalrenex.util;

import android.content.Context;

import net.jalrenex.R;
import net.jalrenex.content.BibleService;
import net.jalrenex.db.entity.ContentEntity;

public class NameMapping {

	/**
	 * Each cache holds the array last returned by its BibleService loader. Null means not loaded
	 * yet, so a loader that returns null is called again on the next access. An empty array stays
	 * cached, and the getters then return null.
	 */
	private ContentEntity[] translations;
	private ContentEntity[] dictionaries;
	private ContentEntity[] commentBooks;
	private ContentEntity[] outlineBooks;
	private ContentEntity[] studyBooks;
	private ContentEntity[] medBooks;
	private ContentEntity[] readBooks;

	/**
	 * Picks which cache a public method reads. getValueByName and getObjectItems handle only
	 * COMMENT_BOOKS and OUTLINES_BOOKS and return null for the other five values.
	 */
	public enum LIST {
		BIBLE_TRANS, DICTIONARIES, COMMENT_BOOKS, OUTLINES_BOOKS, STUDY_BOOKS, MED_BOOKS, READ_BOOKS
	}

	/**
	 * Three parallel arrays in the order of the source list. names[i] is the entity name,
	 * fullNames[i] is "name - fullName", and content[i] is the resource text matched to that name.
	 * All three stay null when the list is null or empty.
	 */
	public static class NameObject {
		public String[] names;
		public String[] fullNames;
		public String[] content;

		public NameObject(String[] names, String[] fullNames, String[] content) {
			super();
			this.names = names;
			this.fullNames = fullNames;
			this.content = content;
		}
	}

	/**
	 * Used to reach the BibleService instance and, in the two NameObject builders, the
	 * string-array resources.
	 */
	private final Context context;

	/**
	 * Clears all seven caches at once, so the next call for any list runs its BibleService loader
	 * again and sees whatever that loader now returns.
	 */
	public void reset() {
		this.translations = null;
		this.dictionaries = null;
		this.commentBooks = null;
		this.outlineBooks = null;
		this.studyBooks = null;
		this.medBooks = null;
		this.readBooks = null;
	}

	public NameMapping(Context context) {
		this.context = context;
	}

	/**
	 * Returns the entity at position id in the chosen list as Object, so callers cast it to
	 * ContentEntity. Position id matches index id in the arrays from getItems and getFullNameItems
	 * for the same list. An id that is not below the list length gives null.
	 */
	public Object getValue(LIST list, int id) {
		ContentEntity res;
		switch (list) {
		case BIBLE_TRANS:
			res = getTranslationValues(id);
			break;
		case DICTIONARIES:
			res = getDictionaryValues(id);
			break;
		case COMMENT_BOOKS:
			res = getCommentBookValues(id);
			break;
		case OUTLINES_BOOKS:
			res = getOutlineBookValues(id);
			break;
		case STUDY_BOOKS:
			res = getStudyBookValues(id);
			break;
		case MED_BOOKS:
			res = getMedBookValues(id);
			break;
		case READ_BOOKS:
			res = getReadBookValues(id);
			break;
		default:
			res = null;
			break;
		}
		return res;
	}

	/**
	 * Matches name against each entity name, ignoring case, and returns the first hit in list
	 * order. It returns null when nothing matches or the list is missing.
	 */
	public Object getValueByName(LIST list, String name) {
		ContentEntity res;
		switch (list) {
		case COMMENT_BOOKS:
			res = getCommentBookValuesByName(name);
			break;
		case OUTLINES_BOOKS:
			res = getOutlineBookValuesByName(name);
			break;
		default:
			res = null;
			break;
		}
		return res;
	}

	/**
	 * Returns the short names in list order, so item i names the entity that getValue(list, i)
	 * returns. It returns null, not an empty array, when the list is null or empty.
	 */
	public String[] getItems(LIST list) {
		String[] res;
		switch (list) {
		case BIBLE_TRANS:
			res = getTranslationItems();
			break;
		case DICTIONARIES:
			res = getDictionaryItems();
			break;
		case COMMENT_BOOKS:
			res = getCommentBooks();
			break;
		case OUTLINES_BOOKS:
			res = getOutlineBooks();
			break;
		case STUDY_BOOKS:
			res = getStudyBooks();
			break;
		case MED_BOOKS:
			res = getMedBooks();
			break;
		case READ_BOOKS:
			res = getReadBooks();
			break;
		default:
			res = null;
			break;
		}
		return res;
	}

	public NameObject getObjectItems(LIST list) {
		NameObject res;
		switch (list) {
		case COMMENT_BOOKS:
			res = getCommentBooksObject();
			break;
		case OUTLINES_BOOKS:
			res = getOutlineBooksObject();
			break;
		default:
			res = null;
			break;
		}
		return res;
	}

	/**
	 * For the first five lists each item is "name - fullName", for example name "ABC" with
	 * fullName "Sample" gives "ABC - Sample". For MED_BOOKS and READ_BOOKS the item is fullName
	 * alone.
	 */
	public String[] getFullNameItems(LIST list) {
		String[] res;
		switch (list) {
		case BIBLE_TRANS:
			res = getTranslationFullNameItems();
			break;
		case DICTIONARIES:
			res = getDictionaryFullNameItems();
			break;
		case COMMENT_BOOKS:
			res = getCommentsFullNameItems();
			break;
		case OUTLINES_BOOKS:
			res = getOutlineFullNameItems();
			break;
		case STUDY_BOOKS:
			res = geStudyFullNameItems();
			break;
		case MED_BOOKS:
			res = getgetMedBooksFullNameItems();
			break;
		case READ_BOOKS:
			res = getReadBooksFullNameItems();
			break;
		default:
			res = null;
			break;
		}
		return res;
	}

	private String[] getTranslationFullNameItems() {
		String[] items = null;
		// getTranslationItems and getTranslationValues share this lazy load, and whichever of the
		// three runs first fills the cache.
		if (translations == null)
			translations = BibleService.getInstance(context).loadBibleTranslationList();
		// A null or empty list leaves items null, so callers must check for null before reading
		// the result.
		if (translations != null && translations.length > 0) {
			items = new String[translations.length];
			for (int i = 0; i < translations.length; i++) {
				items[i] = translations[i].name + " - " + translations[i].fullName;
			}
		}
		return items;
	}

	private String[] getTranslationItems() {
		String[] items = null;
		if (translations == null)
			translations = BibleService.getInstance(context).loadBibleTranslationList();
		if (translations != null && translations.length > 0) {
			items = new String[translations.length];
			for (int i = 0; i < translations.length; i++) {
				items[i] = translations[i].name;
			}
		}
		return items;
	}

	private ContentEntity getTranslationValues(int pos) {
		if (translations == null)
			translations = BibleService.getInstance(context).loadBibleTranslationList();
		// With three translations loaded, pos 2 returns the last one and pos 3 returns null.
		return translations != null && translations.length > 0 && translations.length > pos ? translations[pos] : null;
	}

	private String[] getDictionaryFullNameItems() {
		String[] items = null;
		if (dictionaries == null)
			dictionaries = BibleService.getInstance(context).loadDownloadedDicList();
		if (dictionaries != null && dictionaries.length > 0) {
			items = new String[dictionaries.length];
			for (int i = 0; i < dictionaries.length; i++) {
				items[i] = dictionaries[i].name + " - " + dictionaries[i].fullName;
			}
		}
		return items;
	}

	private String[] getDictionaryItems() {
		String[] items = null;
		if (dictionaries == null)
			dictionaries = BibleService.getInstance(context).loadDownloadedDicList();
		if (dictionaries != null && dictionaries.length > 0) {
			items = new String[dictionaries.length];
			for (int i = 0; i < dictionaries.length; i++) {
				items[i] = dictionaries[i].name;
			}
		}
		return items;
	}

	private ContentEntity getDictionaryValues(int pos) {
		if (dictionaries == null)
			dictionaries = BibleService.getInstance(context).loadDownloadedDicList();
		return dictionaries != null && dictionaries.length > 0 && dictionaries.length > pos ? dictionaries[pos] : null;
	}

	private String[] getCommentsFullNameItems() {
		String[] items = null;
		if (commentBooks == null)
			commentBooks = BibleService.getInstance(context).loadDownloadedComList();
		if (commentBooks != null && commentBooks.length > 0) {
			items = new String[commentBooks.length];
			for (int i = 0; i < commentBooks.length; i++) {
				items[i] = commentBooks[i].name + " - " + commentBooks[i].fullName;
			}
		}
		return items;
	}

	private String[] getCommentBooks() {
		String[] items = null;
		if (commentBooks == null)
			commentBooks = BibleService.getInstance(context).loadDownloadedComList();
		if (commentBooks != null && commentBooks.length > 0) {
			items = new String[commentBooks.length];
			for (int i = 0; i < commentBooks.length; i++) {
				items[i] = commentBooks[i].name;
			}
		}
		return items;
	}

	/**
	 * Builds names, full names and resource content in one pass over the comment book list.
	 * Content comes from getBookContent with the comment_books resource arrays, so a book without
	 * an entry there shows its own name as content.
	 */
	private NameObject getCommentBooksObject() {
		String[] names = null;
		String[] content = null;
		String[] fullNames = null;
		if (commentBooks == null)
			commentBooks = BibleService.getInstance(context).loadDownloadedComList();
		// When the list is null or empty the three arrays stay null, but a NameObject is still
		// returned, unlike the string getters, which return null.
		if (commentBooks != null && commentBooks.length > 0) {
			names = new String[commentBooks.length];
			content = new String[commentBooks.length];
			fullNames = new String[commentBooks.length];
			// Both resource arrays are read again on every call, and only when there is at least
			// one book. The two arrays must line up index by index for getBookContent to pair
			// them.
			String[] bookValues = context.getResources().getStringArray(R.array.comment_books_values);
			String[] bookContents = context.getResources().getStringArray(R.array.comment_books_content);
			for (int i = 0; i < commentBooks.length; i++) {
				content[i] = getBookContent(commentBooks[i].name, bookContents, bookValues);
				fullNames[i] = commentBooks[i].name + " - " + commentBooks[i].fullName;
				names[i] = commentBooks[i].name;
			}
		}
		return new NameObject(names, fullNames, content);
	}

	private ContentEntity getCommentBookValues(int pos) {
		if (commentBooks == null)
			commentBooks = BibleService.getInstance(context).loadDownloadedComList();
		return commentBooks != null && commentBooks.length > 0 && commentBooks.length > pos ? commentBooks[pos] : null;
	}

	private ContentEntity getCommentBookValuesByName(String name) {
		if (commentBooks == null)
			commentBooks = BibleService.getInstance(context).loadDownloadedComList();
		if (commentBooks != null && commentBooks.length > 0) {
			for (int i = 0; i < commentBooks.length; i++) {
				// Matching ignores case, so "abc" finds an entity named "ABC". If two entities
				// share a name, the earlier one is returned. A null name argument matches nothing.
				if (commentBooks[i].name.equalsIgnoreCase(name)) {
					return commentBooks[i];
				}
			}
		}
		return null;
	}

	private String[] getOutlineFullNameItems() {
		String[] items = null;
		if (outlineBooks == null)
			outlineBooks = BibleService.getInstance(context).loadDownloadedSchList();
		if (outlineBooks != null && outlineBooks.length > 0) {
			items = new String[outlineBooks.length];
			for (int i = 0; i < outlineBooks.length; i++) {
				items[i] = outlineBooks[i].name + " - " + outlineBooks[i].fullName;
			}
		}
		return items;
	}

	private String[] getOutlineBooks() {
		String[] items = null;
		if (outlineBooks == null)
			outlineBooks = BibleService.getInstance(context).loadDownloadedSchList();
		if (outlineBooks != null && outlineBooks.length > 0) {
			items = new String[outlineBooks.length];
			for (int i = 0; i < outlineBooks.length; i++) {
				items[i] = outlineBooks[i].name;
			}
		}
		return items;
	}

	/**
	 * Works like getCommentBooksObject but reads the outline list and the outline_books resource
	 * arrays.
	 */
	private NameObject getOutlineBooksObject() {
		String[] names = null;
		String[] content = null;
		String[] fullNames = null;
		if (outlineBooks == null)
			outlineBooks = BibleService.getInstance(context).loadDownloadedSchList();
		if (outlineBooks != null && outlineBooks.length > 0) {
			names = new String[outlineBooks.length];
			content = new String[outlineBooks.length];
			fullNames = new String[outlineBooks.length];
			String[] bookValues = context.getResources().getStringArray(R.array.outline_books_values);
			String[] bookContents = context.getResources().getStringArray(R.array.outline_books_content);
			for (int i = 0; i < outlineBooks.length; i++) {
				content[i] = getBookContent(outlineBooks[i].name, bookContents, bookValues);
				fullNames[i] = outlineBooks[i].name + " - " + outlineBooks[i].fullName;
				names[i] = outlineBooks[i].name;
			}
		}
		return new NameObject(names, fullNames, content);
	}

	private ContentEntity getOutlineBookValues(int pos) {
		if (outlineBooks == null)
			outlineBooks = BibleService.getInstance(context).loadDownloadedSchList();
		return outlineBooks != null && outlineBooks.length > 0 && outlineBooks.length > pos ? outlineBooks[pos] : null;
	}

	private ContentEntity getOutlineBookValuesByName(String name) {
		if (outlineBooks == null)
			outlineBooks = BibleService.getInstance(context).loadDownloadedSchList();
		if (outlineBooks != null && outlineBooks.length > 0) {
			for (int i = 0; i < outlineBooks.length; i++) {
				// Same rule as the comment book lookup: the first entity whose name matches
				// ignoring case is returned.
				if (outlineBooks[i].name.equalsIgnoreCase(name)) {
					return outlineBooks[i];
				}
			}
		}
		return null;
	}

	/**
	 * Study book full names use the same "name - fullName" form as translations, dictionaries,
	 * comment books and outlines.
	 */
	private String[] geStudyFullNameItems() {
		String[] items = null;
		if (studyBooks == null)
			studyBooks = BibleService.getInstance(context).loadDownloadedStdList();
		if (studyBooks != null && studyBooks.length > 0) {
			items = new String[studyBooks.length];
			for (int i = 0; i < studyBooks.length; i++) {
				items[i] = studyBooks[i].name + " - " + studyBooks[i].fullName;
			}
		}
		return items;
	}

	private String[] getStudyBooks() {
		String[] items = null;
		if (studyBooks == null)
			studyBooks = BibleService.getInstance(context).loadDownloadedStdList();
		if (studyBooks != null && studyBooks.length > 0) {
			items = new String[studyBooks.length];
			for (int i = 0; i < studyBooks.length; i++) {
				items[i] = studyBooks[i].name;
			}
		}
		return items;
	}

	private ContentEntity getStudyBookValues(int pos) {
		if (studyBooks == null)
			studyBooks = BibleService.getInstance(context).loadDownloadedStdList();
		return studyBooks != null && studyBooks.length > 0 && studyBooks.length > pos ? studyBooks[pos] : null;
	}

	private String[] getMedBooks() {
		String[] items = null;
		if (medBooks == null)
			medBooks = BibleService.getInstance(context).loadDownloadedMedList();
		if (medBooks != null && medBooks.length > 0) {
			items = new String[medBooks.length];
			for (int i = 0; i < medBooks.length; i++) {
				items[i] = medBooks[i].name;
			}
		}
		return items;
	}

	/**
	 * Unlike the first five lists, med book full names carry only fullName, with no "name - "
	 * prefix.
	 */
	private String[] getgetMedBooksFullNameItems() {
		String[] items = null;
		if (medBooks == null)
			medBooks = BibleService.getInstance(context).loadDownloadedMedList();
		if (medBooks != null && medBooks.length > 0) {
			items = new String[medBooks.length];
			for (int i = 0; i < medBooks.length; i++) {
				items[i] = medBooks[i].fullName;
			}
		}
		return items;
	}

	private ContentEntity getMedBookValues(int pos) {
		if (medBooks == null)
			medBooks = BibleService.getInstance(context).loadDownloadedMedList();
		return medBooks != null && medBooks.length > 0 && medBooks.length > pos ? medBooks[pos] : null;
	}

	private String[] getReadBooks() {
		String[] items = null;
		// Read books are loaded by loadDownloadedCitList and cached in readBooks, which
		// getReadBooksFullNameItems and getReadBookValues share.
		if (readBooks == null)
			readBooks = BibleService.getInstance(context).loadDownloadedCitList();
		if (readBooks != null && readBooks.length > 0) {
			items = new String[readBooks.length];
			for (int i = 0; i < readBooks.length; i++) {
				items[i] = readBooks[i].name;
			}
		}
		return items;
	}

	/**
	 * Like med books, read book full names are fullName alone, so their length and content differ
	 * from the prefixed items of other lists.
	 */
	private String[] getReadBooksFullNameItems() {
		String[] items = null;
		if (readBooks == null)
			readBooks = BibleService.getInstance(context).loadDownloadedCitList();
		if (readBooks != null && readBooks.length > 0) {
			items = new String[readBooks.length];
			for (int i = 0; i < readBooks.length; i++) {
				items[i] = readBooks[i].fullName;
			}
		}
		return items;
	}

	private ContentEntity getReadBookValues(int pos) {
		if (readBooks == null)
			readBooks = BibleService.getInstance(context).loadDownloadedCitList();
		// A missing or empty list, or a pos not below the list length, gives null here, as in
		// every other getValues helper.
		return readBooks != null && readBooks.length > 0 && readBooks.length > pos ? readBooks[pos] : null;
	}

	/**
	 * Looks up name in bookValues ignoring case and returns the text at the same index in
	 * bookContents; for example, a match at bookValues[2] returns bookContents[2]. If nothing
	 * matches, name itself comes back. bookContents must be at least as long as bookValues.
	 */
	private String getBookContent(String name, String[] bookContents, String[] bookValues) {
		String res = name;
		// The scan stops at the first match, so if bookValues repeats a name, the earliest index
		// decides which content is used.
		for (int i = 0; i < bookValues.length; i++) {
			if (bookValues[i].equalsIgnoreCase(name)) {
				res = bookContents[i];
				break;
			}
		}
		return res;
	}

}
