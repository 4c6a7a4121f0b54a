/*
 * Plain data holder for a text annotation on one chapter of a book, spanning startVerset to
 * endVerset, with an id and a type label. All fields are public and are filled by the single
 * constructor.
 */
package net.jalrenex.db.entity;

public class Comment {

	public int id;
	public int bookId;
	public int chapter;
	public int startVerset;
	public int endVerset;
	public String type;
	public String text;
	
	public Comment(int id, int bookId, int chapter, int startVerset, int endVerset, String type, String text) {
		super();
		this.id = id;
		this.bookId = bookId;
		this.chapter = chapter;
		this.startVerset = startVerset;
		this.endVerset = endVerset;
		this.type = type;
		this.text = text;
	}
	
	
	
	
}
