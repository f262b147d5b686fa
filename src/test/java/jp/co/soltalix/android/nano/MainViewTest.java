/*
 * Logs in through Host before each test and drives MainViewActivity through the page bridge, the
 * WebView's download listener, the back key and activity results. It then checks the javascript:
 * call the page gets, what the server recorded and which intents were started. Uploads and server
 * calls run off the main thread, so results are read through lastScript or awaitScript, which run
 * the main looper first. Screens that main starts for a result are answered with receiveResult, as
 * the system would answer them.
 */
package jp.co.soltalix.android.nano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.util.Pair;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import crmstub.CrmServer;

import jp.co.soltalix.android.nano.com.DataStorage;
import jp.co.soltalix.android.nano.com.NanoConstant;
import jp.co.soltalix.android.nano.com.webview.JavaScriptExtension;
import jp.co.soltalix.android.nano.com.webview.NanoWebChromeClient;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** The main screen, played by calling the "Android" object it hands its page. */
@RunWith(RobolectricTestRunner.class)
public class MainViewTest {
	@Rule
	public CrmServerRule crm = new CrmServerRule();

	private MainViewActivity main;
	private ShadowWebView web;
	private JavaScriptExtension page;

	@Before
	public void logIn() throws Exception {
		main = Host.mainScreen();
		web = shadowOf((WebView) main.findViewById(R.id.webview));
		page = Host.page(main);
	}

	/**
	 * Idles once, which is enough when the app's reply comes within one pass.
	 */
	private String lastScript() {
		Host.idle();
		return web.getLastLoadedUrl();
	}

	/**
	 * For calls that follow a background upload: runs the looper until the last loaded URL starts
	 * with the prefix, up to Host.await's time limit.
	 */
	private String awaitScript(String prefix) {
		Host.await(() -> web.getLastLoadedUrl().startsWith(prefix));
		return web.getLastLoadedUrl();
	}

	private File file(String name, byte[] content) throws Exception {
		// Written to the activity's cache directory so the app can read it through a file URI or
		// path.
		File file = new File(main.getCacheDir(), name);
		Files.write(file.toPath(), content);
		return file;
	}

	@Test
	public void loginLandsWithTheSessionInTheWebView() throws Exception {
		// After login the WebView opens the server's root with browserType=androidApp, and the
		// session cookie is already in the CookieManager.
		assertEquals(Host.serverUrl() + "?browserType=androidApp", lastScript());
		assertTrue(CookieManager.getInstance().getCookie(Host.serverUrl()).contains("NANOSESSION="));
		assertTrue(web.getWebChromeClient() instanceof NanoWebChromeClient);
		// The loading dialog stays until the page calls finishDialog.
		assertTrue(main.loadingDialog.isShowing());
		page.finishDialog();
		assertFalse(main.loadingDialog.isShowing());
	}

	@Test
	public void recordingGoesUpAndThePageGetsTheFiles() throws Exception {
		page.startRecorder();
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		// The microphone must be set before RecordActivity is created, and the activity is
		// launched from the intent that main started.
		RecordTest.playMicrophone();
		RecordActivity record = Host.launch(started.intent);
		RecordTest.startRecording(record).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the recording finish and set its result before that result is read and handed back.
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(main).receiveResult(started.intent, shadowOf(record).getResultCode(), shadowOf(record).getResultIntent());
		String script = awaitScript("javascript:nanoAndroid.setFiles(");
		File wav = new File(shadowOf(record).getResultIntent().getStringExtra("filename"));
		// The page gets the recorded file's name and its size as "N bytes", and the server got the
		// same bytes as a temporary binary.
		assertTrue(script, script.contains("\"audioFilename\":\"" + wav.getName() + "\"")
				&& script.contains("\"audioFile\":\"" + wav.length() + " bytes\""));
		CrmServer.Record kept = crm.server.records.get(0);
		assertEquals("files/saveTempBinary", kept.path);
		assertTrue(Arrays.equals(Files.readAllBytes(wav.toPath()), kept.files.get("audioFile")));
	}

	@Test
	public void galleryImageIsCopiedAndGoesUp() throws Exception {
		page.pickImageGallay();
		ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(NanoConstant.INTENT_REQUEST_IMAGE_PICKER, pick.requestCode);
		assertEquals("image/*", pick.intent.getType());
		File picked = file("picked.jpg", new byte[] {9, 8, 7, 6});
		// Answers the picker as the gallery would, with a file URI.
		shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		String script = awaitScript("javascript:nanoAndroid.setFiles(");
		assertTrue(script, script.contains("\"imageFile\":\"4 bytes\""));
		assertTrue(Arrays.equals(new byte[] {9, 8, 7, 6}, crm.server.records.get(0).files.get("imageFile")));
		// The app works on its own copy, not on the picked file.
		assertFalse(main.getImageFilename().equals(picked.getPath()));
	}

	@Test
	public void savesPostTextAndFilesAndCallThePage() throws Exception {
		main.setAudioFile(file("rec2.wav", new byte[] {1}).getPath());
		main.setImageFile(file("photo.jpg", new byte[] {2, 2}).getPath());
		// The argument is key=value pairs, each introduced by "__". messagePersonIds is empty
		// here, and both files set above go up with the text.
		page.saveMessage("__messagePersonIds=__to=12__text=こんにちは");
		assertTrue(lastScript().startsWith("javascript:nanoFunc.message.closeAndRefresh({\"id\":\"1\""));
		CrmServer.Record kept = crm.server.records.get(0);
		assertEquals("pusher/saveFile", kept.path);
		assertEquals("12", kept.fields.get("to"));
		assertEquals("こんにちは", kept.fields.get("text"));
		assertEquals(2, kept.files.size());
		// The pending file names are cleared after the save.
		assertNull(main.getAudioFilename());
		assertNull(main.getImageFilename());

		page.saveCustomer("__name=サンプル商事");
		assertTrue(lastScript().startsWith("javascript:nanoFunc.customer.aftersave({"));
		page.saveUser("__name=山田");
		assertTrue(lastScript().startsWith("javascript:nanoFunc.user.aftersave({"));
		// Each save adds one record in call order, so index 2 is the user save, after the message
		// and the customer.
		assertEquals("users/saveFile", crm.server.records.get(2).path);
	}

	@Test
	public void refusedSaveCallsRequestError() {
		// Without the session cookie the server refuses the save; the page gets requestError and
		// nothing is kept.
		CookieManager.getInstance().removeAllCookies(null);
		page.saveMessage("__text=x");
		assertEquals("javascript:nanoFunc.requestError();", lastScript());
		assertTrue(crm.server.records.isEmpty());
	}

	@Test
	public void relativeLinkOpensWithLoginIdAndOneTimeToken() throws Exception {
		// A path without a host is opened on the server's host, with the stored login id and a
		// one-time token the server issued for it.
		page.viewDefault("/files/download?id=3");
		Uri link = shadowOf(main).getNextStartedActivity().getData();
		assertEquals("localhost", link.getHost());
		assertEquals("/files/download", link.getPath());
		assertEquals("101", link.getQueryParameter("loginId"));
		assertTrue(crm.server.oneTimeTokens.containsKey(link.getQueryParameter("oneTimeToken")));
		assertEquals("ダウンロードを開始しました。", ShadowToast.getTextOfLatestToast());

		page.viewDefault("https://example.org/a");
		// An absolute URL opens as given, and viewMap builds a geo: URI with the encoded address.
		assertEquals("https://example.org/a", shadowOf(main).getNextStartedActivity().getDataString());
		page.viewMap("東京都千代田区");
		assertEquals("geo:0,0?q=" + Uri.encode("東京都千代田区"), shadowOf(main).getNextStartedActivity().getDataString());

		// ワンタイムトークンが取れなければ開かない
		crm.server.stop();
		// With the server stopped no token comes back, so nothing opens and a failure toast shows.
		page.viewDefault("/files/download?id=4");
		assertNull(shadowOf(main).getNextStartedActivity());
		assertEquals("接続に失敗しました", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void downloadsGoToTheDownloadManagerWithTheSessionInAHeader() throws Exception {
		String url = Host.serverUrl() + "files/download?id=3";
		// Downloads go to DownloadManager and start no other activity. A request carries the
		// session as a Cookie header taken from CookieManager for its URL.
		web.getDownloadListener().onDownloadStart(url, "agent", "attachment; filename=\"a.pdf\"", "application/pdf", 10);
		// クッキーのないサイトからも
		web.getDownloadListener().onDownloadStart("https://example.org/b.pdf", "agent", null, "application/pdf", 10);
		assertNull(shadowOf(main).getNextStartedActivity());
		ShadowDownloadManager manager = shadowOf((DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE));
		assertEquals(2, manager.getRequestCount());
		ShadowDownloadManager.ShadowRequest request = shadowOf(manager.getRequest(0));
		assertEquals(url, request.getUri().toString());
		assertEquals("application/pdf", request.getMimeType());
		assertTrue(request.getRequestHeaders().contains(Pair.create("Cookie", CookieManager.getInstance().getCookie(url))));
	}

	@Test
	public void speechGoesToThePage() {
		page.speechToText();
		ShadowActivity.IntentForResult speech = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.intent.getAction());
		shadowOf(main).receiveResult(speech.intent, Activity.RESULT_OK, results("山田さんに電話", "山田さん"));
		// Only the first of the recognized texts is passed on.
		assertEquals("javascript:nanoAndroid.setSpeechText(\"山田さんに電話\");", lastScript());

		page.operationBySpeech();
		speech = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(NanoConstant.INTENT_REQUEST_OPERATION_BY_SPEECH, speech.requestCode);
		// Here the second text is used. Its words give type, func and option, and the whole text
		// becomes the message.
		shadowOf(main).receiveResult(speech.intent, Activity.RESULT_OK, results("顧客", "顧客 検索 サンプル商事"));
		assertEquals("javascript:nanoAndroid.operationBySpeech({\"type\":\"customer\",\"func\":\"search\","
				+ "\"option\":\"サンプル商事\",\"message\":\"顧客 検索 サンプル商事\"});", lastScript());
	}

	private static Intent results(String... texts) {
		return new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<String>(Arrays.asList(texts)));
	}

	@Test
	public void logoutClearsTheTokenAndReturnsToLogin() {
		DataStorage storage = new DataStorage(main);
		// A stored token must go away on logout, which returns to the login screen and finishes
		// this one.
		storage.setToken("saved");
		page.logout();
		assertNull(storage.getToken());
		assertEquals(NanoActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertTrue(main.isFinishing());
	}

	@Test
	public void showCameraOpensTheCardCamera() {
		page.showCamera();
		ShadowActivity.IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(CameraView.class.getName(), camera.intent.getComponent().getClassName());
		assertEquals(NanoConstant.INTENT_REQUEST_SHOW_CAMERA, camera.requestCode);
	}

	@Test
	public void backKeyFollowsTheHistoryOnlyWhileNotEditing() {
		web.setCanGoBack(true);
		page.setIsEdit("true");
		// While the page reports editing, the back key leaves the history alone.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(0, web.getGoBackInvocations());
		page.setIsEdit("false");
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(1, web.getGoBackInvocations());
		assertFalse(main.isFinishing());
		// With no history left, the back key ends the screen.
		web.setCanGoBack(false);
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(main.isFinishing());
	}

	@Test
	public void checkVersionShowsTheUpdatePrompt() {
		page.checkVersion();
		Host.idle();
		assertNull(Host.alert());
		crm.server.minAppVersion = "9.0";
		// The current version passes the check. Raising the server's minimum to 9.0 makes the same
		// call show the update prompt.
		page.checkVersion();
		Host.idle();
		assertEquals("アプリを最新のバージョンに更新してください。", Host.alertMessage());
	}
}
