/*
 * Bitmap loading and geometry helpers for finding and ordering the four corners of a quadrilateral
 * in an image. readBitmap decodes a content URI with a sample size and retries at double the size
 * on OutOfMemoryError, and the fitBmpResize overloads scale, and optionally turn, a bitmap into
 * the Const box or to a given width. getTetragonPoint takes the external contour with the largest
 * perimeter from an edge Mat, fits a minimum-area rectangle and snaps each corner to the nearest
 * contour point with getClosestPoint. sortTrimPt orders four PointF corners from top-left
 * clockwise, using isIntersect to undo crossed edges, while diffAngle and getAngleWithCenter score
 * how far a quadrilateral is from right angles.
 */
package jp.co.soltalix.android.nano.com.bizcard.utility;

import android.content.ContentResolver;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.RotatedRect;
import org.opencv.imgproc.Imgproc;

public class ImageManager {

    //画像を読み込む
    public static Bitmap readBitmap(ContentResolver cr, Uri selectedImage, int scale) {
        Bitmap bm = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // inSampleSize shrinks both sides; for example, 2 decodes at half width and half height.
        options.inSampleSize = scale;
        AssetFileDescriptor fileDescriptor = null;
        try {
            fileDescriptor = cr.openAssetFileDescriptor(selectedImage, "r");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            try {
                // Decoding sits in finally, so it also runs after a FileNotFoundException; any
                // exception it raises is caught below and leaves bm null.
                bm = BitmapFactory.decodeFileDescriptor(fileDescriptor.getFileDescriptor(), null, options);
                fileDescriptor.close();
            } catch (Exception e) {
                e.printStackTrace();
            } catch (OutOfMemoryError e) {
                //メモリ不足時は縮小率を上げて読み直す
                bm = readBitmap(cr, selectedImage, scale * 2);
            }
        }
        return bm;
    }

    //カメラ画像をJPGやPNGが読み込める画像に変換する
    public static Bitmap fitBmpResize(Bitmap bmpSrc, int displayWidth, int displayHeight) {
        boolean flgRotate = false;
        float bmpW = bmpSrc.getWidth();
        float bmpH = bmpSrc.getHeight();
        //画像が寝ているかチェック（寝ている場合に矯正する
        if(displayHeight > displayWidth && bmpW > bmpH ||
            displayWidth > displayHeight && bmpH > bmpW) {
            // Swapping the measured sides makes the ratio test below use the dimensions as they
            // will be after the 90-degree turn.
            float tmp = bmpW;
            bmpW = bmpH;
            bmpH = tmp;
            flgRotate = true;
        }

        // Worked case: a 1200x800 source on a portrait display is treated as 800x1200, whose ratio
        // of 0.667 is below 960/1140 ≈ 0.842, so the height branch scales by 1140/1200 = 0.95 and
        // the result is 760x1140.
        Matrix matrix = new Matrix();
        float rsz_ratio_w = 1;
        float rsz_ratio_h = 1;
        //画像の縦横比にあわせて縮小、拡大を変える
        if(bmpW / bmpH > (Const.BMP_WIDTH / Const.BMP_HEIGHT)) {
            //横幅で最大にして縦向きは比率を維持する
            rsz_ratio_w = Const.BMP_WIDTH / bmpW;
            rsz_ratio_h = rsz_ratio_w;
        } else {
            //縦幅で最大にするため、最大値＼元画像の縦幅
            rsz_ratio_h = Const.BMP_HEIGHT / bmpH;
            rsz_ratio_w = rsz_ratio_h;
        }
        //拡縮率の設定
        matrix.postScale(rsz_ratio_w, rsz_ratio_h);
        //画像が回転しているなら回転させる
        if(flgRotate) {
            // Both ratios are equal, so scaling before rotating gives the same size; createBitmap
            // sizes the output to the turned bounds.
            matrix.postRotate(90);
        }
        //最大サイズにリサイズ
        Bitmap bmpRsz = Bitmap.createBitmap(bmpSrc, 0, 0, bmpSrc.getWidth(), bmpSrc.getHeight(),
                matrix, true);
        return bmpRsz;
    }

    //カメラ画像をJPGやPNGが読み込める画像に変換する
    public static Bitmap fitBmpResize(Bitmap bmpSrc, int displayWidth, int displayHeight, boolean flgTurn) {
        float bmpW = bmpSrc.getWidth();
        float bmpH = bmpSrc.getHeight();
      //画像が寝ているかチェック（寝ている場合に矯正する
        float angle = 0;
        // Unlike the three-argument overload, a turn is considered only when flgTurn is true;
        // otherwise the sides are compared as they are.
        if(flgTurn && (displayHeight > displayWidth && bmpW > bmpH ||
            displayWidth > displayHeight && bmpH > bmpW)) {
            float tmp = bmpW;
            bmpW = bmpH;
            bmpH = tmp;
            angle = 90;
        }

        Matrix matrix = new Matrix();
        float rsz_ratio_w = 1;
        float rsz_ratio_h = 1;
        //画像の縦横比にあわせて縮小、拡大を変える
        if(bmpW / bmpH > (Const.BMP_WIDTH / Const.BMP_HEIGHT)) {
            //横幅で最大にして縦向きは比率を維持する
            rsz_ratio_w = Const.BMP_WIDTH / bmpW;
            rsz_ratio_h = rsz_ratio_w;
        } else {
            //縦幅で最大にするため、最大値＼元画像の縦幅
            rsz_ratio_h = Const.BMP_HEIGHT / bmpH;
            rsz_ratio_w = rsz_ratio_h;
        }
        //拡縮率の設定
        matrix.postScale(rsz_ratio_w, rsz_ratio_h);
        //画像が回転しているなら回転させる
        if(flgTurn) {
            // When flgTurn is true but no turn was needed, angle stays 0 and the rotation changes
            // nothing.
            matrix.postRotate(angle);
        }
        //最大サイズにリサイズ
        Bitmap bmpRsz = Bitmap.createBitmap(bmpSrc, 0, 0, bmpSrc.getWidth(), bmpSrc.getHeight(),
                        matrix, true);
        return bmpRsz;
    }

    //対象の点に近い点を取得
    public static Point getClosestPoint(Point pTarget, Point[] pAll) {
        // Starting from pTarget means an empty pAll returns the target itself; on ties the
        // earliest point wins because the test is strict.
        Point closestPoint = pTarget;
        float minLength = Float.MAX_VALUE;
        for(int i = 0; i < pAll.length; i++) {
            Point point = pAll[i];
            float lenth = (float) Math.sqrt(Math.pow(pTarget.x - point.x, 2) +
                                Math.pow(pTarget.y - point.y, 2));
            if(lenth < minLength) {
                minLength = lenth;
                closestPoint = point;
            }
        }
        return closestPoint;
    }

    /** ２点間の長さを取得
     */
    public static double getPointLenth(PointF pointA, PointF pointB) {
        float a = pointB.x - pointA.x ;
        float b = pointB.y - pointA.y ;
        

        // Euclidean distance; for example, (0,0) to (3,4) gives 5.
        return Math.sqrt( Math.pow(a,2) + Math.pow(b,2)) ;    
    }

    /**
     * 頂点配列の1/4周した時の直角からの差を取得
     * 各頂点と隣の頂点、次の次の頂点の角度が90度に
     * なると差はない。この計算は0に近いほどよい
     *
     * @param　配列の頂点 必ず順番に４点頂点が入っていること
     * @return 各頂点の直角からの角度の差
     */
    public static float diffAngle(Point[] pt) {
        float diffAngle = 0f;
        for(int i = 0; i < pt.length; i++) {
            // The modulo wraps the indices so that each vertex i+1 is measured between its two
            // neighbours, covering every corner once.
            float angle = getAngleWithCenter(pt[i % pt.length], pt[(i + 1) % pt.length], pt[(i + 2) % pt.length]);
            // A rectangle sums to 0, while a rhombus with 60- and 120-degree corners sums to 4 *
            // 30 = 120.
            diffAngle += Math.abs(90 - angle);
        }
        return diffAngle;
    }
    //３点の角度を取得
    public static float getAngleWithCenter(Point point1, Point center, Point point2) {
        //中心点から点１への差(向きを保つ)
        float disCP1X = (float) (point1.x - center.x);
        float disCP1Y = (float) (point1.y - center.y);
        //中心点から点２への差(向きを保つ)
        float disCP2X = (float) (point2.x - center.x);
        float disCP2Y = (float) (point2.y - center.y);
        //全長
        float disCP1 = (float) Math.sqrt(Math.pow(disCP1X, 2) + Math.pow(disCP1Y, 2));
        float disCP2 = (float) Math.sqrt(Math.pow(disCP2X, 2) + Math.pow(disCP2Y, 2));

        // The dot product over the product of the lengths is the cosine, and acos returns 0 to pi,
        // so the result is an unsigned angle from 0 to 180 degrees; (1,0), (0,0), (0,1) gives 90.
        // If either point equals center, 0/0 makes the result NaN.
        float angle = (float) Math.acos((disCP1X * disCP2X + disCP1Y * disCP2Y) / (disCP1 * disCP2));
        
        return (float) (angle * (180 / Math.PI));
    }

    public static Point[] getTetragonPoint(Mat contourImage, Bitmap orgBmp) {
        List<MatOfPoint> contours = new ArrayList<MatOfPoint>();
        Mat hierarchy = new Mat();
        // RETR_EXTERNAL keeps only outer contours, and CHAIN_APPROX_SIMPLE reduces straight runs
        // to their end points.
        Imgproc.findContours(contourImage, contours, hierarchy, Imgproc.RETR_EXTERNAL,
                Imgproc.CHAIN_APPROX_SIMPLE);

        MatOfPoint maxMatOfPoint = null;
        MatOfPoint2f maxMatOfPoint2f = null;
        
        //周長が最大の輪郭を探す
        double maxPerimeter = -1;
        for(int i=0; i < contours.size(); i++){
            // Contours with fewer than four points are skipped, since they cannot give four
            // corners.
            if (contours.get(i).toArray().length >= 4) {
                MatOfPoint2f point = new MatOfPoint2f(contours.get(i).toArray());
                double perimeter = Imgproc.arcLength(point, true);
                // The comparison is strict, so among equal perimeters the first contour found is
                // kept.
                if(maxPerimeter < perimeter) {
                    maxPerimeter = perimeter;
                    maxMatOfPoint = contours.get(i);
                    maxMatOfPoint2f = point;
                }
            }
        }
        Point[] pt4 = new Point[4];
        if(maxMatOfPoint != null && maxMatOfPoint2f != null) {
            Point[] p  = maxMatOfPoint.toArray();
            // The tightest rotated rectangle around the contour; its corners may lie off the
            // contour, so each one is snapped to the nearest contour point below.
            RotatedRect box = Imgproc.minAreaRect(maxMatOfPoint2f);
            box.points(pt4);
            //頂点のそれぞれの位置の外周の点に調整する
            for(int j = 0; j < pt4.length;j++) {
                pt4[j] = getClosestPoint(pt4[j], p);
            }
        } else {
            // With no usable contour, the corners of the whole bitmap are returned in top-left,
            // top-right, bottom-right, bottom-left order.
            pt4[0] = new Point(0,0);
            pt4[1] = new Point(orgBmp.getWidth(),0);
            pt4[2] = new Point(orgBmp.getWidth(),orgBmp.getHeight());
            pt4[3] = new Point(0,orgBmp.getHeight());
        }

        return pt4;
    }

    //カメラ画像をJPGやPNGが読み込める画像に変換する
    public static Bitmap fitBmpResize(Bitmap bmpSrc, float size) {
        float bmpW = bmpSrc.getWidth();
        Matrix matrix = new Matrix();
        float rsz_ratio_w = 1;
        float rsz_ratio_h = 1;
        //横幅を指定サイズにして比率を維持する
        rsz_ratio_w = size / bmpW;
        rsz_ratio_h = rsz_ratio_w;

        //拡縮率の設定
        matrix.postScale(rsz_ratio_w, rsz_ratio_h);
        //最大サイズにリサイズ
        Bitmap bmpRsz = Bitmap.createBitmap(bmpSrc, 0, 0, bmpSrc.getWidth(), bmpSrc.getHeight(),
                        matrix, true);
        return bmpRsz;
    }

    public static Bitmap rotateBmp(Bitmap src, float degrees) {
        int w = src.getWidth();
        int h = src.getHeight();
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // createBitmap takes the rotated bounds as the new size.
        Bitmap bmp = Bitmap.createBitmap(src, 0, 0, w, h, matrix, true);
        return bmp;
    }
    //点の順番を左上、右上、右下、左下の順にする
    public static PointF[] sortTrimPt(PointF[] pt) {
        // Only the four points with the smallest y after sorting are used; pt itself is
        // overwritten in place and returned.
        float [][] aPt = new float[pt.length][2];
        for(int i = 0; i < pt.length; i++) {
            aPt[i][0] = pt[i].x;
            aPt[i][1] = pt[i].y;
        }
        //まず座標値の小さい順上2つが上下左右それぞれ
        Arrays.sort(aPt, new Comparator<float[]>(){
             public int compare(float[] o1, float[] o2) {
                  // The sort key is y alone, ascending, so the first two entries form the top pair
                  // and the next two the bottom pair.
                  return Float.valueOf(o1[1]).compareTo(Float.valueOf(o2[1]));
              }
          });
        PointF pUL = new PointF(aPt[0][0], aPt[0][1]);
        PointF pUR = new PointF(aPt[1][0], aPt[1][1]);
        PointF tmpPoint;
        //x座標が小さい順にし直す
        if(pUR.x < pUL.x) {
            tmpPoint = pUL;
            pUL = pUR;
            pUR = tmpPoint;
        }
        //Y座標の大きい下の2点を改めてx座標が小さい順にし直す
        PointF pDR = new PointF(aPt[2][0], aPt[2][1]);
        PointF pDL = new PointF(aPt[3][0], aPt[3][1]);
        //x座標が小さい順にし直す
        if(pDR.x < pDL.x) {
            tmpPoint = pDL;
            pDL = pDR;
            pDR = tmpPoint;
        }
        // Stored clockwise from top-left: upper-left, upper-right, lower-right, lower-left.
        pt[0] = pUL;
        pt[1] = pUR;
        pt[2] = pDR;
        pt[3] = pDL;
        //0-1 2-3が交わっていないかチェック
        PointF tmp;
        // If the top edge 0-1 crosses the bottom edge 2-3, corners 0 and 3 are swapped; otherwise,
        // if edge 1-2 crosses edge 3-0, corners 0 and 1 are swapped.
        if(ImageManager.isIntersect(pt[0].x, pt[0].y, pt[1].x, pt[1].y,
                pt[2].x, pt[2].y, pt[3].x, pt[3].y)) {
            //交差していたら頂点の0と3を入れ替える
            tmp = pt[0];
            pt[0] = pt[3];
            pt[3] = tmp;

        }else if(ImageManager.isIntersect(pt[1].x, pt[1].y, pt[2].x, pt[2].y,
                pt[3].x, pt[3].y, pt[0].x, pt[0].y)) {
            //交差していたら頂点の0と1を入れ替える
            tmp = pt[0];
            pt[0] = pt[1];
            pt[1] = tmp;
        }

        return pt;
    }

    public static boolean isIntersect(double p1x, double p1y,
            double p2x, double p2y, double p3x, double p3y, double p4x, double p4y)
    {
        boolean flag = false;
        // d is the cross product of the two direction vectors; zero means the segments are
        // parallel or degenerate, and they are then reported as not crossing, even when collinear.
        double d = (p2x - p1x) * (p4y - p3y) - (p2y - p1y) * (p4x - p3x);

        if(d != 0){
            // r and s are the positions along p1-p2 and p3-p4 where the lines meet, and both lying
            // in [0, 1] puts the meeting point on both segments, endpoints included; for
            // (0,0)-(2,2) and (0,2)-(2,0), d = -8 and r = s = 0.5.
            double r = ((p1y - p3y) * (p4x - p3x) - (p1x - p3x) * (p4y - p3y)) / d;
            double s = ((p1y - p3y) * (p2x - p1x) - (p1x - p3x) * (p2y - p1y)) / d;
            if(0 <= r && r <= 1 && 0 <= s && s <= 1) {
                flag = true;
            }
        }

        return flag;
    }

}
