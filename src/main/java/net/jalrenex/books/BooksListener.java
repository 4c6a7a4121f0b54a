/*
 * Callbacks for books being added to or removed from a collection.
 */
package net.jalrenex.books;

import java.util.EventListener;

public interface BooksListener extends EventListener
{

	public abstract void bookAdded( BooksEvent e );

	public abstract void bookRemoved( BooksEvent e );

}
