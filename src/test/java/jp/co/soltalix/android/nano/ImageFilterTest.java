/*
 * Decodes a photo of a business card from Cards, then checks three things against known pixels:
 * ImageManager's corner finding and ordering, its angle and rotation helpers, and ImageFilter's
 * black-and-white, gray and slider filters. OpenCV's native code has to load before any of these
 * run.
 */
package jp.co.soltalix.android.nano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PointF;

import jp.co.soltalix.android.nano.com.bizcard.utility.ImageFilter;
import jp.co.soltalix.android.nano.com.bizcard.utility.ImageManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.Point;
import org.robolectric.RobolectricTestRunner;

/** ImageFilter's filters and the corner finding of the trimming, on a decoded photo of a card. */
@RunWith(RobolectricTestRunner.class)
public class ImageFilterTest {
	private Bitmap card;

	@Before
	public void decode() {
		assertTrue(OpenCVLoader.initDebug());
		byte[] jpeg = Cards.jpeg();
		card = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
	}

	@Test
	public void findsTheCardsCornersInOrder() {
		// 通常と接写の両方の変換で四隅が見つかり、左上・右上・右下・左下に並ぶ
		for (boolean closeUp : new boolean[] {false, true}) {
			// Cards.CARD holds the expected corners as x, y pairs in the order sortTrimPt returns,
			// and each coordinate may be off by 6 pixels.
			Point[] found = ImageManager.getTetragonPoint(ImageFilter.convertImage(card, closeUp), card);
			PointF[] corners = new PointF[4];
			for (int i = 0; i < 4; i++) {
				corners[i] = new PointF((float) found[i].x, (float) found[i].y);
			}
			corners = ImageManager.sortTrimPt(corners);
			for (int i = 0; i < 4; i++) {
				assertEquals("closeUp " + closeUp + " corner " + i, Cards.CARD[2 * i], corners[i].x, 6);
				assertEquals("closeUp " + closeUp + " corner " + i, Cards.CARD[2 * i + 1], corners[i].y, 6);
			}
		}
	}

	@Test
	public void anglesAndRotation() {
		// 直線は180度
		assertEquals(180, ImageManager.getAngleWithCenter(new Point(10, 0), new Point(0, 0), new Point(-10, 0)), 0.01);
		// 直角からの差: 傾いた正方形は0、台形(45,135,135,45度)は差の和
		assertEquals(0, ImageManager.diffAngle(new Point[] {new Point(0, 0), new Point(10, 10), new Point(0, 20), new Point(-10, 10)}), 0.01);
		// Angles of 45, 135, 135 and 45 degrees each differ from 90 by 45, so the sum is 180.
		assertEquals(180, ImageManager.diffAngle(new Point[] {new Point(0, 0), new Point(40, 0), new Point(30, 10), new Point(10, 10)}), 0.01);
		// 90度の回転は縦横が入れ替わる
		Bitmap turned = ImageManager.rotateBmp(card, 90);
		// The card is 960 by 720, so a quarter turn gives 720 by 960.
		assertEquals(720, turned.getWidth());
		assertEquals(960, turned.getHeight());
	}

	@Test
	public void filters() {
		// Each filter returns a new bitmap; the last check below shows the input bitmap's pixels
		// are left as decoded.
		Bitmap bw = ImageFilter.setImageByBlackWhite(card);
		// The centre pixel lies on the card and the one near the top-left corner lies on the
		// ground around it.
		assertEquals(Color.WHITE, bw.getPixel(480, 360));
		assertEquals(Color.BLACK, bw.getPixel(20, 20));
		int gray = ImageFilter.setImageByGray(card).getPixel(20, 20);
		assertEquals(0x36, Color.red(gray), 3);
		assertEquals(Color.red(gray), Color.green(gray));
		assertEquals(Color.red(gray), Color.blue(gray));
		// シャープ3.5(平らな所は変わらない)、ガンマ1.5、コントラスト13.5: 名刺は白く、地は暗く
		Bitmap adjusted = ImageFilter.setImageBySeekBar(card, 10, 10, 10);
		assertTrue(Color.red(adjusted.getPixel(480, 360)) >= 0xfc);
		int ground = adjusted.getPixel(20, 20);
		assertEquals(22, Color.red(ground), 4);
		assertEquals(50, Color.blue(ground), 4);
		// 元の画像はそのまま
		assertEquals(0x30, Color.red(card.getPixel(20, 20)), 3);
	}
}
