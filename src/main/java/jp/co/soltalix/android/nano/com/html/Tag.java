/*
 * Stores one parsed HTML tag: its full source string, a cleaned name, raw attribute text and inner
 * text. Only the name is changed, by stringFilter; the other values are kept as given.
 */
package jp.co.soltalix.android.nano.com.html;

public class Tag {

	/**
	 * コンストラクタ
	 *
	 * @param str タグ全文字列
	 * @param name タグ名
	 * @param attribute HTMLタグの属性
	 * @param text タグ中の文字列
	 */
	public Tag(String str, String name, String attribute, String text) {
		this.str = str;
		this.name = stringFilter(name);
		this.attribute = attribute;
		this.text = text;

        System.out.println(this.str);
	}

	public String getName() {
		return name;
	}

	public String getAttribute() {
		return attribute;
	}

	public String getText() {
		return text;
	}

	@Override
	public String toString() {
		return "Tag:" + name + ", Attribute:" + attribute + ", テキスト: " + text;
	}

	/**
	 * 渡された文字列からダブルクォーテーション・シングルクォーテーションを除き、小文字にして返す
	 * @param str 変換する文字列
	 * @return result 処理された文字列
	 */
	private String stringFilter(String str) {
		// Strips every double and single quote, then lowercases, e.g. "Div" becomes div; a null
		// name throws NullPointerException.
		return str.replaceAll("\"", "").replaceAll("'", "").toLowerCase();
	}
	/**
	 * Used only by the console print in the constructor; no getter returns it.
	 */
	private String str;		// タグ全文字列
	private String name;	// タグ名
	private String attribute;	// HTMLタグの属性
	private String text;	// タグ中の文字列
}
