/*
 * Checked exception for a request that has no content, with an optional message.
 */
package info.selnorex.appcenter.webservices.exceptions;

public class EmptyRequestException extends Exception {
	
	public EmptyRequestException() {
		super();
	}

	public EmptyRequestException(final String message) {
		super(message);
	}
}
