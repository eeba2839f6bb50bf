package info.selnorex;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

@RunWith(RobolectricTestRunner.class)
public class MoreGameHandlerTest {

	@Test
	public void readsGamesAndCategoriesOfTheSuggestXml() throws Exception {
		XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
		MoreGameHandler handler = new MoreGameHandler(RuntimeEnvironment.getApplication());
		reader.setContentHandler(handler);
		reader.parse(new InputSource(new StringReader("<Games>"
				+ "<Game><gamename>Alpha</gamename><gametype>Sport</gametype><iconurl>http://suggest.example/a.png</iconurl>"
				+ "<pkglocation>market://details?id=a</pkglocation></Game>"
				+ "<Game><gamename>Beta</gamename><pkglocation>market://details?id=b</pkglocation></Game>"
				+ "<Category><categoryname>Racing</categoryname><categorylink>suggest://racing.xml</categorylink></Category>"
				+ "</Games>")));
		assertEquals(2, handler.getTopGames().size());
		SuggestGame alpha = handler.getTopGames().get(0);
		assertEquals("Alpha", alpha.mGameName);
		assertEquals("Sport", alpha.mGameType);
		assertEquals("http://suggest.example/a.png", alpha.mIconUrl);
		assertEquals("Casual", handler.getTopGames().get(1).mGameType);
		assertEquals("market://details?id=b", handler.getTopGames().get(1).mPkgLocation);
		assertEquals(1, handler.getCategories().size());
		assertEquals("Racing", handler.getCategories().get(0).mText);
		assertEquals("suggest://racing.xml", handler.getCategories().get(0).mLink);
	}
}
