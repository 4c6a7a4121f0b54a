package net.jalrenex.books;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.EventObject;

public class BooksEvent extends EventObject
{

	/**
	 * Keep this unchanged so serialized events stay readable across builds.
	 */
	private static final long serialVersionUID = 3834876879554819894L;

	/**
	 * Transient and cleared on read, so a deserialized event only keeps the added flag; getBook
	 * then returns null.
	 */
	private transient Book book;

	private boolean added;	

	public BooksEvent( Object source, Book book, boolean added )
	{
		super( source );
		this.book = book;
		this.added = added;
	}

	/**
	 * book added or removed
	 * 
	 * @return added book
	 */
	public Book getBook()
	{
		return book;
	}

	/**
	 * indicates book addition or removal
	 * 
	 * @return book addition flag - true - added, false - removed
	 */
	public boolean isAddition()
	{
		return added;
	}

	/**
	 * custom deserialization; the book is not restored
	 * 
	 * @param is stream 
	 * @throws IOException for errors
	 * @throws ClassNotFoundException for class errors
	 */
	private void readObject( ObjectInputStream is ) throws IOException, ClassNotFoundException
	{
		// prevent copy
		this.book = null;
		is.defaultReadObject();
	}
	
}
