/*
 * Holds one bible book's database row id, id, number, short title, color, hidden flag and
 * Hebrew-or-Greek flag in public fields and answers the Book getters from them. The bible-level
 * initials and name come from the shared BookMetaData set in the constructor, so those getters and
 * toString depend on it being non-null.
 */
package net.jalrenex.books;

public class BibleBook implements Book
{

	// database id
	public Integer rowId = null;

	public Integer id = null;

	// book number in bible
	public Integer number = null;

	// book short title
	public String shortTitle = null;

	private BookMetaData bmd;

	public BibleBook( BookMetaData bmd )
	{
		setBookMetaData( bmd );
	}

	public boolean hidden;

	@Override
	public boolean isHidden()
	{
		return hidden;
	}

	@Override
	public final BookMetaData getBookMetaData()
	{
		return bmd;
	}

	@Override
	public final void setBookMetaData( BookMetaData bmd )
	{
		this.bmd = bmd;
	}

	@Override
	public Integer getRowId()
	{
		return rowId;
	}

	@Override
	public Integer getId()
	{
		return id;
	}

	@Override
	public Integer getNumber()
	{
		return number;
	}

	@Override
	public String getShortTitle()
	{
		return shortTitle;
	}

	public Book getBook()
	{
		return this;
	}

	@Override
	public String getInitials()
	{
		// Reads through the metadata object, so this throws if bmd was set to null.
		return bmd.initials;
	}

	public String getName()
	{
		return bmd.name;
	}

	public String color;

	@Override
	public String getColor()
	{
		return color;
	}

	public boolean isHebrewOrGreekBible;

	@Override
	public boolean getIsHebrewOrGreek()
	{
		return isHebrewOrGreekBible;
	}

	@Override
	public String toString()
	{
		return id + " | " + number + " | " + shortTitle + " | " + bmd.toString();
	}

}
