/*
 * Keeps a SQLite table mapping each cached image key to its file path and last use time.
 * getInstance hands out one helper per application context. saveCacheBitmap records or replaces a
 * file, updateCacheBitmapUseTime marks a hit and getBitmapLocal looks a key up. getAllCacheBitmap
 * and deleteCacheBitmap let a caller drop the least recently used entries first. Every query
 * method is synchronized on the instance, so calls from task threads run one at a time.
 */
package tsou.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import tsou.constant.CONST;
import tsou.datacache.CacheFIleInfo;

/**
 * The index of the image cache: for each key, its file and when it was last used. Lives in the
 * SQLite database CONST.DB_NAME; one instance per application.
 */
public class DatabaseManager extends SQLiteOpenHelper {
	private static final int DB_VERSION = 1;
	private static final String TABLE = "cache_bitmap";

	private static DatabaseManager sInstance;
	private final Context mContext;

	private DatabaseManager(Context context) {
		super(context, CONST.DB_NAME, null, DB_VERSION);
		mContext = context;
	}

	public static synchronized DatabaseManager getInstance(Context context) {
		Context appContext = context.getApplicationContext();
		// Rebuilding when the application context differs keeps the helper bound to the context it
		// was asked for.
		if (sInstance == null || sInstance.mContext != appContext) {
			sInstance = new DatabaseManager(appContext);
		}
		return sInstance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE
				+ " (md5 TEXT PRIMARY KEY, path TEXT NOT NULL, use_time INTEGER NOT NULL)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Dropping the table loses every record; the image files themselves are not touched here.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE);
		onCreate(db);
	}

	/** The file recorded for the key, or null. */
	public synchronized String getBitmapLocal(String md5) {
		Cursor cursor = getReadableDatabase().query(TABLE, new String[] { "path" }, "md5 = ?",
				new String[] { md5 }, null, null, null);
		try {
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			cursor.close();
		}
	}

	public synchronized void saveCacheBitmap(String md5, String filePath) {
		ContentValues values = new ContentValues();
		values.put("md5", md5);
		values.put("path", filePath);
		values.put("use_time", System.currentTimeMillis());
		// CONFLICT_REPLACE on the md5 primary key means saving a key twice keeps one row, with the
		// new path and a fresh use_time in milliseconds.
		getWritableDatabase().insertWithOnConflict(TABLE, null, values,
				SQLiteDatabase.CONFLICT_REPLACE);
	}

	public synchronized void updateCacheBitmapUseTime(String md5) {
		ContentValues values = new ContentValues();
		values.put("use_time", System.currentTimeMillis());
		// An unknown key matches no row, so nothing is changed or added.
		getWritableDatabase().update(TABLE, values, "md5 = ?", new String[] { md5 });
	}

	public synchronized void deleteCacheBitmap(String md5) {
		getWritableDatabase().delete(TABLE, "md5 = ?", new String[] { md5 });
	}

	/** Every recorded image, least recently used first. */
	public synchronized List<CacheFIleInfo> getAllCacheBitmap() {
		List<CacheFIleInfo> files = new ArrayList<CacheFIleInfo>();
		Cursor cursor = getReadableDatabase().query(TABLE, new String[] { "md5", "path" }, null,
				null, null, null, "use_time ASC");
		try {
			while (cursor.moveToNext()) {
				files.add(new CacheFIleInfo(cursor.getString(0), cursor.getString(1)));
			}
		} finally {
			cursor.close();
		}
		return files;
	}
}
