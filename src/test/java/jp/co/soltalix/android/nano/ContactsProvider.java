/*
 * A ContentProvider over an in-memory SQLite database, serving a test address book: a contacts
 * table and a data table of rows typed by mimetype. Tests fill it with contact and data, and query
 * answers contact and data URIs using the caller's own projection, selection and sort. Write
 * operations are not supported and return null or 0.
 */
package jp.co.soltalix.android.nano;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds;

import java.util.Arrays;
import java.util.List;

/**
 * The address book a test serves (Robolectric has none): contacts, and their data rows by kind,
 * answering the app's own selections and sort orders.
 */
public class ContactsProvider extends ContentProvider {
	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		// A null path makes an in-memory database that lasts as long as the provider.
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT)");
		// The data columns follow ContactsContract's generic data1 to data9 layout for the columns
		// the app reads.
		db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, mimetype TEXT,"
				+ " data1 TEXT, data2 INTEGER, data4 TEXT, data5 TEXT, data7 TEXT, data8 TEXT, data9 TEXT)");
		return true;
	}

	long contact(String name) {
		ContentValues values = new ContentValues();
		values.put("display_name", name);
		// Returns the new row id, to pass as contactId to data.
		return db.insert("contacts", null, values);
	}

	/** A data row of the contact: its kind, then column and value pairs. */
	void data(long contactId, String mimetype, String... columnsAndValues) {
		ContentValues values = new ContentValues();
		values.put("contact_id", contactId);
		values.put("mimetype", mimetype);
		// Values come in column, value pairs, so the count must be even.
		for (int i = 0; i < columnsAndValues.length; i += 2) {
			values.put(columnsAndValues[i], columnsAndValues[i + 1]);
		}
		db.insert("data", null, values);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
		List<String> path = uri.getPathSegments();
		// A path starting with contacts reads the contacts table, by id when a second segment is
		// given; any other path reads the data table.
		if (path.get(0).equals("contacts")) {
			if (path.size() > 1) {
				return db.query("contacts", projection, "_id = ?", new String[] {path.get(1)}, null, null, sort);
			}
			return db.query("contacts", projection, selection, args, null, null, sort);
		}
		if (path.size() > 1) {
			// The second segment picks the kind: phones, emails, otherwise postal addresses.
			String kind = path.get(1).equals("phones") ? CommonDataKinds.Phone.CONTENT_ITEM_TYPE
					: path.get(1).equals("emails") ? CommonDataKinds.Email.CONTENT_ITEM_TYPE
					: CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE;
			// The caller's selection is parenthesised so its ORs cannot bind to the added AND.
			// Example: "contact_id = ?" with ["5"] becomes "(contact_id = ?) AND mimetype = ?"
			// with ["5", phone item type]; selection and args must be non-null here.
			selection = "(" + selection + ") AND mimetype = ?";
			args = Arrays.copyOf(args, args.length + 1);
			args[args.length - 1] = kind;
		}
		return db.query("data", projection, selection, args, null, null, sort);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
