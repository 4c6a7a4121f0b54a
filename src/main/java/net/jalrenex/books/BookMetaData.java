package net.jalrenex.books;

import java.net.URI;

/**
 * Simple holder for meta data bibel book
 */
public class BookMetaData
{

	// initials of the bible
	public  String initials = null;

	// name of bible
	public String name = null;

	public URI bookLocation = null;

	/**
	 * Argument order is name, initials, location, not the field order.
	 */
	public BookMetaData( String bibleName, String bibleInitials, URI bibleLocation )
	{
		this.name = bibleName;
		this.initials = bibleInitials;
		this.bookLocation = bibleLocation;
	}

	/**
	 * Leaves every field null.
	 */
	public BookMetaData()
	{

	}

	@Override
	public String toString()
	{
		return "BookMetaData [name=" + name + ", initials=" + initials + ", bookLocation=" + bookLocation + "]";
	}

}
