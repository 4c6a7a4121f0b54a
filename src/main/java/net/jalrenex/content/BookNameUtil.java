/*
 * Keeps one process-wide BookNameMap and fills it from the BOOK_PROP.json asset with Jackson when
 * the map is absent or empty. The no-argument getter only creates an empty map; the Context getter
 * triggers loading first, so callers that need names should use that one.
 */
package net.jalrenex.content;

import android.content.Context;

import java.io.InputStream;

import net.jalrenex.util.LogService;

import org.codehaus.jackson.map.ObjectMapper;

public class BookNameUtil
{
    private static BookNameMap      bookNameMap;
    
    public static final BookNameMap getBookNameMap()
    {
        if (bookNameMap == null)
        {
            bookNameMap = new BookNameMap();
        }
        return bookNameMap;
    }
    
    /**
     * Loads when no map exists or the map is still empty, as after the no-argument getter.
     */
    public static final BookNameMap getBookNameMap(final Context ctx)
    {
        if (bookNameMap == null || bookNameMap.getBookProp() == null || bookNameMap.getBookProp().isEmpty())
        {
            loadBookNameProperties(ctx);
        }
        return bookNameMap;
    }
    
	/**
	 * Load book properties - READ BOOK names for diferent versions ,COLOR
	 *
	 */
	public static void loadBookNameProperties( Context ctx )
	{
		if ( bookNameMap == null || bookNameMap.getBookProp() == null || bookNameMap.getBookProp().isEmpty() )
		{
			try
			{
				InputStream databaseInputStream = ctx.getResources().getAssets().open( "BOOK_PROP.json" );
				ObjectMapper mapper = new ObjectMapper();
				// Jackson builds a new map through setBookProp, which replaces the static list
				// shared by all BookNameMap instances.
				bookNameMap = mapper.readValue( databaseInputStream, BookNameMap.class );
						
			}
			catch ( Exception ex )
			{
				// On failure the map stays as it was, possibly null, and the Context getter then
				// returns it.
				LogService.err( "BookNameUtil", ex.getMessage(), ex );
			}
		}
	}
}
