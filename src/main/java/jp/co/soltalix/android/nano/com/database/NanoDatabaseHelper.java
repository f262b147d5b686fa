/*
 * Opens esmnano.db and creates one table for NanoParameter from its @Table and @Column
 * annotations. There is no automatic _id column here and nullable is not applied, so the schema is
 * exactly the annotated fields. getTableName and getColumns read the same annotation data for
 * building queries.
 */
package jp.co.soltalix.android.nano.com.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * NANOアプリ用DBヘルパー
 *
 */
public class NanoDatabaseHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "esmnano.db";
    private static final int DB_VERSION = 1;

    /**
     * コンストラクタ
     *
     * @param context コンテキスト
     */
    public NanoDatabaseHelper(Context context) {
        // SQLiteOpenHelperのコンストラクタを呼び出す
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Only NanoParameter's table is created, and only when the file is new.
        db.execSQL(getCreateTable(NanoParameter.class));
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // アップグレード時に呼ばれる
    }

    /**
     * 引数に渡されたクラスから、CreateTableのsqlを作成して返却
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

        for (Field field : tableClazz.getDeclaredFields()) {
            Column column = field.getAnnotation(Column.class);
            // カラム情報が取得できた場合、カラムをつけたす
            if (column != null) {
                // The first column follows the parenthesis directly, so it gets no comma and later
                // ones do; for NanoParameter the SQL is CREATE TABLE parameter(key TEXT,value
                // TEXT);.
                if (stb.lastIndexOf("(") != (stb.length() - 1)) {
                    stb.append(",");
                }
                stb.append(column.name());
                stb.append(" ");
                // Column.nullable is not read here, so no NOT NULL is ever emitted.
                stb.append(column.type());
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
        // No _id is added, so for NanoParameter the array is just key and value, in reflection
        // order.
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
