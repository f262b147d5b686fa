/*
 * Tests of BizcardResult against the server from CrmServerRule. Each test reaches the result
 * screen the way the app does: main screen, then camera, then a gallery pick of Cards.jpeg, and
 * waits for the trimmed preview. Between sends the server's account state is changed to select
 * each quota confirmation, and its call log and records check what was uploaded. Stopping the
 * server produces the no-answer error.
 */
package jp.co.soltalix.android.nano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import crmstub.CrmServer;

import java.util.Arrays;
import java.util.Calendar;

import jp.co.soltalix.android.nano.com.DataStorage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The result screen: trimming, receiver and date, sending with its quota dialog, back. */
@RunWith(RobolectricTestRunner.class)
public class BizcardResultTest {
	@Rule
	public CrmServerRule crm = new CrmServerRule();

	/**
	 * JUnit makes a new instance per test, so this caches the main screen only across result()
	 * calls within one test.
	 */
	private MainViewActivity main;

	/** The result screen for the card picked in the camera's gallery, once trimmed. */
	private BizcardResult result() throws Exception {
		if (main == null) {
			main = Host.mainScreen();
		}
		BizcardResult result = Host.launch(Cards.pickInGallery(Cards.camera(main), Cards.jpeg()));
		// Trimming finishes asynchronously; the preview drawable is set only once it is done.
		Host.await(() -> ((ImageView) result.findViewById(R.id.iv_result_preview)).getDrawable() != null);
		return result;
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	private static boolean shown(Dialog dialog, int id) {
		return dialog.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** Taps send and returns the confirmation. */
	private static Dialog send(BizcardResult result) {
		result.findViewById(R.id.btn_result_send).performClick();
		Host.idle();
		// After idling, the latest dialog is the send confirmation.
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void trimsTheCardAndShowsIt() throws Exception {
		BizcardResult result = result();
		// The loading dialog must have been shown during trimming and dismissed once it ended.
		ProgressDialog loading = ReflectionHelpers.getField(result, "loadingDialog");
		assertTrue(ShadowDialog.getShownDialogs().contains(loading));
		assertFalse(loading.isShowing());
		Bitmap card = ((BitmapDrawable) ((ImageView) result.findViewById(R.id.iv_result_preview)).getDrawable()).getBitmap();
		// 500x330ほどの名刺を画像の幅(960)に合わせてまっすぐにしたもの
		assertEquals(960, card.getWidth());
		// Expected height follows the card's aspect ratio: 960*330/500 = 633 in integer math, with
		// a 20 px tolerance.
		assertEquals(960 * 330 / 500, card.getHeight(), 20);
		// Points 15 px inside each corner plus one low in the middle must be light (blue byte
		// above 0xd0), so none of the dark ground survived trimming.
		for (int[] p : new int[][] {{15, 15}, {945, 15}, {480, 300}, {15, card.getHeight() - 15}, {945, card.getHeight() - 15}}) {
			assertTrue(Integer.toHexString(card.getPixel(p[0], p[1])), (card.getPixel(p[0], p[1]) & 0xff) > 0xd0);
		}
	}

	@Test
	public void receiverAndDate() throws Exception {
		BizcardResult result = result();
		TextView receive = result.findViewById(R.id.txt_result_receive);
		// Starts as today's date in yyyy/MM/dd, two full-width spaces, then the account's name.
		assertEquals(DateFormat.format("yyyy/MM/dd", Calendar.getInstance()) + "　　山田 太郎", receive.getText().toString());
		// 日付
		result.findViewById(R.id.btn_result_receive).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_resultdialog_date).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		date.getDatePicker().updateDate(2020, Calendar.MARCH, 5);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertEquals("2020/03/05　　山田 太郎", receive.getText().toString());
		// 受取者: 主画面で選ぶ
		result.findViewById(R.id.btn_result_receive).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_resultdialog_receiver).performClick();
		// Choosing a receiver brings the main screen forward with REORDER_TO_FRONT, the source
		// view name and the receive flag.
		Intent next = shadowOf(result).getNextStartedActivity();
		assertEquals(MainViewActivity.class.getName(), next.getComponent().getClassName());
		assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
		assertEquals("INTENT_URI_RESULT", next.getStringExtra("INTENT_FROM_VIEW"));
		assertTrue(next.getBooleanExtra("INTENT_FLAG_RECEIVE", false));
		// The page sets the receiver and returns; the result screen shows it after onResume and
		// keeps the date chosen earlier.
		Host.page(main).setReciverData("102", "鈴木 花子");
		Host.page(main).reloadResult();
		next = shadowOf(main).getNextStartedActivity();
		assertEquals(BizcardResult.class.getName(), next.getComponent().getClassName());
		assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
		result.onResume();
		assertEquals("2020/03/05　　鈴木 花子", receive.getText().toString());
	}

	@Test
	public void sendsTheCardInThreeUploadsAndReturnsToTheCamera() throws Exception {
		BizcardResult result = result();
		Dialog check = send(result);
		// The default trial account shows the remaining free count, and the checkbox is hidden.
		assertEquals("この名刺を名刺情報に変換します。よろしいですか？\n(あと10回無料で変換できます。)", text(check, R.id.txt_resultdialog_cardtitle));
		assertFalse(shown(check, R.id.cbx_resultdialog_check));
		// Cleared so only the requests of this send are recorded.
		crm.server.calls.clear();
		check.findViewById(R.id.btn_resultdialog_sendok).performClick();
		Intent next = Host.nextStarted(result);
		assertEquals(CameraView.class.getName(), next.getComponent().getClassName());
		Host.await(result::isFinishing);
		Host.await(() -> "名刺の送信が完了しました。".equals(ShadowToast.getTextOfLatestToast()));
		// One card is sent as three requests in this order: base, card, end.
		assertEquals(Arrays.asList("Bizcard/uploadbase", "Bizcard/uploadcard", "Bizcard/uploadend"), crm.server.calls);
		CrmServer.Record card = crm.server.records.get(0);
		assertEquals("101", card.fields.get("id"));
		assertTrue(card.files.get("card1").length > 1000);
	}

	@Test
	public void quotaDecidesTheConfirmation() throws Exception {
		BizcardResult result = result();
		CrmServer.Account yamada = crm.server.accounts.get("yamada@example.com");
		// トライアルで残りなし: 取り消しだけ
		yamada.zansu = 0;
		Dialog check = send(result);
		assertTrue(text(check, R.id.txt_resultdialog_cardtitle).startsWith("トライアルで変換できる名刺枚数の上限に達しました。\n本機能をご利用いただくためには本契約が必要です。"));
		assertFalse(shown(check, R.id.btn_resultdialog_sendok));
		assertTrue(shown(check, R.id.btn_resultdialog_sendcancel));
		check.findViewById(R.id.btn_resultdialog_sendcancel).performClick();
		// 本契約で月の残りあり
		crm.server.makePaid("yamada@example.com", 3, false);
		check = send(result);
		assertTrue(text(check, R.id.txt_resultdialog_cardtitle).endsWith("(あと3回まで追加料金なしで変換できます。)"));
		assertTrue(shown(check, R.id.btn_resultdialog_sendok));
		check.findViewById(R.id.btn_resultdialog_sendcancel).performClick();
		// 本契約で残りなし、追加契約なし
		crm.server.makePaid("yamada@example.com", 0, false);
		check = send(result);
		assertTrue(text(check, R.id.txt_resultdialog_cardtitle).endsWith("翌月までお待ちいただくか、追加のご契約が必要です。"));
		assertFalse(shown(check, R.id.btn_resultdialog_sendok));
		check.findViewById(R.id.btn_resultdialog_sendcancel).performClick();
		// 追加契約あり: 1枚ごとの課金、チェックで以後は確認しない
		crm.server.makePaid("yamada@example.com", 0, true);
		check = send(result);
		assertTrue(text(check, R.id.txt_resultdialog_cardtitle).endsWith("(1枚50円)"));
		assertTrue(shown(check, R.id.cbx_resultdialog_check));
		((CheckBox) check.findViewById(R.id.cbx_resultdialog_check)).setChecked(true);
		check.findViewById(R.id.btn_resultdialog_sendok).performClick();
		Host.nextStarted(result);
		assertFalse(new DataStorage(result).getIsCheckboxVisible());
		assertEquals(1, crm.server.records.size());
	}

	@Test
	public void refusalAndNoAnswerShowErrors() throws Exception {
		// Turning the checkbox setting off makes send skip the confirmation and go straight to the
		// server.
		new DataStorage(Host.app()).setIsCheckboxVisible(false);
		BizcardResult result = result();
		// 確認なしでもトライアルの上限はサーバーが断る
		crm.server.accounts.get("yamada@example.com").zansu = 0;
		result.findViewById(R.id.btn_result_send).performClick();
		Host.await(() -> Host.alert() != null);
		// The server's refusal shows as an alert titled with its code, and nothing is stored.
		assertEquals("9", shadowOf(Host.alert()).getTitle().toString());
		assertEquals("名刺の変換枚数の上限に達しました。", Host.alertMessage());
		assertTrue(crm.server.records.isEmpty());
		Host.alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		// With the server stopped the send fails with the generic error, and the screen stays
		// open.
		crm.server.stop();
		result.findViewById(R.id.btn_result_send).performClick();
		Host.await(() -> Host.alert() != null);
		assertEquals("その他のエラーです。", Host.alertMessage());
		assertFalse(result.isFinishing());
	}

	@Test
	public void backAndTheBackKeyReturnToTheCamera() throws Exception {
		BizcardResult result = result();
		// The on-screen back button and the back key (down then up) both open the camera and
		// finish the result screen.
		result.findViewById(R.id.btn_result_back).performClick();
		assertEquals(CameraView.class.getName(), shadowOf(result).getNextStartedActivity().getComponent().getClassName());
		assertTrue(result.isFinishing());
		result = result();
		result.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		result.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals(CameraView.class.getName(), shadowOf(result).getNextStartedActivity().getComponent().getClassName());
		assertTrue(result.isFinishing());
	}
}
