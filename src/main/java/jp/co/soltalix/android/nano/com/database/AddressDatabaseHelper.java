/*
 * Opens the SQLite file address.db and builds its schema from annotations: @Table on a class gives
 * the table name, and each field marked @Column becomes a column after an automatic _id key. The
 * class given to the constructor goes into a static field that onCreate reads. getTableName and
 * getColumns read the same annotations, so queries match the created table.
 */
package jp.co.soltalix.android.nano.com.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * アドレスデータベースヘルパー
 *
 */
public class AddressDatabaseHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "address.db";
    private static final int DB_VERSION = 1;
    /**
     * Static, so every instance shares it and each constructor call overwrites it; the class from
     * the most recently built helper decides the schema when the file is created.
     */
    private static Class<?> tableClazz = null;

    /**
     * コンストラクタ
     *
     * @param context コンテキスト
     * @param classObj テーブルクラス
     */
    public AddressDatabaseHelper(Context context, Class<?> classObj) {
        // SQLiteOpenHelperのコンストラクタを呼び出す
        super(context, DB_NAME, null, DB_VERSION);
        tableClazz = classObj;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLiteOpenHelper calls this only when the database file is first created, so later
        // annotation changes do not alter an existing table.
        db.execSQL(getCreateTable(tableClazz));
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // アップグレード時に呼ばれる
    }

    /**
     * 引数に渡されたテーブルクラスから、CreateTableのsqlを作成して返却
     *
     * @param tableClazz
     * @return sql
     */
    private String getCreateTable(Class<?> tableClazz) {
        StringBuilder stb = new StringBuilder();

        // テーブル情報を取得
        String tableName = tableClazz.getAnnotation(Table.class).name();

        stb.append("CREATE TABLE ");
        stb.append(tableName);
        stb.append("(");

        // idのつけたす
        stb.append("_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL");

        // Columns follow the order getDeclaredFields returns, which Java does not guarantee, and
        // only fields declared on the class itself are seen, not inherited ones.
        for (Field field : tableClazz.getDeclaredFields()) {
            Column column = field.getAnnotation(Column.class);
            // カラム情報が取得できた場合、カラムをつけたす
            if (column != null) {
                // True only right after the opening parenthesis; _id is always appended first, so
                // every annotated column gets a comma, e.g. CREATE TABLE person(_id INTEGER
                // PRIMARY KEY AUTOINCREMENT NOT NULL,contacts_id TEXT NOT NULL);.
                if (stb.lastIndexOf("(") != (stb.length() - 1)) {
                    stb.append(",");
                }
                stb.append(column.name());
                stb.append(" ");
                stb.append(column.type());
                if (!column.nullable()) {
                    stb.append(" ");
                    stb.append("NOT NULL");
                }
            }
        }
        stb.append(");");
        return stb.toString();
    }

    /**
     * 引数に渡されたテーブルクラスからテーブル名を取得して返却
     *
     * @param tableClazz
     * @return tableName
     */
    public String getTableName(Class<?> tableClazz) {
        // A class without @Table makes getAnnotation return null and this throws
        // NullPointerException.
        return tableClazz.getAnnotation(Table.class).name();
    }

    /**
     * 引数に渡されたテーブルクラスからカラム名配列を取得して返却
     *
     * @param tableClazz
     * @return columns
     */
    public String[] getColumns(Class<?> tableClazz) {
        ArrayList<String> columns = new ArrayList<String>();
        // idはとりあえず登録しておく
        columns.add("_id");
        for (Field field : tableClazz.getDeclaredFields()) {
            Column column = field.getAnnotation(Column.class);
            // カラム情報が取得できた場合、カラムをつけたす
            if (column != null) {
                columns.add(column.name());
            }
        }
        return columns.toArray(new String[columns.size()]);
    }
}
