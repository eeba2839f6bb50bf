/*
 * Reads the main XML feed with SAX and writes it into DbHandler inside a single transaction. The
 * transaction opens in startDocument, commits in endDocument, and is aborted on a fatal parse
 * error or on a runtime exception in endElement. Section flags such as featured, category, new and
 * top route shared tag names like item and text to the right record. Child values are gathered in
 * text and stored on the current home item or category node, and each record is written when its
 * item end tag closes. Categories are checked against a snapshot loaded in the constructor:
 * changed or new ones are collected for getCatgUpdateNodes, and stored ones the feed no longer
 * lists are deleted at the end.
 */
package info.selnorex.appcenter;

import android.content.Context;
import android.util.Log;

import info.selnorex.GameConfig;

import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 解析主 xml：config、featured（首页项）、category（分类）、new 和 top 列表，并写入数据库
 */
public class MainXmlHandler extends DefaultHandler {

    /**
     * Time the current featured item was opened; it is also stored as the item's date.
     */
    long startTime;

    private Context mContext;

    private DbHandler db;

    private boolean featured = false;
    private boolean category = false;
    private boolean topapp = false;
    private boolean newapp = false;

    /**
     * Set when a config element is seen; without it, endDocument deletes no categories.
     */
    private boolean notEmptyStream = false;

    private StringBuilder text = new StringBuilder(4096); // 正文

    private boolean config = false;

    /**
     * Snapshot of the stored categories taken in the constructor; endElement compares against it,
     * not against rows written during this parse.
     */
    Vector<CatgNode> catgNodeInDb;
    /**
     * Categories that are new or need their packages refetched, read by the caller through
     * getCatgUpdateNodes.
     */
    Vector<CatgNode> catgNodesToUpdate = new Vector<CatgNode>();
    /**
     * Starts as every stored category; each category the feed lists is removed, and whatever is
     * left is deleted in endDocument.
     */
    Vector<CatgNode> catgNodesToDelete = new Vector<CatgNode>();

    /**
     * Set from the urlbase element inside config; only URLs built after its end tag get the
     * prefix.
     */
    private String urlbase = ""; // 存放 文件的 根路径

    private boolean hasCatg = false;

    private HomeItemNode homeItem = null; // 单独保存 一个 item 节点
    private CatgNode catgNode = null; // 单独保存 一个 category 节点

    public MainXmlHandler(Context c) {
        mContext = c;

        db = new DbHandler(mContext);
        // The categories are loaded once, and both catgNodeInDb and catgNodesToDelete start from
        // this one list.
        catgNodeInDb = db.getCatgNodes();

        for (CatgNode n : catgNodeInDb) {
            catgNodesToDelete.add(n);
        }
    }

    public Vector<CatgNode> getCatgUpdateNodes() {
        return catgNodesToUpdate;
    }

    public String getAllCatgNodesUrl() {
        // Meaningful only after urlbase has been parsed.
        return (urlbase + "category/all.zip");
    }

    // 解析开始
    @Override
    public void startDocument() throws SAXException {
        super.startDocument();

        // Every write of the parse runs in this one transaction.
        db.startTrans();
    }

    // 解析结束
    @Override
    public void endDocument() throws SAXException {
        super.endDocument();

        if (notEmptyStream) {
            for (CatgNode n : catgNodesToDelete) {
                db.deleteCatgDb(n.type);
            }
        }
        db.endTrans();
    }

    // A broken document, e.g. one cut off in transfer, ends the parse before endDocument too
    @Override
    public void fatalError(SAXParseException e) throws SAXException {
        db.abortTrans();
        super.fatalError(e);
    }

    // 解析节点开始
    // 每个开始标签都会先清空 text，characters() 填充它，endElement() 再使用它的值
    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);
        // Tags are matched on localName, which SAX fills in only when the parser is namespace
        // aware.
        String tagName = localName.trim();

        text.setLength(0);

        // The order of checks matters: featured and category items share the tag name item, and
        // the featured flag is tested first.
        if (tagName.equals("config")) {
            config = true;
            notEmptyStream = true;
        } else if (tagName.equals("featured")) {
            Log.i("ZZCS", " clear home items ***************** ");
            featured = true;
            // Home items, like the new and top lists below, are cleared as soon as their section
            // opens, so the feed's section replaces the stored one in full.
            db.clearHomeItems();
        } else if (featured && tagName.equals("item")) {
            homeItem = new HomeItemNode();
            startTime = System.currentTimeMillis();
            homeItem.date = startTime;
            homeItem.left = getAttrValue(attributes, "left", AppConfig.HOMEITEM_DEFAULT_LEFT);
            homeItem.top = getAttrValue(attributes, "top", AppConfig.HOMEITEM_DEFAULT_TOP);
            homeItem.width = getAttrValue(attributes, "width", AppConfig.HOMEITEM_DEFAULT_WIDTH);
            homeItem.height = getAttrValue(attributes, "height", AppConfig.HOMEITEM_DEFAULT_HEIGHT);
            // Item geometry in the feed is for 240 dpi and is scaled to GameConfig.mDpi: at 320
            // dpi, a left of 100 becomes 133, with the fraction truncated.
            if (GameConfig.mDpi != 240.0f) {
                float scale = GameConfig.mDpi / 240.0f;
                homeItem.left = (int) (homeItem.left * scale);
                homeItem.top = (int) (homeItem.top * scale);
                homeItem.width = (int) (homeItem.width * scale);
                homeItem.height = (int) (homeItem.height * scale);
            }
        } else if (featured && tagName.equals("text")) {
            // Text attributes go onto the item opened by the enclosing item element.
            homeItem.halign = getAttrValue(attributes, "align", AppConfig.HOMEITEM_DEFAULT_TEXT_ALIGN);
            homeItem.valign = getAttrValue(attributes, "valign", AppConfig.HOMEITEM_DEFAULT_TEXT_VALIGN);
            homeItem.size = getAttrValue(attributes, "size", AppConfig.HOMEITEM_DEFAULT_TEXT_SIZE);
            homeItem.color = getAttrValue(attributes, "color", "");
            homeItem.margin = getAttrValue(attributes, "margin", AppConfig.HOMEITEM_DEFAULT_TEXT_MARGIN);
        } else if (tagName.equals("category")) {
            category = true;
        } else if (category && tagName.equals("item")) {
            catgNode = new CatgNode();
        } else if (tagName.equals("new")) {
            newapp = true;
            db.clearNewItems();
        } else if (tagName.equals("top")) {
            topapp = true;
            db.clearTopItems();
        }
    }

    // 获得 各个节点 的 值
    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        super.characters(ch, start, length);
        text.append(ch, start, length);
    }

    // 解析节点结束
    @Override
    public void endElement(String uri, String localName, String qName)
            throws SAXException {
        super.endElement(uri, localName, qName);

        try {
            String tagName = localName.trim();
            // Text collected since the most recent start tag.
            String value = text.toString();

            if (tagName.equals("config")) {
                config = false;
            } else if (config && tagName.equals("urlbase")) {
                urlbase = value;
            } else if (tagName.equals("featured")) {
                featured = false;
            } else if (featured && tagName.equals("item")) {
                Log.i("ZZCS", " insert home item **************** " + homeItem.textvalue);
                // The item is written when its end tag closes, after its image, text and onclick
                // children have filled it in.
                db.insertHomeItem(homeItem.date, homeItem.left, homeItem.top,
                        homeItem.width, homeItem.height, homeItem.imageUrl,
                        homeItem.imageLocalPath, homeItem.onclick, homeItem.halign,
                        homeItem.valign, homeItem.size, homeItem.color,
                        homeItem.margin, homeItem.textvalue);
            } else if (featured && tagName.equals("image")) {
                homeItem.imageUrl = value;
                // The local file name comes from the relative path with each / turned into _, so
                // img/a.png gives HOMEPATH + img_a.png; only then is urlbase prefixed.
                homeItem.imageLocalPath = AppConfig.HOMEPATH
                        + homeItem.imageUrl.replace("/", "_");
                // Values starting with res: or color: are kept as they are, without urlbase.
                if (!homeItem.imageUrl.startsWith("res:")
                        && !homeItem.imageUrl.startsWith("color:")) {
                    homeItem.imageUrl = urlbase + homeItem.imageUrl;
                }
            } else if (featured && tagName.equals("text")) {
                homeItem.textvalue = value;
            } else if (featured && tagName.equals("onclick")) {
                homeItem.onclick = value;
            } else if (featured && tagName.equals("rate")) {
                // rate is ignored
            } else if (tagName.equals("category")) {
                category = false;
            } else if (category && tagName.equals("item")) {
                // Uses the type set by the id child, which must appear before the item's end tag.
                catgNode.url = urlbase + "category/" + catgNode.type;

                boolean inDb = false;

                for (int j = 0; j < catgNodeInDb.size(); j++) {
                    CatgNode node = catgNodeInDb.get(j);
                    if (catgNode.type == node.type) {

                        // Refreshes when lastupdate differs from the snapshot or the category has no
                        // rows.
                        if ((catgNode.lastupdate != node.lastupdate)
                                || (db.getAll(catgNode.type).size() == 0)) {
                            // Listed so that the caller refetches this category's packages.
                            catgNodesToUpdate.add(catgNode);
                            db.updateCatgDb(catgNode.type, catgNode.lastupdate,
                                    catgNode.fullname, catgNode.typename,
                                    catgNode.count, catgNode.order);
                        }
                        inDb = true;
                        break;
                    }
                }

                if (inDb) {
                    // The category is still listed, so keep it in the db
                    for (CatgNode n : catgNodesToDelete) {
                        if (catgNode.type == n.type) {
                            // Breaking right after the removal ends the for-each before it reads
                            // the changed vector again.
                            catgNodesToDelete.remove(n);
                            break;
                        }
                    }
                } else {
                    // Not in the snapshot, so the category is inserted and listed for fetching.
                    catgNodesToUpdate.add(catgNode);
                    db.insertCatgDb(catgNode.type, catgNode.lastupdate,
                            catgNode.fullname, catgNode.typename, catgNode.count,
                            catgNode.order);
                }
            } else if (category && tagName.equals("id")) {
                // A parseInt failure is a RuntimeException and lands in the catch below.
                catgNode.type = Integer.parseInt(value);
            } else if (category && tagName.equals("name")) {
                catgNode.fullname = value;
                // extract category name from "full category name"
                int index = value.lastIndexOf('/');
                // Keeps the text after the last slash, so Games/Puzzle gives Puzzle; with no
                // slash, lastIndexOf returns -1 and the whole name is kept.
                catgNode.typename = value.substring(index + 1);
            } else if (category && tagName.equals("count")) {
                catgNode.count = Integer.parseInt(value);
            } else if (category && tagName.equals("lastupdate")) {
                catgNode.lastupdate = Long.parseLong(value);
            } else if (category && tagName.equals("order")) {
                catgNode.order = Integer.parseInt(value);

                for (int j = 0; j < catgNodeInDb.size(); j++) {
                    CatgNode node = catgNodeInDb.get(j);
                    if (catgNode.type == node.type) {
                        if (catgNode.order != node.order) {
                            // Uses the type read from id, so id must come before order. A changed
                            // order is written at once with a lastupdate of 0; if the item's end
                            // tag then updates the row, it writes the feed's lastupdate over this.
                            db.updateCatgDb(catgNode.type, 0L, catgNode.fullname,
                                    catgNode.typename, catgNode.count,
                                    catgNode.order);
                        }
                        break;
                    }
                }
            } else if (tagName.equals("new")) {
                newapp = false;
            } else if (newapp && tagName.equals("item")) {
                // Each item's text is stored as one entry of the list.
                db.insertNewItem(value);
            } else if (tagName.equals("top")) {
                topapp = false;
            } else if (topapp && tagName.equals("item")) {
                db.insertTopItem(value);
            }
        } catch (RuntimeException e) {
            // A value that does not parse ends the parse before endDocument: undo its writes
            db.abortTrans();
            // Rethrowing stops the parse with the original error.
            throw e;
        }
    }

    /**
     * Returns the default when the attribute is missing or is not an integer, such as 12px.
     */
    private int getAttrValue(Attributes attributes, String name, int default_v) {
        String val = attributes.getValue(name);
        if (val != null) {
            try {
                default_v = Integer.parseInt(val);
            } catch (Exception e) {
                // keep the default value
            }
        }
        return default_v;
    }

    /**
     * A missing attribute gives the default; any value that is present, even an empty one,
     * replaces it.
     */
    private String getAttrValue(Attributes attributes, String name,
                                String default_v) {
        String val = attributes.getValue(name);
        if (val != null)
            default_v = val;
        return default_v;
    }

}
