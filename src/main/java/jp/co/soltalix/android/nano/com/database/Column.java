package jp.co.soltalix.android.nano.com.database;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * カラム定義アノテーション
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {
	/**
	 * カラム名
	 */
	public abstract String name();

	/**
	 * カラム型
	 */
	public abstract String type();

	/**
	 * 追加されたDBバージョン
	 */
	public abstract int since();

	/**
	 * NULL許可
	 */
	public abstract boolean nullable() default true;
}
