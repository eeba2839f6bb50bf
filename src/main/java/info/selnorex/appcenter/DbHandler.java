/*
 * Each handler takes the writable database from one SQLiteOpenHelper held in static fields. That
 * helper is built for the first handler, or again whenever a different application context
 * arrives. A sync writes categories with insertCatgDb or updateCatgDb and writes apps through the
 * compiled insert statement. createInsertStatement must run before insertApk, and
 * clearInsertStatement releases the statement; this usually happens between startTrans and
 * endTrans or abortTrans. Readers join apps with installed, so every ApkNode's status follows
 * setInstalled, and the list queries keep insertion order through rowid. A schema version change
 * drops all six tables and builds them again empty.
 */
package info.selnorex.appcenter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.util.Vector;

/**
 * The app centre's catalogue in SQLite: categories, their apps, the featured home items, the new
 * and top lists, and the apps marked installed. Every DbHandler of one application shares one
 * connection, so the sync's handlers and the screens see the same transactions.
 */
public class DbHandler {

	private static final String DB_NAME = "appcenter.db";
	/**
	 * Changing this value makes onUpgrade wipe every table, installed marks included.
	 */
	private static final int DB_VERSION = AppConfig.DB_COMPATIBLE_VERSION;

	private static final String TABLE_CATG = "catg";
	private static final String TABLE_APPS = "apps";
	private static final String TABLE_HOME = "homeitems";
	private static final String TABLE_NEW = "newapps";
	private static final String TABLE_TOP = "topapps";
	private static final String TABLE_INSTALLED = "installed";

	/**
	 * The order matters, because queryApks reads these columns by position 0 to 14. status is 1
	 * when installed holds the same apkid.
	 */
	private static final String APK_COLUMNS = "a.apkid, a.name, a.ver, a.rat, a.size, a.down, a.iconurl, a.path, "
			+ "a.sdkver, a.pkgtype, a.catgtype, a.romname, a.md5hash, a.vercode, "
			+ "(i.apkid IS NOT NULL) AS status";
	/**
	 * The left join keeps apps that have no installed mark; for them status is 0.
	 */
	private static final String APK_FROM = " FROM " + TABLE_APPS + " a LEFT JOIN " + TABLE_INSTALLED
			+ " i ON a.apkid = i.apkid";

	private static OpenHelper sHelper;
	private static Context sContext;

	private SQLiteDatabase db;
	private SQLiteStatement insertStatement = null;

	private static class OpenHelper extends SQLiteOpenHelper {
		OpenHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// type is the key, so insertCatgDb with a known type replaces the whole row.
			db.execSQL("CREATE TABLE " + TABLE_CATG + " (type INTEGER PRIMARY KEY, lastupdate INTEGER, "
					+ "fullname TEXT, typename TEXT, count INTEGER, ord INTEGER)");
			// apps has no key. An app listed in several categories gets one row per category, and
			// the readers that use GROUP BY apkid fold those rows together.
			db.execSQL("CREATE TABLE " + TABLE_APPS + " (apkid TEXT, name TEXT, path TEXT, vercode INTEGER, "
					+ "ver TEXT, iconurl TEXT, rat REAL, md5hash TEXT, pkgtype INTEGER, catgtype INTEGER, "
					+ "size INTEGER, sdkver INTEGER, down INTEGER, romname TEXT, descript TEXT)");
			// This index serves the catgtype lookups of getAll, delCtg and the replace step in
			// insertApk.
			db.execSQL("CREATE INDEX apps_catg ON " + TABLE_APPS + " (catgtype)");
			db.execSQL("CREATE TABLE " + TABLE_HOME + " (date INTEGER, posleft INTEGER, postop INTEGER, "
					+ "width INTEGER, height INTEGER, imageurl TEXT, imagelocalpath TEXT, onclick TEXT, "
					+ "halign TEXT, valign TEXT, size INTEGER, color TEXT, margin INTEGER, textvalue TEXT)");
			db.execSQL("CREATE TABLE " + TABLE_NEW + " (apkid TEXT)");
			db.execSQL("CREATE TABLE " + TABLE_TOP + " (apkid TEXT)");
			// apkid is the key, so marking an app again replaces its vercode.
			db.execSQL("CREATE TABLE " + TABLE_INSTALLED + " (apkid TEXT PRIMARY KEY, vercode INTEGER)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Nothing is migrated; the next sync has to fill the catalogue again.
			for (String table : new String[] { TABLE_CATG, TABLE_APPS, TABLE_HOME, TABLE_NEW, TABLE_TOP,
					TABLE_INSTALLED }) {
				db.execSQL("DROP TABLE IF EXISTS " + table);
			}
			onCreate(db);
		}
	}

	public DbHandler(Context context) {
		Context app = context.getApplicationContext();
		synchronized (DbHandler.class) {
			// Handlers made from any Activity or Service map to the same application context here,
			// so they reuse the helper.
			if (sHelper == null || sContext != app) {
				sHelper = new OpenHelper(app);
				sContext = app;
			}
			// The first call creates or upgrades the file, so this constructor can run onCreate or
			// onUpgrade.
			db = sHelper.getWritableDatabase();
		}
	}

	/**
	 * On Android, a transaction belongs to the calling thread, so writes from any handler on this
	 * thread join it until it ends.
	 */
	public void startTrans() {
		db.beginTransaction();
	}

	public void endTrans() {
		// Does nothing when no transaction is open. Otherwise it marks the current transaction
		// successful and ends it, which commits when it is the outermost one.
		if (db.inTransaction()) {
			db.setTransactionSuccessful();
			db.endTransaction();
		}
	}

	/** Ends the transaction without committing it, so its writes are undone. */
	public void abortTrans() {
		if (db.inTransaction()) {
			db.endTransaction();
		}
	}

	/* categories */

	public Vector<CatgNode> getCatgNodes() {
		Vector<CatgNode> nodes = new Vector<CatgNode>();
		// Categories come ordered by ord, with ties broken by type.
		Cursor c = db.rawQuery("SELECT type, lastupdate, fullname, typename, count, ord FROM " + TABLE_CATG
				+ " ORDER BY ord, type", null);
		try {
			while (c.moveToNext()) {
				CatgNode node = new CatgNode();
				node.type = c.getInt(0);
				node.lastupdate = c.getLong(1);
				node.fullname = c.getString(2);
				node.typename = c.getString(3);
				node.count = c.getInt(4);
				node.order = c.getInt(5);
				nodes.add(node);
			}
		} finally {
			c.close();
		}
		return nodes;
	}

	public void insertCatgDb(int type, long lastupdate, String fullname, String typename, int count,
			int order) {
		db.insertWithOnConflict(TABLE_CATG, null, catgValues(type, lastupdate, fullname, typename, count, order),
				SQLiteDatabase.CONFLICT_REPLACE);
	}

	public void updateCatgDb(int type, long lastupdate, String fullname, String typename, int count,
			int order) {
		// Writes nothing when no category has this type.
		db.update(TABLE_CATG, catgValues(type, lastupdate, fullname, typename, count, order), "type = ?",
				new String[] { String.valueOf(type) });
	}

	/** Removes the category and its apps. */
	public void deleteCatgDb(int type) {
		db.delete(TABLE_CATG, "type = ?", new String[] { String.valueOf(type) });
		// Apps are found by catgtype, so they are removed along with their category.
		delCtg(type);
	}

	private ContentValues catgValues(int type, long lastupdate, String fullname, String typename, int count,
			int order) {
		ContentValues v = new ContentValues();
		v.put("type", type);
		v.put("lastupdate", lastupdate);
		v.put("fullname", fullname);
		v.put("typename", typename);
		v.put("count", count);
		v.put("ord", order);
		return v;
	}

	/* apps */

	public void createInsertStatement() {
		// insertApk binds into this statement, so this must run first. descript is not among the
		// columns, so synced apps have no description for getDescript.
		insertStatement = db.compileStatement("INSERT INTO " + TABLE_APPS
				+ " (name, path, vercode, ver, apkid, iconurl, rat, md5hash, pkgtype, catgtype, size, sdkver, down, romname)"
				+ " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
	}

	public void clearInsertStatement() {
		if (insertStatement != null) {
			insertStatement.close();
			insertStatement = null;
		}
	}

	/**
	 * Adds one app to a category. With replace, an entry of the same apkid in that category is
	 * removed first.
	 */
	public void insertApk(boolean replace, String name, String path, int vercode, String ver, String apkid,
			String iconurl, float rat, String md5hash, int pkgtype, int catgtype, int size, int sdkVer,
			int down, String romname) {
		if (replace) {
			// Only this category's row for the apkid is removed; the app's rows in other
			// categories stay.
			db.delete(TABLE_APPS, "apkid = ? AND catgtype = ?", new String[] { apkid, String.valueOf(catgtype) });
		}
		SQLiteStatement st = insertStatement;
		// Clears the previous app's values before the new ones are bound.
		st.clearBindings();
		bind(st, 1, name);
		bind(st, 2, path);
		st.bindLong(3, vercode);
		bind(st, 4, ver);
		bind(st, 5, apkid);
		bind(st, 6, iconurl);
		st.bindDouble(7, rat);
		bind(st, 8, md5hash);
		st.bindLong(9, pkgtype);
		st.bindLong(10, catgtype);
		st.bindLong(11, size);
		st.bindLong(12, sdkVer);
		st.bindLong(13, down);
		bind(st, 14, romname);
		st.executeInsert();
	}

	/**
	 * bindString rejects null, so a null string is stored as SQL NULL.
	 */
	private static void bind(SQLiteStatement st, int index, String value) {
		if (value == null) {
			st.bindNull(index);
		} else {
			st.bindString(index, value);
		}
	}

	/** Removes every app of the category. */
	public void delCtg(int catgtype) {
		db.delete(TABLE_APPS, "catgtype = ?", new String[] { String.valueOf(catgtype) });
	}

	public Vector<ApkNode> getAll(int catgtype) {
		// rowid order is insertion order within the category.
		return queryApks("SELECT " + APK_COLUMNS + APK_FROM + " WHERE a.catgtype = ? ORDER BY a.rowid",
				new String[] { String.valueOf(catgtype) });
	}

	public Vector<ApkNode> getAllByModel(int pkgtype) {
		// GROUP BY apkid returns an app that is in several categories only once. Which category's
		// row supplies the other columns is left to SQLite.
		return queryApks("SELECT " + APK_COLUMNS + APK_FROM + " WHERE a.pkgtype = ? GROUP BY a.apkid ORDER BY a.rowid",
				new String[] { String.valueOf(pkgtype) });
	}

	public Vector<ApkNode> getSearch(String text) {
		// The text is wrapped as %text%, so any % or _ inside it also act as wildcards. The match
		// ignores ASCII case, and an empty text matches every app that has a name.
		return queryApks("SELECT " + APK_COLUMNS + APK_FROM + " WHERE a.name LIKE ? GROUP BY a.apkid ORDER BY a.name",
				new String[] { "%" + text + "%" });
	}

	public Vector<ApkNode> getNewApps() {
		return getListApps(TABLE_NEW);
	}

	public Vector<ApkNode> getTopApps() {
		return getListApps(TABLE_TOP);
	}

	private Vector<ApkNode> getListApps(String table) {
		// The inner join drops list entries whose app is missing from apps. GROUP BY l.rowid gives
		// one row per entry, even when the app has several category rows, and keeps the list's
		// order.
		return queryApks("SELECT " + APK_COLUMNS + " FROM " + table + " l JOIN " + TABLE_APPS
				+ " a ON a.apkid = l.apkid LEFT JOIN " + TABLE_INSTALLED + " i ON a.apkid = i.apkid"
				+ " GROUP BY l.rowid ORDER BY l.rowid", null);
	}

	/** The app with this apkid, or null when the catalogue has none. */
	public ApkNode getApkNode(String apkid) {
		// When the apkid has several category rows, any one of them may come back.
		Vector<ApkNode> nodes = queryApks("SELECT " + APK_COLUMNS + APK_FROM + " WHERE a.apkid = ? LIMIT 1",
				new String[] { apkid });
		return nodes.size() > 0 ? nodes.get(0) : null;
	}

	/** The stored description of the app, null when there is none. */
	public String getDescript(String apkid) {
		// Rows without a description are skipped, so any row of the app that has one is returned.
		Cursor c = db.rawQuery("SELECT descript FROM " + TABLE_APPS + " WHERE apkid = ? AND descript IS NOT NULL LIMIT 1",
				new String[] { apkid });
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	private Vector<ApkNode> queryApks(String sql, String[] args) {
		Vector<ApkNode> nodes = new Vector<ApkNode>();
		Cursor c = db.rawQuery(sql, args);
		try {
			while (c.moveToNext()) {
				ApkNode node = new ApkNode();
				node.apkid = c.getString(0);
				node.name = c.getString(1);
				node.ver = c.getString(2);
				node.rat = c.getFloat(3);
				node.size = c.getInt(4);
				node.down = c.getInt(5);
				node.iconurl = c.getString(6);
				node.path = c.getString(7);
				node.sdkVer = c.getInt(8);
				node.pkgtype = c.getInt(9);
				node.catgtype = c.getInt(10);
				node.romname = c.getString(11);
				node.md5hash = c.getString(12);
				node.vercode = c.getInt(13);
				// The join only decides between installed and not installed; no other status is
				// set here.
				node.status = c.getInt(14) != 0 ? AppConfig.PKGSTATUS_INSTALLED : AppConfig.PKGSTATUS_NOTINSTALL;
				nodes.add(node);
			}
		} finally {
			c.close();
		}
		return nodes;
	}

	/** Marks the app installed; the mark outlives catalogue updates of its category. */
	public void setInstalled(String apkid, int vercode) {
		ContentValues v = new ContentValues();
		v.put("apkid", apkid);
		v.put("vercode", vercode);
		db.insertWithOnConflict(TABLE_INSTALLED, null, v, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/* home items, new and top lists */

	public void clearHomeItems() {
		db.delete(TABLE_HOME, null, null);
	}

	public void insertHomeItem(long date, int left, int top, int width, int height, String imageUrl,
			String imageLocalPath, String onclick, String halign, String valign, int size, String color,
			int margin, String textvalue) {
		ContentValues v = new ContentValues();
		v.put("date", date);
		v.put("posleft", left);
		v.put("postop", top);
		v.put("width", width);
		v.put("height", height);
		v.put("imageurl", imageUrl);
		v.put("imagelocalpath", imageLocalPath);
		v.put("onclick", onclick);
		v.put("halign", halign);
		v.put("valign", valign);
		v.put("size", size);
		v.put("color", color);
		v.put("margin", margin);
		v.put("textvalue", textvalue);
		db.insert(TABLE_HOME, null, v);
	}

	public Vector<HomeItemNode> getHomeItems() {
		Vector<HomeItemNode> items = new Vector<HomeItemNode>();
		Cursor c = db.rawQuery("SELECT date, posleft, postop, width, height, imageurl, imagelocalpath, onclick, halign, "
				+ "valign, size, color, margin, textvalue FROM " + TABLE_HOME + " ORDER BY rowid", null);
		try {
			while (c.moveToNext()) {
				HomeItemNode item = new HomeItemNode();
				item.date = c.getLong(0);
				item.left = c.getInt(1);
				item.top = c.getInt(2);
				item.width = c.getInt(3);
				item.height = c.getInt(4);
				item.imageUrl = c.getString(5);
				item.imageLocalPath = c.getString(6);
				item.onclick = c.getString(7);
				item.halign = c.getString(8);
				item.valign = c.getString(9);
				item.size = c.getInt(10);
				item.color = c.getString(11);
				item.margin = c.getInt(12);
				item.textvalue = c.getString(13);
				items.add(item);
			}
		} finally {
			c.close();
		}
		return items;
	}

	public void clearNewItems() {
		// Empties the list. insertNewItem then appends entries, and their rowid order becomes the
		// list order.
		db.delete(TABLE_NEW, null, null);
	}

	public void clearTopItems() {
		db.delete(TABLE_TOP, null, null);
	}

	public void insertNewItem(String apkid) {
		ContentValues v = new ContentValues();
		v.put("apkid", apkid);
		db.insert(TABLE_NEW, null, v);
	}

	public void insertTopItem(String apkid) {
		ContentValues v = new ContentValues();
		v.put("apkid", apkid);
		db.insert(TABLE_TOP, null, v);
	}
}
