/*
 * Holds one key/value row of the parameter table and reads or writes it through
 * NanoDatabaseHelper. findByKey opens its own database, queries by key and closes everything
 * before it returns. save first calls findByKey to choose between insert and update, then opens a
 * second connection for the write.
 */
package jp.co.soltalix.android.nano.com.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * These table and column names must match the literals used in the queries below.
 */
@Table(name = "parameter")
public class NanoParameter {
	
	@Column(name = "key", since = 1, type = "TEXT")
	private String key;

	@Column(name = "value", since = 1, type = "TEXT")
	private String value;
	
	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * キーを条件にデータを取得
	 * @param context
	 * @param key
	 * @return
	 */
	public static NanoParameter findByKey(Context context, String key) {
		NanoDatabaseHelper dbHelper = new NanoDatabaseHelper(context);
    	SQLiteDatabase db = dbHelper.getReadableDatabase();

    	Cursor cursor = null;
    	NanoParameter param = null;
		try {
			cursor = db.query(
										dbHelper.getTableName(NanoParameter.class), 
										dbHelper.getColumns(NanoParameter.class), 
										"key = ?", 
										new String[]{key}, null, null, null);
	        
			// On an empty result the cursor is past the end, getString throws, and the catch
			// returns null; with several matching rows the loop keeps replacing param, so the last
			// row wins.
			cursor.moveToFirst();
			do {
				param = new NanoParameter();
				param.setKey(cursor.getString(cursor.getColumnIndex("key")));
				param.setValue(cursor.getString(cursor.getColumnIndex("value")));
		    } while( cursor.moveToNext() );
		} catch (Exception e) {
			// Any failure gives null, the same as not found; finally still closes the cursor and
			// the database.
			return null;
		} finally {
			if(null != cursor) {
				cursor.close();
			}
	    	if (null != db) {
	    		db.close();
			}
		}
		return param;
	}

	/**
	 * データ保存。既にキーが登録されている場合は更新、されてない場合はinsert
	 * @param context
	 */
	public void save(Context context) {
		// 既にあるかどうか検索
		NanoParameter param = findByKey(context, this.key);
		
		NanoDatabaseHelper dbHelper = new NanoDatabaseHelper(context);
    	SQLiteDatabase db = dbHelper.getWritableDatabase();
    	
    	ContentValues values = new ContentValues();
    	try {
    		values.put("key", key);
	    	values.put("value", value);
	    	
	    	// A null result or a null key counts as absent and leads to an insert.
	    	if( param == null || param.key == null ) {
	    		// ないのでインサート
	    		db.insert(dbHelper.getTableName(NanoParameter.class), null, values);
	    	} else {
	    		// あるのでデータを更新
	    		db.update(dbHelper.getTableName(NanoParameter.class), values, "key = ?", new String[]{key});
	    	}
    	} finally {
    		// Runs even if insert or update throws.
    		db.close();
    	}
	}
}
