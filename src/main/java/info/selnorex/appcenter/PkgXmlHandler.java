/*
 * Reads one category's package list with SAX and replaces that category's stored packages in a
 * single transaction. startDocument prepares the insert statement and opens the transaction, and
 * the apkls start tag deletes the category's existing packages. Each package element is gathered
 * into an ApkNode and inserted when its end tag closes. endDocument writes the category row with
 * the feed's lastupdate and commits. A fatal parse error or a runtime exception in endElement
 * aborts the transaction and clears the statement instead.
 */
package info.selnorex.appcenter;

import android.content.Context;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class PkgXmlHandler extends DefaultHandler {

    private Context mContext;

    private DbHandler db;

    private StringBuilder text = new StringBuilder(4096); // 正文

    /**
     * Category whose packages this parse replaces; every inserted package is given this type.
     */
    private int mCatgType;

    private CatgNode mNode;

    /**
     * Stays 0 unless the feed has a lastupdate element; endDocument writes it to the category row.
     */
    private long lastUpdate = 0;

    /**
     * True between a package's start and end tags, so the same child names outside a package are
     * ignored.
     */
    private boolean pkg_item = false;

    private ApkNode apkNode = null; // 单独保存 一个 item(apk) 节点

    /**
     * Set by basepath; only path and icon values read after it are prefixed.
     */
    private String urlbase = ""; // 存放 文件的 根路径

    public PkgXmlHandler(Context c, CatgNode node) {
        mContext = c;
        mNode = node;
        mCatgType = node.type;
        db = new DbHandler(mContext);
    }

    private void insertApkNode() {
        // apkNode is null only before the first package start tag.
        if (apkNode != null) {
            db.insertApk(true, apkNode.name, apkNode.path, apkNode.vercode,
                    apkNode.ver, apkNode.apkid, apkNode.iconurl,
                    apkNode.rat, apkNode.md5hash, apkNode.pkgtype,
                    mCatgType, apkNode.size, apkNode.sdkVer, apkNode.down, apkNode.romname);
        }
    }

    @Override
    public void startDocument() throws SAXException {
        super.startDocument();

        // The insert statement must be ready before any package end tag calls insertApk, and it is
        // cleared when the parse ends or aborts.
        db.createInsertStatement();
        db.startTrans();
    }

    @Override
    public void endDocument() throws SAXException {
        super.endDocument();
        // Marks the category with the feed's lastupdate in the same transaction as its packages.
        db.updateCatgDb(mNode.type, lastUpdate, mNode.fullname,
                mNode.typename, mNode.count, mNode.order);

        db.endTrans();
        db.clearInsertStatement();
    }

    // A broken document, e.g. one cut off in transfer, ends the parse before endDocument too
    @Override
    public void fatalError(SAXParseException e) throws SAXException {
        db.abortTrans();
        db.clearInsertStatement();
        super.fatalError(e);
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);
        String tagName = localName.trim();

        text.setLength(0);

        if (tagName.equals("apkls")) {
            // Deletes the category's stored packages, so the parsed list replaces them in full.
            db.delCtg(mCatgType);
        } else if (tagName.equals("package")) {
            pkg_item = true;
            apkNode = new ApkNode();
            apkNode.catgtype = mCatgType;
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        super.characters(ch, start, length);
        text.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        super.endElement(uri, localName, qName);
        try {
            String tagName = localName.trim();
            String value = text.toString();

            if (tagName.equals("package")) {
                pkg_item = false;
                apkNode.catgtype = mCatgType; // 在插入 数据库之前，都要强制设置 应用 的类型
                insertApkNode();
            } else if (tagName.equals("basepath")) {
                urlbase = value;
            } else if (tagName.equals("lastupdate")) {
                lastUpdate = Long.parseLong(value);
            } else if (pkg_item && tagName.equals("apkid")) {
                apkNode.apkid = value;
            } else if (pkg_item && tagName.equals("path")) {
                // Joined directly to urlbase with no separator added, as is the icon below.
                apkNode.path = urlbase + value;
            } else if (pkg_item && tagName.equals("ver")) {
                apkNode.ver = value;
            } else if (pkg_item && tagName.equals("vercode")) {
                // A number that fails to parse throws into the catch below.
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
        } catch (RuntimeException e) {
            // A value that does not parse ends the parse before endDocument: undo this one's writes
            db.abortTrans();
            db.clearInsertStatement();
            throw e;
        }
    }
}
