package jp.co.soltalix.android.nano.com.webview;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;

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
	    String cookieString = CookieManager.getInstance().getCookie(url);
	    Intent intent = new Intent(Intent.ACTION_VIEW);
	    intent.setType(mimetype);
	    
	    StringBuilder stb = new StringBuilder();
	    stb.append(url);
	    stb.append("?");
	    stb.append(cookieString.replaceAll(" ", "").replaceAll(";", "&"));
	    intent.setData(Uri.parse(stb.toString()));
	    activity.startActivity(intent);
	}
}
