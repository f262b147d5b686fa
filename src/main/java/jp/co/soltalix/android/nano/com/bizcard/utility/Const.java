/*
 * Shared constants: request and result codes for activity round trips, intent extra keys,
 * registration mode values, the target bitmap box used when resizing, trim view geometry, and
 * min/max/default triples for the sharpness, brightness and contrast sliders. ImageFilter maps
 * each slider triple onto seek bar positions 0 to 20 through seekBarToValue and getSeekBarValue,
 * and ImageManager.fitBmpResize fits images into the BMP_WIDTH by BMP_HEIGHT box, which has an
 * aspect ratio of about 0.842.
 */
package jp.co.soltalix.android.nano.com.bizcard.utility;

/**
 * Holds only compile-time constants; request codes 1001 to 1003 and result code 1004 all differ,
 * so one result handler can tell them apart.
 */
public class Const {
    //カメラリクエストコード
    public static final int REQ_WEB_CAMERA = 1001;
    //ギャラリーリクエストコード
    public static final int REQ_CAMERA_GALLERY = 1002;
    //文字切出リクエストコード
    public static final int REQ_CAMERA_RESULT = 1003;
    //保存完了リザルトコード
    public static final int RST_SAVED = 1004;
    
    //画像を保持するURIキー
    public static final String INTENT_URI_CAMERA = "INTENT_URI_CAMERA";
    /**
     * Each intent key's string equals its field name, so the keys stay distinct as long as the
     * field names do.
     */
    public static final String INTENT_URI_MAIN = "INTENT_URI_MAIN";
    public static final String INTENT_URI_MODIFY = "INTENT_URI_MODIFY";
    public static final String INTENT_URI_GALLERY = "INTENT_URI_GALLERY";
    public static final String INTENT_URI_RESULT = "INTENT_URI_RESULT";
    public static final String INTENT_BYTE_CAMERA = "INTENT_BYTE_CAMERA";
    public static final String INTENT_FROM_VIEW = "INTENT_FROM_VIEW";
    
    //登録モードKEY
    public static final String INTENT_REGIST_MODE = "INTENT_REGIST_MODE";
    //登録モード
    public static final String REGIST_MODE_END = "1";
    /**
     * Mode values are strings stored under INTENT_REGIST_MODE, with "1" for end and "2" for
     * continue, so they must be compared as text rather than as numbers.
     */
    public static final String REGIST_MODE_CONTINUE = "2";
    
    //受取人ID保持キー
    public static final String RECEIVER_ID = "RECEIVER_ID";
    //受取人名保持キー
    public static final String RECEIVER_NAME = "RECEIVER_NAME";
    //画像変換時のbmpwidth
    public static final float BMP_WIDTH = 960;
    //画像変換時のbmpheight
    public static final float BMP_HEIGHT = 1140;
    //SeekBarの処理毎に遅延する時間
    public static final long SEEKBAR_STOP_TIMER = 200;
    
    //コントロールポイントのサイズ
    public static final float TRIM_POINT_SIZE = 48f / 2;
    //コントロールポイント線のサイズ
    public static final int TRIM_LINE_THICKNESS = 3;
    public static final float ANGLE_TARGET_RANGE = 10f;
    //TRIM_VIEW幅.
    public static final float TRIM_VIEW_WIDTH = 320;
    //TRIM_VIEW高さ.
    public static final float TRIM_VIEW_HEIGHT = 460;
    //TRIM_BITMAP幅.
    public static final float TRIM_BMP_WIDTH = 270;
    //TRIM_BITMAP高さ.
    public static final float TRIM_BMP_HEIGHT = 410;
    
    //明るさ調整BAR(最小値)
    public static final float SB_BRIGHT_MIN = 0;
    //明るさ調整BAR(最大値)
    public static final float SB_BRIGHT_MAX = 3;
    //明るさ調整BAR(デフォルト値)
    public static final float SB_BRIGHT_DEF = 1;
    //コントラスト調整BAR(最小値)
    public static final float SB_CONSTRAST_MIN = 0;
    //コントラスト調整BAR(最大値)
    public static final float SB_CONSTRAST_MAX = 27;
    //コントラスト調整BAR(デフォルト値)
    public static final float SB_CONSTRAST_DEF = 9;
    //シャープネス調整BAR(最小値)
    public static final float SB_UNSHARP_MIN = 1;
    //シャープネス調整BAR(最大値)
    public static final float SB_UNSHARP_MAX = 6;
    //シャープネス調整BAR(デフォルト値)
    public static final float SB_UNSHARP_DEF = 2.67f;

}
