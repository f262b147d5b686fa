/*
 * Static helpers shared by the Robolectric tests: the application context, the server setting read
 * from the app's url.properties, a login that ends on the main screen, access to the page bridge
 * and to shown alerts, and waiting on the main looper. Whatever the app does on other threads,
 * such as its server calls, only completes while await is looping. Tests therefore read results
 * after idle, await or nextStarted.
 */
package jp.co.soltalix.android.nano;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;

import java.time.Duration;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import jp.co.soltalix.android.nano.com.DataStorage;
import jp.co.soltalix.android.nano.com.webview.JavaScriptExtension;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** What the host does for the app: its context, its looper, and starting the activities it is asked to. */
final class Host {

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** The CRM server address of the app's url.properties. */
	static String serverUrl() throws Exception {
		Properties properties = new Properties();
		// The resource name is relative, so it is looked up beside NanoActivity's class in its
		// package.
		properties.load(NanoActivity.class.getResourceAsStream("url.properties"));
		return properties.getProperty("url");
	}

	/** Points the app's stored server setting at the server. */
	static void useServer() throws Exception {
		new DataStorage(app()).setUrl(serverUrl());
	}

	/** Logs in on the login screen and opens the main screen that it hands over to. */
	static MainViewActivity mainScreen() throws Exception {
		NanoActivity login = Robolectric.buildActivity(NanoActivity.class).setup().get();
		logIn(login, "yamada@example.com", "yamada-pass", false);
		// The main screen's intent appears only after the login call has been answered, so it is
		// awaited and then launched by hand.
		return launch(nextStarted(login));
	}

	/** Fills the login form and taps the login button. */
	static void logIn(NanoActivity login, String email, String password, boolean save) {
		((EditText) login.findViewById(R.id.input_email)).setText(email);
		((EditText) login.findViewById(R.id.input_password)).setText(password);
		((CheckBox) login.findViewById(R.id.checkbox_saveToStorage)).setChecked(save);
		login.findViewById(R.id.button_login).performClick();
	}

	/** The "Android" object that the screen hands its page. */
	static JavaScriptExtension page(Activity screen) {
		return (JavaScriptExtension) shadowOf((WebView) screen.findViewById(R.id.webview)).getJavascriptInterface("Android");
	}

	/** Creates, starts and resumes the activity that the intent names. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T launch(Intent intent) throws Exception {
		// The activity class is loaded by the component name in the intent. The cast is unchecked,
		// so a wrong T fails only where the result is used.
		Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The alert (not a progress dialog) showing last, or null. */
	static AlertDialog alert() {
		AlertDialog alert = null;
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			// ProgressDialog is itself an AlertDialog, so it is excluded. Later dialogs overwrite
			// earlier ones, which leaves the last one still showing.
			if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && dialog.isShowing()) {
				alert = (AlertDialog) dialog;
			}
		}
		return alert;
	}

	static String alertMessage() {
		return alert() == null ? null : shadowOf(alert()).getMessage().toString();
	}

	/** Runs the main looper until the activity starts another one. */
	static Intent nextStarted(Activity activity) {
		Intent[] next = new Intent[1];
		// A one-element array lets the lambda hand out the intent it took, because
		// getNextStartedActivity takes it off the queue.
		await(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return next[0];
	}

	/** Runs the main looper, and lets other threads run, until the condition holds (10 s at most). */
	static void await(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Each turn advances the looper by 100 ms of its own clock, then sleeps 20 ms of real
			// time so worker threads get to run. The 10 s limit is measured in real time.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	static void idle() {
		// A condition that holds at once gives a single pass, which is one 100 ms idle of the main
		// looper.
		await(() -> true);
	}
}
