package jp.co.soltalix.android.nano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start: the launcher's splash hands over to the login screen once its animation ends. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Rule
	public CrmServerRule crm = new CrmServerRule();

	@Test
	public void splashHandsOverToTheLoginScreen() throws Exception {
		Intent launch = Host.app().getPackageManager().getLaunchIntentForPackage(Host.app().getPackageName());
		Activity splash = Host.launch(launch);
		assertEquals(SplashActivity.class, splash.getClass());
		Intent next = Host.nextStarted(splash);
		assertTrue(splash.isFinishing());
		NanoActivity login = Host.launch(next);
		Host.idle();
		assertEquals(Host.serverUrl(), ((EditText) login.findViewById(R.id.input_url)).getText().toString());
		assertEquals("login/checkAndroidVerson", crm.server.calls.get(0));
		assertNull(Host.alert());
		// AccessUrl reads the same address from url.properties
		assertEquals(Host.serverUrl(), new AccessUrl().url);
	}
}
