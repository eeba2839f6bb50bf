/*
 * SAX exception that carries a message explaining why a request failed.
 */
package info.selnorex.appcenter.webservices.exceptions;

import org.xml.sax.SAXException;

public class FailedRequestSAXException extends SAXException {
	
	public FailedRequestSAXException(final String message) {
		super(message);
	}
}
