/*
 * Runs one HttpPost on a background thread and keeps the response for later polling. Callers check
 * isFinished() and then read getResponse(), which stays null if execute threw; the String result
 * is always null.
 */
package jp.co.soltalix.android.nano.com;

import android.os.AsyncTask;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;

public class AsyncHttpExecute extends AsyncTask<HttpPost, String, String> {
	private HttpClient client;
	private boolean isFinished = false;
	private HttpResponse response;
	
	public AsyncHttpExecute(HttpClient client) {
		this.client = client;
	}
	
	@Override
	protected String doInBackground(HttpPost... params) {
		try {
			response = client.execute(params[0]);

		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Set in finally so pollers stop waiting even when the request fails.
			isFinished = true;
		}
		return null;
	}
	
	protected void onPostExecute(String param) {
		isFinished = true;
	}
	
	public boolean isFinished() {
		return isFinished;
	}
	
	public HttpResponse getResponse() {
		return response;
	}
}
