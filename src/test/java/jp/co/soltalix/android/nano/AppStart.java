/*
 * Starts the crmstub CRM server and points the stored server setting at it. It then launches the
 * app's launcher activity, launches whatever activity that one starts, and prints the next
 * screen's visible text views with their resource ids. It also prints the latest alert dialog's
 * message if one is showing. The server is stopped in finally so a failed launch still releases
 * it.
 */
package jp.co.soltalix.android.nano;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import crmstub.CrmServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The app's start on its host, Robolectric: with the CRM stand-in up and the stored server setting
 * pointed at it, the launcher activity runs until it hands over, and the next screen is printed.
 * Run: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		CrmServer server = CrmServer.start();
		try {
			Host.useServer();
			Intent launch = Host.app().getPackageManager().getLaunchIntentForPackage(Host.app().getPackageName());
			Activity splash = Host.launch(launch);
			// nextStarted gives the intent the launcher activity started, which is launched in
			// turn.
			Activity next = Host.launch(Host.nextStarted(splash));
			System.out.println(next.getClass().getSimpleName() + " shows:");
			print(next.getWindow().getDecorView(), "  ");
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			if (dialog != null && dialog.isShowing()) {
				System.out.println("  dialog: " + shadowOf(dialog).getMessage());
			}
		} finally {
			server.stop();
		}
	}

	private static void print(View view, String indent) {
		// A hidden or gone view is skipped together with its whole subtree.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			// Views without a positive id print an empty id.
			String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
			System.out.println(indent + view.getClass().getSimpleName() + " " + id + " \"" + text.getText() + "\"");
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				// Children print at the same indent, so the output is a flat list in tree order.
				print(((ViewGroup) view).getChildAt(i), indent);
			}
		}
	}
}
