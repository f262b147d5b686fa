/*
 * The main screen activity. It takes its web view setup and page loading from LoginTokenActivity
 * and acts as the native side the page calls into. onCreate attaches handlers for whichever web
 * view engine NanoUtil selects and shows a loading dialog. onActivityResult relays recorder,
 * image, speech and contact results back to the page as javascript: URLs through loadUrl. Audio
 * and image paths are kept in fields and set before extension's post calls run. The page also
 * drives the edit flag, the version check and returning to the business-card screens, sharing
 * BizcardResult's static receiver fields with that screen.
 */
package jp.co.soltalix.android.nano;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import jp.co.soltalix.android.nano.com.ContactParser;
import jp.co.soltalix.android.nano.com.DataStorage;
import jp.co.soltalix.android.nano.com.NanoClient;
import jp.co.soltalix.android.nano.com.NanoConstant;
import jp.co.soltalix.android.nano.com.NanoUtil;
import jp.co.soltalix.android.nano.com.SpeechToOperation;
import jp.co.soltalix.android.nano.com.bizcard.utility.Const;
import jp.co.soltalix.android.nano.com.webview.NanoDownloadListener;
import jp.co.soltalix.android.nano.com.webview.NanoWebChromeClient;
import jp.co.soltalix.android.nano.com.webview.NanoXwalkClient;

import org.json.JSONException;
import org.json.JSONObject;
import org.xwalk.core.XWalkView;

/**
 * 主画面。ウェブビューの設定と読み込みはトークンログイン画面と同じで、
 * そのうえでページ(JavaScriptExtension)から呼ばれる処理を受け持つ。
 */
public class MainViewActivity extends LoginTokenActivity {

	// ページの読み込み中ダイアログ(ページがfinishDialogで閉じる)
	public ProgressDialog loadingDialog;

	/**
	 * Path handed back by the recorder activity in its "filename" extra, stored before the page is
	 * asked to post the audio.
	 */
	private String audioFilename;
	/**
	 * Absolute path of the cache copy of the last picked image.
	 */
	private String imageFilename;
	// 編集中でなければ戻るキーを受け付ける
	private boolean isNotEdit = true;

	@Override
	public void onCreate(Bundle state) {
		// Must run first: the superclass sets up webview, which the casts below depend on.
		super.onCreate(state);
		// With XWalk the view is an XWalkView and gets only a resource client; otherwise the
		// platform WebView gets the chrome client and download listener.
		if (NanoUtil.isUseXwalk()) {
			((XWalkView) webview).setResourceClient(new NanoXwalkClient((XWalkView) webview));
		} else {
			((WebView) webview).setWebChromeClient(new NanoWebChromeClient(this));
			((WebView) webview).setDownloadListener(new NanoDownloadListener(this));
		}
		// Not cancelable, so back cannot dismiss it; it stays up until the page closes it.
		loadingDialog = new ProgressDialog(this);
		loadingDialog.setMessage("読み込み中");
		loadingDialog.setCancelable(false);
		loadingDialog.show();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so later getIntent calls see this one instead of the
		// launching intent.
		setIntent(intent);
		// 名刺画面(履歴・受取者選択)から戻ったことをページに伝える
		String fromView = intent.getStringExtra(Const.INTENT_FROM_VIEW);
		if (fromView != null) {
			// quote escapes the value and wraps it in double quotes, so it is a valid JS string;
			// for example INTENT_URI_CAMERA becomes nanoAndroid.fromView("INTENT_URI_CAMERA");.
			loadUrl("javascript:nanoAndroid.fromView(" + JSONObject.quote(fromView) + ");");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or empty results are dropped, so the page hears nothing for them.
		if (resultCode != RESULT_OK || data == null) {
			return;
		}
		switch (requestCode) {
		case NanoConstant.INTENT_REQUEST_RECORDER:
			setAudioFile(data.getStringExtra("filename"));
			extension.postTempAudioFile();
			break;
		case NanoConstant.INTENT_REQUEST_IMAGE_PICKER:
			try {
				// The picked content URI is copied into a new .jpg temp file in the cache dir so a
				// plain file path can be handed on.
				File file = File.createTempFile("image", ".jpg", getCacheDir());
				InputStream in = getContentResolver().openInputStream(data.getData());
				OutputStream out = new FileOutputStream(file);
				byte[] buffer = new byte[8192];
				int length;
				// Copies in 8 KB chunks until read returns -1 at end of stream.
				while ((length = in.read(buffer)) > 0) {
					out.write(buffer, 0, length);
				}
				in.close();
				out.close();
				setImageFile(file.getAbsolutePath());
				extension.postTempImageFile();
			} catch (Exception e) {
				e.printStackTrace();
				loadUrl("javascript:nanoFunc.requestError();");
			}
			break;
		case NanoConstant.INTENT_REQUEST_SPEECH_TO_TEXT:
			ArrayList<String> texts = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			// Only the first recognition candidate is passed to the page.
			loadUrl("javascript:nanoAndroid.setSpeechText(" + JSONObject.quote(texts.get(0)) + ");");
			break;
		case NanoConstant.INTENT_REQUEST_OPERATION_BY_SPEECH:
			// All candidates go to SpeechToOperation; its type, func, option and message are sent
			// to the page as one JSON object literal, and a JSONException only logs, leaving the
			// page uninformed.
			SpeechToOperation operation = new SpeechToOperation(
					data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS));
			try {
				JSONObject json = new JSONObject();
				json.put("type", operation.getType());
				json.put("func", operation.getFunc());
				json.put("option", operation.getOption());
				json.put("message", operation.getMessage());
				loadUrl("javascript:nanoAndroid.operationBySpeech(" + json + ");");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		case NanoConstant.INTENT_REQUEST_PICK_CONTACT:
			// The contact JSON is inserted directly as the function argument.
			loadUrl("javascript:nanoAndroid.setContact(" + new ContactParser(this, data).getJSON() + ");");
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is always consumed. While editing it does nothing; otherwise it steps back in
		// WebView history, and finishes at the first page or whenever the view is not a WebView.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// 編集中は画面に留まる
			if (isNotEdit) {
				if (webview instanceof WebView && ((WebView) webview).canGoBack()) {
					((WebView) webview).goBack();
				} else {
					finish();
				}
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 録音画面を表示
	 */
	public void startRecord() {
		// The result comes back through onActivityResult under INTENT_REQUEST_RECORDER.
		startActivityForResult(new Intent(this, RecordActivity.class), NanoConstant.INTENT_REQUEST_RECORDER);
	}

	public void close() {
		finish();
	}

	public String getAudioFilename() {
		return audioFilename;
	}

	public String getImageFilename() {
		return imageFilename;
	}

	public void setAudioFile(String audioFilename) {
		this.audioFilename = audioFilename;
	}

	public void setImageFile(String imageFilename) {
		this.imageFilename = imageFilename;
	}

	/**
	 * バージョンが古い場合は更新を促す
	 */
	public void checkVersion() {
		try {
			// Builds a client for the stored server URL; when the version check fails, the market
			// screen is posted to the UI thread, and any exception is only logged.
			NanoClient client = new NanoClient(new DataStorage(this).getUrl());
			if (!client.checkAppVersion(this)) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						NanoActivity.showMarket(MainViewActivity.this);
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setIsNotEdit(boolean isNotEdit) {
		this.isNotEdit = isNotEdit;
	}

	/**
	 * 受取者選択中なら名刺の受取者にする
	 */
	public void setReceiverData(String key, String value) {
		// The page's choice is stored only while the result screen is choosing a receiver;
		// otherwise the call has no effect.
		if (BizcardResult.receive_flg) {
			BizcardResult.receiverID = key;
			BizcardResult.receiverName = value;
		}
	}

	/**
	 * 名刺の結果画面に戻る
	 */
	public void reloadResult() {
		// Clears the flag so later setReceiverData calls are ignored; REORDER_TO_FRONT brings the
		// existing result screen forward, which reads the receiver again in onResume.
		BizcardResult.receive_flg = false;
		Intent intent = new Intent(this, BizcardResult.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
	}

	/**
	 * 名刺カメラ画面に戻る
	 */
	public void reloadCamera() {
		// REORDER_TO_FRONT brings the existing camera screen forward instead of stacking a new
		// one.
		Intent intent = new Intent(this, CameraView.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
	}
}
