package info.selnorex;

import java.io.IOException;
import java.net.ContentHandler;
import java.net.ContentHandlerFactory;
import java.net.URLConnection;

/**
 * Host adapter for the JVM that runs the app: on Android URLConnection.getContent() answers the
 * body's InputStream, where the JDK makes an image source of an image; the app's image loaders cast
 * it to InputStream. install() sets it once a JVM (ContentServerRule and Start call it).
 */
public class HostContentHandlerFactory implements ContentHandlerFactory {

	public static void install() {
		if (System.getProperty("hostcontenthandler.installed") != null) return;
		URLConnection.setContentHandlerFactory(new HostContentHandlerFactory());
		System.setProperty("hostcontenthandler.installed", "true");
	}

	@Override
	public ContentHandler createContentHandler(String mimetype) {
		return new ContentHandler() {
			@Override
			public Object getContent(URLConnection connection) throws IOException {
				return connection.getInputStream();
			}
		};
	}
}
