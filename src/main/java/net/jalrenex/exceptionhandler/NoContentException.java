/*
 * Declares a checked exception whose four constructors pass message and cause straight to
 * Exception, adding no state of its own.
 */
package net.jalrenex.exceptionhandler;

public class NoContentException extends Exception {
	
	private static final long serialVersionUID = -5218899068931923066L;

	public NoContentException() {
		super();
	}

	public NoContentException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public NoContentException(String detailMessage) {
		super(detailMessage);
	}

	public NoContentException(Throwable throwable) {
		super(throwable);
	}
}
