package net.jalrenex.books;

/**
 * entry filter interface - evaluating entries according
 * to the constraints in {@link #test(Object)}
 * 
 */
public interface Filter
{

	/**
	 * test the boolean value of the filter
	 * 
	 * @param e filtered entry
	 * @return true if entry passes the test, false otherwise
	 */
	public boolean test( Object e );

}
