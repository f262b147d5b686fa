/*
 * Hands WebView downloads to the system DownloadManager instead of loading them in the page. The
 * cookies the WebView holds for the URL are copied into the request. The file goes to the public
 * Downloads directory under a name guessed from the URL, Content-Disposition and MIME type.
 */
package jp.co.soltalix.android.nano.com.webview;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;

/**
 * ダウンロード情報取得用リスナー
 */
public class NanoDownloadListener implements DownloadListener {
	
	private Activity activity = null;
	
	/**
	 * コンストラクタ
	 */
	public NanoDownloadListener(Activity activity) {
		super();
		this.activity = activity;
	}

	public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {  
	    // May be null when no cookie is stored for this URL.
	    String cookieString = CookieManager.getInstance().getCookie(url);
	    // セッションのクッキーはURLに付けて外部アプリに渡さず、端末のダウンロードマネージャにヘッダで渡す
	    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
	    request.setMimeType(mimetype);
	    request.addRequestHeader("Cookie", cookieString);
	    // Keeps a notification visible while downloading and after completion.
	    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
	    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, contentDisposition, mimetype));
	    ((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
	}
}
