package jp.co.soltalix.android.nano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;

import crmstub.CrmServer;

import jp.co.soltalix.android.nano.com.DataStorage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The login screen and the calls it makes to the CRM server. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	@Rule
	public CrmServerRule crm = new CrmServerRule();

	private NanoActivity login() {
		NanoActivity login = Robolectric.buildActivity(NanoActivity.class).setup().get();
		Host.await(() -> true);
		return login;
	}

	private void logIn(NanoActivity login, String email, String password, boolean save) {
		((EditText) login.findViewById(R.id.input_email)).setText(email);
		((EditText) login.findViewById(R.id.input_password)).setText(password);
		((CheckBox) login.findViewById(R.id.checkbox_saveToStorage)).setChecked(save);
		login.findViewById(R.id.button_login).performClick();
	}

	@Test
	public void rightPairLandsOnMainScreenAndStoresIdUrlAndToken() throws Exception {
		NanoActivity login = login();
		logIn(login, "yamada@example.com", "yamada-pass", true);
		Intent main = Host.nextStarted(login);
		assertEquals(MainViewActivity.class.getName(), main.getComponent().getClassName());
		assertTrue(main.getStringExtra("cookies").startsWith("NANOSESSION="));
		DataStorage storage = new DataStorage(login);
		assertEquals(101, storage.getId());
		assertEquals(Host.serverUrl(), storage.getUrl());
		assertTrue(crm.server.loginTokenDevice(storage.getToken()).startsWith(android.os.Build.MODEL + ";"));
		// the push registration id went up with the login
		assertEquals(NanoActivity.registration_id, crm.server.accounts.get("yamada@example.com").deviceToken);
		assertFalse(NanoActivity.registration_id.isEmpty());
	}
}
