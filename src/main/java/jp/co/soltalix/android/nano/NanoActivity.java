/*
 * Runs the login screen. onCreate starts cloud-messaging registration in the background, fills the
 * URL field, checks the app version and starts a thread that tries to log in with a stored id and
 * token. Otherwise the login button starts a second thread that does basic authentication,
 * optionally fetches a token, saves the results and opens the main screen. Both threads run off
 * the UI thread, so they hide the shared progress dialog through NanoUtil and post errors to a
 * Handler. checkVersion is set in onCreate before the auto-login thread starts and is read by that
 * thread and by onRestart.
 */
package jp.co.soltalix.android.nano;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import jp.co.soltalix.android.nano.com.DataStorage;
import jp.co.soltalix.android.nano.com.NanoClient;
import jp.co.soltalix.android.nano.com.NanoConstant;
import jp.co.soltalix.android.nano.com.NanoUtil;

import org.opencv.android.OpenCVLoader;

public class NanoActivity extends Activity {
	private Activity self = this;

	// アプリのバージョンチェックを通過したかどうか
	private boolean checkVersion = true;

	/**
	 * Stays the empty string until the background registration in onCreate succeeds; a failed
	 * registration leaves it unchanged.
	 */
	public static String registration_id = "";
	private GoogleCloudMessaging gcm;

	// 自動認証スレッド
	private Runnable autoAuthThread = new Runnable(){
		@Override
		public void run() {

			// 保存データを取得する
			DataStorage storage = new DataStorage(self);
			long id = storage.getId();
			String token = storage.getToken();
			String url = storage.getUrl();
			// Auto-login needs a nonzero id, a non-empty token and a passed version check;
			// otherwise it skips to hiding the progress dialog so the user can use the form.
			if(id != 0 && token != null && !token.equals("") && checkVersion){
				NanoClient client = new NanoClient(url);
				boolean success = false;
				try{
					success = client.authenticate(id, token);
					// 応答がない(圏外など)ときも通信エラーとして扱う
					if(client.getStatusCode() != 200){
						// A reply that is not 200 is raised as an exception so it takes the same
						// path as a network failure: the stop dialog is shown and the stored token
						// is kept.
						throw new IOException("no answer: " + client.getStatusCode());
					}
				} catch(Exception e){
					e.printStackTrace();
					//アプリダイアログを隠す
					NanoUtil.hideAuthProgressDialog();
					runOnUiThread(new Runnable(){
						@Override
						public void run() {
							NanoUtil.showStopDialog(self);
						}
					});
					// 認証を断られたのではないので、保存したトークンは消さない
					return;
				}
				if(success){
					moveToMain(client.getCookies(), url);
				} else{
					// Status 200 with a false result means the server rejected the token. It is
					// cleared, so the next launch does not try auto-login again.
					storage.setToken(null);
					errorDialogForThread("認証情報が無効になりました。");
				}
			}
			//アプリダイアログを隠す
			NanoUtil.hideAuthProgressDialog();
		}
	};

	// 通常認証スレッド
	private Runnable authThread = new Runnable(){
		@Override
		public void run(){
			EditText editTextEmail = (EditText)findViewById(R.id.input_email);
			EditText editTextPassword = (EditText)findViewById(R.id.input_password);
			CheckBox checkboxSaveToStorage = (CheckBox)findViewById(R.id.checkbox_saveToStorage);

			String email = editTextEmail.getText().toString();
			String password = editTextPassword.getText().toString();
			// The address is read from the bundled url.properties, not from the URL field that
			// onCreate fills.
			String url = getAccessUrl();
			boolean isSaveToStorage = checkboxSaveToStorage.isChecked();

			//ログインを試行
			NanoClient client = new NanoClient(url);

			long id = 0;
			String token = null;
			DataStorage storage = new DataStorage(self);
			try{
				//Basic認証
				if(!client.basicAuth(email, password)){
					errorDialogForThread("ログインに失敗しました。\nメールアドレスもしくはパスワードが一致しないか、パスワードの有効期限が切れています。");
					return;
				}
				// IDを取得
				id = client.getCurrentId();
				// 保存チェックが入っている場合はTOKENを取得
				if(isSaveToStorage){
					// A token is requested only when the save box is checked, because only a saved
					// token can feed auto-login later.
					token = client.getToken(email, password, self);
				}

				// IDまたは(保存時の)TOKENが取得できない場合はトークンログイン画面へ移動
				if(id == 0 || (isSaveToStorage && (token == null || token.equals("")))){
					storage.setUrl(url);
					Intent intent = new Intent(self, LoginTokenActivity.class);
					intent.putExtra("url", url + NanoClient.GET_LOGIN_TOKEN);
					intent.putExtra("cookies",client.getCookies());
					startActivity(intent);
					NanoUtil.hideAuthProgressDialog();
					return;
				}
				NanoUtil.hideAuthProgressDialog();
			} catch(Exception e){
				e.printStackTrace();
				errorDialogForThread("接続に失敗しました");
				return;
			}

			// An unchecked box leaves any earlier stored token as it was. The id and URL are
			// written on every successful path.
			if(isSaveToStorage){
				// TOKENを保存
				storage.setToken(token);
			}
			// IDを保存
			storage.setId(id);
			storage.setUrl(url);
			// ログインする
			moveToMain(client.getCookies(), url);
		}
	};

	// スレッド中でエラーを表示させるためのハンドラ
	private Handler handler = new Handler(){
		// The handler is created while the activity is built on the UI thread, so dialogs
		// requested by the worker threads are shown there.
		public void handleMessage(Message msg){
			Bundle b = msg.getData();
			NanoUtil.showAlertDialog(b.getString("message"), NanoActivity.this);
		}
	};

	// OpenCVライブラリを手動ロード
    static {
        // Runs once when the class loads. The native library is loaded only when initDebug reports
        // success.
        if (OpenCVLoader.initDebug()) {
            System.loadLibrary("opencv_java3");
        }
    }

	/**
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// GCM部分
		gcm = GoogleCloudMessaging.getInstance(this);
		// Registration is a blocking network call, so it runs in an AsyncTask. Login never waits
		// for its result.
		new AsyncTask<Void,Void,String>() {
			@Override
			protected String doInBackground(Void... params) {
				try {
					registration_id = gcm.register(NanoConstant.SEND_ID);
					Log.v("GCM", "registration_id obtained");
				} catch (IOException e) {
					e.printStackTrace();
				}
				return registration_id;
			}
		}.execute();

		//タイトルバー非表示
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.login);

		//アプリダイアログを表示
		NanoUtil.showAuthProgressDialog(this);

		DataStorage storage = new DataStorage(this);

		//urlをセット
		String url = storage.getUrl();
		EditText editTextUrl = (EditText)findViewById(R.id.input_url);
		if(url != null){
			editTextUrl.setText(url);
		} else{
			editTextUrl.setText("https://www.crm-service.example/app/");
		}

		// When no URL has been stored, the same default used for the field is used for the version
		// check.
		if(url == null){
			url = "https://www.crm-service.example/app/";
		}

		//URLを設定
		NanoClient client = new NanoClient(url);

		//バージョンチェック
		try{
			// If the check throws, checkVersion keeps its previous value (true at first), so
			// auto-login is still attempted.
			checkVersion = client.checkAppVersion(this);
		} catch(Exception e){
			e.printStackTrace();
			//アプリダイアログを隠す
			NanoUtil.hideAuthProgressDialog();
		}
		// On a failed check the update dialog is shown. The auto-login thread still starts, but
		// its guard on checkVersion makes it do nothing except hide the dialog.
		if(!checkVersion){
			showMarket(this);
		}
		//自動認証
		new Thread(autoAuthThread).start();
	}

	@Override
	protected void onRestart(){
		super.onRestart();
		// Shows the update prompt again whenever the user comes back to the screen after a failed
		// version check.
		if(!checkVersion){
			showMarket(this);
		}
	}

	/**
	 * ログインボタンの処理
	 *
	 * @param v View
	 */
	public void buttonLoginClickHandler(View v){
		EditText editTextEmail = (EditText)findViewById(R.id.input_email);
		EditText editTextPassword = (EditText)findViewById(R.id.input_password);

		//入力チェック
		String email = editTextEmail.getText().toString();
		String password = editTextPassword.getText().toString();
		String url = getAccessUrl();

		//メールアドレス
		if(email == null || email.equals("")){
			NanoUtil.showAlertDialog("メールアドレスを入力してください", this);
			return;
		}
		//ユーザ名
		if(email == null || email.equals("")){
			NanoUtil.showAlertDialog("ユーザ名を入力してください", this);
			return;
		}
		//パスワード
		if(password == null || password.equals("")){
			NanoUtil.showAlertDialog("パスワードを入力してください", this);
			return;
		}
		//接続先URL
		if(url == null || url.equals("")){
			NanoUtil.showAlertDialog("接続先URLを入力してください", this);
			return;
		}
		//trim(認証スレッドは入力欄を読み直す)
		editTextEmail.setText(email.trim());
		editTextPassword.setText(password.trim());
		url.trim();

		//アプリダイアログを表示
		NanoUtil.showAuthProgressDialog(this);

		//認証スレッドを動かす
		new Thread(authThread).start();
	}

	/**
	 * ホームページ移動ボタンの処理
	 *
	 * @param v View
	 */
	public void buttonHPLinkClickHandler(View v){
		Intent intent = new Intent(
				Intent.ACTION_VIEW,Uri.parse("http://www.product-info.example/app/"));
		startActivity(intent);
	}

	/**
	 * 無料お試しクリックの処理
	 *
	 * @param v View
	 */
	public void buttonTrialClickHandler(View v){

		Intent intent = new Intent(
				Intent.ACTION_VIEW,
				Uri.parse("https://www.crm-service.example/order/do?func=clause&type=order&nextFunc=orderTrial")
		);
		startActivity(intent);
	}

	/**
	 * パスワード再発行クリックの処理
	 *
	 * @param v View
	 */
	public void buttonReissuePasswordLinkClickHandler(View v){

		Intent intent = new Intent(
				Intent.ACTION_VIEW,
				Uri.parse("https://www.crm-service.example/order/do?func=mailSend&type=password&browserType=androidApp")
		);
		startActivity(intent);
	}

	/**
	 * 主画面に移動
	 *
	 * @param cookieString cookie文字列
	 * @param url url
	 */
	private void moveToMain(String cookieString, String url){
		Intent intent = new Intent(this, MainViewActivity.class);
		intent.putExtra("cookies", cookieString);
		// The main screen gets the server URL with NanoClient.STATIC_PARAMS appended as its query
		// string, plus the cookies from this login.
		intent.putExtra("url", url + "?" + NanoClient.STATIC_PARAMS);
		startActivityForResult(intent, NanoConstant.INTENT_REQUEST_MAIN_VIEW);
		// The login activity is finished, so Back from the main screen does not return to it.
		finish();
	}

	/**
	 * エラーダイアログを表示(対スレッド)
	 *
	 * @param message
	 */
	private void errorDialogForThread(String message){
		//アプリダイアログを閉じる
		NanoUtil.hideAuthProgressDialog();

		//エラーダイアログを表示させる
		Message msg = new Message();
		Bundle bundle = new Bundle();
		bundle.putString("message", message);
		msg.setData(bundle);
		// The "message" key must match the one that handleMessage reads.
		handler.sendMessage(msg);
	}

	/**
	 * マーケットを表示
	 */
	static void showMarket(final Activity activity)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("eSM nano");
		builder.setIcon(android.R.drawable.ic_dialog_info);
		builder.setMessage("アプリを最新のバージョンに更新してください。")
				.setCancelable(true)
				.setPositiveButton("OK", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						dialog.cancel();
						Intent intent = new Intent(
								Intent.ACTION_VIEW,
								Uri.parse("market://search?q=pname:jp.co.soltalix.android.nano"));
						// Opens a store search for this package through the activity passed in.
						// The method is static, so other activities in the package can call it
						// too.
						activity.startActivity(intent);
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * URLを取得
	 * @return URL
	 */
	private String getAccessUrl(){
		// The resource is looked up relative to this class's package.
		InputStream inputstream = getClass().getResourceAsStream("url.properties");
		Properties prop = new Properties();
		String url = null;
		try{
			prop.load(inputstream);
			inputstream.close();
			url = prop.getProperty("url");
		} catch(IOException e){
			e.printStackTrace();
			// On a read error an error dialog is posted and null is returned. The login button
			// then treats the URL as empty.
			errorDialogForThread("接続に失敗しました");
		}
		return url;
	}
}
