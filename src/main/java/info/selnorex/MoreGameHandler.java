/*
 * Collects games and categories from a SAX parse of the suggestion feed. startElement clears the
 * text buffer and, on Game or Category, starts a new object; characters appends text. endElement
 * copies the buffered text into a field of the current object, chosen by element name, and on a
 * closing Game or Category adds that object to its vector. After parsing, getTopGames and
 * getCategories return those vectors in document order.
 */
package info.selnorex;

import android.content.Context;
import android.util.Log;

import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class MoreGameHandler extends DefaultHandler {
	/**
	 * Text seen since the latest start tag; for a leaf element it is exactly that element's text,
	 * untrimmed, so <gamename> Foo </gamename> gives " Foo ".
	 */
	private StringBuilder text = new StringBuilder(4096);
	private Vector<SuggestGame> mTopGames = new Vector<SuggestGame>();
	private Vector<Category> mCategories = new Vector<Category>();
	
	/**
	 * Object currently being filled; replaced at each Game or Category start tag.
	 */
	private SuggestGame game;
	private Category category;

	private boolean parseGames = false;
	private boolean parseCategory = false;

	public MoreGameHandler(Context context) {
		super();
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		super.characters(ch, start, length);
		// SAX may deliver one text node in several chunks, so chunks are appended rather than
		// assigned.
		text.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		super.endElement(uri, localName, qName);

		// Matching uses localName and is case-sensitive, so Game and gamename are different
		// elements.
		String elementName = localName.trim();
		String content = text.toString();
		if (elementName.equals("Game")) {
			// Download count is fixed at 0; no element sets it.
			game.mDownloads = 0;
			mTopGames.add(game);
			parseGames = false;
		} else if (elementName.equals("iconurl")) {
			game.mIconUrl = content;
		} else if (elementName.equals("gamename")) {
			game.mGameName = content;
		} else if (elementName.equals("pkglocation")) {
			game.mPkgLocation = content;
		} else if (elementName.equals("gametype")) {
			game.mGameType = content;
 		}else if (elementName.equals("Category")) {
        	this.mCategories.add(this.category);
        	this.parseCategory = false;
        } else if (elementName.equals("categoryname")) {
        	this.category.mText = content;
        } else if (elementName.equals("categorylink")) {
        	this.category.mLink = content;
        }
	}

	/**
	 * Returns the handler's own vector, filled during parsing.
	 */
	public Vector<SuggestGame> getTopGames() {
		return mTopGames;
	}
	
	public Vector<Category> getCategories()
	{
		return this.mCategories;
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);

		String elementName = localName.trim();
		this.text.setLength(0);
		if (elementName.equals("Game")) {
			parseGames = true;
			game = new SuggestGame();
		} else if (elementName.equals("Category")) {
        	parseCategory = true;
        	this.category = new Category();
        }
	}

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
	}

	@Override
	public void endDocument() throws SAXException {
		super.endDocument();
		Log.i("pkgxml", " end document ************* ");
	}
}
