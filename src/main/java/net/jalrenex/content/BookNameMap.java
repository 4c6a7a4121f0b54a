/*
 * Wraps a static BookProperty list shared by all instances, so setting it through any instance
 * affects every one.
 */
package net.jalrenex.content;

import java.util.ArrayList;
import java.util.List;

public class BookNameMap
{
	private static List<BookProperty> bookProp;

	public BookNameMap()
	{
		if ( bookProp == null )
		{
			bookProp = new ArrayList<BookProperty>();
		}
	}

	public List<BookProperty> getBookProp()
	{
		return this.bookProp;
	}

	public void setBookProp( List<BookProperty> bookProp )
	{
		this.bookProp = bookProp;
	}

	public BookProperty getBookProperty( int nr )
	{
		// nr is 1-based (1 reads index 0); an empty list yields null.
		return bookProp.isEmpty() ? null : bookProp.get( nr - 1 );
	}
}
