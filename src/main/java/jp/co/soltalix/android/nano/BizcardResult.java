/*
 * Shows a captured card image, finds its four corners with OpenCV, warps it to a flat rectangle,
 * and uploads it with a chosen receiver and date. onCreate decodes and resizes the image bytes
 * from the intent, sets status to STATUS_COMPUTING and starts a Progress thread. That thread runs
 * computingImage, which picks corners, sets STATUS_TRIMMING and starts a second Progress that runs
 * trimmingImage. trimmingImage then messages the UI-thread handler to show the result. The Send
 * button either calls sendBizcard directly or first queries the server and shows SendCheckDialog.
 * The receiver date, ID and name are shared fields that the dialogs and updateTextView read and
 * write.
 */
package jp.co.soltalix.android.nano;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import jp.co.soltalix.android.nano.com.DataStorage;
import jp.co.soltalix.android.nano.com.NanoClient;
import jp.co.soltalix.android.nano.com.NanoConstant;
import jp.co.soltalix.android.nano.com.bizcard.utility.Common;
import jp.co.soltalix.android.nano.com.bizcard.utility.Const;
import jp.co.soltalix.android.nano.com.bizcard.utility.ImageFilter;
import jp.co.soltalix.android.nano.com.bizcard.utility.ImageManager;

import org.json.JSONException;
import org.json.JSONObject;
import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;
import org.opencv.utils.Converters;

/**
 * 〇概要  : 物体認識結果表示/画像加工処理
 */
public class BizcardResult extends Activity {
	public final static String TAG = "BizcardResult";
	static {				//OpenCVライブラリを読み込む
		// Runs in the static initializer, so the native library is loaded when the class loads,
		// before computingImage or trimmingImage creates any Mat.
		OpenCVLoader.initDebug();
	}

	private Bitmap bitmap = null;
	private ImageView ivPreview;
	// 画像処理完了時にローディングを閉じ、トリミング済みならプレビューに表示する
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Reached when trimmingImage sends message 0 at its end, so the loading spinner closes
			// only after both background passes; the status check keeps the preview from changing
			// for any other message.
			loadingDialog.dismiss();
			if (status == STATUS_TRIMMED) {
				ivPreview.setImageBitmap(bitmap);
			}
		}
	};
	private Point displaySize;
	/**
	 * Four corners in bitmap pixel coordinates, filled by computingImage and reordered in place by
	 * trimmingImage.
	 */
	private PointF trimPt[] = null;//切り取り位置を保持
	private ProgressDialog loadingDialog;
	private ProgressDialog sendingDialog;
	private Dialog userDialog;
	private Dialog dateDialog;
	private SendCheckDialog sendCheckDialog;

	/**
	 * Set to true just before the receiver-selection screen is started from userDialog; being
	 * public static, it is readable without an instance of this activity.
	 */
	public static boolean receive_flg = false;//受取者選択中フラグ

	private String receiverDate;//受取日付
	/**
	 * Defaults to the stored user's own ID in initReceiver; public static, so it can be reassigned
	 * from outside, and onResume redraws the label to show such changes.
	 */
	public static String receiverID;//ユーザーID
	public static String receiverName;//受取者のユーザー名

	/**
	 * Written by the sending thread just before it posts the error dialog, and read inside that
	 * posted runnable on the UI thread.
	 */
	public String errorStatusCode;//送信失敗時のステータスコード
	public String errorMessage;//送信失敗時のエラーメッセージ

	private final int		STATUS_READY = 0;			// 画像未読み込み状態
	private final int		STATUS_COMPUTING = 1;		// 画像読み込み完了状態
	private final int		STATUS_COMPUTED = 2;		// 画像解析処理完了状態
	private final int		STATUS_TRIMMING   = 3;		// トリミング処理中
	private final int		STATUS_TRIMMED    = 4;		// トリミング完了状態
	/**
	 * Drives Progress.run: onCreate sets COMPUTING, computingImage sets TRIMMING, and
	 * trimmingImage sets TRIMMED, which the handler checks.
	 */
	private int	status = STATUS_READY;	// 状態
	/**
	 * Holds one label when the intent comes from the modify flow, otherwise two.
	 */
	String[] str_items;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Detaches the bitmap from the view before recycling it, so the view no longer refers to a
		// recycled bitmap.
		ivPreview.setImageBitmap(null);
		bitmap.recycle();
		bitmap = null;
		System.gc();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		//タイトルバー非表示
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_meishi_result);

		/* プログレスダイアログ表示 */
		loadingDialog = new ProgressDialog(this);
		// Posted to the handler, so the spinner shows once onCreate returns. Because this post is
		// queued before the worker thread starts, it always runs ahead of the dismiss message that
		// trimmingImage later sends.
		handler.post(new Runnable() {
			@Override
			public void run() {
				loadingDialog.setCancelable(false);
				loadingDialog.setMessage(getString(R.string.meishi_trim_loading_trimming));
				loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				loadingDialog.show();
			}
		});

		// Only prepared here; sendBizcard shows it when an upload starts.
		sendingDialog = new ProgressDialog(this);
		sendingDialog.setCancelable(false);
		sendingDialog.setMessage(getString(R.string.meishi_result_loading_saving));
		sendingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

		// 自分及び受付: 予定者の初期設定を行う
		initReceiver();

		// 画面の表示領域のサイズを取得します。
		Display display = getWindowManager().getDefaultDisplay();
		// Used below as the bounds the decoded image is resized to fit.
		displaySize = Common.overrideGetSize(display);

		// ポップアップダイアログを初期化する
		userDialog = initDialog("userDialog");
		dateDialog = initDialog("dateDialog");
		// The cast holds because initDialog constructs a SendCheckDialog for this type string.
		sendCheckDialog = (SendCheckDialog) initDialog("sendCheckDialog");

		Intent intent = getIntent();
		// 修正時は「登録を続ける」を選択肢に含めない

		if( intent.getStringExtra(Const.INTENT_FROM_VIEW).equals(Const.INTENT_URI_MODIFY))
		{
			str_items=new String[] {getString(R.string.meishi_result_msg_regist_end)};
		}else
		{
			str_items=new String[] {getString(R.string.meishi_result_msg_regist_end), getString(R.string.meishi_result_msg_regist_continue)};
		}

		// The camera image arrives as encoded bytes under INTENT_BYTE_CAMERA and is decoded with
		// default options.
		byte[] byte_bmp = (byte[]) intent.getExtras().get(Const.INTENT_BYTE_CAMERA);
        BitmapFactory.Options opt = new BitmapFactory.Options();

        bitmap = BitmapFactory.decodeByteArray(byte_bmp, 0 ,byte_bmp.length, opt);
        // 画面サイズにあわせてリサイズする
        bitmap = ImageManager.fitBmpResize(bitmap, displaySize.x, displaySize.y, false);
        ImageManager.fitBmpResize(bitmap, displaySize.x, displaySize.y, true);
        // Must be set before the thread starts, because Progress.run chooses its work from status.
        status = STATUS_COMPUTING;				// 画像読み込み完了状態に

		/* 画像処理スレッドの起動 */
		Thread thread = new Thread(new Progress());
		thread.start();

		ivPreview = (ImageView) findViewById(R.id.iv_result_preview);

		Button btn_send = (Button) findViewById(R.id.btn_result_send);
		btn_send.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				DataStorage storage = new DataStorage(BizcardResult.this);
				// When the stored flag says the confirmation checkbox is hidden, the check and
				// dialog are skipped and the card is sent right away; the flag is cleared by the
				// checkbox in SendCheckDialog.
				if(!storage.getIsCheckboxVisible()) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							sendBizcard();
						}
					});
				} else {
					String url = storage.getUrl();
					NanoClient client = new NanoClient(url);
					boolean isTrial = false;
					int zansu = 0;
					int isBizcardLimitOver = 0;
					try {
						String isTrialStr = client.getIsTrial();
						JSONObject o = new JSONObject(isTrialStr);
						// Trial mode is on only when the server's isTrial value is exactly the
						// string "1".
						if(o.getString("isTrial").equals("1"))
							isTrial = true;

						String jsonText = client.getZansu();
						JSONObject jsonObj = new JSONObject(jsonText);
						// Both counts come back as strings; a non-numeric value throws
						// NumberFormatException.
						zansu = Integer.parseInt(jsonObj.getString("zansu"));
						isBizcardLimitOver = Integer.parseInt(jsonObj.getString("isBizcardLimitOver"));
					} catch (Exception e) {
						// Any network, JSON or parse failure ends the click without showing a
						// dialog or sending.
						return;
					}
					sendCheckDialog.show(isTrial, zansu, isBizcardLimitOver);
				}
			}
		});


		Button btn_back = (Button) findViewById(R.id.btn_result_back);
		btn_back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Back returns to the camera screen and finishes this activity; dispatchKeyEvent
				// does the same for the hardware back key.
				Intent intent = new Intent(BizcardResult.this,CameraView.class);
				intent.setAction(Intent.ACTION_VIEW);
				startActivityForResult(intent, NanoConstant.INTENT_REQUEST_SHOW_CAMERA);
				finish();
			}
		});


		Button btn_receive = (Button) findViewById(R.id.btn_result_receive);
		btn_receive.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				userDialog.show();
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Redraws the date and receiver label on every return, so values changed while another
		// screen was in front are shown.
		updateTextView();
	}


	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

	}

	/**
	 * Non-cancelable alert whose single OK only dismisses it; sendBizcard uses it to report send
	 * failures.
	 */
	protected void showFinishDialog(String title,String message)
	{
		new AlertDialog.Builder(BizcardResult.this)
						.setTitle(title)
						.setMessage(message)
						.setCancelable(false)
						.setPositiveButton(R.string.meishi_result_msg_ok, new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						})
						.show();
	}


	/***********************
	 * 画像処理部
	 *********************/
    private void computingImage()
    {
        /* 輪郭検出 */
    	Mat trimMat = ImageFilter.convertImage(bitmap,false);
        // Runs two detection passes on the same bitmap, with convertImage's flag false and then
        // true, to get two candidate quadrilaterals.
        org.opencv.core.Point[] norPt = ImageManager.getTetragonPoint(trimMat,bitmap); /* 四点を求める */

        trimMat = ImageFilter.convertImage(bitmap,true);
        org.opencv.core.Point[] cupPt = ImageManager.getTetragonPoint(trimMat,bitmap); /* 四点を求める */

        // 角度をもとめる
        float norAngle = ImageManager.diffAngle(norPt);
        // diffAngle reduces each quadrilateral to one angle, which is used to judge whether the
        // two passes agree.
        float cupAngle = ImageManager.diffAngle(cupPt);

        // The test keeps the flag-true points when norAngle lies in [cupAngle -
        // ANGLE_TARGET_RANGE, cupAngle + ANGLE_TARGET_RANGE). If the range were 10 and cupAngle 5,
        // a norAngle of 12 would pick those points, while 20 would fall back to the flag-false
        // points.
        trimPt = new PointF[4];
        // 二つの角度の差が10以内ならカップ側の四点を使う
        if (cupAngle - Const.ANGLE_TARGET_RANGE <= norAngle && norAngle < cupAngle + Const.ANGLE_TARGET_RANGE) {
            for (int cnt = 0; cnt < cupPt.length; cnt++) {
            	trimPt[cnt] = new PointF();
            	trimPt[cnt].set((float)cupPt[cnt].x,(float)cupPt[cnt].y);
            }
        } else {
            for (int cnt = 0; cnt < norPt.length; cnt++) {
            	trimPt[cnt] = new PointF();
            	trimPt[cnt].set((float)norPt[cnt].x,(float)norPt[cnt].y);
            }
        }
        // Status moves to TRIMMING before the new thread starts, so its Progress runs
        // trimmingImage rather than detection again.
        status = STATUS_TRIMMING;

        /* 画像処理スレッドの起動 */
		Thread thread = new Thread(new Progress());
		thread.start();
    }

    /***********************
	 * 画像のトリミング処理をする
	 *
	 * trimPtは並べ替え後、0:左上、1:右上、2:右下、3:左下とみなす
	 *********************/
    public void trimmingImage() {
    	trimPt = ImageManager.sortTrimPt(trimPt);

        /* 射影変換 */
        List<org.opencv.core.Point> corners = new ArrayList<org.opencv.core.Point>(trimPt.length);
        for (int cnt = 0; cnt < trimPt.length; cnt++) {
            corners.add(new org.opencv.core.Point(trimPt[cnt].x, trimPt[cnt].y));
        }
        // getPerspectiveTransform takes its point sets as float matrices, so the corners are
        // packed as CV_32F.
        Mat transFrom = Converters.vector_Point_to_Mat(corners, CvType.CV_32F);
        /* ならべかえされた点から各辺の長さを求める
         * 左上→右上  0→1
         * 右上→右下  1→2
         * 右下→左下  2→3
         * 左下→左上  3→0
         */
        List<Double> len = new ArrayList<Double>(trimPt.length);
        for (int cnt = 0; cnt < trimPt.length; cnt++) {
            // Index 3 wraps to 0, so the fourth edge closes the quadrilateral from bottom-left
            // back to top-left.
            int to = (cnt == 3) ? 0 : cnt + 1;
            len.add(ImageManager.getPointLenth(trimPt[cnt], trimPt[to]));
        }

        //この長さを基準に変換後の矩形を決める縦横の比率を変形前と合わせる
        double newWidth = Common.getMin(len.get(0), len.get(2));
        double newHeight = Common.getMin(len.get(1), len.get(3));
        float w = bitmap.getWidth();
        float h = bitmap.getHeight();

        // Scales the output to fill the bitmap on one axis while keeping the quadrilateral's
        // ratio. For an 800x600 bitmap, 400x200 edges (ratio 2 is at least 1.33) give 800x400,
        // while 300x300 edges (ratio 1 is below 1.33) give 600x600.
        if (newWidth / newHeight < w / h) {
            newWidth = (float) (h * newWidth / newHeight);
            newHeight = h;
        } else {
            newHeight = (float) (w * newHeight / newWidth);
            newWidth = w;
        }

        //変換先の四隅を作る
        corners = new ArrayList<org.opencv.core.Point>(trimPt.length);
        corners.add(new org.opencv.core.Point(0, 0));
        corners.add(new org.opencv.core.Point(newWidth, 0));
        corners.add(new org.opencv.core.Point(newWidth, newHeight));
        corners.add(new org.opencv.core.Point(0, newHeight));
        Mat transTo = Converters.vector_Point_to_Mat(corners, CvType.CV_32F);
        // Source and destination corners are in the same order, so top-left maps to (0,0),
        // top-right to (newWidth,0), and so on.
        Mat r_mat = Imgproc.getPerspectiveTransform(transFrom, transTo);
        Log.d("LOG", bitmap.toString());
        Mat img_src = new Mat();
        Utils.bitmapToMat(bitmap, img_src);
        // A Mat takes rows before columns, so height comes first; it copies the source type so
        // warpPerspective can write into it.
        Mat img_dst = new Mat((int) newHeight, (int) newWidth, img_src.type());
        Imgproc.warpPerspective(img_src, img_dst, r_mat, img_dst.size(), Imgproc.INTER_LINEAR);
        //変換結果をbitmapに戻す
        Bitmap saveBmp = Bitmap.createBitmap(img_dst.cols(), img_dst.rows(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(img_dst, saveBmp);
        bitmap = saveBmp;
        status = STATUS_TRIMMED;
	    // Status is set before the message, so the UI-thread handler sees TRIMMED and shows the
	    // warped image.
	    handler.sendEmptyMessage(0);
    }



	/******************************
	 * 自分 及び 受付:予定者を初期化する
	 ******************************/
	private void initReceiver() {
		// 受取日付 (本日日付)
		String toDate = (String) DateFormat.format("yyyyMMdd", Calendar.getInstance());
		// Formatted as yyyyMMdd, the eight-character form that updateTextView slices and
		// sendBizcard sends.
		receiverDate = toDate;

		DataStorage storage = new DataStorage(this);

		// ユーザ名
		String url = storage.getUrl();
		String name = null;
		// The name lookup goes to the server; on failure the error is printed and name stays null.
		try {
			NanoClient client = new NanoClient(url);
			name = client.getCurrentUserName();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// 予定者設定
		receiverID = String.valueOf(storage.getId());
		receiverName = name;

		// 受取日付と受取者の表示を更新する
		updateTextView();
	}


	/**
	* 画像とモードの保持用
	*/
	class SaveData{
		/**
		 * Plain holder pairing a bitmap with an int mode, with getters and setters.
		 */
		Bitmap bmp;
		int mode;

		public int getMode() {
			return mode;
		}
		public void setMode(int mode) {
			this.mode = mode;
		}
		public Bitmap getBmp() {
			return bmp;
		}
		public void setBmp(Bitmap bmp) {
			this.bmp = bmp;
		}
	}


	/***************************
	 * システムキー操作
	 ***************************/
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
    	// Acts on key release only, so one press of back triggers one navigation; returning true
    	// consumes the event.
    	if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent(BizcardResult.this,CameraView.class);
			intent.setAction(Intent.ACTION_VIEW);
			startActivityForResult(intent, NanoConstant.INTENT_REQUEST_SHOW_CAMERA);
			finish();
			return true;
    	}
    	return super.dispatchKeyEvent(event);
    }

	/***************************
	 * ダイアログの作成
	 *
	 * @param type 取得したいダイアログの種類 userDialog,dateDialog,sendCheckDialog
	 ***************************/
	private Dialog initDialog(String type){
		// A type string other than the three handled ones returns null.
		Dialog dialog = null;

		if(type.equals("userDialog")){
			dialog = new Dialog(this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.dialog_user_data);
			dialog.findViewById(R.id.btn_resultdialog_receiver).setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					userDialog.dismiss();
					// REORDER_TO_FRONT brings an existing MainViewActivity forward rather than
					// stacking another one. The extras mark this screen as the origin and request
					// receive mode.
					Intent intent = new Intent(BizcardResult.this, MainViewActivity.class);
	    			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	    			intent.putExtra(Const.INTENT_FROM_VIEW, Const.INTENT_URI_RESULT);
	    			intent.putExtra("INTENT_FLAG_RECEIVE", true);
	    			receive_flg = true;
	                startActivity(intent);
				}
			});

			dialog.findViewById(R.id.btn_resultdialog_date).setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					userDialog.dismiss();
					dateDialog.show();
				}
			});

			dialog.findViewById(R.id.btn_resultdialog_cancel).setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					userDialog.dismiss();
				}
			});

		}
		else if(type.equals("dateDialog")){
			Calendar cal = Calendar.getInstance();

			// Passes a null date listener and instead overrides onDateChanged to track the picker
			// and onClick to commit. The instance initializer seeds the tracked fields with today,
			// so confirming without changes keeps today's date.
			DatePickerDialog obj_datepickerdialog = new DatePickerDialog(BizcardResult.this, null, cal.get(Calendar.YEAR),
				        cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)){
				int yyyy,mm,dd;
				{
					Calendar tmp_calendar = Calendar.getInstance();
					yyyy = tmp_calendar.get(Calendar.YEAR);
					mm = tmp_calendar.get(Calendar.MONTH);
					dd = tmp_calendar.get(Calendar.DAY_OF_MONTH);
				}

				@Override
				public void onDateChanged(DatePicker view, int year, int month, int dayOfMonth)
				{
				    yyyy = year;
				    mm = month;
				    dd = dayOfMonth;

				}

				@Override
				public void onClick(DialogInterface dialog, int which)
				{// 日付選択時のリスナ
					// Only the positive button commits; cancel and other buttons leave
					// receiverDate unchanged.
					if (which != DialogInterface.BUTTON_POSITIVE) {
						return;
					}
					String tmp_yyyy = String.format("%1$04d" ,yyyy);
					// Calendar months are 0-based, so 1 is added; month index 0 and day 7 become
					// "01" and "07", and together with the four-digit year they form yyyyMMdd.
					String tmp_mm   = String.format("%1$02d" ,mm + 1);
					String tmp_dd   = String.format("%1$02d" ,dd);

					receiverDate = tmp_yyyy + tmp_mm + tmp_dd;
					updateTextView();
				}

			};

			obj_datepickerdialog.setTitle("受取日選択");
			dialog = obj_datepickerdialog;

		}
		else if(type.equals("sendCheckDialog")){
			dialog = new SendCheckDialog(this);

			// Closes the dialog, then sends unless the user is in trial with zansu below 1. A
			// checked box stores the checkbox as hidden, so later Send clicks skip the server
			// query and this dialog.
			dialog.findViewById(R.id.btn_resultdialog_sendok).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					sendCheckDialog.dismiss();

					// トライアルの判定
					if(sendCheckDialog.isTrial && sendCheckDialog.zansu < 1) {
					} else {
						DataStorage storage = new DataStorage(BizcardResult.this);

						CheckBox checkBox = (CheckBox) sendCheckDialog.findViewById(R.id.cbx_resultdialog_check);
						if(checkBox.isChecked())
							storage.setIsCheckboxVisible(false);

						handler.post(new Runnable() {
							@Override
							public void run() {
								sendBizcard();
							}
						});

					}
				}
			});
			dialog.findViewById(R.id.btn_resultdialog_sendcancel).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					sendCheckDialog.dismiss();
				}
			});
		}

		return dialog;
	}

	/*******************************
	 * TextViewの値を設定する
	 *******************************/
	private void updateTextView(){
		// Assumes receiverDate holds at least eight characters; yyyyMMdd is shown as yyyy/MM/dd,
		// then full-width spaces and the receiver name.
		TextView tv = (TextView) findViewById(R.id.txt_result_receive);
		String toDate = receiverDate.substring(0, 4) + "/" +
				receiverDate.substring(4, 6) + "/" + receiverDate.substring(6, 8);
		tv.setText(toDate + "　　" + receiverName);
	}

	/**
	 * Runs the state machine off the UI thread: STATUS_COMPUTING runs contour detection, which
	 * moves status to STATUS_TRIMMING and starts another Progress for the trimming.
	 */
	private class Progress implements Runnable {

		/**
		 * Any status other than COMPUTING or TRIMMING makes this run do nothing.
		 */
		public void run() {
			// 画像取り込み
			if (status == STATUS_COMPUTING) {
				// 画像解析プロセスをバックグラウンドで実行する
				computingImage();
			} else if (status == STATUS_TRIMMING) {
				trimmingImage();
			}
	    }
	}

	private void sendBizcard() {
		// Called through handler.post, so the spinner is shown on the UI thread before the upload
		// thread starts.
		sendingDialog.show();

		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean error = false;
				String result = "";
				String tmpCardFilePath = "";

				// SDカードにtmp_card.jpgとして一時保存する
				try {
					DataStorage storage = new DataStorage(BizcardResult.this);
					PackageManager packageManager = getPackageManager();
					// The app's versionName is sent along with the card.
					PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
					String versionName = packageInfo.versionName;

					// The card is written to a fixed file in a .tmpcard folder on external
					// storage, and the folder is created when missing.
					File directory = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/.tmpcard");
					if(!directory.exists())
						directory.mkdir();
					tmpCardFilePath = directory.getAbsolutePath() + "/tmp_card.jpg";
					FileOutputStream fos = new FileOutputStream(tmpCardFilePath);
					try {
						// JPEG at quality 100; the inner finally closes the stream even if
						// compress or flush throws.
						bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
						fos.flush();
					} finally {
						fos.close();
					}

					NanoClient client = new NanoClient(storage.getUrl());
					// Uploads the saved file with the user's ID, the receive date, the receiver ID
					// and the version, and returns the server's reply as a string.
					result = client.sendCard(String.valueOf(storage.getId()), receiverDate, receiverID, versionName, tmpCardFilePath);
				} catch (Exception e) {
					error = true;
					e.printStackTrace();
				} finally {
					// Runs on success and failure alike: it closes the spinner, removes the temp
					// file, and reports the outcome. If the failure came before the path was set,
					// the path is empty and nothing is deleted.
					sendingDialog.dismiss();

					// tmp_card.jpg削除
					File file = new File(tmpCardFilePath);
					if(file.exists())
						file.delete();

					// An exception, a null reply or an empty reply all show the same generic error
					// dialog.
					if(error || result == null || result.equals("")) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								showFinishDialog("", "その他のエラーです。");
							}
						});
					} else {
						try {
							JSONObject jsonObj = new JSONObject(result);
							String statusCode = jsonObj.getString("statusCode");
							String errorMessage = jsonObj.getString("errorMessage");

							// Only statusCode "1" counts as success; any other code becomes the
							// dialog title and the server's errorMessage its body.
							if(!statusCode.equals("1")) {
								BizcardResult.this.errorStatusCode = statusCode;
								BizcardResult.this.errorMessage = errorMessage;
								handler.post(new Runnable() {
									@Override
									public void run() {
										BizcardResult.this.showFinishDialog(BizcardResult.this.errorStatusCode, BizcardResult.this.errorMessage);
									}
								});
							} else {
								// On success it returns to the camera screen and finishes, and the
								// completion toast is posted through the handler to run on the UI
								// thread.
								Intent intent = new Intent(BizcardResult.this, CameraView.class);
								intent.setAction(Intent.ACTION_VIEW);
								startActivityForResult(intent, NanoConstant.INTENT_REQUEST_SHOW_CAMERA);
								finish();
								handler.post(new Runnable() {
									@Override
									public void run() {
										Toast.makeText(BizcardResult.this, "名刺の送信が完了しました。", Toast.LENGTH_LONG).show();
									}
								});
							}
						} catch (JSONException e) {
							// Reached on malformed JSON or when statusCode or errorMessage is
							// missing; the generic error dialog is shown.
							e.printStackTrace();
							handler.post(new Runnable() {
								@Override
								public void run() {
									showFinishDialog("", "その他のエラーです。");
								}
							});
						}
					}
				}
			}
		}).start();
	}

	/**********************************************
	 * 送信前確認クラス
	 **********************************************/
	class SendCheckDialog extends Dialog {
		/**
		 * Public so the OK handler in initDialog can read them; show(...) sets them before the
		 * dialog appears.
		 */
		public boolean isTrial;
		public int zansu;
		public int isBizcardLimitOver;

		public SendCheckDialog(Context context) {
			super(context);
			isTrial = false;
			zansu = 0;
			isBizcardLimitOver = 0;
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.dialog_card_send);

            setOnShowListener(new OnShowListener() {
            	@Override
            	public void onShow(DialogInterface arg0) {
					boolean btn = false;
					boolean chk = false;

	            	// Trial with zansu below 1 hides OK. Trial otherwise, or non-trial with zansu
	            	// above 0, shows OK and the remaining count. Non-trial with zansu 0 shows OK
	            	// only when isBizcardLimitOver is 1, which also reveals the checkbox. For
	            	// example, isTrial false, zansu 0 and isBizcardLimitOver 1 gives btn and chk
	            	// both true.
	            	if(isTrial) {
	            		if(zansu < 1) {
	            			((TextView) findViewById(R.id.txt_resultdialog_cardtitle)).setText("トライアルで変換できる名刺枚数の上限に達しました。\n本機能をご利用いただくためには本契約が必要です。");
	            		} else {
	            			((TextView) findViewById(R.id.txt_resultdialog_cardtitle)).setText("この名刺を名刺情報に変換します。よろしいですか？\n(あと" + zansu + "回無料で変換できます。)");
	        				btn = true;
	            		}
	            	} else {
	            		if(zansu > 0) {
	            			((TextView) findViewById(R.id.txt_resultdialog_cardtitle)).setText("この名刺を名刺情報に変換します。よろしいですか？\n(あと" + zansu + "回まで追加料金なしで変換できます。)");
	        				btn = true;
	            		} else {
	            			if(isBizcardLimitOver == 1) {
		            			((TextView) findViewById(R.id.txt_resultdialog_cardtitle)).setText("この名刺を名刺情報に変換します。よろしいですか？\n(1枚50円)");
		        				btn = true;
		        				chk = true;
	            			} else {
		            			((TextView) findViewById(R.id.txt_resultdialog_cardtitle)).setText("トライアルで変換できる名刺枚数の上限に達しました。\n本機能をご利用いただくには翌月までお待ちいただくか、追加のご契約が必要です。");
	            			}
	            		}
	            	}

            		if(chk)
            			findViewById(R.id.cbx_resultdialog_check).setVisibility(View.VISIBLE);
            		else
            			findViewById(R.id.cbx_resultdialog_check).setVisibility(View.GONE);

					// Cancel stays visible in every case, so the dialog can always be closed.
					if(btn) {
						findViewById(R.id.btn_resultdialog_sendok).setVisibility(View.VISIBLE);
						findViewById(R.id.btn_resultdialog_sendcancel).setVisibility(View.VISIBLE);
					} else {
						findViewById(R.id.btn_resultdialog_sendok).setVisibility(View.GONE);
						findViewById(R.id.btn_resultdialog_sendcancel).setVisibility(View.VISIBLE);
					}
            	}
            });
		}

        /**
         * The fields are assigned before super.show, so the OnShowListener builds its text and
         * buttons from these values.
         */
        public void show(boolean isTrial, int zansu, int isBizcardLimitOver) {
        	this.isTrial = isTrial;
        	this.zansu = zansu;
        	this.isBizcardLimitOver = isBizcardLimitOver;
			super.show();
        }
	}

}
