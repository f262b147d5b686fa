/*
 * OpenCV filters over Android bitmaps. Each public Bitmap method copies src into a mutable
 * ARGB_8888 bitmap, converts it to a Mat, filters it and writes the result back into that copy,
 * leaving src as it was. setImageBySeekBar chains unsharp masking, gamma and sigmoid contrast,
 * turning 0 to 20 seek bar positions into filter values with seekBarToValue and the ranges in
 * Const. convertImage builds a single-channel edge image for contour extraction, and each
 * intermediate Mat is released once the next stage holds its data.
 */
package jp.co.soltalix.android.nano.com.bizcard.utility;

import android.graphics.Bitmap;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class ImageFilter {

    //オリジナル
    public static Bitmap setImageByOrigin(Bitmap src) {
        // A mutable copy, so callers may draw on the result without touching src.
        Bitmap bmp = src.copy(Bitmap.Config.ARGB_8888, true);
        return bmp;
    }

    //白黒化（2値化
    public static Bitmap setImageByBlackWhite(Bitmap src) {
        Bitmap bmp = src.copy(Bitmap.Config.ARGB_8888, true);
        Mat imgMat = new Mat();
        Utils.bitmapToMat(bmp, imgMat);
        // bitmapToMat yields four-channel RGBA; the gray conversion reads the colour channels and
        // drops alpha.
        Imgproc.cvtColor(imgMat, imgMat, Imgproc.COLOR_RGB2GRAY);
        // With THRESH_OTSU the threshold is picked from the histogram, so the 0 passed here is
        // ignored; pixels above it become 255 and the rest become 0.
        Imgproc.threshold(imgMat, imgMat, 0, 255, Imgproc.THRESH_OTSU);
        // matToBitmap expands the one-channel result back into the ARGB bitmap, which keeps its
        // size.
        Utils.matToBitmap(imgMat, bmp);
        imgMat.release();
        return bmp;
    }

    //グレイ化
    public static Bitmap setImageByGray(Bitmap src) {
        Bitmap bmp = src.copy(Bitmap.Config.ARGB_8888, true);
        Mat imgMat = new Mat();
        Utils.bitmapToMat(bmp, imgMat);
        Imgproc.cvtColor(imgMat, imgMat, Imgproc.COLOR_RGB2GRAY);
        Utils.matToBitmap(imgMat, bmp);
        imgMat.release();
        return bmp;
    }

    //シークバーによる画像調整
    public static Bitmap setImageBySeekBar(Bitmap src, int iUns, int iBri, int iCon) {
        Bitmap bmp = src.copy(Bitmap.Config.ARGB_8888, true);
        Mat imgMat = new Mat();
        Utils.bitmapToMat(bmp, imgMat);
        // Positions run from 0 to 20; for example, iUns 10 gives 1 + 5 * 10 / 20 = 3.5.
        float valueUns = seekBarToValue(iUns, Const.SB_UNSHARP_MIN, Const.SB_UNSHARP_MAX);
        imgMat = cvUnsharpMasking(imgMat, valueUns);
        float valueBri = seekBarToValue(iBri, Const.SB_BRIGHT_MIN, Const.SB_BRIGHT_MAX);
        // cvGamma returns a new Mat, so the sharpened imgMat can be released right after;
        // cvContrast likewise lets gammaMat go.
        Mat gammaMat = cvGamma(imgMat, valueBri);
        imgMat.release();
        float valueCon = seekBarToValue(iCon, Const.SB_CONSTRAST_MIN, Const.SB_CONSTRAST_MAX);
        imgMat = cvContrast(gammaMat, valueCon);
        gammaMat.release();
        Utils.matToBitmap(imgMat, bmp);
        imgMat.release();
        return bmp;
    }

    //値からSeekBarの値に設定する
    public static float getSeekBarValue(float value, float min, float max) {
        // Inverse of seekBarToValue, mapping [min, max] onto 0 to 20; the default contrast of 9
        // within 0 to 27 gives 20 * 9 / 27 ≈ 6.67.
        float ret = 20f * (value - min) / (max - min);
        return ret;
    }

    //SeekBarの値から値に変換する
    public static float seekBarToValue(float value, float min, float max) {
        // Linear map from 0 to 20 onto [min, max]; for brightness 0 to 3, position 20 gives 3 and
        // position 0 gives 0.
        float ret = min + ((max - min) * value) / 20;
        return ret;
    }

    //カメラ切取画像のUSM補正
    public static Mat cvUnsharpMasking(Mat src, float value) {
        Mat frame = new Mat();
        src.copyTo(frame);
        //ガウシアンぼかし
        Imgproc.GaussianBlur(frame, src, new Size(0, 0), Math.sqrt(value));
        //元画像に対する重みづけの設定
        Core.addWeighted(frame, value, src, -(value - 1), 0, src);
        frame.release();
        return src;
    }

    //カメラ切取画像のガンマ補正
    public static Mat cvGamma(Mat src, float value) {
        Mat result = new Mat();
        src.copyTo(result);
        Mat lut = new Mat(1, 256, CvType.CV_8UC1);
        lut.setTo(new Scalar(0));

        // The exponent is 1/value, so values above 1 brighten mid-tones; value 2 maps 64 to 255 *
        // sqrt(64/255) ≈ 128.
        double gm = 1.0 / value; // ガンマ
        for (int i = 0; i < 256; i++) {
            lut.put(0, i, new double[] { 255 * Math.pow(1.0 * i / 255, gm) });
        }
        // A one-channel table applies the same curve to every channel of src, alpha included.
        Core.LUT(src, lut, result);
        lut.release();

        return result;
    }

    //カメラ切取画像のコントラスト補正
    public static Mat cvContrast(Mat src, float value) {
        Mat result = new Mat();
        src.copyTo(result);
        // One table per channel of the RGBA input; alpha keeps its level.
        Mat lut = new Mat(1, 256, CvType.CV_8UC4);
        lut.setTo(new Scalar(0));
        for (int i = 0; i < 256; i++) {
            // A logistic curve centred on 128 whose slope rises with value. With value 9, level 0
            // maps to about 3 and 255 to about 252, while value 0 flattens every level to
            // mid-grey.
            double level = 255 / (1.0 + Math.exp(-value * (i - 128) / 255.0f));
            lut.put(0, i, new double[] { level, level, level, i });
        }
        // A four-channel table needs a four-channel src, as the RGBA Mats from bitmapToMat are.
        Core.LUT(src, lut, result);
        lut.release();

        return result;
    }

    //輪郭抽出用に画像を変換する
    public static Mat convertImage(Bitmap bmp, boolean isCloseUp) {
        Mat imgMat = new Mat();
        Utils.bitmapToMat(bmp, imgMat);
        // Contrast runs before the gray conversion because cvContrast's table needs four channels.
        if(isCloseUp) {
            //超接写時はコントラスト強く
            imgMat = cvContrast(imgMat, 5);
        }
        //グレイに変換（重要）
        Imgproc.cvtColor(imgMat, imgMat, Imgproc.COLOR_RGB2GRAY);
        //SHARPEN
        imgMat = cvUnsharpMasking(imgMat, 3.0f);
        //ノイズを消す
        Imgproc.medianBlur(imgMat, imgMat, 5);
        // Two median passes, 5 then 9, remove speckle so that Canny traces only larger outlines.
        Imgproc.medianBlur(imgMat, imgMat, 9);
        //エッジ検出
        Imgproc.Canny(imgMat, imgMat, 60, 20, 3, false);
        //4チャンネルに変換
        Imgproc.cvtColor(imgMat, imgMat, Imgproc.COLOR_GRAY2RGBA, 4);
        //白黒化（2値化
        Imgproc.threshold(imgMat, imgMat, 250, 255, Imgproc.THRESH_BINARY);
        // Canny output holds only 0 or 255, so the threshold keeps those edges; in close-up mode
        // the 9x9 box blur then widens them before strong sharpening.
        if(isCloseUp) {
            //超接写時はぼかしてシャープネス上げる
            Imgproc.blur(imgMat, imgMat, new Size(9,9));
            imgMat = cvUnsharpMasking(imgMat, 11.0f);
        }

        // convertTo only changes depth and keeps four channels, so the gray conversion that
        // follows is what makes the result single-channel.
        imgMat.convertTo(imgMat, CvType.CV_8UC1);
        Imgproc.cvtColor(imgMat, imgMat, Imgproc.COLOR_RGBA2GRAY);

        return imgMat;
    }

}
