/*
 * Routes page JavaScript output to Android: console messages to logcat under the tag nano, alerts
 * to a short Toast, and app-cache quota requests to a larger quota.
 */
package jp.co.soltalix.android.nano.com.webview;

import android.app.Activity;
import android.util.Log;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.widget.Toast;

public class NanoWebChromeClient extends WebChromeClient {

	private Activity webviewActivity = null;

	public NanoWebChromeClient(Activity webviewActivity) {
		super();
		this.webviewActivity = webviewActivity;
	}

	@Override
	public void onConsoleMessage(String message, int lineNumber,
			String sourceID) {
		Log.d("nano", message + " -- From line " + lineNumber + " of "
				+ sourceID);
	}

	@Override
	public boolean onJsAlert(WebView view, String url, String message,
			JsResult result) {
		Toast.makeText(webviewActivity, message, Toast.LENGTH_SHORT).show();
		// confirm lets the script continue, and returning true tells the WebView not to show its
		// own alert dialog.
		result.confirm();
		return true;
	}

	@Override
	public void onReachedMaxAppCacheSize(long spaceNeeded, long totalUsedQuota,
			WebStorage.QuotaUpdater quotaUpdater) {
		// Grants twice the space needed, e.g. 5 MB needed yields a 10 MB quota.
		quotaUpdater.updateQuota(spaceNeeded * 2);
	}
}
