package net.jalrenex.books;

/**
 * 
 * A single bible book with its meta data.
 * 
 */
public interface Book 
{

	
	/**
	 * book hidden?
	 * 
	 * @return true if hidden, false otherwise
	 */
	public abstract boolean isHidden();
	
/**
 * Bible-level name, initials and location; BibleBook derives getInitials from it.
 */
public abstract BookMetaData getBookMetaData();

public abstract void setBookMetaData( BookMetaData bookMetaData );

public abstract Integer getRowId();

public abstract Integer getId();

public abstract Integer getNumber();

public abstract String getShortTitle();

/**
 * True for a Hebrew or Greek bible.
 */
public abstract boolean getIsHebrewOrGreek();

public abstract String getColor();

/**
 * initials of the book's bible
 * 
 * @return bible initials
 */
public abstract String getInitials();

}
