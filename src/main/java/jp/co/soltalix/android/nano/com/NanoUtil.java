/*
 * Static UI and request helpers: an alert dialog, a dialog that ends the app, two spinner progress
 * dialogs, an MD5 hex digest, and an API-level check that selects XWalk over the platform WebView.
 * Each progress dialog is held in a static field, and showing one first dismisses the one it
 * replaces, so at most one of each kind is open. The progress dialogs cannot be cancelled by the
 * user, so every show must be paired with its hide call. Dialogs must be shown from the caller
 * Activity's UI thread.
 */
package jp.co.soltalix.android.nano.com;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Build;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class NanoUtil {

    /**
     * Hold the open dialog between show and hide; null when none is shown.
     */
    private static ProgressDialog loadProgressDialog;
    private static ProgressDialog authProgressDialog;

    /**
     * アラートダイアログを表示します。
     * @param message 表示するメッセージ
     * @param caller 実行コンテキストとなるアクティビティ
     */
    public static void showAlertDialog(String message, Activity caller){
        AlertDialog.Builder builder = new AlertDialog.Builder(caller);
        builder.setMessage(message)
                .setCancelable(true)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * 通信エラーのダイアログを表示し、OK押下でアプリを終了します。
     * @param caller 実行コンテキストとなるアクティビティ
     */
    public static void showStopDialog(Activity caller){
        AlertDialog.Builder builder = new AlertDialog.Builder(caller);
        builder.setMessage("電波が届かないか回線が混雑しています。\nもう一度最初から操作をしてください。")
                .setCancelable(true)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        // Ends the whole process with status -1 once the user taps OK.
                        System.exit(-1);
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * ローディングプログレスを開始します。
     * @param caller 実行コンテキストとなるアクティビティ
     */
    public static void showLoadProgressDialog(Activity caller) {
        hideLoadProgressDialog();
        loadProgressDialog = new ProgressDialog(caller);
        loadProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        loadProgressDialog.setMessage("読み込み中");
        // Back does not close it; only hideLoadProgressDialog() does.
        loadProgressDialog.setCancelable(false);
        loadProgressDialog.show();        
    }

    /**
     * ローディングプログレスを停止します。
     */
    public static void hideLoadProgressDialog() {
        if(loadProgressDialog != null) {
            loadProgressDialog.dismiss();
            loadProgressDialog = null;
        }
    }

    /**
     * 認証プログレスを開始します。
     * @param caller 実行コンテキストとなるアクティビティ
     */
    public static void showAuthProgressDialog(Activity caller) {
        hideAuthProgressDialog();
        authProgressDialog = new ProgressDialog(caller);
        authProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        authProgressDialog.setMessage("認証中");
        authProgressDialog.setCancelable(false);
        authProgressDialog.show();
    }

    /**
     * 認証プログレスを停止します。
     */
    public static void hideAuthProgressDialog() {
        if(authProgressDialog != null) {
            authProgressDialog.dismiss();
            authProgressDialog = null;
        }
    }

    /**
     * 文字列のmd5値を返します。
     * @param str 文字列
     * @return md5値
     * @throws NoSuchAlgorithmException 例外
     * @throws UnsupportedEncodingException 例外
     */
    public static String hexMD5(String str) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        String   result = "";
        // Null input gives an empty string, not a hash.
        if( null == str ) {
            return result;
        }
        MessageDigest md = MessageDigest.getInstance("MD5");

        md.reset();
        // The UTF-8 bytes are hashed, so non-ASCII input gives the same digest on every device.
        md.update(str.getBytes("utf-8"));


        byte[] hash = md.digest();

        result = hashByte2MD5(hash);

        return result;
    }

    /**
     * Writes each byte as two lowercase hex digits, padding with 0 below 0x10: 0x0a gives "0a",
     * and -1 gives "ff" after masking, so 16 MD5 bytes give 32 characters.
     */
    private static String hashByte2MD5(byte[] hash) {
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < hash.length; i++) {
            if ((0xff & hash[i]) < 0x10) {
                result.append("0" + Integer.toHexString((0xFF & hash[i])));
            }
            else {
                result.append(Integer.toHexString(0xFF & hash[i]));
            }
        }
        return result.toString();
    }

    /**
     * XWALKWebViewが必要か判定します。
     * @return XWALKWebViewが必要な場合はtrue、WebViewを使う場合はfalseを返します
     */
    public static boolean isUseXwalk(){
        // True only for API levels 14 through 19.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) && (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT)) {
            return true;
        }
        return false;
    }
}
