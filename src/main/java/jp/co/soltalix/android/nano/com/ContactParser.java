/*
 * Builds a flat string map for one picked contact from the contact URI carried by an Intent, then
 * serialises it as JSON. getData looks up the contact row, then queries phones, emails, postal
 * address, organization, note and website for that contact ID. getJSON turns the map into a JSON
 * object string. Repeated values get numbered keys: phones "1", "2" and so on, emails "email1",
 * "email2" and so on.
 */
package jp.co.soltalix.android.nano.com;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Contacts;
import android.telephony.PhoneNumberUtils;

import java.util.HashMap;
import java.util.Map;

public class ContactParser {
	public Activity activity;
	public Intent intent;
	public ContactParser(Activity activity,Intent intent) {
		this.activity = activity;
		this.intent = intent;
	}

	public Map<String, String> getData() {
		Map<String, String> map = new HashMap<String, String>();
		Cursor c = null;
		try {
			Uri uri = intent.getData();
			c = activity.managedQuery(uri, null, null, null, null);
			// An empty result means the contact URI matched nothing, and getJSON then returns an
			// empty object.
			if (!c.moveToFirst()) {
				return null;
			}

			String id = c.getString(c.getColumnIndexOrThrow(Contacts._ID));
			map.put("name", c.getString(c.getColumnIndexOrThrow(Contacts.DISPLAY_NAME))); // 名前
			// 電話番号
			int count = 1;
			c = activity.getContentResolver().query(CommonDataKinds.Phone.CONTENT_URI, null,
					CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[] {
						id
					}, null);
			while (c.moveToNext()) {
				// Phone keys start at 1 and are bare numbers, e.g. two numbers give keys "1" and
				// "2".
				map.put("" + count, PhoneNumberUtils.formatNumber(c.getString(c
						.getColumnIndexOrThrow(CommonDataKinds.Phone.NUMBER))));
				count++;
			}

			c.close();
			// メールアドレス
			count = 1;
			c = activity.getContentResolver().query(CommonDataKinds.Email.CONTENT_URI, null,
					CommonDataKinds.Email.CONTACT_ID + " = ?", new String[] {
						id
					}, null);
			while (c.moveToNext()) {
				map.put("email" + count, c.getString(c
						.getColumnIndexOrThrow(CommonDataKinds.Email.DATA)));
				count++;
			}

			c.close();
			// 住所
			c = activity.getContentResolver().query(CommonDataKinds.StructuredPostal.CONTENT_URI,
					null, CommonDataKinds.StructuredPostal.CONTACT_ID + " = ?", new String[] {
						id
					}, null);
			// Only the first postal row is used; the address string comes from
			// ContactItem.getAddress, which runs its own query and joins region, city and street.
			if (c.moveToFirst()) {
				map.put("zipcode", c.getString(c.getColumnIndexOrThrow(CommonDataKinds.StructuredPostal.POSTCODE)));
				// 住所録の取り込みと同じく都道府県、市区町村、番地の順(無い部分は除く)
				map.put("address", new ContactItem(activity.getContentResolver(), c).getAddress(id).get(0));
			}
			c.close();
			// 組織(所属、役職)
			c = activity.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null,
					CommonDataKinds.Organization.CONTACT_ID + " = ? AND "
					+ CommonDataKinds.StructuredName.MIMETYPE + " = ?", new String[] {
						id, CommonDataKinds.Organization.CONTENT_ITEM_TYPE
					}, null);
			// Department and title come from the first organization row only; values may be null
			// and are then dropped by getJSON.
			if (c.moveToFirst()) {
				map.put("departName", c.getString(c.getColumnIndexOrThrow(CommonDataKinds.Organization.DEPARTMENT)));
				map.put("postName", c.getString(c.getColumnIndexOrThrow(CommonDataKinds.Organization.TITLE)));
			}

			c.close();
			// 備考
			c = activity.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null,
					CommonDataKinds.Note.CONTACT_ID + " = ? AND "
					+ CommonDataKinds.StructuredName.MIMETYPE + " = ?", new String[] {
						id, CommonDataKinds.Note.CONTENT_ITEM_TYPE
					}, null);
			if (c.moveToFirst()) {
				map.put("note", c.getString(c.getColumnIndexOrThrow(CommonDataKinds.Note.NOTE)));
			}

			c.close();
			// URL
			c = activity.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null,
					CommonDataKinds.Note.CONTACT_ID + " = ? AND "
					+ CommonDataKinds.StructuredName.MIMETYPE + " = ?", new String[] {
						id, CommonDataKinds.Website.CONTENT_ITEM_TYPE
					}, null);
			if (c.moveToFirst()) {
				map.put("url", c.getString(c.getColumnIndexOrThrow(CommonDataKinds.Website.URL)));
			}
			return map;
		} finally {
			// Closes whichever cursor c holds when the method leaves, including on the early
			// return and on exceptions.
			if (c != null) {
				c.close();
			}
		}
	}

	// JSON形式を返却
	public String getJSON() {
		Map<String, String> map = this.getData();
		if (map == null) {
			return "{}";
		}

		// string で json 形式を生成
		StringBuilder sb = new StringBuilder();
		sb.append("{");

		for (String key : map.keySet()) {
			// Null values and the literal text "null" are both skipped, so absent fields leave no
			// key at all.
			if((map.get(key) == null ) || map.get(key).equals("null")){
				continue;
			}
			// 先頭以外はカンマで区切る
			if (sb.length() > 1) {
				sb.append(",");
			}

			sb.append("\"");
			sb.append(key);
			sb.append("\":\"");
			sb.append(escapeJson(map.get(key)));
			sb.append("\"");
		}
		sb.append("}");
		return sb.toString();
	}

	// JSON文字列用にエスケープ
	private static String escapeJson(String value) {
		// Backslashes are escaped first so the backslashes added for quotes and control characters
		// are not doubled again; e.g. a quote in a value comes out preceded by one backslash.
		return value.replace("\\", "\\\\").replace("\"", "\\\"")
				.replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t");
	}

}
