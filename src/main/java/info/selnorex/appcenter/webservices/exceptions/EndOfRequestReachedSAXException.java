/*
 * SAX exception thrown to stop parsing once the end of a request is reached, with or without a
 * message.
 */
package info.selnorex.appcenter.webservices.exceptions;

import org.xml.sax.SAXException;

public class EndOfRequestReachedSAXException extends SAXException {

	public EndOfRequestReachedSAXException() {
		super();
	}

	public EndOfRequestReachedSAXException(final String message) {
		super(message);
	}
}
