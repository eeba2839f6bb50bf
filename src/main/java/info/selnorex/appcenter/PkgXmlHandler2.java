/*
 * SAX handler that turns a package catalogue XML document into ApkNode objects, appends them to a
 * vector the caller supplies, and tags each with the category type of the given CatgNode.
 * startElement clears the text buffer and opens a new node at each package tag. endElement copies
 * the buffered text into the node field named by the closing tag. At the end of the document, a
 * lastupdate newer than the category's stored value is written to both the CatgNode and the
 * category database.
 */
package info.selnorex.appcenter;

import android.content.Context;
import android.util.Log;

import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class PkgXmlHandler2 extends DefaultHandler {
	/**
	 * Text gathered since the latest start tag; the parser may deliver it in several chunks, so
	 * characters appends rather than replaces.
	 */
	private StringBuilder text;
	private DbHandler db;
	private long lastUpdate = 0;
	/**
	 * Set between a package start tag and its end tag; the per-package fields below are read only
	 * while it is true.
	 */
	private boolean pkg_item = false;
	private ApkNode apkNode = null;
	/**
	 * Taken from the basepath element and put in front of every path and icon value that ends
	 * after it.
	 */
	private String urlbase = "";
	private CatgNode mCatgNode;
	private int mCatgType;
	private Context mContext;
	private Vector<ApkNode> mApks;

	public PkgXmlHandler2(Context context, CatgNode catgNode,
			Vector<ApkNode> apks) {
		text = new StringBuilder(4 * 1024);
		this.mContext = context;
		this.db = new DbHandler(context);
		this.mCatgNode = catgNode;
		this.mCatgType = catgNode.type;
		this.mApks = apks;
	}

	public void characters(char ch[], int start, int length)
			throws SAXException {
		super.characters(ch, start, length);
		text.append(ch, start, length);
	}

	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		super.endElement(uri, localName, qName);
		String tagName = localName.trim();
		String value = text.toString();

		if (tagName.equals("package")) {
			pkg_item = false;
			apkNode.catgtype = mCatgType;
			insertApkNode();
		} else if (tagName.equals("basepath")) {
			urlbase = value;
		} else if (tagName.equals("lastupdate")) {
			// Numeric tags go through parseLong, parseInt or parseFloat, so blank or non-numeric
			// text throws NumberFormatException and stops the parse.
			lastUpdate = Long.parseLong(value);
		} else if (pkg_item && tagName.equals("apkid")) {
			apkNode.apkid = value;
		} else if (pkg_item && tagName.equals("path")) {
			apkNode.path = urlbase + value;
		} else if (pkg_item && tagName.equals("ver")) {
			apkNode.ver = value;
		} else if (pkg_item && tagName.equals("vercode")) {
			apkNode.vercode = Integer.parseInt(value);
		} else if (pkg_item && tagName.equals("icon")) {
			apkNode.iconurl = urlbase + value;
		} else if (pkg_item && tagName.equals("md5h")) {
			apkNode.md5hash = value;
		} else if (pkg_item && tagName.equals("sz")) {
			apkNode.size = Integer.parseInt(value);
		} else if (pkg_item && tagName.equals("dwn")) {
			apkNode.down = Integer.parseInt(value);
		} else if (pkg_item && tagName.equals("minSdk")) {
			apkNode.sdkVer = Integer.parseInt(value);
		} else if (pkg_item && tagName.equals("rat")) {
			apkNode.rat = Float.parseFloat(value);
		} else if (pkg_item && tagName.equals("type")) {
			apkNode.pkgtype = Integer.parseInt(value);
		} else if (pkg_item && tagName.equals("name")) {
			apkNode.name = value;
		} else if (pkg_item && tagName.equals("romname")) {
			apkNode.romname = value;
		}
	}

	private void insertApkNode() {

		if (apkNode != null) {
			mApks.add(apkNode);
		}
	}

	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		String tagName = localName.trim();
		text.setLength(0);
		if (tagName.equals("package")) {
			pkg_item = true;
			apkNode = new ApkNode();
			apkNode.catgtype = mCatgType;
		}
	}

	public void startDocument() throws SAXException {
		super.startDocument();
	}

	public void endDocument() throws SAXException {
		super.endDocument();
		// Only a strictly newer timestamp is stored: with 100 stored and 150 parsed, both the node
		// and its row get 150, while equal or older values write nothing.
		if (mCatgNode.lastupdate < lastUpdate) {
			mCatgNode.lastupdate = lastUpdate;
			db.updateCatgDb(mCatgNode.type, lastUpdate, mCatgNode.fullname,
					mCatgNode.typename, mCatgNode.count, mCatgNode.order);
			Log.i("SYNC", " update CatgDb ************** ");
		}

	}
}
