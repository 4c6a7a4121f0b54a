/*
 * Keeps an ordered, mutable list of books. installed() returns one shared instance for the current
 * Bible, and new instances hold selections. Callers fill a list with addBook or addBooks and read
 * it by position or by id. getBooks hands out the backing list itself, so changes made through it
 * reach every holder.
 */
package net.jalrenex.books;

import java.util.ArrayList;
import java.util.List;

import net.jalrenex.util.LogService;

/**
 * Ordered collection of books. installed() is the shared list of the current Bible's books;
 * new Books() holds a filtered selection.
 */
public class Books implements BookList
{
    private static final String TAG = Books.class.getSimpleName();

    /**
     * Created when the class loads and never replaced; clear() on it empties the list for every
     * user.
     */
    private static final Books installed = new Books();

    private final List<Book> books = new ArrayList<Book>();

    public static Books installed()
    {
        return installed;
    }

    /**
     * Live list in insertion (Bible) order.
     */
    @Override
    public List<Book> getBooks()
    {
        return books;
    }

    public void clear()
    {
        books.clear();
    }

    public void addBook( Book book )
    {
        books.add( book );
    }

    /**
     * Appends the other list's books. Adding a list to itself changes nothing (BibleDao.getBooks
     * returns installed() itself).
     */
    public void addBooks( Books other )
    {
        // Without this guard, addAll of its own list would duplicate every book.
        if ( other != this )
        {
            books.addAll( other.getBooks() );
        }
    }

    /**
     * The book with this id, or null.
     */
    public Book getBookById( Integer id )
    {
        // Linear scan in list order; the first match wins, and an unknown or null id returns null
        // because equals(null) is false.
        for ( Book book : books )
        {
            if ( book.getId().equals( id ) )
            {
                return book;
            }
        }
        return null;
    }

    public Book getBook( int index )
    {
        // Throws IndexOutOfBoundsException outside 0..size-1.
        return books.get( index );
    }

    public void printBooks()
    {
        for ( Book book : books )
        {
            LogService.log( TAG, book.toString() );
        }
    }
}
