/*
 * Callback receiving a typed result together with a message string.
 */
package net.jalrenex.content;

public interface BibleServiceListener<T>
{
	void done(T t , String message);
	
}
