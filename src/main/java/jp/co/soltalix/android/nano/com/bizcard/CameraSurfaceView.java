/*
 * Shows a camera preview for photographing a business card and hands the photo to the
 * BizcardResult screen. SurfaceHolder callbacks drive the camera: surfaceCreated opens it,
 * surfaceChanged picks preview and picture sizes, resizes the view and starts preview, and
 * surfaceDestroyed releases it. When flgTakePic is set, takePicButton starts autofocus, whose
 * callback takes the picture. mPictureListener shrinks the JPEG to fit 1600x1200, recompresses it
 * and starts the result Activity. flgTakePic is set once preview runs and cleared on each press,
 * so presses cannot queue several captures.
 */
package jp.co.soltalix.android.nano.com.bizcard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jp.co.soltalix.android.nano.BizcardResult;
import jp.co.soltalix.android.nano.com.bizcard.utility.Const;

public class CameraSurfaceView extends SurfaceView implements SurfaceHolder.Callback, Camera.PictureCallback,
        Camera.AutoFocusCallback {
    
    public static final String TAG = "CameraSurfaceView";
    
    /**
     * Decoding starts without subsampling. A decoded photo wider than MAX_WIDTH or higher than
     * MAX_HEIGHT is decoded again with a larger sample size.
     */
    private static final int IN_SAMPLE_SIZE = 1;
    private static final int MAX_WIDTH  = 1600;
    private static final int MAX_HEIGHT = 1200;
    
    //抽出結果画面(BizcardResult)へ遷移するためのIntent
    private Intent intent;
    
    private Camera mCamera;
    
    private Bitmap bitmap;
    
    //プレビュー表示先のホルダー
    private SurfaceHolder surfaceholder;
    
    /**
     * Index into cameraWidth and cameraHeight. This class only ever sets it to 0, so each array
     * has a single slot.
     */
    private int cameraCurrentlyLocked;
    private int[] cameraWidth;
    private int[] cameraHeight;
    
    /**
     * True only while preview runs and no capture is pending; takePicButton checks and clears it.
     */
    private boolean flgTakePic = false;
    
    //シャッター時のコールバック
    private Camera.ShutterCallback shutter = new Camera.ShutterCallback() {
        @Override
        public void onShutter() {}
    };
    
    //撮影画像を受け取るコールバック
    private Camera.PictureCallback mPictureListener = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            // Null data means no JPEG arrived, so no result screen is opened.
            if (data != null) {
                // Fills the bitmap field with a decode no larger than 1600x1200 before it is
                // recompressed below.
                onPictureTaken(data, camera, IN_SAMPLE_SIZE);
                
                //Bitmapをbyte配列にして下のgotoResultにわたす
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // Recompressing at quality 60 keeps the byte array carried in the Intent smaller
                // than a higher setting would.
                bitmap.compress(Bitmap.CompressFormat.JPEG,60,out);
                byte[] byteBmp = out.toByteArray();
                gotoResult(byteBmp);
            }
        }
        
        // Decodes with the given inSampleSize and, if the result still exceeds the limits or runs
        // out of memory, calls itself with the next larger size. Each deeper call overwrites
        // bitmap, so the field ends with the first decode that fits. Example: a 2048x1536 JPEG
        // exceeds 1600x1200 at size 1, so size 2 decodes it to 1024x768 and recursion stops.
        public void onPictureTaken(byte[] data, Camera camera, int inSampleSize) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = inSampleSize;
            try {
                bitmap = BitmapFactory.decodeByteArray(data,0,data.length, options);
                // After decoding, outWidth and outHeight give the subsampled dimensions, not the
                // original ones.
                int imageHeight = options.outHeight;
                int imageWidth = options.outWidth;
                
                //縮小率変更
                if (imageHeight > MAX_HEIGHT || imageWidth > MAX_WIDTH) {
                    onPictureTaken(data, camera, inSampleSize+1);
                }
             } catch (Exception e) {
                e.printStackTrace();
             } catch (OutOfMemoryError e) {
                 //OutOfMemoryErrorが出たときに画像を縮小させる
                onPictureTaken(data, camera, inSampleSize+1);
             }
        }
    };

    
    public CameraSurfaceView(Context context) {
        super(context);
        
        surfaceholder = getHolder();
        // Older Android versions need the push-buffer type on a camera preview surface; newer ones
        // ignore it.
        surfaceholder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        surfaceholder.addCallback(this);
    }
    
    /**
     * The context must be an Activity, because it is cast to launch BizcardResult and then
     * finished so this camera screen closes.
     */
    protected void gotoResult(byte[] byteBmp) {
        //結果画面へのIntentを生成
        intent = new Intent(getContext(), BizcardResult.class);
        intent.setAction(Intent.ACTION_VIEW);
        
        intent.putExtra(Const.INTENT_BYTE_CAMERA, byteBmp);
        intent.putExtra(Const.INTENT_FROM_VIEW, Const.INTENT_URI_CAMERA);
        ((Activity) getContext()).startActivityForResult(intent, Const.REQ_CAMERA_RESULT);
        ((Activity) getContext()).finish();
    }

    @Override
    //カメラを開いてプレビュー表示先を設定
    public void surfaceCreated(SurfaceHolder surfaceholder) {
        // Opens only if no camera is held. Camera.open throws RuntimeException when the camera is
        // busy, leaving mCamera null. If setPreviewDisplay throws IOException, the camera stays
        // open without a display.
        if(null == mCamera) {
            try {
                mCamera = Camera.open();
                mCamera.setPreviewDisplay(surfaceholder);
            } catch (RuntimeException e) {
                e.printStackTrace();
            } catch (IOException e) {}
        }
        
        // These one-slot arrays are written by surfaceChanged, which the holder calls only after
        // surfaceCreated.
        cameraCurrentlyLocked = 0;
        cameraWidth = new int[1];
        cameraHeight = new int[1];
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceholder, int format, int width, int height) {
        // Preview is stopped before setSurfaceChanged applies a new preview size.
        if (null != mCamera) {
            //カメラプレビュー停止
            mCamera.stopPreview();
            cameraWidth[cameraCurrentlyLocked] = width;
            cameraHeight[cameraCurrentlyLocked] = height;
        }
        
        setSurfaceChanged(width, height);

        // カメラを開けなかったときはプレビューしない
        if (null == mCamera) {
            return;
        }
        //プレビュー開始
        mCamera.startPreview();
        // Capture is enabled only once preview is running.
        flgTakePic = true;
    }

    /**
     * Opens the camera here if surfaceCreated could not.
     */
    private void setSurfaceChanged(int width, int height) {
        if(null == mCamera) {
            try {
                mCamera = Camera.open();
                mCamera.setPreviewDisplay(surfaceholder);
            } catch (RuntimeException e1) {
                e1.printStackTrace();
            } catch (IOException e1) {}
        }
        // 他のアプリが使用中などで開けない
        if (null == mCamera) {
            return;
        }
        Camera.Parameters params = mCamera.getParameters();
        
        //設定可能なプレビューサイズを取得
        int prevWidth = width;
        int prevHeight = height;
        
        // Collections.sort is stable, so after both sorts sizes run by height descending, and
        // equal heights by width descending.
        List<Camera.Size> sizeList = params.getSupportedPreviewSizes();
        // 大きい順[width]にソートする
        Collections.sort(sizeList, new Comparator<Camera.Size>() 
        {
            public int compare(Camera.Size o1, Camera.Size o2) 
            {
                return Integer.valueOf(o2.width).compareTo(o1.width);
            }

        });
        // 大きい順[height]にソートする（同じ高さは幅の順を保つ）
        Collections.sort(sizeList, new Comparator<Camera.Size>() 
        {
            public int compare(Camera.Size o1, Camera.Size o2) 
            {
                return Integer.valueOf(o2.height).compareTo(o1.height);
            }

        });
        
        //最大サイズの取得
        int tmpWidth = 0;
        // Takes the first size in that order that fits inside the surface. After a match prevWidth
        // equals tmpWidth, so no later size can be both no wider and wider, and the choice stays.
        // If none fits, the surface size itself is used. Example: surface 1000x700 with 1280x720,
        // 800x600 and 640x480 chooses 800x600.
        for (Camera.Size currSize : sizeList)
        {
            if( prevWidth >= currSize.width 
                    && prevHeight >= currSize.height
                    && tmpWidth < currSize.width)
            {
                tmpWidth = currSize.width;
                prevWidth = currSize.width;
                prevHeight = currSize.height;
            }
        }
        params.setPreviewSize(prevWidth, prevHeight);
        
        //横縦比にあったサイズ設定
        float wScale = (float) width / prevWidth;
        float hScale = (float) height / prevHeight;
        
        float prevScale;
        if(wScale < hScale) {
        	prevScale = wScale;
        } else {
        	prevScale = hScale;
        }
        
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        layoutParams.width = (int)(prevWidth * prevScale);
        layoutParams.height = (int)(prevHeight * prevScale);
        super.setLayoutParams(layoutParams);
        
       //サポートされている画像サイズ一覧を取得
        int pictureWidth = 320;
        int pictureHeight = 240;
        

        // Starting from 320x240, the first test moves to any size larger in either dimension. The
        // second lets a size at least 960 high replace the current one when it is no wider, so the
        // result depends on list order. Example: 4000x3000, 1280x960, 640x480 gives 4000x3000,
        // then 1280x960 through the second test, and 640x480 changes nothing.
        for (Camera.Size picCurrSize : params.getSupportedPictureSizes()) {
            if(pictureWidth < picCurrSize.width
                || pictureHeight < picCurrSize.height){
                pictureWidth = picCurrSize.width;
                pictureHeight = picCurrSize.height;
            }
            if( picCurrSize.height >= 960f 
                    && picCurrSize.height >= 960f 
                    && picCurrSize.width <= pictureWidth){
                pictureWidth = picCurrSize.width;
                pictureHeight = picCurrSize.height;
            }
          }
        
        params.setPictureSize(
                pictureWidth,  
                pictureHeight); 
        
        // None of the size choices reach the camera until setParameters; surfaceChanged then
        // restarts preview.
        mCamera.setParameters(params);
    }
    

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceholder) {
        // Callbacks are cleared and preview stopped before release; null lets surfaceCreated open
        // the camera again. A camera that could not be opened has nothing to release.
        if (null == mCamera) {
            return;
        }
        mCamera.setPreviewCallback(null);
        mCamera.stopPreview();
        mCamera.release();
        mCamera = null;
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true consumes every touch, so no touch is passed on to parent views.
        return true;
    }

    public void takePicButton() {
        // The flag is cleared even when no autofocus starts, so repeated presses start at most one
        // autofocus until a callback sets the flag again.
        if(flgTakePic) {
            mCamera.autoFocus(mAutoFocusListener);
        }
        flgTakePic = false;
    }

    private Camera.AutoFocusCallback mAutoFocusListener = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            // Every branch takes the picture, so a failed focus still captures.
            if (success){
                //フォーカスが合っている場合は、撮影する
                camera.takePicture(shutter, null, mPictureListener);
            }else{
                // cameraCurrentlyLocked is only ever 0 in this class, so a failed focus takes the
                // else branch, which also sets flgTakePic back to true.
                if(cameraCurrentlyLocked != 0) {
                    camera.takePicture(shutter, null, mPictureListener);
                }else{
                    //フォーカスが合っていない場合
                    camera.takePicture(shutter, null, mPictureListener);
                    flgTakePic = true;
                }
            }
            
        }
    };

    @Override
    public void onAutoFocus(boolean success, Camera cam) {
        // Passes this view as the JPEG callback, so the photo goes to the gallery-saving
        // onPictureTaken below rather than to the result screen.
        mCamera.takePicture(null, null, this);
    }
    
    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        // Saves the photo to the media store with an empty title, then restarts preview, which
        // stops after takePicture, and enables capture again.
        Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length, null);
        MediaStore.Images.Media.insertImage(
            getContext().getContentResolver(), bmp, "", null);
        camera.startPreview();
        flgTakePic = true;
    }
}
