/*
 * Checks the app centre's catalogue sync against served XML. A first sync fills DbHandler's
 * categories, apps, new and top lists and home items. A later sync with a changed main.xml fetches
 * only the changes, and a broken main.xml or info.xml makes sync throw while the stored data stays
 * as it was. Each test first puts the default catalogue and syncs once, then reads back through a
 * new DbHandler on the same Robolectric application.
 */
package info.selnorex.appcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.Context;

import info.selnorex.ContentServerRule;

import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CatalogueSyncTest {

	@Rule
	public ContentServerRule server = new ContentServerRule();

	@Test
	public void syncFillsTheCatalogueAndLaterSyncsFetchOnlyChanges() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Catalogue.putCatalogue(server);
		// Both categories are new on a first sync, so both are reported.
		assertEquals(2, Catalogue.sync(context).size());

		DbHandler db = new DbHandler(context);
		Vector<CatgNode> catgs = db.getCatgNodes();
		assertEquals(2, catgs.size());
		assertEquals("Arcade", catgs.get(0).typename);
		assertEquals(1000L, catgs.get(0).lastupdate);
		Vector<ApkNode> arcade = db.getAll(101);
		assertEquals(3, arcade.size());
		ApkNode a1 = db.getApkNode("a1");
		assertEquals("Star Fighter", a1.name);
		// The stored path is basepath joined with the package's relative path, a1.zip.
		assertEquals("http://ch1.gamecenter.example/pkg/a1.zip", a1.path);
		assertEquals(2, a1.pkgtype);
		assertEquals(4.5f, a1.rat, 0.001f);
		// Freshly synced apps have status 0; after setInstalled below the test expects 1.
		assertEquals(0, a1.status);
		// The three Puzzle apps: infoXml gave each of them type 6.
		assertEquals(3, db.getAllByModel(6).size());
		// The new list keeps main.xml's order, a1 then b1; the top list holds only b2.
		assertEquals("a1", db.getNewApps().get(0).apkid);
		assertEquals("b1", db.getNewApps().get(1).apkid);
		assertEquals("b2", db.getTopApps().get(0).apkid);
		assertEquals(2, db.getHomeItems().size());
		// Home items follow the featured order; the first one links to catg:101.
		assertEquals("catg:101", db.getHomeItems().get(0).onclick);

		// unchanged Arcade is not fetched again, a newer Puzzle is, a dropped category goes with its apps;
		// an installed mark outlives the refresh of its category
		db.setInstalled("a1", 3);
		// Puzzle (102) is left out, and Sport (103) is added with the same lastupdate as Arcade.
		server.put(Catalogue.FEED, "main.xml", Catalogue.mainXml(Catalogue.category(101, "Arcade", 1000, 1)
				+ Catalogue.category(103, "Sport", 1000, 3)));
		server.put(Catalogue.CENTER, "category/103/info.xml",
				Catalogue.infoXml("c", new String[] { "Goal" }, 2));
		Vector<CatgNode> changed = Catalogue.sync(context);
		// Only Sport is reported: Arcade kept lastupdate 1000 and Puzzle is gone, so neither is
		// fetched.
		assertEquals(1, changed.size());
		assertEquals(103, changed.get(0).type);
		assertEquals(0, db.getAll(102).size());
		assertNull(db.getApkNode("b1"));
		assertEquals(1, db.getAll(103).size());
		assertEquals(1, db.getApkNode("a1").status);
	}

	@Test
	public void aBrokenMainXmlOrInfoXmlLeavesTheCatalogueAsItWas() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Catalogue.putCatalogue(server);
		Catalogue.sync(context);
		DbHandler db = new DbHandler(context);

		// a non-numeric category id after the featured items were cleared; a main.xml cut off in transfer
		String main = Catalogue.mainXml(Catalogue.category(101, "Arcade", 1000, 1));
		// Case one empties featured and gives the only category the id "x"; case two cuts main.xml
		// just before the second featured item, so the document never closes.
		for (String broken : new String[] {
				"<main><config><urlbase>http://" + Catalogue.CENTER + "/</urlbase></config><featured></featured>"
						+ "<category><item><id>x</id></item></category></main>",
				main.substring(0, main.indexOf("<item left=\"0\" top=\"210\"")) }) {
			server.put(Catalogue.FEED, "main.xml", broken);
			try {
				Catalogue.sync(context);
				// fail throws AssertionError, which is not an Exception, so it escapes the catch
				// below and the test fails whenever sync returns normally.
				fail("parsed " + broken);
			} catch (Exception expected) {
			}
			// Checked after each case: the home items and categories from the first sync are still
			// there.
			assertEquals(2, db.getHomeItems().size());
			assertEquals(2, db.getCatgNodes().size());
		}

		// a newer Arcade whose info.xml has a non-numeric vercode keeps its apps
		server.put(Catalogue.FEED, "main.xml", Catalogue.mainXml(Catalogue.category(101, "Arcade", 2000, 1)
				+ Catalogue.category(102, "Puzzle", 1000, 2)));
		// Only vercode is corrupted and only one package is listed, so a parse that went through
		// would leave Arcade with one app instead of three.
		server.put(Catalogue.CENTER, "category/101/info.xml", Catalogue.infoXml("a",
				new String[] { "Star Fighter" }, 2).replace("<vercode>3</vercode>", "<vercode>x</vercode>"));
		try {
			Catalogue.sync(context);
			fail("parsed info.xml");
		} catch (Exception expected) {
		}
		// Still three, so the failed info.xml parse left Arcade's earlier apps in place.
		assertEquals(3, db.getAll(101).size());
		assertEquals(2, db.getHomeItems().size());
	}
}
