/*
 * Helpers that reach the business-card screens as the app does and build a test photo of a card.
 * camera asks the page to show the camera and launches the activity that was started. jpeg draws a
 * light quadrilateral at the CARD corners on a dark 960x720 ground. pickInGallery answers the
 * camera's gallery request with a content URI that serves the given bytes.
 */
package jp.co.soltalix.android.nano;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/** The business-card screens as the app reaches them, and a photo of a card. */
final class Cards {

	/** Corners (x, y) of the card in jpeg(): upper left, upper right, lower right, lower left. */
	static final int[] CARD = {240, 180, 740, 230, 700, 560, 200, 510};

	/** The camera, opened from the main screen as the page opens it. */
	static CameraView camera(MainViewActivity main) throws Exception {
		Host.page(main).showCamera();
		return Host.launch(Host.nextStarted(main));
	}

	/** A JPEG of a white card (CARD) on a dark ground, 960x720: the result screen's resizing keeps that size. */
	static byte[] jpeg() {
		// i/960 is the pixel's y and i%960 its x.
		int[] pixels = new int[960 * 720];
		for (int i = 0; i < pixels.length; i++) {
			boolean in = true;
			// A pixel is inside when the cross product of each edge with the vector to the pixel
			// is not negative; the corners run clockwise on screen. Example: (480,300) on the
			// first edge (240,180)->(740,230) gives 500*120 - 50*240 = 48000.
			for (int k = 0; k < 8; k += 2) {
				int x0 = CARD[k], y0 = CARD[k + 1], x1 = CARD[(k + 2) % 8], y1 = CARD[(k + 3) % 8];
				in &= (x1 - x0) * (i / 960 - y0) - (y1 - y0) * (i % 960 - x0) >= 0;
			}
			pixels[i] = in ? 0xFFF0F0F0 : 0xFF303840;
		}
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// Compressed at quality 90; the result screen keeps the 960 width.
		Bitmap.createBitmap(pixels, 960, 720, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		return jpeg.toByteArray();
	}

	/** Picks the JPEG in the camera's gallery; returns what the camera starts then. */
	static Intent pickInGallery(CameraView camera, byte[] jpeg) {
		camera.findViewById(R.id.btn_camera_gallery).performClick();
		Intent pick = shadowOf(camera).getNextStartedActivity();
		// This fixed URI is registered with the shadow resolver so opening it reads the given
		// bytes.
		Uri picked = Uri.parse("content://media/external/images/media/1");
		shadowOf(camera.getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(jpeg));
		shadowOf(camera).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
		return shadowOf(camera).getNextStartedActivity();
	}
}
