package net.jalrenex.books;

import java.util.List;

/**
 * 
 * Interface for collection of books.
 * 
 */
public interface BookList
{

	/**
	 * book list
	 * 
	 * @return the books
	 */
	public abstract List<Book> getBooks();

}
