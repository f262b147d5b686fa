/*
 * Fills a Robolectric contacts provider with one contact carrying every kind of detail plus 149
 * bare ones, logs in to the main screen, and drives the address-book import and the contact pick
 * through the page bridge. Each test calls a JavaScriptExtension method and then reads the
 * WebView's last loaded URL. That URL is the javascript: call the app made back to the page, and
 * the test parses its first JSON argument. The CrmServerRule runs before setUp, so the login
 * inside Host.mainScreen has a server to talk to.
 */
package jp.co.soltalix.android.nano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.webkit.WebView;

import jp.co.soltalix.android.nano.com.NanoConstant;
import jp.co.soltalix.android.nano.com.webview.JavaScriptExtension;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The address-book import and the contact pick, through the main screen's bridge. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
	@Rule
	public CrmServerRule crm = new CrmServerRule();

	private ContactsProvider contacts;
	private MainViewActivity main;
	private JavaScriptExtension page;
	/**
	 * Id of the detailed contact. The numbered contacts are inserted straight after it, and the
	 * tests rely on their ids following it in order: tanaka + 1 is 名簿001 and tanaka + 2 is 名簿002.
	 */
	private long tanaka;

	@Before
	public void setUp() throws Exception {
		contacts = Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		tanaka = contacts.contact("田中 一郎");
		contacts.data(tanaka, CommonDataKinds.Email.CONTENT_ITEM_TYPE, "data1", "tanaka@example.com");
		contacts.data(tanaka, CommonDataKinds.Email.CONTENT_ITEM_TYPE, "data1", "ichiro@example.com");
		contacts.data(tanaka, CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "data1", "0311112222", "data2", "3");
		// A work fax next to the work-type phone of the row above; getSaveAddress still reports
		// it, as tel2.
		contacts.data(tanaka, CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "data1", "0311113333",
				"data2", String.valueOf(CommonDataKinds.Phone.TYPE_FAX_WORK));
		// Region, city, street and postcode columns; the app joins the first three with no
		// separator into one address string.
		contacts.data(tanaka, CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE,
				"data8", "東京都", "data7", "千代田区", "data4", "丸の内1-1", "data9", "100-0005");
		contacts.data(tanaka, CommonDataKinds.Organization.CONTENT_ITEM_TYPE, "data1", "サンプル商事", "data5", "営業部", "data4", "課長");
		// With the detailed contact this makes 150 contacts, which is three pages of 50. The zero
		// padding keeps name order equal to number order.
		for (int i = 1; i <= 149; i++) {
			contacts.contact(String.format("名簿%03d", i));
		}
		main = Host.mainScreen();
		page = Host.page(main);
	}

	/**
	 * Idles the main looper first so that calls the app posts to the WebView have run; the last
	 * loaded URL is then its latest javascript: call.
	 */
	private String script() {
		Host.idle();
		return shadowOf((WebView) main.findViewById(R.id.webview)).getLastLoadedUrl();
	}

	/** The first JSON value after the prefix of the page's call. */
	private Object argument(String prefix) throws Exception {
		String script = script();
		assertTrue(script, script.startsWith(prefix));
		// nextValue reads only one value, so the call's trailing arguments are ignored.
		return new JSONTokener(script.substring(prefix.length())).nextValue();
	}

	@Test
	public void createAddressesPagesBy50AndFlagsImported() throws Exception {
		// Marks the second numbered contact as imported, which the list must show on its second
		// entry.
		page.saveAddress(String.valueOf(tanaka + 2));
		page.createAddresses("", 0, true);
		// The arguments after the list are the page size of 50, the search word echoed in quotes,
		// and two flags.
		assertTrue(script().endsWith(", 50, '', true, true);"));
		JSONArray first = (JSONArray) argument("javascript:nanoFunc.importAddress.init(");
		assertEquals(50, first.length());
		assertEquals("名簿001", first.getJSONObject(0).getString("name"));
		assertTrue(first.getJSONObject(1).getBoolean("importedFlg"));
		assertFalse(first.getJSONObject(0).getBoolean("importedFlg"));

		// The search word has a full-width space while the stored name has a half-width one, and
		// the contact is still found.
		page.createAddresses("田中　一郎", 0, true);
		JSONArray found = (JSONArray) argument("javascript:nanoFunc.importAddress.init(");
		assertEquals("tanaka@example.com", found.getJSONObject(0).getString("email1"));
		assertEquals("ichiro@example.com", found.getJSONObject(0).getString("email2"));
		assertEquals(-1, found.getJSONObject(1).getInt("id"));
		assertTrue(script().endsWith(", 50, '田中　一郎', true, false);"));
	}

	@Test
	public void getSaveAddressGathersTheContact() throws Exception {
		page.getSaveAddress(String.valueOf(tanaka));
		JSONObject saved = (JSONObject) argument("javascript:nanoFunc.importAddress.saveCheck(");
		assertEquals("0311112222", saved.getString("tel1"));
		assertEquals("0311113333", saved.getString("tel2"));
		assertEquals("東京都千代田区丸の内1-1", saved.getString("address"));
		assertEquals("100-0005", saved.getString("zipcode"));
		assertEquals("サンプル商事", saved.getJSONObject("customer").getString("name"));
	}

	@Test
	public void getSaveAllAddressSendsTheNotImportedIn100s() throws Exception {
		// Marks the detailed contact and 名簿001 as imported; the callback script is then loaded
		// behind javascript: unchanged.
		page.saveAllAddresses(new String[] {String.valueOf(tanaka), String.valueOf(tanaka + 1)}, "nanoFunc.done()");
		assertEquals("javascript:nanoFunc.done()", script());
		// Of the 150 contacts, 148 are left. They are sent in chunks of at most 100, so 100 then
		// 48, starting from the lowest name not yet imported.
		page.getSaveAllAddress("");
		JSONArray chunks = (JSONArray) argument("javascript:nanoFunc.importAddress.saveAll(");
		assertEquals(2, chunks.length());
		assertEquals(100, chunks.getJSONArray(0).length());
		assertEquals(48, chunks.getJSONArray(1).length());
		assertEquals("名簿002", chunks.getJSONArray(0).getJSONObject(0).getString("name"));
	}

	/** Picks the contact on the page's call, and returns what the page gets. */
	private JSONObject pick(long id) throws Exception {
		page.pickContact();
		// pickContact starts the picker for a result. The test answers as the system picker would,
		// with RESULT_OK and the contact's URI under Contacts.CONTENT_URI.
		ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(NanoConstant.INTENT_REQUEST_PICK_CONTACT, pick.requestCode);
		shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().setData(ContactsContract.Contacts.CONTENT_URI.buildUpon().appendPath(String.valueOf(id)).build()));
		return (JSONObject) argument("javascript:nanoAndroid.setContact(");
	}

	@Test
	public void pickedContactGoesToThePage() throws Exception {
		JSONObject contact = pick(tanaka);
		assertEquals("田中 一郎", contact.getString("name"));
		assertEquals("tanaka@example.com", contact.getString("email1"));
		assertEquals("営業部", contact.getString("departName"));
		assertEquals("課長", contact.getString("postName"));
		assertEquals("100-0005", contact.getString("zipcode"));
		assertTrue(contact.getString("1").replaceAll("\\D", "").equals("0311112222"));
		assertEquals("東京都千代田区丸の内1-1", contact.getString("address"));

		long noCity = contacts.contact("鈴木 花子");
		// A postal row with no city column; the address must join region and street with nothing
		// between them.
		contacts.data(noCity, CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE, "data8", "東京都", "data4", "千代田区丸の内1-9-1");
		assertEquals("東京都千代田区丸の内1-9-1", pick(noCity).getString("address"));
	}
}
