/*
 * Serializable record of a saved verse position (translation, book, chapter and verse), with
 * optional text, color, a modified value and a timestamp. The three constructors fill different
 * subsets of the fields and leave the rest null. The suffixed getters and setters reach the same
 * public fields, and toReferenceString renders the location as text.
 */
package net.jalrenex.db.entity;

import java.io.Serializable;

import net.jalrenex.books.Book;

public class Bookmark implements Serializable {

	private static final long serialVersionUID = 1L;
	
	public String id;
	public String translation;
	public Integer bookId;
	public Integer chapter;
	public Integer verse;
	public String text;
	public Book book;
	public String bookName;
	public Integer modified;
	public Integer color;
	public String ts;
	
	
	/**
	 * Fills the identity and location fields without a Book object, so book, modified, color and
	 * ts stay null.
	 */
	public Bookmark(String id, String translation, Integer bookId, Integer chapter, Integer verse, String text, String bookName) {
		super();
		this.id = id;
		this.translation = translation;
		this.bookId = bookId;
		this.chapter = chapter;
		this.verse = verse;
		this.text = text;
		this.bookName = bookName;
	}
	
	
	/**
	 * Takes the Book itself and copies bookId from book.getId(), so book must not be null; id,
	 * text and bookName stay null.
	 */
	public Bookmark(String bibleVersion, Book book, Integer chapter, Integer verseSelected) {
		super();
		this.book = book;
		this.translation = bibleVersion;
		this.bookId = book.getId();
		this.chapter = chapter;
		this.verse = verseSelected;
	}
	
	/**
	 * Full form that also sets modified, color and ts; book stays null.
	 */
	public Bookmark(String id, String translation, Integer bookId, Integer chapter, Integer verse, String text, String bookName
			,Integer modified, Integer color, String ts) {
		super();
		this.id = id;
		this.translation = translation;
		this.bookId = bookId;
		this.chapter = chapter;
		this.verse = verse;
		this.text = text;
		this.bookName = bookName;
		this.modified = modified;
		this.color = color;
		this.ts = ts;
	}
	
	
	public String getIdBookmark() {
		return id;
	}
	public void setIdBookmark(String id) {
		this.id = id;
	}
	
	public String getTextBookmark() {
		return text;
	}
	public void setTextBookmark(String text) {
		this.text = text;
	}
	
	public Integer getColorBookmark() {
		return color;
	}
	public void setColorBookmark(Integer color) {
		this.color = color;
	}
	
	public Integer getModifiedBookmark() {
		return modified;
	}
	public void setModifiedBookmark(Integer modified) {
		this.modified = modified;
	}
	
	public String getTranslationBookmark() {
		return translation;
	}
	public void setTranslationBookmark(String translation) {
		this.translation = translation;
	}
	
	public Integer getBookIdBookmark() {
		return bookId;
	}
	public void setBookIdBookmark(Integer bookId) {
		this.bookId = bookId;
	}
	
	public Integer getChapterBookmark() {
		return chapter;
	}
	public void setChapterBookmark(Integer chapter) {
		this.chapter = chapter;
	}
	
	public Integer getVerseBookmark() {
		return verse;
	}
	public void setVerseBookmark(Integer verse) {
		this.verse = verse;
	}
	
	public Book getBookBookmark() {
		return book;
	}
	public void setBookBookmark(Book book) {
		this.book = book;
	}
	
	public String getBookNameBookmark() {
		return bookName;
	}
	public void setBookNameBookmark(String bookName) {
		this.bookName = bookName;
	}
	
	public String getTsBookmark() {
		return ts;
	}
	public void setTsBookmark(String ts) {
		this.ts = ts;
	}
	
	
	

	/**
	 * Joins translation, bookName, chapter and verse; for example "T", "John", 3 and 16 give "T
	 * John 3:16". A null field is appended as the text null.
	 */
	public String toReferenceString(){
		StringBuilder sb = new StringBuilder();
		sb.append(translation).append(" ");
		sb.append(bookName).append(" ");
		sb.append(chapter).append(":");
		sb.append(verse);
		return sb.toString();
	}


	/**
	 * Leaves out modified, color and ts.
	 */
	@Override
	public String toString() {
		return "Bookmark [id=" + id + ", translation=" + translation + ", bookId=" + bookId 
				+ ", chapter=" + chapter + ", verse=" + verse + ", text=" + text + ", book=" + book + ", bookName="
				+ bookName + "]" ;
	}
	
	

}
