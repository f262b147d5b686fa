/*
 * Drives NanoActivity, the login screen, against the server of CrmServerRule. It checks what ends
 * up in DataStorage, in the server's call log and in the next started intent. The tests cover the
 * password login with and without saving a login token, the form checks, and automatic login from
 * a stored id and token. They also cover the token screen reached when the account already holds
 * tokens from other devices, the update prompt for an outdated app, and the links.
 */
package jp.co.soltalix.android.nano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.webkit.CookieManager;
import android.webkit.WebView;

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

	/**
	 * Idles after setup so the screen's start-up calls to the server, such as the version check,
	 * have finished.
	 */
	private NanoActivity login() {
		NanoActivity login = Robolectric.buildActivity(NanoActivity.class).setup().get();
		Host.idle();
		return login;
	}

	@Test
	public void rightPairLandsOnMainScreenAndStoresIdUrlAndToken() throws Exception {
		NanoActivity login = login();
		Host.logIn(login, "yamada@example.com", "yamada-pass", true);
		Intent main = Host.nextStarted(login);
		assertEquals(MainViewActivity.class.getName(), main.getComponent().getClassName());
		// The session is handed to the main screen in the cookies extra.
		assertTrue(main.getStringExtra("cookies").startsWith("NANOSESSION="));
		DataStorage storage = new DataStorage(login);
		assertEquals(101, storage.getId());
		assertEquals(Host.serverUrl(), storage.getUrl());
		// The stored token is registered on the server under this device's model name.
		assertTrue(crm.server.loginTokenDevice(storage.getToken()).startsWith(android.os.Build.MODEL + ";"));
		// the push registration id went up with the login
		assertEquals(NanoActivity.registration_id, crm.server.accounts.get("yamada@example.com").deviceToken);
		assertFalse(NanoActivity.registration_id.isEmpty());
	}

	@Test
	public void untickedSaveBoxStoresNoToken() throws Exception {
		NanoActivity login = login();
		Host.logIn(login, "yamada@example.com", "yamada-pass", false);
		assertEquals(MainViewActivity.class.getName(), Host.nextStarted(login).getComponent().getClassName());
		assertEquals(101, new DataStorage(login).getId());
		assertNull(new DataStorage(login).getToken());
		assertFalse(crm.server.calls.contains("users/editLoginToken"));
	}

	@Test
	public void fieldChecksAlertAndSendNothing() throws Exception {
		NanoActivity login = login();
		// Clears the calls made while the screen opened, so the assertion below sees only what the
		// two tapped logins sent.
		crm.server.calls.clear();
		Host.logIn(login, "", "yamada-pass", true);
		assertEquals("メールアドレスを入力してください", Host.alertMessage());
		Host.logIn(login, "yamada@example.com", "", true);
		assertEquals("パスワードを入力してください", Host.alertMessage());
		Host.idle();
		assertTrue(crm.server.calls.isEmpty());
	}

	@Test
	public void wrongPairGetsLoginFailedDialog() throws Exception {
		NanoActivity login = login();
		Host.logIn(login, "yamada@example.com", "wrong", true);
		// The failure dialog shows only after the server replies, so it has to be awaited.
		Host.await(() -> Host.alert() != null);
		assertTrue(Host.alertMessage().startsWith("ログインに失敗しました。"));
		assertNull(shadowOf(login).getNextStartedActivity());
		// The stored id stays 0, as in a fresh storage.
		assertEquals(0, new DataStorage(login).getId());
	}

	@Test
	public void autoLoginWithSavedIdAndToken() throws Exception {
		DataStorage storage = new DataStorage(Host.app());
		storage.setId(101);
		// issueLoginToken returns parts joined by "__"; part 1 is the token a device keeps.
		storage.setToken(crm.server.issueLoginToken(crm.server.accounts.get("yamada@example.com"), "phone").split("__")[1]);
		NanoActivity login = Robolectric.buildActivity(NanoActivity.class).setup().get();
		// With a saved id and token the screen logs in by itself, with no form input.
		assertEquals(MainViewActivity.class.getName(), Host.nextStarted(login).getComponent().getClassName());
	}

	@Test
	public void refusedTokenIsClearedWithItsDialog() throws Exception {
		DataStorage storage = new DataStorage(Host.app());
		storage.setId(101);
		storage.setToken("forged");
		login();
		Host.await(() -> Host.alert() != null);
		assertEquals("認証情報が無効になりました。", Host.alertMessage());
		assertNull(storage.getToken());
		// Only the token is cleared; the id stays for the next login.
		assertEquals(101, storage.getId());
	}

	@Test
	public void noAnswerToAutoLoginKeepsTheSavedToken() throws Exception {
		DataStorage storage = new DataStorage(Host.app());
		storage.setId(101);
		storage.setToken("saved");
		crm.server.stop();
		// With the server stopped and no active network, the auto login gets no answer and must
		// keep the token.
		shadowOf((ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		login();
		Host.await(() -> Host.alert() != null);
		assertTrue(Host.alertMessage().startsWith("電波が届かないか回線が混雑しています。"));
		assertEquals("saved", storage.getToken());
	}

	@Test
	public void noTokenLeadsToTokenLoginScreenWhereATokenIsReplaced() throws Exception {
		CrmServer.Account yamada = crm.server.accounts.get("yamada@example.com");
		// Two tokens already exist for the account. The tablet token's parts are kept: part 1 to
		// look it up on the server, part 2 to pass to replaceToken.
		String[] tablet = crm.server.issueLoginToken(yamada, "tablet").split("__");
		crm.server.issueLoginToken(yamada, "laptop");
		NanoActivity login = login();
		Host.logIn(login, "yamada@example.com", "yamada-pass", true);
		Intent intent = Host.nextStarted(login);
		assertEquals(Host.serverUrl() + "users/loginToken", intent.getStringExtra("url"));
		LoginTokenActivity screen = Host.launch(intent);
		WebView webView = screen.findViewById(R.id.webview);
		assertEquals(Host.serverUrl() + "users/loginToken", shadowOf(webView).getLastLoadedUrl());
		// The session id is the value of the first cookie in the extra. The token screen must have
		// put it into the CookieManager for its page.
		String session = intent.getStringExtra("cookies").split(";")[0].split("=")[1];
		assertTrue(CookieManager.getInstance().getCookie(Host.serverUrl()).contains(session));
		assertNull(new DataStorage(login).getToken());

		// Replacing the tablet's token moves it to this device and goes on to the main screen with
		// the same session.
		Host.page(screen).replaceToken(tablet[2]);
		assertTrue(crm.server.loginTokenDevice(tablet[1]).startsWith(android.os.Build.MODEL + ";"));
		Intent main = shadowOf(screen).getNextStartedActivity();
		assertEquals(MainViewActivity.class.getName(), main.getComponent().getClassName());
		assertTrue(main.getStringExtra("cookies").contains(session));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void outdatedAppGetsUpdatePromptAtStartAndOnReturn() throws Exception {
		crm.server.minAppVersion = "9.0";
		ActivityController<NanoActivity> controller = Robolectric.buildActivity(NanoActivity.class).setup();
		assertEquals("アプリを最新のバージョンに更新してください。", Host.alertMessage());
		Host.alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertEquals("market://search?q=pname:jp.co.soltalix.android.nano",
				shadowOf(controller.get()).getNextStartedActivity().getDataString());
		assertNull(Host.alert());
		// Running the screen through stop and restart brings the prompt back, so the check also
		// runs when the user returns.
		controller.pause().stop().restart().start().resume();
		assertEquals("アプリを最新のバージョンに更新してください。", Host.alertMessage());
	}

	@Test
	public void linksOpenTheBrowser() {
		NanoActivity login = login();
		login.findViewById(R.id.label_hplink).performClick();
		assertEquals("http://www.product-info.example/app/", shadowOf(login).getNextStartedActivity().getDataString());
		login.findViewById(R.id.imageTrial).performClick();
		assertTrue(shadowOf(login).getNextStartedActivity().getDataString().endsWith("nextFunc=orderTrial"));
		login.findViewById(R.id.label_forget_pass).performClick();
		Intent reissue = shadowOf(login).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, reissue.getAction());
		assertTrue(reissue.getDataString().endsWith("type=password&browserType=androidApp"));
	}
}
