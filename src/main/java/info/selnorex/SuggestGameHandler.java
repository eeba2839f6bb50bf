package info.selnorex;

import android.content.Context;

import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the Game elements of the suggest XML (the same ones MoreGameHandler reads) into a list of
 * SuggestGame.
 */
public class SuggestGameHandler extends DefaultHandler {
	private StringBuilder text = new StringBuilder(4096);
	private Vector<SuggestGame> mSuggestGames = new Vector<SuggestGame>();

	private SuggestGame game;

	public SuggestGameHandler(Context context) {
		super();
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		super.characters(ch, start, length);
		text.append(ch, start, length);
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);

		String elementName = localName.trim();
		text.setLength(0);
		if (elementName.equals("Game")) {
			game = new SuggestGame();
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		super.endElement(uri, localName, qName);

		String elementName = localName.trim();
		String content = text.toString();
		if (elementName.equals("Game")) {
			mSuggestGames.add(game);
			game = null;
		} else if (game == null) {
			return;
		} else if (elementName.equals("iconurl")) {
			game.mIconUrl = content;
		} else if (elementName.equals("gamename")) {
			game.mGameName = content;
		} else if (elementName.equals("pkglocation")) {
			game.mPkgLocation = content;
		} else if (elementName.equals("gametype")) {
			game.mGameType = content;
		}
	}

	public Vector<SuggestGame> getSuggestGames() {
		return mSuggestGames;
	}
}
