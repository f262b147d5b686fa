/*
 * Maps a contacts ID to a row of the person table in address.db. find builds its own
 * AddressDatabaseHelper for Person, which also sets the class used if the file is created then.
 * save writes through a helper and database that the caller supplies.
 */
package jp.co.soltalix.android.nano.com.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * 個人情報
 *
 */
@Table(name = "person")
public class Person extends Model {
	@Column(name = "contacts_id", since = 1, type = "TEXT", nullable = false)
	private String contactsId;

	public String getContactsId() {
		return contactsId;
	}

	public void setContactsId(String contactsId) {
		this.contactsId = contactsId;
	}

	/**
	 * IDを条件にデータを取得
	 * @param context
	 * @param ContactsId
	 * @return
	 */
	public static Person find(Context context, String ContactsId) {
		AddressDatabaseHelper dbHelper = new AddressDatabaseHelper(context,
				Person.class);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = null;
		Person person = null;
		try {
			cursor = db.query(dbHelper.getTableName(Person.class),
					dbHelper.getColumns(Person.class), "contacts_id = ?",
					new String[] { ContactsId }, null, null, null);

			cursor.moveToFirst();
			// An empty result skips the loop and leaves person null; with several rows the last
			// one is returned.
			if (cursor.getCount() > 0) {
				do {
					person = new Person();
					// setId comes from Model; the _id column can be read because getColumns always
					// lists it.
					person.setId(cursor.getInt(cursor.getColumnIndex("_id")));
					person.setContactsId(cursor.getString(cursor
							.getColumnIndex("contacts_id")));
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			return null;
		} finally {
			if (null != cursor) {
				cursor.close();
			}
			if (null != db) {
				db.close();
			}
		}
		return person;
	}

	/**
	 * データ保存
	 * @param dbHelper
	 * @param db
	 */
	public void save(AddressDatabaseHelper dbHelper, SQLiteDatabase db) {
		// Always inserts a new row; the caller opens and closes db.
		ContentValues values = new ContentValues();
		// insert
		values.put("contacts_id", contactsId);
		db.insert(dbHelper.getTableName(Person.class), null, values);
	}
}
