/*
 * Offers listener add, remove and listing calls without storing anything; the listing call returns
 * null.
 */
package net.jalrenex.books;

// No-op listener list; registrations are ignored.
public class EventListenerList
{



	public void add(Class<BooksListener> listenerType, BooksListener aListener) {
		
	}

	public void remove(Class<BooksListener> listenerType, BooksListener booksListener) {
		
	}

	public Object[] getListenerList() {
		return null;
	}

}
