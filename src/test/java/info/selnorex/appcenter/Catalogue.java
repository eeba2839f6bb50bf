/*
 * Builds the app centre's test catalogue as XML strings, puts it on the ContentServerRule and
 * replays a sync against it. mainXml, category and infoXml compose the documents, and putCatalogue
 * places them under the FEED and CENTER hosts. sync parses main.xml with a MainXmlHandler, then
 * parses the info.xml of each CatgNode that handler reports with a PkgXmlHandler bound to that
 * node. Content must be put before sync runs, because sync reads over HTTP whatever the server
 * holds at that moment.
 */
package info.selnorex.appcenter;

import android.content.Context;

import info.selnorex.ContentServerRule;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Vector;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Test content for the app centre: a main.xml with two featured items, two categories of three
 * apps each and the new and top lists, put on the replacement server; and the sync as
 * GameService.syncData drives MainXmlHandler and PkgXmlHandler after the first run.
 */
final class Catalogue {

	static final String FEED = "feed.service.example";
	/**
	 * Host named in main.xml's urlbase and infoXml's basepath; category info.xml files and
	 * packages are put under it, e.g. category/101/info.xml and pkg/a1.zip.
	 */
	static final String CENTER = "ch1.gamecenter.example";

	/**
	 * The categories argument is pasted raw into the category element, so it must be a
	 * concatenation of category(...) items. The featured block, the new list (a1, b1) and the top
	 * list (b2) are fixed, so every main.xml built here names apps from both default categories.
	 */
	static String mainXml(String categories) {
		return "<main><config><urlbase>http://" + CENTER + "/</urlbase></config>"
				+ "<featured>"
				+ "<item left=\"0\" top=\"0\" width=\"480\" height=\"200\"><image>color:336699</image>"
				+ "<text align=\"left\" valign=\"bottom\" size=\"18\" color=\"#ffffff\">Arcade classics</text>"
				+ "<onclick>catg:101</onclick></item>"
				+ "<item left=\"0\" top=\"210\" width=\"240\" height=\"120\"><image>color:993366</image>"
				+ "<text>Star Fighter</text><onclick>app:a1</onclick></item>"
				+ "</featured>"
				+ "<category>" + categories + "</category>"
				+ "<new><item>a1</item><item>b1</item></new><top><item>b2</item></top></main>";
	}

	/**
	 * count is always 3 whatever the id. The tests raise lastupdate, e.g. from 1000 to 2000, to
	 * mark a category as newer.
	 */
	static String category(int id, String name, long lastupdate, int order) {
		return "<item><id>" + id + "</id><name>Games/" + name + "</name><count>3</count><lastupdate>"
				+ lastupdate + "</lastupdate><order>" + order + "</order></item>";
	}

	static String infoXml(String prefix, String[] names, int type) {
		StringBuilder b = new StringBuilder("<apkls><basepath>http://" + CENTER + "/pkg/</basepath><lastupdate>1000</lastupdate>");
		for (int i = 0; i < names.length; i++) {
			String id = prefix + (i + 1);
			b.append("<package><apkid>").append(id).append("</apkid><name>").append(names[i])
					.append("</name><path>").append(id).append(".zip</path><ver>1.0</ver><vercode>3</vercode><icon>")
					.append(id).append(".png</icon><md5h>0</md5h><sz>204800</sz><dwn>10</dwn><minSdk>4</minSdk><rat>4.5</rat><type>")
					.append(type).append("</type><romname>").append(id).append("rom</romname></package>");
		}
		return b.append("</apkls>").toString();
	}

	/** Two categories: Arcade (101: a1..a3, NES roms) and Puzzle (102: b1..b3, GBA roms). */
	static void putCatalogue(ContentServerRule server) throws Exception {
		// Both categories share lastupdate 1000 and take orders 1 and 2.
		server.put(FEED, "main.xml", mainXml(category(101, "Arcade", 1000, 1) + category(102, "Puzzle", 1000, 2)));
		server.put(CENTER, "category/101/info.xml",
				infoXml("a", new String[] { "Star Fighter", "Road Racer", "Space Rocks" }, 2));
		server.put(CENTER, "category/102/info.xml",
				infoXml("b", new String[] { "Block Drop", "Gem Swap", "Word Maze" }, 6));
	}

	/** GameService.syncData after the first run: main.xml, then each changed category's info.xml. */
	static Vector<CatgNode> sync(Context context) throws Exception {
		SAXParserFactory spf = SAXParserFactory.newInstance();
		XMLReader xr = spf.newSAXParser().getXMLReader();
		MainXmlHandler main = new MainXmlHandler(context);
		xr.setContentHandler(main);
		xr.setErrorHandler(main);
		// The timestamp query gives each fetch a distinct URL; together with setUseCaches(false)
		// in open, a rewritten main.xml is read fresh.
		xr.parse(new InputSource(open("http://" + FEED + "/main.xml?" + System.currentTimeMillis())));
		// Only the nodes the handler reports are fetched and returned: the tests expect both
		// categories on a first sync and just the added one later.
		Vector<CatgNode> nodes = main.getCatgUpdateNodes();
		for (CatgNode node : nodes) {
			// A fresh parser for each category, so each PkgXmlHandler gets a document of its own.
			XMLReader pr = spf.newSAXParser().getXMLReader();
			PkgXmlHandler pkg = new PkgXmlHandler(context, node);
			pr.setContentHandler(pkg);
			pr.setErrorHandler(pkg);
			// An exception here leaves the loop, so categories after a failing one are not fetched
			// in that call.
			pr.parse(new InputSource(open(node.url + "/info.xml?" + System.currentTimeMillis())));
		}
		return nodes;
	}

	/**
	 * A 404 makes getInputStream throw, and sync passes that on to its caller.
	 */
	private static InputStream open(String url) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		con.setUseCaches(false);
		return con.getInputStream();
	}
}
