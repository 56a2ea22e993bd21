/*
 * Gives the app one shared SQLite database of routes and airports, shipped as an asset and copied
 * into place before first use. The private constructor goes through OpenHelper, whose ensureDbFile
 * runs before the helper opens the file: when the stored app version differs it saves the routes
 * table to a temporary database, replaces the file from the assets and copies the routes back.
 * After that the class offers route reads and writes, a sorted airport list and explicit
 * transaction calls, all on the single db handle. initDataHelperInstance must run first, or
 * getDataHelperInstance returns null.
 */
package marko.android.flightmap.dal;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import marko.android.flightmap.models.Airport;
import marko.android.flightmap.models.RouteData;

public class DataHelper {

	private static final String DATABASE_NAME = "flightmap.db";
	private static final String ROUTES_TABLE = "routes";
	private static final String AIRPORTS_TABLE = "airports";
	/**
	 * onCreate and onUpgrade are both empty, so the schema comes only from the copied file and the
	 * helper just records this version number.
	 */
	private static final int DATABASE_VERSION = Integer.MAX_VALUE;

	private static DataHelper sDataHelper;

	/**
	 * The first caller's context is kept for later reopening; further calls return the same
	 * instance and ignore their argument.
	 */
	public static DataHelper initDataHelperInstance(Context context) {
		if (sDataHelper == null) {
			sDataHelper = new DataHelper(context);
		}

		return sDataHelper;
	}

	private Context context;

	private DataHelper(Context ctx) {
		context = ctx;
		SQLiteOpenHelper openHelper = new OpenHelper(context);
		// Opening here runs ensureDbFile, so the first call may copy the asset database on the
		// calling thread.
		db = openHelper.getWritableDatabase();
	}

	private SQLiteDatabase db;

	/**
	 * After a close, the query methods reopen through ensureDbOpenned, which runs ensureDbFile
	 * again.
	 */
	public void close() {
		db.close();
	}

	private static class OpenHelper extends SQLiteOpenHelper {

		OpenHelper(Context context) {
			super(context, ensureDbFile(context, DATABASE_NAME), null,
					DATABASE_VERSION);
		}

		/**
		 * When the app version has changed, backs up the routes of the
		 * installed DB, replaces the DB with the one from the assets and
		 * restores the old routes into it.
		 **/

		private static String ensureDbFile(Context context, String f) {

			String packageName = "com.phoneflipper.fa.es";
			PackageManager manager = context.getPackageManager();
			// Stays -1 when the package lookup fails, which still differs from the -100 default
			// read below.
			int versionCode = -1;
			try {
				PackageInfo info = manager.getPackageInfo(
						context.getPackageName(), 0);
				packageName = info.packageName;
				versionCode = info.versionCode;

			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

			// The helper opens getDatabasePath(name), so the copy and the route backup use its folder.
			final String DB_DIR = context.getDatabasePath(f).getParent() + "/";
			final String DB_PATH = DB_DIR + f;

			File db = new File(DB_PATH);

			SharedPreferences pref = context.getApplicationContext()
					.getSharedPreferences("appprefs", Context.MODE_PRIVATE);

			// -100 is returned when no version was ever stored, so an existing file is rebuilt on
			// the first run that sees it.
			int latestVersionCode = pref.getInt("CurentCodeVersion", -100);

			// Example: stored 5, installed 6, file present: routes are saved, the file is deleted
			// and recopied below. Stored 6, installed 6, file present: nothing happens here or
			// below.
			if (latestVersionCode != versionCode && db.exists()) {
				// then backup the db
				SQLiteDatabase oldDB = SQLiteDatabase.openDatabase(DB_PATH, null, 0);
				oldDB.execSQL("CREATE TABLE IF NOT EXISTS ROUTES (ID INTEGER, DATA TEXT, EXTRA TEXT)");
				SQLiteDatabase tempDB = SQLiteDatabase.openOrCreateDatabase(
						DB_DIR + "tempfile.db", null);
				// trasnfer the contents
				tempDB.execSQL("CREATE TABLE IF NOT EXISTS ROUTES (ID INTEGER, DATA TEXT, EXTRA TEXT)");

				// Each row keeps its id, so route ids survive the rebuild.
				Cursor cursor = oldDB.query(true, ROUTES_TABLE, new String[] {
						"id", "data", "extra" }, null, null, null, null, null,
						null);

				if (cursor.moveToFirst()) {
					do {

						ContentValues values = new ContentValues();
						values.put("id", cursor.getLong(0));
						values.put("data", cursor.getString(1));
						values.put("extra", cursor.getString(2));

						tempDB.insert(ROUTES_TABLE, null, values);

					} while (cursor.moveToNext());
				}

				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}

				tempDB.close();
				oldDB.close();
				// Removing the file is what lets the copy below run.
				db.delete();
			}

			db = new File(DB_PATH);
			// Also reached on a first install with no file; then no routes were saved and only the
			// copy and the version store happen.
			if (!db.exists()) {
				try {
					new File(DB_DIR)
							.mkdirs();

					// The copy is written under another name and renamed once whole, so a copy cut
					// short never stands as the database.
					File part = new File(DB_DIR + f + ".part");
					// The asset is the database name plus ".mp3"; it is read in 1024-byte chunks
					// until read returns 0 or less.
					try (InputStream in = context.getAssets().open(
							f + ".mp3",
							AssetManager.ACCESS_STREAMING);
						 OutputStream out = new FileOutputStream(part)) {
						byte[] buf = new byte[1024];
						int len;
						while ((len = in.read(buf)) > 0) {
							out.write(buf, 0, len);
						}

						out.flush();
					}
					if (!part.renameTo(new File(DB_DIR + f))) {
						throw new IOException("Cannot rename " + part);
					}

					// update the latest code that havs been just instlled
					// so that we dont keep installing the db i.e be clean
					SharedPreferences.Editor editor = pref.edit();
					// Stored only after the copy and rename succeed; an IOException skips this, so
					// the next start tries again and the routes in tempfile.db wait for that run.
					editor.putInt("CurentCodeVersion", versionCode);
					editor.commit();
					// restore old routes to the present db
					File oldDB = new File(DB_DIR + "tempfile.db");
					// Saved rows go into the new file with their ids, then the backup is deleted
					// so a later upgrade starts from an empty temp file.
					if (oldDB.exists()) {

						SQLiteDatabase curDb = SQLiteDatabase
								.openOrCreateDatabase(DB_PATH, null);

						SQLiteDatabase savedDb = SQLiteDatabase
								.openOrCreateDatabase(DB_DIR + "tempfile.db", null);

						Cursor cursor = savedDb.query(true, ROUTES_TABLE,
								new String[] { "id", "data", "extra" }, null,
								null, null, null, null, null);

						if (cursor.moveToFirst()) {
							do {

								ContentValues values = new ContentValues();
								values.put("id", cursor.getLong(0));
								values.put("data", cursor.getString(1));
								values.put("extra", cursor.getString(2));

								curDb.insert(ROUTES_TABLE, null, values);
							} while (cursor.moveToNext());
						}

						if (cursor != null && !cursor.isClosed()) {
							cursor.close();
						}

						savedDb.close();
						curDb.close();
						oldDB.delete();

					}

				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			// Returns the bare name; SQLiteOpenHelper resolves it to the same path used above.
			return f;
		}

		@Override
		public void onCreate(SQLiteDatabase sqlDB) {
			// db is already created in assets folder we are using
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int i, int i2) {
			// no support for migration!
		}
	}

	public void beginTransaction() {
		db.beginTransaction();
	}

	/**
	 * An empty table gives an empty list, never null.
	 */
	public ArrayList<RouteData> getRoutesList() {

		ArrayList<RouteData> list = new ArrayList<RouteData>();

		ensureDbOpenned();
		Cursor cursor = db.query(true, ROUTES_TABLE, new String[] { "id",
				"data", "extra" }, null, null, null, null, null, null);

		if (cursor.moveToFirst()) {
			do {

				RouteData data = getRouteFromCursor(cursor);
				list.add(data);

			} while (cursor.moveToNext());
		}

		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}

		return list;
	}

	public RouteData getLatestRoute() {

		ensureDbOpenned();
		// Sorting by id descending with limit 1 picks the route with the highest id; the loop runs
		// at most once and an empty table returns null.
		Cursor cursor = db.query(true, ROUTES_TABLE, new String[] { "id",
				"data", "extra" }, null, null, null, null, " id DESC", "1");

		RouteData data = null;
		if (cursor.moveToFirst()) {
			do {

				data = getRouteFromCursor(cursor);
			} while (cursor.moveToNext());
		}

		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}

		return data;
	}

	public ArrayList<Airport> getAirportsList() {

		ArrayList<Airport> list = new ArrayList<Airport>();

		ensureDbOpenned();
		// Sorted by iata, then icao, then location; columns are read back by position, so this
		// projection order must match getAirportFromCursor.
		Cursor cursor = db
				.query(true,
						AIRPORTS_TABLE,
						new String[] { "id", "icao", "iata", "name",
								"location", "country", "latitude", "longitude",
								"altitude", "value1", "value2" }, null, null,
						null, null, " iata, icao, location", null);

		if (cursor.moveToFirst()) {
			do {

				Airport a = getAirportFromCursor(cursor);
				list.add(a);

			} while (cursor.moveToNext());
		}

		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}

		return list;
	}

	private void ensureDbOpenned() {
		// A closed handle is opened again.
		if (!db.isOpen()) {
			db = new OpenHelper(context).getWritableDatabase();
		}
	}

	public void deleteRoute(RouteData data) {
		// Removes the row whose id equals data.id; if none matches, the table is unchanged.
		db.delete(ROUTES_TABLE, "id=?", new String[] { String.valueOf(data.id) });
	}

	private RouteData getRouteFromCursor(Cursor cursor) {
		RouteData data = new RouteData();

		data.id = cursor.getLong(0);
		data.data = cursor.getString(1);
		data.extra = cursor.getString(2);

		return data;
	}

	/**
	 * Must follow beginTransaction on the same handle; it marks the transaction successful and
	 * ends it, committing the writes made since.
	 */
	public void endTransactionWithSuccessfull() {
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	public void updateRoute(RouteData data) {

		ContentValues values = new ContentValues();
		// Both text fields go through correctValue, so null or "null" is stored as an empty
		// string; the id is the row key and is not written.
		values.put("data", correctValue(data.data));
		values.put("extra", correctValue(data.extra));

		db.update(ROUTES_TABLE, values, "id=?",
				new String[] { String.valueOf(data.id) });
	}

	public void addRoute(RouteData data) {

		ContentValues values = new ContentValues();
		values.put("data", correctValue(data.data));
		values.put("extra", correctValue(data.extra));

		// The new row id is written back into data, so later update or delete calls target this
		// row; SQLiteDatabase.insert gives -1 when the row could not be added.
		data.id = db.insert(ROUTES_TABLE, null, values);
	}

	private String correctValue(String val) {
		// "null" matches in any case, e.g. "NULL" and "Null" also become "".
		return val == null || val.equalsIgnoreCase("null") ? "" : val;
	}

	private Airport getAirportFromCursor(Cursor cursor) {
		Airport airport = new Airport();

		airport.id = cursor.getLong(0);
		airport.icao = cursor.getString(1);
		airport.iata = cursor.getString(2);
		airport.name = cursor.getString(3);
		airport.location = cursor.getString(4);
		airport.country = cursor.getString(5);
		airport.latitude = cursor.getDouble(6);
		airport.longitude = cursor.getDouble(7);
		airport.altitude = cursor.getDouble(8);
		airport.value1 = cursor.getString(9);
		airport.value2 = cursor.getString(10);

		return airport;
	}

	/**
	 * Returns null until initDataHelperInstance has run.
	 */
	public static DataHelper getDataHelperInstance() {
		return sDataHelper;
	}
}
