/*
 * Holds the parameters of one verse search: the version, the query text, a result limit and a
 * book/chapter/verse range. searchType records which constructor built it. Type 1 has text only
 * and leaves every bound at 0. Type 2 fills the range from a numbered part of the Bible. Type 3
 * takes an explicit range. All three keep the default limit of 20.
 */
package net.jalrenex.search;

import net.jalrenex.db.entity.ContentEntity;

public class SearchCriteria {
	public int sSelectedBook;
	public int sSelectedChapter;
	public int sSelectedVerse;
	public int eSelectedChapter;
	public int eSelectedBook;
	public int eSelectedVerse;
	public String search;
	public ContentEntity bibleVersion;
	public int searchType;
	public int biblePart;
	/**
	 * The default page size; no constructor changes it.
	 */
	public int limit = 20;
	
	public SearchCriteria(ContentEntity bibleVersion, String search) {
		this.bibleVersion = bibleVersion;
		this.search = search;
		this.searchType = 1;
	}
	
	public SearchCriteria(ContentEntity bibleVersion, String search, int biblePart) {
		this.bibleVersion = bibleVersion;
		this.search = search;
		this.biblePart = biblePart;
		this.searchType = 2;
		
		// Start and end book/chapter/verse of each part of the Bible
		switch (biblePart) {
		// For example, biblePart 2 yields the range from book 40, chapter 1, verse 1 to book 66,
		// chapter 22, verse 21.
		case 0:
			sSelectedBook = 1;
			sSelectedChapter = 1;
			sSelectedVerse = 1;
			eSelectedBook = 66;
			eSelectedChapter = 22;
			eSelectedVerse = 21;
			break;
		case 1:
			sSelectedBook = 1;
			sSelectedChapter = 1;
			sSelectedVerse = 1;
			eSelectedBook = 39;
			eSelectedChapter = 4;
			eSelectedVerse = 6;
			break;
		case 2:
			sSelectedBook = 40;
			sSelectedChapter = 1;
			sSelectedVerse = 1;
			eSelectedBook = 66;
			eSelectedChapter = 22;
			eSelectedVerse = 21;
			break;
		case 3:
			sSelectedBook = 1;
			sSelectedChapter = 1;
			sSelectedVerse = 1;
			eSelectedBook = 5;
			eSelectedChapter = 34;
			eSelectedVerse = 12;
			break;
		case 4:
			sSelectedBook = 6;
			sSelectedChapter = 1;
			sSelectedVerse = 1;
			eSelectedBook = 17;
			eSelectedChapter = 10;
			eSelectedVerse = 3;
			break;
		case 5:
			sSelectedBook = 18;
			sSelectedChapter = 1;
			sSelectedVerse = 1;
			eSelectedBook = 22;
			eSelectedChapter = 8;
			eSelectedVerse = 14;
			break;
		case 6:
			sSelectedBook = 23;
			sSelectedChapter = 1;
			sSelectedVerse = 1;
			eSelectedBook = 39;
			eSelectedChapter = 4;
			eSelectedVerse = 6;
			break;
		case 7:
			sSelectedBook = 40;
			sSelectedChapter = 1;
			sSelectedVerse = 1;
			eSelectedBook = 44;
			eSelectedChapter = 28;
			eSelectedVerse = 31;
			break;
		case 8:
			sSelectedBook = 45;
			sSelectedChapter = 1;
			sSelectedVerse = 1;
			eSelectedBook = 66;
			eSelectedChapter = 22;
			eSelectedVerse = 21;
			break;
		case 9:
			sSelectedBook = 67;
			sSelectedChapter = 1;
			sSelectedVerse = 1;
			eSelectedBook = 80;
			eSelectedChapter = 1;
			eSelectedVerse = 15;
			break;
		// An unknown part number leaves every bound at 0 while searchType is still 2.
		default:
			break;
		}
	}

	/**
	 * In this argument list the end chapter comes before the end book, unlike the start triple, so
	 * callers must match that order.
	 */
	public SearchCriteria(ContentEntity bibleVersion, String search, 
			int sSelectedBook, int sSelectedChapter, int sSelectedVerse, 
			int eSelectedChapter, int eSelectedBook, int eSelectedVerse) {
		this.bibleVersion = bibleVersion;
		this.search = search;
		this.sSelectedBook = sSelectedBook;
		this.sSelectedChapter = sSelectedChapter;
		this.sSelectedVerse = sSelectedVerse;
		this.eSelectedChapter = eSelectedChapter;
		this.eSelectedBook = eSelectedBook;
		this.eSelectedVerse = eSelectedVerse;
		this.searchType = 3;
	}
}
