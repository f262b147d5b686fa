/*
 * Reads and writes app settings as key/value rows through NanoParameter, one key per setting. Each
 * setter builds a new NanoParameter and saves it, and each getter looks the key up with findByKey
 * and falls back to a default when nothing is stored. Values are stored as strings, so numbers and
 * flags are converted on the way in and out.
 */
package jp.co.soltalix.android.nano.com;

import android.content.Context;

import jp.co.soltalix.android.nano.com.database.NanoParameter;

/***
 * データの設定、取得を行うクラス
 *
 */
public class DataStorage {

	private static final String KEY_ID = "";
	private static final String KEY_TOKEN = "token";
	private static final String KEY_URL = "url";
	private static final String KEY_BIZCARD_CHKBOX = "chkbox";
	private static final String KEY_IS_OPEN_TUTORIAL_BIZCARD = "is_open_tutorial_bizcard";

	Context context = null;

	public DataStorage(final Context context) {

		this.context = context;
	}

	/**
	 * 自分のIDを取得する。
	 *
	 * @return 自分のID
	 */
	public long getId() {
		NanoParameter param = NanoParameter.findByKey(context, KEY_ID);
		String id = (null != param) ? param.getValue() : null;

		// No stored row or a null value gives 0; a non-numeric value makes parseLong throw.
		return Long.parseLong((null != id) ? id : "0");
	}

	public void setId(final long id) {
		NanoParameter param = new NanoParameter();
		param.setKey(KEY_ID);
		param.setValue(String.valueOf(id));
		param.save(context);
	}

	public String getToken() {
		NanoParameter param = NanoParameter.findByKey(context, KEY_TOKEN);
		String value = (null != param) ? param.getValue() : null;
		return value;
	}

	public void setToken(String token) {
		if (null != token) {
			token = token.trim();
		}
		NanoParameter param = new NanoParameter();
		param.setKey(KEY_TOKEN);
		param.setValue(token);
		param.save(context);
	}

	public String getUrl() {
		NanoParameter param = NanoParameter.findByKey(context, KEY_URL);
		String value = (null != param) ? param.getValue() : null;
		return value;
	}

	public void setUrl(String url) {
		// Null or empty input leaves any stored URL untouched.
		if (null == url || url.equals("")) {
			return;
		}

		url = url.trim();
		// A trailing slash is ensured after trimming, e.g. "a/b " is stored as "a/b/".
		if (!url.endsWith("/")) {
			url = url + "/";
		}

		NanoParameter param = new NanoParameter();
		param.setKey(KEY_URL);
		param.setValue(url);
		param.save(context);
	}

	public void setIsCheckboxVisible(boolean value) {

		NanoParameter param = new NanoParameter();
		param.setKey(KEY_BIZCARD_CHKBOX);
		param.setValue((value) ? "1" : "0");
		param.save(context);
	}

	public boolean getIsCheckboxVisible() {
		NanoParameter param = NanoParameter.findByKey(context, KEY_BIZCARD_CHKBOX);
		// Defaults to visible when the key was never saved; otherwise only the stored "1" counts
		// as true.
		return null == param || param.getValue().equals("1");
	}

	public boolean isOpenTutorialBizcard() {
		NanoParameter param = NanoParameter.findByKey(context, KEY_IS_OPEN_TUTORIAL_BIZCARD);
		boolean isOpen = false;
		if (null != param && null != param.getValue()) {
			// setIsOpenTutorialBizcard stores "true" or "false"; a missing key or value reads as
			// false.
			isOpen = param.getValue().equalsIgnoreCase("true");
		}
		return isOpen;
	}

	public void setIsOpenTutorialBizcard(boolean value) {
		NanoParameter param = new NanoParameter();
		param.setKey(KEY_IS_OPEN_TUTORIAL_BIZCARD);
		param.setValue(String.valueOf(value));
		param.save(context);
	}

}
