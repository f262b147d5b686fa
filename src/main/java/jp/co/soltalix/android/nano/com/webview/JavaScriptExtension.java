/*
 * Connects a web page's JavaScript to native Android features. Calls from the page start intents
 * for the browser, map, gallery, speech recognition, contacts and camera. Other calls read the
 * device address book and return it, store picked contacts in the local Person database, and
 * upload recorded audio or images to the server through NanoClient. Results go back to the page as
 * "javascript:nanoFunc..." URLs passed to MainViewActivity.loadUrl, so most methods need the host
 * activity to be a MainViewActivity. The server host is reread from DataStorage on each call, and
 * the isLock flag stops a second upload from starting while one is running.
 */
package jp.co.soltalix.android.nano.com.webview;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.soltalix.android.nano.CameraView;
import jp.co.soltalix.android.nano.MainViewActivity;
import jp.co.soltalix.android.nano.NanoActivity;
import jp.co.soltalix.android.nano.com.ContactItem;
import jp.co.soltalix.android.nano.com.DataStorage;
import jp.co.soltalix.android.nano.com.NanoClient;
import jp.co.soltalix.android.nano.com.NanoConstant;
import jp.co.soltalix.android.nano.com.NanoUtil;
import jp.co.soltalix.android.nano.com.database.AddressDatabaseHelper;
import jp.co.soltalix.android.nano.com.database.Person;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xwalk.core.JavascriptInterface;

/**
 * Javascript呼出し処理クラス
 *
 */
public class JavaScriptExtension {

	/**
	 * Host screen: it starts every intent, supplies the ContentResolver, and is cast to
	 * MainViewActivity to run page callbacks and to read or clear the current audio and image file
	 * names.
	 */
	private Activity activity;
	/**
	 * Used for DataStorage, toasts and Person lookups; kept apart from activity even though both
	 * come from the caller.
	 */
	private Context context;
	
	// 処理中の遷移とAPI呼び出しをロック
	private boolean isLock = false;

	private Handler handler = new Handler();

	// プログレスダイアルログ
	private ProgressDialog loadingDialog;

	/**
	 * コンストラクタ
	 *
	 * @param activity 実行Activity
	 * @param context 実行Context
	 */
	public JavaScriptExtension(Activity activity, Context context){
		this.activity = activity;
		this.context = context;
	}

	/**
	 * 取得したURLをデフォルトブラウザで開く
	 *
	 * @param url url
	 */
	@JavascriptInterface
	public void viewDefault(String url){

		// The host URL and login id are read first because a server-relative link must be rebuilt
		// as an absolute download URL that carries a one-time token.
		DataStorage dataStorage = new DataStorage(context);
		String hostUrl = dataStorage.getUrl();
		long loginId = dataStorage.getId();

		Uri uri = getUri(url);

		// Only paths such as "/dl?id=5" get a token. Protocol-relative "//host/x" and absolute
		// URLs skip this block and open as given. A null uri means getUri already showed its
		// toast.
		if (uri != null && uri.isRelative() && url.startsWith("/") && !url.startsWith("//")) {

			// urlがrealativeだった場合、oneTimeTokenを付与する
			NanoClient nanoClient = new NanoClient(hostUrl);

			// クッキーのマージ
			nanoClient.margeCookieSyncManagerToHttpClient();

			// ドメインのみにする
			String regex = "(https?://[-_:a-zA-Z_0-9.]+)(/)";
			Pattern p = Pattern.compile(regex);
			Matcher m = p.matcher(hostUrl);
			if (m.find()) {
				hostUrl = m.group(1);
			}

			try {

				// Network call made after the cookie merge, so the token request carries the
				// WebView's session cookies.
				String oneTimeToken = nanoClient.getOneTimeToken();
				// トークンが取れない(圏外など)ときは開かない
				if (oneTimeToken == null) {
					throw new IOException("no oneTimeToken");
				}
				// For "/dl?id=5" the query is joined with "&", giving host +
				// "/dl?id=5&loginId=..&oneTimeToken=..&" + STATIC_PARAMS. A path without "?"
				// starts the query with "?" instead.
				String query = "loginId=" + loginId + "&oneTimeToken="+ oneTimeToken;
				if (url.indexOf("?") > -1) {
					uri = Uri.parse(hostUrl + url + "&" + query + "&" + NanoClient.STATIC_PARAMS);
				} else {
					uri = Uri.parse(hostUrl + url + "?" + query + "&" + NanoClient.STATIC_PARAMS);
				}

				Toast.makeText(context, "ダウンロードを開始しました。", Toast.LENGTH_LONG).show();

			} catch (Exception e) {
				// Any failure, including a missing token, lands here. The relative URI cannot be
				// opened on its own, so it is dropped and nothing is launched.
				e.printStackTrace();
				// 相対URLのままでは開けない
				uri = null;
				Toast.makeText(context, "接続に失敗しました", Toast.LENGTH_LONG).show();
			}
		}

		// Absolute URLs arrive here unchanged. The result comes back to the activity under
		// INTENT_REQUEST_DEFAULT.
		if (uri != null) {
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			activity.startActivityForResult(intent, NanoConstant.INTENT_REQUEST_DEFAULT);
		}

	}

	/**
	 * 音声録音画面表示
	 *
	 */
	@JavascriptInterface
	public void startRecorder(){
		((MainViewActivity)activity).startRecord();
	}

	/**
	 * 地図表示
	 *
	 * @param address 地図表示用住所
	 */
	@JavascriptInterface
	public void viewMap(String address){

		// The 0,0 centre lets the map app place the pin from the query. Uri.encode keeps spaces
		// and non-ASCII address characters from breaking the geo URI.
		Uri uri = getUri("geo:0,0?q=" + Uri.encode(address));

		if (uri != null) {
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			activity.startActivityForResult(intent, NanoConstant.INTENT_REQUEST_MAP_VIEW);
		}
	}

	/**
	 * 画像選択（ギャラリー）
	 *
	 */
	@JavascriptInterface
	public void pickImageGallay() {
		// The chosen image's URI is returned to the activity's onActivityResult under
		// INTENT_REQUEST_IMAGE_PICKER.
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType("image/*");

		// ギャラリー選択へ遷移
		activity.startActivityForResult(intent, NanoConstant.INTENT_REQUEST_IMAGE_PICKER);
	}

	/**
	 * 音声入力
	 */
	@JavascriptInterface
	public void speechToText() {
		try {
			// The recognized text goes to the activity under INTENT_REQUEST_SPEECH_TO_TEXT. A
			// device with no recognizer throws ActivityNotFoundException, which is caught below
			// and shown as a toast.
			Intent it = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
			it.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL , RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);		// 自由形態
			it.putExtra(RecognizerIntent.EXTRA_PROMPT, "話しかけてください。");		// String型
			activity.startActivityForResult(it, NanoConstant.INTENT_REQUEST_SPEECH_TO_TEXT);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(activity, "お使いの端末ではご利用いただけません。", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * 音声操作
	 */
	@JavascriptInterface
	public void operationBySpeech() {
		try {
			// Same recognizer setup as speechToText. Only the example prompt and the request code
			// differ, so the activity can treat the result as a command instead of input text.
			Intent it = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
			it.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL , RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);		// 自由形態
			it.putExtra(RecognizerIntent.EXTRA_PROMPT, "例）「顧客情報　検索　サンプル商事」「報告　検索　田中」「メッセージ　登録」など");		// String型
			activity.startActivityForResult(it, NanoConstant.INTENT_REQUEST_OPERATION_BY_SPEECH);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(activity, "お使いの端末ではご利用いただけません。", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * アドレス帳アプリの呼び出し
	 */
	@JavascriptInterface
	public void pickContact() {
		try {
			// Opens the system contact picker. The picked contact's URI comes back under
			// INTENT_REQUEST_PICK_CONTACT.
			Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
			activity.startActivityForResult(intent, NanoConstant.INTENT_REQUEST_PICK_CONTACT);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(activity, "お使いの端末ではご利用いただけません。", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * アドレス帳一覧を取得して画面に渡す
	 *
	 * @param name 検索キーワード
	 * @param offset リクエスト件数のシフト件数
	 * @param nextFlg 全項目表示の場合の次データ押下（true）であるかどうか
	 */
	@JavascriptInterface
	public void createAddresses(String name, int offset, boolean nextFlg) {

		// 表示件数
		final int DISP_LIMIT = 50;
		// 表示件数の100件を示す
		final int DISP_MAX_CNT = DISP_LIMIT * 2;
		// 150 is three pages of 50. A backward request at offset 150 or more reads from offset -
		// 150; for example, offset 200 reads rows 50 to 99. A backward request below 150 uses the
		// offset unchanged.
		final int DISP_DEL_CNT = DISP_MAX_CNT + DISP_LIMIT;

		ContentResolver cr = activity.getContentResolver();

		// The sort order string also carries the LIMIT/OFFSET clause, e.g. offset 100 gives
		// "display_name asc limit 50 offset 100", so the provider returns one page.
		String condDispData = "display_name asc limit " + DISP_LIMIT + " offset " + offset;

		if (!nextFlg && offset >= DISP_DEL_CNT) {

			// 前データ表示かつオフセットが150以上の場合は150件前から取得する
			int prevOffset = offset - DISP_DEL_CNT;

			condDispData = "display_name asc limit " + DISP_LIMIT + " offset " + prevOffset;

		}

		Cursor nameCur;
		Cursor nameCountCur;

		// The keyword is split on ASCII or full-width spaces. Each word becomes a bound
		// "display_name like ?" joined with AND, so "tanaka taro" needs both "%tanaka%" and
		// "%taro%". Two spaces in a row produce an empty word, whose "%%" matches any name.
		if (name != null && !name.equals("")) {
			StringBuilder builder = new StringBuilder();
			String[] nameWords = name.split("[ 　]");
			String[] params = new String[nameWords.length];
			for (int cnt = 0; cnt < nameWords.length; cnt++) {
				if (cnt > 0) {
					builder.append(" AND ");
				}
				builder.append("display_name like ? ");
				params[cnt] = "%" + nameWords[cnt] + "%";
			}
			// Two queries with the same filter: this one returns the page, and the one below has
			// no limit and is used only for getCount as the total of matches.
			nameCur = cr.query(
					ContactsContract.Contacts.CONTENT_URI,
					null,
					builder.toString(),
					params,
		            condDispData
		            );
			nameCountCur = cr.query(
					ContactsContract.Contacts.CONTENT_URI,
					null,
					builder.toString(),
					params,
		            null
		            );
		} else {
			nameCur = cr.query(ContactsContract.Contacts.CONTENT_URI,
					null, null, null, condDispData);
			nameCountCur = cr.query(ContactsContract.Contacts.CONTENT_URI,
					null, null, null, null);
		}

		String id, nm, mail1, mail2;

		JSONArray json = new JSONArray();

		// Each row is wrapped in a ContactItem, which reads the id and name and looks up emails by
		// id through the same resolver.
		while (nameCur.moveToNext()) {
		    ContactItem c = new ContactItem(cr, nameCur);

			JSONObject jsonObj = null;

			id = c.getId();
			nm = c.getName();

			mail1 = "";
			mail2 = "";

			// Keeps at most two addresses: the first fills mail1, the second fills mail2 and stops
			// the loop. With no emails both stay "".
			List<String> mails = c.getEmail(id);
			for (String mail : mails) {
				if ("".equals(mail1)) {
					mail1 = mail;
					continue;
				}
				if ("".equals(mail2)) {
					mail2 = mail;
					break;
				}
			}

			// 取り込み済みかどうか（名前が無いものも取り込み済み扱い）
			boolean flg = false;
			// Marked as imported when the contact has no display name or when Person.find already
			// has a stored record for the id. This lets the page tell which rows can still be
			// imported.
			if (nm == null) {
				flg = true;
			} else if (Person.find(context, id) != null) {
				flg = true;
			}

			try {
				jsonObj = new JSONObject();
				jsonObj.put("id", id);
				jsonObj.put("name", nm);
				jsonObj.put("email1", mail1);
				jsonObj.put("email2", mail2);
				jsonObj.put("importedFlg", flg);

				json.put(jsonObj);
			} catch(JSONException e) {
				Log.d("nano", "createAddresses error --" + " [id: " + id + "]" + "[name: " + nm + "] " + e.getMessage());
			}

		}

		// New position sent back to the page: a forward request at offset 0 gives 50, a backward
		// request at offset 200 gives 150.
		int checkDataCount;
		if (nextFlg) {
			checkDataCount = offset + DISP_LIMIT;
		} else {
			checkDataCount = offset - DISP_LIMIT;
		}
		boolean nextDataFlg = true;

		// Last page reached when the position meets or passes the total. For 120 matches and a
		// forward request at offset 100, 20 rows come back, 150 >= 120, nextDataFlg becomes false
		// and 30 blank rows are added.
		if (checkDataCount >= nameCountCur.getCount()) {

			// 最終ページの場合は不足分のブランクデータを生成する。
			nextDataFlg = false;

			// Pads the array to exactly 50 entries so the page always receives a full page.
			// Padding rows have id -1.
			int diffCnt = DISP_LIMIT - nameCur.getCount();

			for (int cnt = 0; cnt < diffCnt; cnt++) {
				try {
					JSONObject emptyObj = new JSONObject();
					emptyObj.put("id", -1);
					// Putting a null value leaves the "name" key out of the blank object, so
					// padding rows have no name field.
					emptyObj.put("name", null);
					emptyObj.put("email1", "");
					emptyObj.put("email2", "");
					emptyObj.put("importedFlg", false);

					json.put(emptyObj);
				} catch(JSONException e) {
					Log.d("nano", "createAddresses error -- nothing data create error: " + e.getMessage());
				}
			}

		}

		// Closed only after the padding step, because both cursors' counts are needed there.
		nameCur.close();
		nameCountCur.close();

		// JavaScriptの文字列リテラルに埋め込むためエスケープする
		String escapedName = (name == null) ? "" : name.replace("\\", "\\\\").replace("'", "\\'");

		((MainViewActivity)activity).loadUrl("javascript:nanoFunc.importAddress.init(" + json + ", " + checkDataCount + ", '" + escapedName + "', " + nextFlg + ", " + nextDataFlg + ");");

	}

	/**
	 * DB保存前の取り込み対象アドレスを検索
	 *
	 * @param checkContactsId 取り込み対象contactsId
	 */
	@JavascriptInterface
	public void getSaveAddress(String checkContactsId) {

		ContentResolver cr = activity.getContentResolver();

		// Matches exactly one contact by _id, with the id passed as a bound argument.
		String condDispData = "_id = ?";

		String[] params = {checkContactsId};

		Cursor nameCur = cr.query(ContactsContract.Contacts.CONTENT_URI,
				null, condDispData, params, null);

		// An unknown id returns without any callback, so the page never receives saveCheck for it.
		if (!nameCur.moveToNext()) {
			nameCur.close();
			return;
		}

		JSONObject json = new JSONObject();

		ContactItem c = new ContactItem(cr, nameCur);

		String nm = c.getName();

		String mail1 = "";
		String mail2 = "";

		// Emails keep the first two entries. Phone, fax, address, postcode and organization keep
		// only the first entry of each list, and stay "" when the list is empty.
		List<String> mails = c.getEmail(checkContactsId);
		for (String mail : mails) {
			if ("".equals(mail1)) {
				mail1 = mail;
				continue;
			}
			if ("".equals(mail2)) {
				mail2 = mail;
				break;
			}
		}

		String tel1 = "";
		List<String> phoneNumbers = c.getPhoneNumber(checkContactsId);
		for (String phoneNumber : phoneNumbers) {
			if ("".equals(tel1)) {
				tel1 = phoneNumber;
				break;
			}
		}

		String tel2 = "";
		List<String> phoneFaxs = c.getPhoneFax(checkContactsId);
		for (String phoneFax : phoneFaxs) {
			if ("".equals(tel2)) {
				tel2 = phoneFax;
				break;
			}
		}

		String address = "";
		List<String> addresses = c.getAddress(checkContactsId);
		for (String addr : addresses) {
			if ("".equals(address)) {
				address = addr;
				break;
			}
		}

		String zipcode = "";
		List<String> postcodes = c.getPostCode(checkContactsId);
		for (String postcode : postcodes) {
			if ("".equals(zipcode)) {
				zipcode = postcode;
				break;
			}
		}

		String organization = "";
		List<String> organizations = c.getOrganization(checkContactsId);
		for (String org : organizations) {
			if ("".equals(organization)) {
				organization = org;
				break;
			}
		}

		try {
			json.put("name", nm);
			json.put("email1", mail1);
			json.put("email2", mail2);
			json.put("tel1", tel1);
			json.put("tel2", tel2);
			json.put("address", address);
			json.put("zipcode", zipcode);

			// The customer object is added only for a non-empty organization, so the page can test
			// whether the key is present.
			if (organization != null && !"".equals(organization)) {
				JSONObject customerJson = new JSONObject();
				customerJson.put("name", organization);
				json.put("customer", customerJson);
			}
		} catch(JSONException e) {
			Log.d("nano", "getSaveAddress error --" + " [id: " + checkContactsId + "]" + "[name: " + nm + "] " + e.getMessage());
		}

		nameCur.close();

		((MainViewActivity)activity).loadUrl("javascript:nanoFunc.importAddress.saveCheck(" + json + ", " + checkContactsId + ");");

	}

	/**
	 * DB一括保存前の取り込み対象アドレスを検索
	 *
	 * @param name 検索キーワード
	 */
	@JavascriptInterface
	public void getSaveAllAddress(String name) {

		ContentResolver cr = activity.getContentResolver();

		Cursor nameCur;
		// Same AND-of-words filter as createAddresses, but with no limit: every matching contact
		// is read, sorted by name.
		if (name != null && !"".equals(name)) {
			StringBuilder builder = new StringBuilder();
			String[] nameWords = name.split("[ 　]");
			String[] params = new String[nameWords.length];
			for (int cnt = 0; cnt < nameWords.length; cnt++) {
				if (cnt > 0) {
					builder.append(" AND ");
				}
				builder.append("display_name like ? ");
				params[cnt] = "%" + nameWords[cnt] + "%";
			}
			String condDispData = "display_name asc";
			nameCur = cr.query(ContactsContract.Contacts.CONTENT_URI,
					null, builder.toString(), params, condDispData);
		} else {
			String condDispData = "display_name asc";
			nameCur = cr.query(ContactsContract.Contacts.CONTENT_URI,
					null, null, null, condDispData);
		}

		String id, nm, mail1, mail2;

		JSONArray jsonAll = new JSONArray();
		JSONArray json = new JSONArray();

		// Position of the next contact within the current chunk, counted from 1.
		int forCnt = 1;

		while (nameCur.moveToNext()) {

		    ContactItem c = new ContactItem(cr, nameCur);

			JSONObject jsonObj = null;

			id = c.getId();

			nm = c.getName();

			// Contacts without a name are skipped without being counted. Contacts already stored
			// as a Person are skipped by the continue below.
			if (nm != null && !"".equals(nm)) {

				// 取り込み対象チェック
				Person person = Person.find(context, id);
				if (person != null) {
					continue;
				}

				mail1 = "";
				mail2 = "";

				List<String> mails = c.getEmail(id);
				for (String mail : mails) {
					if ("".equals(mail1)) {
						mail1 = mail;
						continue;
					}
					if ("".equals(mail2)) {
						mail2 = mail;
						break;
					}
				}

				String tel1 = "";
				List<String> phoneNumbers = c.getPhoneNumber(id);
				for (String phoneNumber : phoneNumbers) {
					if ("".equals(tel1)) {
						tel1 = phoneNumber;
						break;
					}
				}

				String tel2 = "";
				List<String> phoneFaxs = c.getPhoneFax(id);
				for (String phoneFax : phoneFaxs) {
					if ("".equals(tel2)) {
						tel2 = phoneFax;
						break;
					}
				}

				String address = "";
				List<String> addresses = c.getAddress(id);
				for (String addr : addresses) {
					if ("".equals(address)) {
						address = addr;
						break;
					}
				}

				String zipcode = "";
				List<String> postcodes = c.getPostCode(id);
				for (String postcode : postcodes) {
					if ("".equals(zipcode)) {
						zipcode = postcode;
						break;
					}
				}

				String organization = "";
				List<String> organizations = c.getOrganization(id);
				for (String org : organizations) {
					if ("".equals(organization)) {
						organization = org;
						break;
					}
				}

				try {
					jsonObj = new JSONObject();
					jsonObj.put("id", id);
					jsonObj.put("name", nm);
					jsonObj.put("email1", mail1);
					jsonObj.put("email2", mail2);
					jsonObj.put("tel1", tel1);
					jsonObj.put("tel2", tel2);
					jsonObj.put("address", address);
					jsonObj.put("zipcode", zipcode);

					if (organization != null && !"".equals(organization)) {
						JSONObject customerJson = new JSONObject();
						customerJson.put("name", organization);
						jsonObj.put("customer", customerJson);
					}

					json.put(jsonObj);
				} catch(JSONException e) {
					Log.d("nano", "getSaveAllAddress error --" + " [id: " + id + "]" + "[name: " + nm + "] " + e.getMessage());
				}

				// 100件毎に分割
				if (forCnt >= 100) {
					jsonAll.put(json);
					json = new JSONArray();
					forCnt = 1;
					continue;
				}
				forCnt++;

			}

		}

		nameCur.close();

		// The remainder is added only when non-empty, so exactly 200 contacts give two chunks, and
		// no matches give an empty outer array.
		if (json.length() != 0) {
			jsonAll.put(json);
		}

		((MainViewActivity)activity).loadUrl("javascript:nanoFunc.importAddress.saveAll(" + jsonAll + ");");

	}

	/**
	 * アドレス帳情報をDBに書き込み（一件）
	 *
	 * @param id アドレス帳ID
	 */
	@JavascriptInterface
	public void saveAddress(String id) {

		// A null id is ignored without any callback.
		if (id == null) {
			return;
		}

		// A fresh Person holding only the contacts id is written. That id is what createAddresses
		// and getSaveAllAddress look up with Person.find to mark a contact as imported.
		AddressDatabaseHelper dbHelper
			= new AddressDatabaseHelper(context, Person.class);
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		try {
			Person person = new Person();

			person.setContactsId(id);
			person.save(dbHelper, db);

		} finally {
			// Closed in finally, so the database is released even if save throws.
			db.close();
		}

	}

	/**
	 * アドレス帳情報をDBに書き込み（複数件）
	 *
	 * @param ids ID一覧
	 * @param callBackFunc コールバック関数
	 */
	@JavascriptInterface
	public void saveAllAddresses(String[] ids, String callBackFunc) {

		AddressDatabaseHelper dbHelper
			= new AddressDatabaseHelper(context, Person.class);
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		try {

			// All ids are saved in one transaction. If any save throws, setTransactionSuccessful
			// is skipped, endTransaction rolls back every row, and the exception propagates before
			// the callback.
			db.beginTransaction();

			for (int cnt=0; cnt<ids.length; cnt++) {
				String id = ids[cnt];
				Person person = new Person();
				person.setContactsId(id);
				person.save(dbHelper, db);
			}

			db.setTransactionSuccessful();

		} finally {

			// Commits only when marked successful. It must run before close.
			db.endTransaction();

			// The callback string below is run as page JavaScript only after a successful commit.
			db.close();

		}

		((MainViewActivity)activity).loadUrl("javascript:" + callBackFunc);

	}

	/**
	 * 画面を閉じる
	 */
	@JavascriptInterface
	public void close(){
		((MainViewActivity)activity).close();
	}

	/**
	 * ファイルサーバに音声ファイルを送信する(投稿)
	 *
	 * @param params text-json
	 */
	@JavascriptInterface
	public void saveMessage(String params) {
		postFile(params, NanoClient.POST_MESSAGE);
	}

	/**
	 * ファイルサーバに音声ファイルを送信する(顧客)
	 *
	 * @param params text-json
	 */
	@JavascriptInterface
	public void saveCustomer(String params) {
		postFile(params, NanoClient.POST_CUSTOMER);
	}

	/**
	 * ファイルサーバに音声ファイルを送信する(ユーザ)
	 *
	 * @param params text-json
	 */
	@JavascriptInterface
	public void saveUser(String params) {
		postFile(params, NanoClient.POST_USER);
	}


	/**
	 * ファイルサーバに音声ファイルを送信する
	 *
	 * @param params text-json
	 * @param extensionUrl 送信先URL（別途指定）
	 */
	@JavascriptInterface
	private void postFile(String params, String extensionUrl){

		// A call made while another upload holds the lock returns silently, with no callback to
		// the page. The lock is cleared at the end whatever the outcome.
		if (isLock) {
			return;
		} else {
			isLock = true;
		}

		boolean isSuccess = false;

		// Names of the last recorded audio and captured image, held by MainViewActivity, are sent
		// together with the JSON fields.
		String audioUri = ((MainViewActivity)activity).getAudioFilename();
		String imageUri = ((MainViewActivity)activity).getImageFilename();

		DataStorage dataStorage = new DataStorage(context);
		String hostUrl = dataStorage.getUrl();

		String result = null;
		try {
			NanoClient nanoClient = new NanoClient(hostUrl);

			// The response text is put into the callback unquoted, so the page receives it as a
			// JavaScript literal.
			isSuccess = nanoClient.postFile(params, audioUri, imageUri, extensionUrl);

			// 返り値保持
			result = nanoClient.getResult();

		} catch (Exception e) {
			// An exception leaves isSuccess false, so the failure branch below also runs.
			e.printStackTrace();
			// Error Dialog表示
			((MainViewActivity)activity).loadUrl("javascript:nanoFunc.requestError();");
		}

		// 成功時は送信先ごとのコールバックを呼び、一時ファイルを消す
		if (isSuccess) {
			// The callback is chosen by comparing the target with the three endpoint constants.
			// Any other target gets no callback, but its files are still cleared.
			if (extensionUrl.equals(NanoClient.POST_MESSAGE)) {
				((MainViewActivity)activity).loadUrl("javascript:nanoFunc.message.closeAndRefresh(" + result + ");");
			} else if (extensionUrl.equals(NanoClient.POST_CUSTOMER)) {
				((MainViewActivity)activity).loadUrl("javascript:nanoFunc.customer.aftersave(" + result + ");");
			} else if (extensionUrl.equals(NanoClient.POST_USER)) {
				((MainViewActivity)activity).loadUrl("javascript:nanoFunc.user.aftersave(" + result + ");");
			}
			// File references are cleared only after a successful upload, so after a failure the
			// same files are still held for another attempt.
			removeAudioFile();
			removeImageFile();
		} else {
			((MainViewActivity)activity).loadUrl("javascript:nanoFunc.requestError();");
		}

		// ロックを解除
		isLock = false;

	}

	/**
	 * 画像のみファイルサーバに送信する.
     *
	 * サーバ上ではtempに保存される.
	 */
	@JavascriptInterface
	public void postTempImageFile() {
		// The upload runs on a new thread, so the network call does not block the calling thread.
		// It checks and sets the same isLock as postFile, so a temp upload and a post are not
		// started together.
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {

				if (isLock) {
					return;
				} else {
					isLock = true;
				}

				boolean isSuccess = false;

				String imageUri = ((MainViewActivity)activity).getImageFilename();

				DataStorage dataStorage = new DataStorage(context);
				String hostUrl = dataStorage.getUrl();

				String result = null;
				try {
					NanoClient nanoClient = new NanoClient(hostUrl);

					// Only the image is sent to the temp endpoint. The server's result is handed
					// to nanoAndroid.setFiles, and unlike postFile the stored image name is not
					// cleared.
					isSuccess = nanoClient.postFile(null, null, imageUri, NanoClient.POST_TEMP_FILE);

					// 返り値保持
					result = nanoClient.getResult();

				} catch (Exception e) {
					e.printStackTrace();
					// Error Dialog表示
					((MainViewActivity)activity).loadUrl("javascript:nanoFunc.requestError();");
				}

				if (isSuccess) {
					String setFile = "javascript:nanoAndroid.setFiles(" + result + ");";
					((MainViewActivity)activity).loadUrl(setFile);
				} else {
					((MainViewActivity)activity).loadUrl("javascript:nanoFunc.requestError();");
				}

				// ロックを解除
				isLock = false;
			}
		});

		t.start();
	}


	/**
	 * 音声のみファイルサーバに送信する.
	 *
	 * サーバ上ではtempに保存される.
	 */
	@JavascriptInterface
	public void postTempAudioFile() {
		// Same flow as postTempImageFile, but only the audio file is sent and the audio name is
		// left in place.
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {

				if (isLock) {
					return;
				} else {
					isLock = true;
				}

				boolean isSuccess = false;

				// 音声のみ取得
				String audioUri = ((MainViewActivity)activity).getAudioFilename();

				DataStorage dataStorage = new DataStorage(context);
				String hostUrl = dataStorage.getUrl();

				String result = null;
				try {
					NanoClient nanoClient = new NanoClient(hostUrl);

					isSuccess = nanoClient.postFile(null, audioUri, null, NanoClient.POST_TEMP_FILE);

					// 返り値保持
					result = nanoClient.getResult();

				} catch (Exception e) {
					e.printStackTrace();
					// Error Dialog表示
					((MainViewActivity)activity).loadUrl("javascript:nanoFunc.requestError();");
				}

				if (isSuccess) {
					String setFile = "javascript:nanoAndroid.setFiles(" + result + ");";
					((MainViewActivity)activity).loadUrl(setFile);
				} else {
					((MainViewActivity)activity).loadUrl("javascript:nanoFunc.requestError();");
				}

				// ロックを解除
				isLock = false;
			}
		});

		t.start();
	}

	/**
	 * ログアウトを行う
	 *
	 */
	@JavascriptInterface
	public void logout(){
		// The stored token is cleared before the login screen opens. finish closes this screen, so
		// Back does not return to it.
		DataStorage dataStorage = new DataStorage(context);
		dataStorage.setToken(null);

		// ログイン画面を表示
		Intent intent = new Intent(activity, NanoActivity.class);
		activity.startActivity(intent);

		activity.finish();
	}

	/**
	 * Uri取得
	 *
	 * @param url 変換元URL
	 * @return 取得したUri、parseエラー時null。
	 */
	@JavascriptInterface
	private Uri getUri(String url) {
		// Returns null only when parsing throws, e.g. for a null url, after showing a short toast.
		// Callers test for null before starting an intent.
		Uri uri = null;
		try{
			uri = Uri.parse(url);
		}catch(Exception e){
			Toast.makeText(context, "無効なURLです", Toast.LENGTH_SHORT).show();
		}
		return uri;
	}

	/**
	 * 音声ファイルをクリア
	 *
	 */
	@JavascriptInterface
	public void removeAudioFile(){
		((MainViewActivity)activity).setAudioFile(null);
	}

	/**
	 * バージョン更新確認処理
	 *
	 */
	@JavascriptInterface
	public void checkVersion(){
		((MainViewActivity)activity).checkVersion();
	}

	/**
	 * 編集画面の状態をチェック
	 *
	 * @param isEdit 編集中かどうか 編集中の場合は"true"
	 *
	 */
	@JavascriptInterface
	public void setIsEdit(String isEdit){

		// Only the exact string "true" means editing. Any other value, null included, sends true
		// to setIsNotEdit, whose meaning is inverted.
		boolean setIsNotEdit = true;

		if("true".equals(isEdit)){
			setIsNotEdit = false;
		}

		((MainViewActivity)activity).setIsNotEdit(setIsNotEdit);

	}

	/**
	 * 画像ファイルをクリア
	 *
	 */
	@JavascriptInterface
	public void removeImageFile(){
		((MainViewActivity)activity).setImageFile(null);
	}

	/**
	 * トークン入れ替え
	 *
	 * @param tokenId トークンID
	 */
	@JavascriptInterface
	public void replaceToken(String tokenId){

		// Any failure is only printed, and the current screen stays open.
		try {

			DataStorage dataStorage = new DataStorage(context);

			String hostUrl = dataStorage.getUrl();

			NanoClient nanoClient = new NanoClient(hostUrl);

			// クッキーのマージ
			nanoClient.margeCookieSyncManagerToHttpClient();

			StringBuffer deviseNameBuf = new StringBuffer();
			// The device name is the model, a semicolon and the MD5 hex of ANDROID_ID, in the form
			// "MODEL;<32 hex digits>".
			String androidId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
			deviseNameBuf.append(Build.MODEL).append(";").append(NanoUtil.hexMD5(androidId));

			// ログイントークン書き換え実行
			nanoClient.replaceLoginToken(tokenId, deviseNameBuf.toString());

			// After the token is replaced, the main view opens on the stored URL plus
			// STATIC_PARAMS, with the client's cookies passed along so the new WebView keeps the
			// session.
			String url = dataStorage.getUrl();

			Intent nanoIntent = new Intent(this.activity, MainViewActivity.class);
			nanoIntent.putExtra("cookies", nanoClient.getCookies());
			nanoIntent.putExtra("url", url + "?" + NanoClient.STATIC_PARAMS);

			activity.startActivityForResult(nanoIntent, NanoConstant.INTENT_REQUEST_MAIN_VIEW);

			// Finishing after the launch removes the token-replacement screen from the back stack.
			activity.finish();

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * ダイアログ非表示
	 */
	@JavascriptInterface
	public void finishDialog() {
		((MainViewActivity)activity).loadingDialog.dismiss();
	}

	/**
	 * トークン入れ替え画面を閉じる
	 */
	@JavascriptInterface
	public void closeReplaceToken() {
		// Ends the host activity and returns to whatever started it.
		activity.finish();
	}

	/**
	 * パスワード再発行画面を閉じる
	 */
	@JavascriptInterface
	public void closeReissuePassword() {
		// Same as closeReplaceToken: finishes the host activity.
		activity.finish();
	}

	/**
	 * カメラ呼び出し
	 */
	@JavascriptInterface
	public void showCamera() {
		// An explicit intent to CameraView. Its result comes back under
		// INTENT_REQUEST_SHOW_CAMERA.
		Intent intent = new Intent(activity, CameraView.class);
		intent.setAction(Intent.ACTION_VIEW);
		activity.startActivityForResult(intent, NanoConstant.INTENT_REQUEST_SHOW_CAMERA);
	}

	/**
	 * レシーバを設定
	 *
	 * @param key キー
	 * @param value 値
	 */
	@JavascriptInterface
	public void setReciverData(String key, String value) {
		((MainViewActivity)activity).setReceiverData(key, value);
	}

	/**
	 * カメラ画面の復帰
	 */
	@JavascriptInterface
	public void reloadCamera() {
		((MainViewActivity)activity).reloadCamera();
	}

	/**
	 * カメラ画面の終了
	 */
	@JavascriptInterface
	public void stopCamera() {

		// Acts only when CameraView.history_flg is set. Both static flags are changed before
		// startActivity, so the new values are in place when the existing CameraView is brought to
		// the front by REORDER_TO_FRONT.
		if(CameraView.history_flg){
            Intent intent = new Intent(activity, CameraView.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);	// 既存のCameraViewを前面に戻す。
            CameraView.history_flg = false;
            CameraView.finish_flg = true;
            activity.startActivity(intent);
    	}

	}

	/**
	 * 検索結果画面の復帰
	 */
	@JavascriptInterface
	public void reloadResult() {
		((MainViewActivity)activity).reloadResult();
	}

}
