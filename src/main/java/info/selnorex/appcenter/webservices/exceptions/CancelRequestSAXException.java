/*
 * SAX exception with no message, thrown to stop parsing a cancelled request.
 */
package info.selnorex.appcenter.webservices.exceptions;

import org.xml.sax.SAXException;

public class CancelRequestSAXException extends SAXException {
	
	public CancelRequestSAXException() {
		super();
	}
}
