/*
 * Shared constants: a sender id string and request codes in two blocks, 100–103 and 1000–1005,
 * each value distinct so a result handler can tell the requests apart.
 */
package jp.co.soltalix.android.nano.com;

public class NanoConstant {

    public final static String SEND_ID = "YOUR_GCM_SENDER_ID";

    public final static int INTENT_REQUEST_DEFAULT = 100;
    public final static int INTENT_REQUEST_IMAGE_PICKER = 101;
    public final static int INTENT_REQUEST_MAP_VIEW = 102;
    public final static int INTENT_REQUEST_RECORDER = 103;

    public final static int INTENT_REQUEST_LOGIN_VIEW = 1000;
    public final static int INTENT_REQUEST_MAIN_VIEW = 1001;
    public final static int INTENT_REQUEST_SPEECH_TO_TEXT = 1002;
    public final static int INTENT_REQUEST_OPERATION_BY_SPEECH = 1003;
    public final static int INTENT_REQUEST_PICK_CONTACT = 1004;
    public final static int INTENT_REQUEST_SHOW_CAMERA = 1005;
}
