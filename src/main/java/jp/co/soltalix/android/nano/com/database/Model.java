/*
 * Base class for table rows, holding the _id row key set through setId.
 */
package jp.co.soltalix.android.nano.com.database;

/**
 * テーブルクラスの基底クラス
 *
 */
public abstract class Model {
	// _id
	private int id;

	public void setId(int id) {
		this.id = id;
	}
}
