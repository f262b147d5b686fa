/*
 * Tracks page loads in a Crosswalk view: a spinner dialog opens when a load starts and closes when
 * it finishes or finally fails. isPageFinished reports the latest state. A failing URL is loaded
 * again once before the dialog is dismissed.
 */
package jp.co.soltalix.android.nano.com.webview;

import android.app.ProgressDialog;

import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkView;

/**
 * Use Crosswalk WebView
 *
 *
 */
public class NanoXwalkClient extends XWalkResourceClient {

    /**
     * Becomes true on finish or error, and false again when the next load starts.
     */
    private boolean isPageFinished = false;
    private ProgressDialog progressDialog = null;
    // 再読み込みしたURL(同じURLは一度だけ再読み込みする)
    private String reloadedUrl = null;

    public NanoXwalkClient(XWalkView webview) {
        super(webview);
    }

    @Override
    public void onLoadStarted(XWalkView crossWalkView, String url) {
        super.onLoadStarted(crossWalkView, url);
        isPageFinished = false;
        openDialog(crossWalkView);
    }

    @Override
    public void onLoadFinished(XWalkView crossWalkView, String url) {
        super.onLoadFinished(crossWalkView, url);
        isPageFinished = true;
        closeDialog();
    }

    @Override
    public void onReceivedLoadError(XWalkView view, int errorCode, String description, String failingUrl) {
        super.onReceivedLoadError(view, errorCode, description, failingUrl);
        isPageFinished = true;

        // 失敗したURLを一度だけ再読み込みする
        if (!failingUrl.equals(reloadedUrl)) {
            // Only the last failing URL is remembered: A failing twice closes the dialog on the
            // second failure, but failures of A, then B, then A reload each time.
            reloadedUrl = failingUrl;
            view.load(failingUrl, null);
        } else {
            closeDialog();
        }
    }

    private void openDialog(XWalkView view) {
        // Closes any earlier dialog first so only one spinner is showing.
        closeDialog();
        progressDialog = new ProgressDialog(view.getContext());
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage("読み込み中");
        progressDialog.show();
    }

    private void closeDialog() {
        // An IllegalArgumentException from dismiss is printed and ignored; the field is cleared
        // either way.
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        }
        progressDialog = null;
    }

    public boolean isPageFinished() {
        return isPageFinished;
    }
}
