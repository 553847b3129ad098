/*
 * A content provider over one SQLite table, user_credentials (_id, userId, password), in
 * dictionary.db. VocabUriMatcher classifies each uri. Code 99 reads or inserts over the whole
 * table, and code 999 reads the single row whose _id comes from the uri. Any other uri is refused
 * with IllegalArgumentException, and so is every update or delete.
 */
package org.belrenex.android.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The dictionary provider: the user's credentials (ProviderContract.UserCredentialsUris).
 */
public class DictionaryProvider extends ContentProvider {
	private static final String USER_CREDENTIALS = "user_credentials";

	private SQLiteOpenHelper helper;

	@Override
	public boolean onCreate() {
		// The helper opens nothing yet. The file and table are made on the first
		// getReadableDatabase or getWritableDatabase call.
		helper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// The database is opened before the uri is checked, so even an unknown uri opens it.
		SQLiteDatabase db = helper.getReadableDatabase();
		switch (VocabUriMatcher.getInstance().match(uri)) {
			case 99:
				return db.query(USER_CREDENTIALS, projection, selection, selectionArgs, null, null, sortOrder);
			case 999:
				// The caller's selection and selectionArgs are ignored here. getPathArgs must give
				// exactly one value for the single placeholder.
				return db.query(USER_CREDENTIALS, projection, "_id = ?", VocabUriMatcher.getPathArgs(uri), null, null, sortOrder);
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (VocabUriMatcher.getInstance().match(uri) != 99) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// insertOrThrow raises SQLException on failure instead of returning -1. The returned uri
		// is the table uri with the new id appended, and the tests read the row back through such
		// a uri.
		long id = helper.getWritableDatabase().insertOrThrow(USER_CREDENTIALS, null, values);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new IllegalArgumentException("Unknown URI " + uri);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new IllegalArgumentException("Unknown URI " + uri);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, "dictionary.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// AUTOINCREMENT never reuses the id of a deleted row, so ids grow from 1 in insert
			// order.
			db.execSQL("CREATE TABLE user_credentials (_id INTEGER PRIMARY KEY AUTOINCREMENT, userId TEXT, password TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
