/*
 * Shuts down a used HttpClient's connection manager on an AsyncTask background thread; build it
 * with the client and call execute.
 */
package jp.co.soltalix.android.nano.com;

import android.os.AsyncTask;

import org.apache.http.client.HttpClient;

/**
 * 使用済みHttpClientの接続を呼出し元とは別スレッドで閉じる
 */
public class AsyncHttpShutdown extends AsyncTask<Void, Void, Void> {
	private HttpClient client;

	public AsyncHttpShutdown(HttpClient client) {
		this.client = client;
	}

	@Override
	protected Void doInBackground(Void... params) {
		client.getConnectionManager().shutdown();
		return null;
	}
}
