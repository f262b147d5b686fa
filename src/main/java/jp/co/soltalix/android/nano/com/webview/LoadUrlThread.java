/*
 * Runnable that loads a URL into either a Crosswalk XWalkView or an Android WebView, whichever it
 * was built with. Only one of the two view fields is set, and run checks the Crosswalk one first.
 */
package jp.co.soltalix.android.nano.com.webview;

import android.view.View;
import android.webkit.WebView;

import org.xwalk.core.XWalkView;

/**
 * WebView
 */
public class LoadUrlThread implements Runnable {
    private XWalkView chromeview = null;
    private WebView webview = null;
	private String url;

	/**
	 * コンストラクタ
	 * @param view
	 * @param url
	 */
	public LoadUrlThread(
	        View view,
	        String url) {
	    if( view instanceof XWalkView ) {
	        this.chromeview = (XWalkView) view;
	    } else if( view instanceof WebView ) {
	        this.webview = (WebView) view;
	    } else {
	        // Any other View type is rejected here, so this constructor never leaves both view
	        // fields null.
	        throw new IllegalArgumentException();
	    }
		this.url = url;
	}

	/**
	 * コンストラクタ
	 * @param chromeview
	 * @param url
	 */
	public LoadUrlThread(
			XWalkView chromeview,
			String url) {
		this.chromeview = chromeview;
		this.url = url;
	}

	/**
	 * コンストラクタ
	 * @param webview
	 * @param url
	 */
	public LoadUrlThread(
			WebView webview,
			String url) {
		this.webview = webview;
		this.url = url;
	}

	@Override
	public void run() {
	    if( chromeview != null ) {
	        chromeview.load(url, null);
	    } else {
	        // Reached whenever chromeview is null, so a null webview passed to the WebView
	        // constructor throws here.
	        webview.loadUrl(url);
	    }
	}
}
