/*
 * Tests of CameraView, reached from the main screen through the page as in Cards. The server's
 * unchecked card count sets the history button label. The tests drive the surface and camera
 * callbacks themselves, replace the picture data with Cards.jpeg, and check the result intent.
 * They also cover gallery picks, a camera that cannot be opened, the help popover and the round
 * trip to the main screen.
 */
package jp.co.soltalix.android.nano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;

import jp.co.soltalix.android.nano.com.bizcard.CameraSurfaceView;
import jp.co.soltalix.android.nano.com.bizcard.PopoverView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

/** The business-card camera: count, shutter, gallery, close, help popover and history. */
@RunWith(RobolectricTestRunner.class)
public class CameraViewTest {
	@Rule
	public CrmServerRule crm = new CrmServerRule();

	private static String history(CameraView camera) {
		return ((Button) camera.findViewById(R.id.btn_camera_history)).getText().toString();
	}

	/**
	 * The result intent must name the camera as its source and carry JPEG bytes that decode to
	 * width 960.
	 */
	private static void assertOpensResult(Intent next) {
		assertEquals(BizcardResult.class.getName(), next.getComponent().getClassName());
		assertEquals("INTENT_URI_CAMERA", next.getStringExtra("INTENT_FROM_VIEW"));
		byte[] jpeg = next.getByteArrayExtra("INTENT_BYTE_CAMERA");
		assertEquals(960, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());
	}

	@Test
	public void countShutterGalleryAndClose() throws Exception {
		MainViewActivity main = Host.mainScreen();
		// Three unchecked cards show as a count on the history button; zero shows no count.
		crm.server.accounts.get("yamada@example.com").uncheckedCards = 3;
		CameraView camera = Cards.camera(main);
		assertEquals("履歴 (3)", history(camera));
		// 撮影: サーフェスとカメラのコールバックはテストが呼ぶ(撮影データはテストのJPEG)
		CameraSurfaceView surface = ReflectionHelpers.getField(camera, "cameraSurfaceView");
		surface.surfaceCreated(surface.getHolder());
		surface.surfaceChanged(surface.getHolder(), PixelFormat.RGBX_8888, 1280, 720);
		Camera.PictureCallback taken = ReflectionHelpers.getField(surface, "mPictureListener");
		ReflectionHelpers.setField(surface, "mPictureListener",
				(Camera.PictureCallback) (data, c) -> taken.onPictureTaken(Cards.jpeg(), c));
		camera.findViewById(R.id.btn_camera_take_pic).performClick();
		Camera device = ReflectionHelpers.getField(surface, "mCamera");
		// The shutter waits on autofocus; firing its callback with success opens the result screen
		// and finishes the camera.
		shadowOf(device).invokeAutoFocusCallback(true, device);
		assertOpensResult(shadowOf(camera).getNextStartedActivity());
		assertTrue(camera.isFinishing());

		// ギャラリー: 2回目の押下は無視される
		crm.server.accounts.get("yamada@example.com").uncheckedCards = 0;
		camera = Cards.camera(main);
		assertEquals("履歴 ", history(camera));
		camera.findViewById(R.id.btn_camera_gallery).performClick();
		assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(camera).getNextStartedActivity().getAction());
		// A second click before onResume starts nothing; onResume lets the gallery open again.
		camera.findViewById(R.id.btn_camera_gallery).performClick();
		assertNull(shadowOf(camera).getNextStartedActivity());
		camera.onResume();
		// 開けない画像を選んだらカメラに留まる
		camera.findViewById(R.id.btn_camera_gallery).performClick();
		// A URI to a file that does not exist leaves the camera open with nothing started.
		shadowOf(camera).receiveResult(shadowOf(camera).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(new File(camera.getCacheDir(), "deleted.jpg"))));
		assertNull(shadowOf(camera).getNextStartedActivity());
		assertFalse(camera.isFinishing());
		camera.onResume();
		assertOpensResult(Cards.pickInGallery(camera, Cards.jpeg()));
		assertTrue(camera.isFinishing());

		camera = Cards.camera(main);
		camera.findViewById(R.id.btn_camera_close).performClick();
		assertTrue(camera.isFinishing());
	}

	/** A camera that another app holds. */
	@Implements(Camera.class)
	public static class ShadowBusyCamera {
		/**
		 * Camera.open throws, as when another app holds the camera.
		 */
		@Implementation
		protected static Camera open() {
			throw new RuntimeException("Fail to connect to camera service");
		}
	}

	@Test
	@Config(shadows = ShadowBusyCamera.class)
	public void busyCameraLeavesTheGalleryUsable() {
		CameraView camera = Robolectric.buildActivity(CameraView.class).setup().get();
		CameraSurfaceView surface = ReflectionHelpers.getField(camera, "cameraSurfaceView");
		surface.surfaceCreated(surface.getHolder());
		surface.surfaceChanged(surface.getHolder(), PixelFormat.RGBX_8888, 1280, 720);
		// Shutter and surface teardown must not crash, and after onResume the gallery still opens.
		camera.findViewById(R.id.btn_camera_take_pic).performClick();
		surface.surfaceDestroyed(surface.getHolder());
		camera.onResume();
		camera.findViewById(R.id.btn_camera_gallery).performClick();
		assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(camera).getNextStartedActivity().getAction());
	}

	@Test
	public void helpShowsTheTutorialInAPopover() throws Exception {
		CameraView camera = Cards.camera(Host.mainScreen());
		camera.findViewById(R.id.btn_camera_help).performClick();
		ViewGroup root = camera.findViewById(R.id.rl_camera);
		// The popover is added as the last child of the camera's root layout.
		PopoverView popover = (PopoverView) root.getChildAt(root.getChildCount() - 1);
		assertTrue(((TextView) popover.findViewById(R.id.textView1)).getText().toString().startsWith("名刺を撮影するだけで"));
		// 表示後はカメラのボタンがまた効く
		camera.findViewById(R.id.btn_camera_gallery).performClick();
		assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(camera).getNextStartedActivity().getAction());
		popover.findViewById(R.id.popoverClose).performClick();
		assertNull(popover.getParent());
	}

	@Test
	public void historyGoesToTheMainScreenAndThePageBringsTheCameraBackOrEndsIt() throws Exception {
		MainViewActivity main = Host.mainScreen();
		CameraView camera = Cards.camera(main);
		// Runs twice: after reloadCamera the camera comes forward and stays; after stopCamera it
		// comes forward and finishes on resume.
		for (boolean stop : new boolean[] {false, true}) {
			camera.findViewById(R.id.btn_camera_history).performClick();
			Intent next = shadowOf(camera).getNextStartedActivity();
			assertEquals(MainViewActivity.class.getName(), next.getComponent().getClassName());
			assertEquals("INTENT_URI_CAMERA", next.getStringExtra("INTENT_FROM_VIEW"));
			assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
			// 主画面はどの画面から来たかをページに伝える
			ReflectionHelpers.callInstanceMethod(main, "onNewIntent", ReflectionHelpers.ClassParameter.from(Intent.class, next));
			Host.idle();
			assertEquals("javascript:nanoAndroid.fromView(\"INTENT_URI_CAMERA\");",
					shadowOf((WebView) main.findViewById(R.id.webview)).getLastLoadedUrl());
			if (stop) {
				Host.page(main).stopCamera();
			} else {
				Host.page(main).reloadCamera();
			}
			next = shadowOf(main).getNextStartedActivity();
			assertEquals(CameraView.class.getName(), next.getComponent().getClassName());
			assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
			camera.onResume();
			assertEquals(stop, camera.isFinishing());
		}
	}
}
