/*
 * Full-screen business-card camera screen that places the button layout over a CameraSurfaceView
 * preview. When the user picks a gallery image, it is downscaled, re-encoded as JPEG and handed to
 * BizcardResult as bytes, and the camera screen then closes. The history button shows an
 * unchecked-card count fetched from NanoClient. The help button opens a PopoverView tutorial whose
 * page comes from tutorialPage. Most buttons share one onClick guarded by isProcessingFlg, which
 * onResume and popoverViewDidShow clear again.
 */
package jp.co.soltalix.android.nano;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import jp.co.soltalix.android.nano.com.DataStorage;
import jp.co.soltalix.android.nano.com.NanoClient;
import jp.co.soltalix.android.nano.com.bizcard.CameraSurfaceView;
import jp.co.soltalix.android.nano.com.bizcard.PopoverView;
import jp.co.soltalix.android.nano.com.bizcard.utility.Const;

import org.json.JSONObject;

/**
 * 名刺カメラ
 *
 */
public class CameraView extends Activity implements View.OnClickListener,
													PopoverView.PopoverViewDelegate {

	/**
	 * Used for both width and height of the preview, so the surface view sizes itself.
	 */
	private final int WC = ViewGroup.LayoutParams.WRAP_CONTENT;

	public static final String TAG = "CameraView";

	private CameraSurfaceView cameraSurfaceView;
	/**
	 * Static flags shared across instances; finish_flg is read and cleared in onResume, and
	 * history_flg is set just before opening MainViewActivity.
	 */
	public static boolean history_flg = false;
	public static boolean finish_flg = false;

	// ボタン
	private Button btnHistory;
	private ImageButton btnTackPic;
	private Button btnGallery;
	private Button btnClose;
	private Button btnTutorial;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Both window tweaks must come before setContentView, as requestWindowFeature cannot be
		// applied afterwards.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		FrameLayout fl = new FrameLayout(this);
		fl.setBackgroundColor(Color.BLACK);
		setContentView(fl);

		// プレビュー
		cameraSurfaceView = new CameraSurfaceView(this);
		fl.addView(cameraSurfaceView, new ViewGroup.LayoutParams(WC, WC));

		// The inflated button layout is added after the preview, so it draws on top of the camera
		// image.
		View view = getLayoutInflater().inflate(R.layout.activity_meishi_camera, null);
		fl.addView(view);

		// 履歴ボタンに未確認件数を表示
		DataStorage dataStorage = new DataStorage(this);
		String url = dataStorage.getUrl();
		NanoClient nanoClient = new NanoClient(url);
		// Any failure in the request, the JSON parse or the number parse leaves count at 0, and
		// the button then shows only the bare label.
		int count = 0;
		try {
			JSONObject json = new JSONObject(nanoClient.countUncheckBizcard());
			count = Integer.parseInt(json.getString("count"));
		} catch (Exception e) {
		}
		btnHistory = (Button) findViewById(R.id.btn_camera_history);
		// For example, a count of 3 gives "履歴 (3)", while 0 gives "履歴 " with no bracket.
		btnHistory.setText("履歴 " + (count != 0 ? "(" + count + ")" : "") );
		btnHistory.setOnClickListener(this);

		btnTackPic = (ImageButton) findViewById(R.id.btn_camera_take_pic);
		btnTackPic.setOnClickListener(this);

		btnGallery = (Button) findViewById(R.id.btn_camera_gallery);
		btnGallery.setOnClickListener(this);

		btnClose = (Button) findViewById(R.id.btn_camera_close);
		btnClose.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					finish();
				}
			});

		btnTutorial = (Button) findViewById(R.id.btn_camera_help);
		btnTutorial.setOnClickListener(this);
	}

	// 2回押下不正対策
    private boolean isProcessingFlg = false;

	@Override
	public void onResume() {
		super.onResume();
		// Returning to the foreground re-enables the buttons, because onClick leaves the flag set
		// after taking a picture or opening another screen.
		isProcessingFlg = false;
		if(finish_flg){
			finish();
			finish_flg = false;
		}
	}

	/**
	 * 説明テキストをプレビューの中央に配置する
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		float ratio = getResources().getDisplayMetrics().density;
		int width = cameraSurfaceView.getRight() / 2;
		View textView_description = this.findViewById(R.id.txt_camera_description);
		int textW = textView_description.getWidth();
		// Centers the text over the preview: with a right edge of 1080 and a text width of 400,
		// posX = 540 - 200 = 340; posY is 10dp, which is 20px at density 2.
		int posX = width-(textW/2);
		int posY = (int)(10*ratio);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)textView_description.getLayoutParams();
		params.setMargins(posX, posY,0, 0);
		textView_description.setLayoutParams(params);

		DataStorage dataStorage = new DataStorage(this);
		dataStorage.isOpenTutorialBizcard();

		super.onWindowFocusChanged(hasFocus);
	}

	private static final int MAX_WIDTH = 1600;
	private static final int MAX_HEIGHT = 1200;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == Const.REQ_CAMERA_GALLERY && resultCode == Activity.RESULT_OK) {
			Bitmap bmp = null;
			try {
				InputStream in = getContentResolver().openInputStream(data.getData());
				BitmapFactory.Options bitmapOp = new BitmapFactory.Options();
				bitmapOp.inJustDecodeBounds = true;
				BitmapFactory.decodeStream(in, null, bitmapOp);
				in.close();

				in = getContentResolver().openInputStream(data.getData());
				float outWidth = bitmapOp.outWidth / (float) MAX_WIDTH;
				float outHeight = bitmapOp.outHeight / (float) MAX_HEIGHT;
				// Subsampling applies only when both sides exceed 1600x1200; otherwise the image
				// is decoded at full size.
				if (outWidth > 1 && outHeight > 1) {
					int reductionScale = 1;
					bitmapOp = new BitmapFactory.Options();
					outWidth = (outWidth > outHeight) ? outHeight : outWidth;
					// The loop leaves inSampleSize at the largest power of two strictly below
					// reductionScale. For 8000x6000 the ratios are 5 and 5, so the scale is 5, i
					// takes the values 2 and 4, and the decode gives 2000x1500. A scale of 2 or
					// less never sets inSampleSize.
					reductionScale = (int) Math.floor(outWidth);
					// 2の累乗で圧縮
					for (int i = 2; i < reductionScale; i *= 2) {
						bitmapOp.inSampleSize = i;
					}
					// 再設定
					bmp = BitmapFactory.decodeStream(in, null, bitmapOp);
				} else {
					bmp = BitmapFactory.decodeStream(in);
				}
				in.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// 開けない、画像でないときはカメラに留まる
			if (bmp == null) {
				return;
			}
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// Re-encodes as JPEG at quality 60 into memory so the image can travel as an Intent
			// extra; the bitmap is recycled once the bytes are taken.
			bmp.compress(Bitmap.CompressFormat.JPEG, 60, bos);
			byte[] imgByte = bos.toByteArray();
			bmp.recycle();
			Intent intentView = new Intent(this, BizcardResult.class);
			intentView.setAction(Intent.ACTION_VIEW);
			intentView.putExtra(Const.INTENT_BYTE_CAMERA, imgByte);
			intentView.putExtra(Const.INTENT_FROM_VIEW,
					Const.INTENT_URI_CAMERA);
			startActivityForResult(intentView, Const.REQ_CAMERA_RESULT);
			// The camera closes as soon as the result screen is launched.
			finish();
		}

	}

	@Override
	public void onClick(View v) {
		// Repeated taps are ignored until the flag is cleared again. The close button has its own
		// listener, so it is never blocked.
		if (!isProcessingFlg) {
			isProcessingFlg = true;
			switch (v.getId()) {
			case R.id.btn_camera_take_pic:
				cameraSurfaceView.takePicButton();
				break;
			case R.id.btn_camera_history:
				Intent intent = new Intent(this, MainViewActivity.class);
				// REORDER_TO_FRONT brings an existing MainViewActivity instance forward instead of
				// stacking a new one.
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				intent.putExtra(Const.INTENT_FROM_VIEW, Const.INTENT_URI_CAMERA);
				CameraView.history_flg = true;
				startActivity(intent);
				break;
			case R.id.btn_camera_gallery:
				Intent galleryIntent = new Intent();
				galleryIntent.setType("image/*");
				galleryIntent.setAction(Intent.ACTION_GET_CONTENT);
				startActivityForResult(galleryIntent, Const.REQ_CAMERA_GALLERY);
				break;
			case R.id.btn_camera_help:
				// Help always restarts the tutorial at its first page.
				tutorialPage = 0;
				showPopOver();
				break;

			default:
				break;
			}
		}
	}

	/**
	 * Indexes POPOVER_TEXT and selects the placement case in showPopOver.
	 */
	private int tutorialPage = 0;

	/**
	 * ポップアップテキスト
	 */
	private final String POPOVER_TEXT[] = {
			"名刺を撮影するだけで名刺情報にデータを登録できます。\n\n\n・人による文字認識のため、高精度の文字認識をします。\n・１枚あたり50円課金されます。（トライアル中は10枚まで無料。）\n・平均3〜4時間で取り込まれます。混雑時は翌営業日まで掛かることがあります。"
	};

	@Override
	public void popoverViewWillShow(PopoverView view) {
	}

	@Override
	public void popoverViewDidShow(PopoverView view) {
		isProcessingFlg = false;
	}

	@Override
	public void popoverViewWillDismiss(PopoverView view) {
	}

	@Override
	public void popoverViewDidDismiss(PopoverView view) {
	}

	private void showPopOver() {
		float ratio = getResources().getDisplayMetrics().density;

		// ポップアップ制作
		PopoverView popoverView = new PopoverView(this, R.layout.popover_showed_view);
		popoverView.setDelegate(this);

		// ポップアップを表示する親レイアウト
		RelativeLayout rootlayout = (RelativeLayout) findViewById(R.id.rl_camera);

		switch (tutorialPage) {
		case 0:
		{
			WindowManager wm = (WindowManager) getSystemService(android.content.Context.WINDOW_SERVICE);
			Display disp = wm.getDefaultDisplay();
			int w = (int)(500 * ratio);
			int h = (int)(230 * ratio);
			// The anchor rect spans the full width and runs from the top to half the space left
			// over by the popover; with a 1920px screen and h = 690, its bottom is at 615.
			Rect rect = new Rect(0, 0, disp.getWidth(), (disp.getHeight()-h)/2);
			boolean isLeft = false;
			popoverView.setContentSizeForViewInPopover(new Point(w, h));
			popoverView.showPopoverFromRectInViewGroup(rootlayout, rect,
					1, true, isLeft);
			// The first page hides Next, so the only way out is Close.
			popoverView.findViewById(R.id.popoverNext).setVisibility(View.GONE);
			break;
		}
		default:
			break;
		}

		TextView tv = (TextView) popoverView.findViewById(R.id.textView1);
		// The text is set after the switch, so every page gets text taken from POPOVER_TEXT by its
		// index.
		tv.setText(POPOVER_TEXT[tutorialPage]);

		popoverView.findViewById(R.id.popoverNext).setOnClickListener(
				new popoverClickListener(popoverView));
		popoverView.findViewById(R.id.popoverClose).setOnClickListener(
				new popoverClickListener(popoverView));
	}

	class popoverClickListener implements View.OnClickListener {

		private PopoverView popoverView;

		public popoverClickListener(PopoverView cwPopOverView) {
			popoverView = cwPopOverView;
		}

		@Override
		public void onClick(View v) {
			// Next advances the page and rebuilds the popover through showPopOver; any other view,
			// such as Close, only dismisses it.
			if (v.getId() == R.id.popoverNext) {
				tutorialPage++;
				popoverView.dissmissPopover(false);
				showPopOver();
			} else {
				popoverView.dissmissPopover(true);
			}
		}
	}

}
