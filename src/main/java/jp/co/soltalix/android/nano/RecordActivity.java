/*
 * Records audio into a timestamped WAV file on external storage and returns its path to the
 * calling activity. A start click runs an AudioRecordThread on a new thread and shows a spinner
 * dialog. The dialog's negative button cancels the recording. Its positive button stops the
 * recording, waits for the thread to end, and finishes with RESULT_OK and a "filename" extra.
 * Destroying the activity cancels the recorder and dismisses the dialog.
 */
package jp.co.soltalix.android.nano;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Date;

import jp.co.soltalix.android.nano.com.AudioRecordThread;

public class RecordActivity extends Activity {
	private AudioRecordThread recorder;
	private ProgressDialog progressDialog;

	/*
	 * Activityの初期化
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.record);
	}

	/*
	 * 録音開始ボタン押下時の処理
	 */
	public synchronized void buttonStartClickHandler(View v) {
		// Only a recording in progress blocks a new start; a finished or cancelled recorder is
		// simply replaced.
		if (recorder != null && recorder.isRecording()) {
			return;
		}

		// The fourteen-digit pattern gives one name per second, so two starts within the same
		// second share a file name.
		final SimpleDateFormat dateformat = new SimpleDateFormat("yyyyMMddHHmmss");

		// 録音用スレッドの生成
		recorder = new AudioRecordThread();
		recorder.setFilename(new StringBuilder().append(Environment.getExternalStorageDirectory().getAbsolutePath())
		        .append("/rec").append(dateformat.format(new Date())).append(".wav").toString());
		final Thread thread = new Thread(recorder);

		thread.start();

		// ダイアログの生成
		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle("Audio Recorder");
		progressDialog.setMessage("録音中");
		progressDialog.setIndeterminate(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// With back-key dismissal disabled, the user leaves the dialog only through one of its two
		// buttons.
		progressDialog.setCancelable(false);

		// ダイアログのボタンを設定
		progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "キャンセル",
		                         new DialogInterface.OnClickListener() {
			                         @Override
			                         public void onClick(DialogInterface dialog, int which) {
				                         // No result is set and the activity stays open, so the
				                         // user can press start again.
				                         recorder.cancel();
			                         }
		                         });

		progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, "録音完了",
		                         new DialogInterface.OnClickListener() {
			                         @Override
			                         public void onClick(DialogInterface dialog, int which) {
					                         if (recorder != null && recorder.isRecording()) {
						                         recorder.stop();
						                         // The WAV is written when the thread ends.
						                         try {
							                         // This blocks the UI thread until the recording
							                         // thread returns, so the file is complete before its
							                         // path is handed back.
							                         thread.join();
						                         } catch (InterruptedException e) {
							                         e.printStackTrace();
						                         }
						                         Intent intent = new Intent();
						                         intent.putExtra("filename", recorder.getFilename());
						                         setResult(RESULT_OK, intent);
					                         } else {
					                        	 // When the recorder is no longer recording, the
					                        	 // caller gets no filename.
					                        	 setResult(RESULT_CANCELED);
				                             }
					                         finish();
			                         }
		                         });

		progressDialog.show();
	}

	/*
	 * 画面の破棄(回転など)では録音を取り消し、ダイアログを閉じる
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Because a rotation also destroys the activity, an unfinished recording is discarded
		// rather than carried over.
		if (recorder != null) {
			recorder.cancel();
		}
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	/*
	 * キャンセルボタン押下時の処理
	 */
	public synchronized void buttonCancelHandler(View v) {
		// This leaves any recorder untouched; onDestroy cancels it afterwards.
		setResult(RESULT_CANCELED);
		finish();
	}

}
