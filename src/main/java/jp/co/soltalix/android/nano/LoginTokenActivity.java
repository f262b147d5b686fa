/*
 * Opens a page in either a Crosswalk XWalkView or the platform WebView, depending on
 * NanoUtil.isUseXwalk(). In both cases it exposes JavaScriptExtension to the page as "Android". It
 * clears session cookies, feeds any cookies string from the intent through NanoClient into the
 * cookie store, and then loads the intent's url. The load is posted through a Handler as a
 * LoadUrlThread rather than run directly.
 */
package jp.co.soltalix.android.nano;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

import jp.co.soltalix.android.nano.com.NanoClient;
import jp.co.soltalix.android.nano.com.NanoUtil;
import jp.co.soltalix.android.nano.com.webview.JavaScriptExtension;
import jp.co.soltalix.android.nano.com.webview.LoadUrlThread;

import org.xwalk.core.XWalkCookieManager;
import org.xwalk.core.XWalkView;

public class LoginTokenActivity extends Activity {
	private Handler handler = new Handler();

	protected View webview;

	// ページから呼ばれる処理("Android")
	protected JavaScriptExtension extension;

	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		extension = new JavaScriptExtension(this, this);
		if (NanoUtil.isUseXwalk()) {
			setContentView(R.layout.main_xwalk);
			// Both layouts hold the two view kinds; whichever is unused is removed from
			// webview_parent.
			webview = findViewById(R.id.xwalkview);
			{
				XWalkView view = (XWalkView) webview;
				view.addJavascriptInterface(extension, "Android");
			}
			LinearLayout layout = (LinearLayout) findViewById(R.id.webview_parent);
			layout.removeView(findViewById(R.id.webview));
			XWalkCookieManager webviewCookieManager = new XWalkCookieManager();
			// Crosswalk keeps its own cookie store, so its session cookies are cleared separately.
			webviewCookieManager.removeSessionCookie();
		} else {
			setContentView(R.layout.main);
			webview = findViewById(R.id.webview);
			{
				WebView view = (WebView) webview;
				view.addJavascriptInterface(extension, "Android");
				view.setDrawingCacheEnabled(false);
				// With the cache disabled, every load fetches fresh content.
				view.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
				view.getSettings().setJavaScriptEnabled(true);
				view.getSettings().setDomStorageEnabled(true);
				view.getSettings().setAppCacheMaxSize(10 * 1024 * 1024);
				view.getSettings().setAppCachePath("/data/data/jp.co.soltalix.android.nano/cache");
				view.getSettings().setAllowFileAccess(true);
				view.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
			}
			LinearLayout layout = (LinearLayout) findViewById(R.id.webview_parent);
			layout.removeView(findViewById(R.id.xwalkview));
		}

		CookieSyncManager.createInstance(this);
		CookieSyncManager.getInstance().startSync();
        CookieManager.getInstance().setAcceptCookie(true);
		// Session cookies are removed before the intent cookies are merged below, so the merged
		// cookies are not wiped.
		CookieManager.getInstance().removeSessionCookie();

		String cookies = getIntent().getStringExtra("cookies");
		String url = getIntent().getStringExtra("url");
		// Without a cookies extra, the page loads with no session carried over.
		if(cookies != null) {
			NanoClient nanoClient = new NanoClient(url);
			nanoClient.margeCookiesToHttpClient(cookies);
			nanoClient.margeHttpClientToCookieSyncManager();
		}

		// The url extra may be null; it is passed on unchecked.
		loadUrl(url);
	}

	public void loadUrl(String url) {
		// The load is posted to the main-thread Handler, so it runs after onCreate returns.
		handler.post(new LoadUrlThread(webview, url));
	}
}
