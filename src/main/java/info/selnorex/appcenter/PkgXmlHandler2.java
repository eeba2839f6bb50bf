package info.selnorex.appcenter;

import android.content.Context;
import android.util.Log;

import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that turns each <package> element into an ApkNode appended to the given vector, and
 * writes the document's lastupdate back to the category when it is newer.
 */
public class PkgXmlHandler2 extends DefaultHandler {
	private StringBuilder text;
	private DbHandler db;
	private long lastUpdate = 0;
	private boolean pkg_item = false;
	private ApkNode apkNode = null;
	private String urlbase = "";
	private CatgNode mCatgNode;
	private int mCatgType;
	private Context mContext;
	private Vector<ApkNode> mApks;

	public PkgXmlHandler2(Context iContext, CatgNode iCatgNode,
			Vector<ApkNode> apks) {
		text = new StringBuilder(4 * 1024);
		this.mContext = iContext;
		this.db = new DbHandler(iContext);
		this.mCatgNode = iCatgNode;
		this.mCatgType = iCatgNode.type;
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
		String s = localName.trim();
		// The text is not trimmed, so whitespace around a number makes parseInt, parseLong or
		// parseFloat throw NumberFormatException.
		String str = text.toString();

		if (s.equals("package")) {
			pkg_item = false;
			apkNode.catgtype = mCatgType;
			insertApkNode();
		} else if (s.equals("basepath")) {
			urlbase = str;
		} else if (s.equals("lastupdate")) {
			lastUpdate = Long.parseLong(str);
		} else if (pkg_item && s.equals("apkid")) {
			apkNode.apkid = str;
		} else if (pkg_item && s.equals("path")) {
			// The path and icon take the basepath seen so far, so basepath must come before the
			// packages. Until then urlbase is empty and the paths stay as given.
			apkNode.path = urlbase + str;
		} else if (pkg_item && s.equals("ver")) {
			apkNode.ver = str;
		} else if (pkg_item && s.equals("vercode")) {
			apkNode.vercode = Integer.parseInt(str);
		} else if (pkg_item && s.equals("icon")) {
			apkNode.iconurl = urlbase + str;
		} else if (pkg_item && s.equals("md5h")) {
			apkNode.md5hash = str;
		} else if (pkg_item && s.equals("sz")) {
			apkNode.size = Integer.parseInt(str);
		} else if (pkg_item && s.equals("dwn")) {
			apkNode.down = Integer.parseInt(str);
		} else if (pkg_item && s.equals("minSdk")) {
			apkNode.sdkVer = Integer.parseInt(str);
		} else if (pkg_item && s.equals("rat")) {
			apkNode.rat = Float.parseFloat(str);
		} else if (pkg_item && s.equals("type")) {
			apkNode.pkgtype = Integer.parseInt(str);
		} else if (pkg_item && s.equals("name")) {
			apkNode.name = str;
		} else if (pkg_item && s.equals("romname")) {
			apkNode.romname = str;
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
		String s = localName.trim();
		// Cleared at every start tag, so an end tag reads only the text since the most recent
		// start tag.
		text.setLength(0);
		if (s.equals("package")) {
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
		// lastUpdate stays 0 when the document has no lastupdate element, so the category is then
		// left unchanged.
		if (mCatgNode.lastupdate < lastUpdate) {
			mCatgNode.lastupdate = lastUpdate;
			db.updateCatgDb(mCatgNode.type, lastUpdate, mCatgNode.fullname,
					mCatgNode.typename, mCatgNode.count, mCatgNode.order);
			Log.i("SYNC", " update CatgDb ************** ");
		}

	}
}
