/*
 * Wraps Apache HttpClient POST calls to one server base URL for login, token, upload and count
 * endpoints, keeping one cookie store across calls and copying cookies to and from the WebView
 * cookie managers. Each public request method resets per-request state with clear(), fills params
 * and optionally file paths, then calls post(). post() builds a form or multipart body, blocks
 * until the response arrives, and stores statusCode, result and, on a 200 reply, the cookie store.
 * Callers read outcomes from the return value or from getStatusCode() and getResult(). All request
 * state lives in instance fields, so concurrent calls on one instance would mix their params.
 */
package jp.co.soltalix.android.nano.com;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.io.File;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import jp.co.soltalix.android.nano.NanoActivity;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.xwalk.core.XWalkCookieManager;

public class NanoClient implements Serializable {

    /**
     * Both timeouts are in milliseconds: 60 s to connect and 60 s of socket inactivity.
     */
    private final static int CONN_TIMEOUT = 60 * 1000;
    private final static int SOCKET_TIMEOUT = 60 * 1000;
    private static final String MESSAGE_PAGE_ID = "message_index";
    private static final String GET_CURRENT_ID = "login/getCurrentUserId";
    private static final String GET_CURRENT_USER = "login/getCurrentLoginUserName";
    private static final String GET_ONE_TIME_TOKEN = "users/getOneTimeToken";
    private static final long serialVersionUID = 1L;
    private static final Charset DEFAULT_CHARSET = Charset.forName("UTF-8");
    private static final String BASIC_AUTH = "security/authenticate";
    private static final String AUTH_TOKEN = "security/authenticateAuto";
    private static final String GET_TOKEN = "users/editLoginToken";
    private static final String CONTENTTYPE_BINARY = "application/octet-stream";
    /**
     * Shared by all instances and created in the constructor only when isUseXwalk() is true, so it
     * stays null on other API levels; every use below is guarded by the same check.
     */
    private static XWalkCookieManager webviewCookieManager = null;
    public static final String REPLACE_LOGIN_TOKEN = "users/replaceLoginToken";
    public static final String POST_MESSAGE = "pusher/saveFile";
    public static final String POST_CUSTOMER = "customers/saveFile";
    public static final String POST_USER = "users/saveFile";
    public static final String POST_VERSION = "login/checkAndroidVerson";
    public static final String POST_TEMP_FILE = "files/saveTempBinary";
    public static final String LOGOUT = "login/logout";
    public static final String GET_LOGIN_TOKEN = "users/loginToken";
    public static final String GET_IS_TRIAL = "Users/getIsTrial";
    public static final String GET_ZANSU = "Users/getZansu";
    /**
     * Appended to every request URL by post().
     */
    public static final String STATIC_PARAMS = "browserType=androidApp";
    public static final String UPLOAD_BASE = "Bizcard/uploadbase";
    public static final String UPLOAD_CARD = "Bizcard/uploadcard";
    public static final String UPLOAD_END = "Bizcard/uploadend";
    public static final String COUNT_UNCHECK_BIZCARD = "Counts/get";

    /**
     * Session cookies: null until the first 200 reply or cookie merge; post() reuses the store and
     * replaces it after each 200 reply.
     */
    private CookieStore cookieStore;
    private String url;
    private ArrayList<NameValuePair> params;
    private ArrayList<NameValuePair> headers;
    /**
     * -1 after clear(); otherwise the last HTTP status, or 404 when no response came back.
     */
    private int statusCode;
    /**
     * Reply body, set only for status 200 or 500; otherwise it keeps the null that clear() left.
     */
    private String result;
    /**
     * A non-empty path here, or a non-null cardFile, makes post() send a multipart body.
     */
    private String audioFilename;
    private String imageFilename;
    private File cardFile;

    public NanoClient(String url){
        if(webviewCookieManager == null && NanoUtil.isUseXwalk()){
            webviewCookieManager = new XWalkCookieManager();
        }
        // Ensures the base ends in a slash so endpoint constants can be appended directly: a base
        // ending in "app" becomes "app/".
        this.url = (!url.endsWith("/")) ? url + "/" : url;
        this.params = new ArrayList<NameValuePair>();
        this.headers = new ArrayList<NameValuePair>();
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getResult() {
        return result;
    }

    /**
     * Renders each cookie as name=value; domain=d; with nothing between cookies, so two cookies
     * give "a=1; domain=h;b=2; domain=h;". Returns null when there is no store or it holds no
     * cookies, never an empty string.
     */
    public String getCookies(){
        String strCookies = null;
        if(cookieStore != null) {
            List<Cookie> cookies = cookieStore.getCookies();
            if(!cookies.isEmpty()) {
                strCookies = "";
                for (int i=0; i<cookies.size(); i++){
                    Cookie cookie = cookies.get(i);
                    String cookieString = cookie.getName() + "=" + cookie.getValue() + "; domain=" + cookie.getDomain() +";";
                    strCookies += cookieString;
                }
            }
        }
        return strCookies;
    }

    public void addParam(String name, String value){
        this.params.add(new BasicNameValuePair(name, value));
    }

    public void addHeader(String name, String value){
        this.headers.add(new BasicNameValuePair(name, value));
    }

    /**
     * Resets per-request state; cookieStore and url survive, which is what carries the login
     * session from one request to the next.
     */
    private void clear(){
        this.params = new ArrayList<NameValuePair>();
        this.headers = new ArrayList<NameValuePair>();
        this.audioFilename = null;
        this.imageFilename = null;
        this.statusCode = -1;
        this.result = null;
        this.cardFile = null;
    }

    /**
     * Blocks the calling thread: it polls the async executor every 100 ms until it reports
     * finished.
     */
    private void post(String url) throws Exception {
        boolean isMultipart = false;
        String targetUrl = url;
        // Uses & when the URL already has a query, so "x?a=1" becomes
        // "x?a=1&browserType=androidApp", and "x" becomes "x?browserType=androidApp".
        if(targetUrl.indexOf("?")>0){
            targetUrl += "&" + STATIC_PARAMS;
        } else {
            targetUrl += "?" + STATIC_PARAMS;
        }
        DefaultHttpClient httpClient = new DefaultHttpClient();

        HttpPost request = new HttpPost(targetUrl);
        httpClient.getParams().setParameter(ClientPNames.COOKIE_POLICY, CookiePolicy.BEST_MATCH);
        httpClient.getParams().setParameter(HttpConnectionParams.CONNECTION_TIMEOUT, CONN_TIMEOUT);
        httpClient.getParams().setParameter(HttpConnectionParams.SO_TIMEOUT, SOCKET_TIMEOUT);
        httpClient.getParams().setParameter(ClientPNames.HANDLE_REDIRECTS, true);

        request.setHeader("Cache-Control", "max-age=0");
        // Reusing the stored cookies is what keeps the server session across requests.
        if(cookieStore != null) {
            httpClient.setCookieStore(cookieStore);
        }

        File audioFile = null, imageFile = null;
        if(audioFilename != null && !audioFilename.equals("")){
            audioFile = new File(audioFilename);
        }
        if(imageFilename != null && !imageFilename.equals("")){
            imageFile = new File(imageFilename);
        }

        // Any attached file switches the body to multipart; params with a null name or value are
        // then left out.
        if(audioFile != null || imageFile != null || cardFile != null) {
            isMultipart = true;
            MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
            for ( NameValuePair nvp :  this.params ) {
                if(nvp.getName() != null && nvp.getValue() != null){
                    entity.addPart(nvp.getName(), new StringBody(nvp.getValue(), DEFAULT_CHARSET));
                }
            }
            if(audioFile!=null) entity.addPart("audioFile", new FileBody(audioFile, CONTENTTYPE_BINARY));
            if(imageFile!=null) entity.addPart("imageFile", new FileBody(imageFile, CONTENTTYPE_BINARY));
            if(cardFile!=null) entity.addPart("card1", new FileBody(cardFile, CONTENTTYPE_BINARY));

            request.setEntity(entity);
            entity.consumeContent();
        }

        // Without files, all params go as a UTF-8 url-encoded form.
        if(isMultipart==false){
            request.setEntity(new UrlEncodedFormEntity(this.params,"UTF-8"));
        }

        AsyncHttpExecute asyncClient = new AsyncHttpExecute(httpClient);
        asyncClient.execute(request);
        while(asyncClient.isFinished()==false){
            Thread.sleep(100);
        }
        HttpResponse response = asyncClient.getResponse();

        // A missing response is recorded as 404, and result then stays as clear() left it.
        if(response!=null){
            statusCode = response.getStatusLine().getStatusCode();
        } else {
            statusCode = 404;
        }

        try {
            // Only a 200 reply updates the cookie store; a 500 body is kept in result so the
            // server's error text is available, and other statuses leave result untouched.
            if (statusCode == 200) {
                result = EntityUtils.toString(response.getEntity());
                cookieStore = httpClient.getCookieStore();
            }

            else if  (statusCode == 500) {
            	 result = EntityUtils.toString(response.getEntity());           
            }
        } finally {
            // Releasing the connection is best effort, also when reading the reply failed. Errors
            // here are only logged and change neither statusCode nor result.
            try {
                request.abort();
                AsyncHttpShutdown asyncShutdown = new AsyncHttpShutdown(httpClient);
                asyncShutdown.execute();
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends email, password and the push registration id to the authenticate endpoint, and counts
     * the login as successful when the reply contains message_index. Null or empty credentials
     * return false with no request. If the registration id is still empty it sleeps up to 11 times
     * for 100 ms (about 1.1 s), then sends whatever value it has, possibly empty.
     */
    @SuppressLint("NewApi")
	public boolean basicAuth(String email, String password) throws Exception {
        boolean result = false;
        clear();
        if(email != null && !email.equals("") && password != null &&  !password.equals("")){
            String targetUrl = url + BASIC_AUTH;
            addParam("email", email);
            addParam("password", password);
            if(NanoActivity.registration_id.isEmpty()){
                int count = 0;
                while(NanoActivity.registration_id.isEmpty()){
                    if(count > 10) break;
                    try{
                        Thread.sleep(100);
                    } catch(InterruptedException e){
                    }
                    count++;
                }
            }
            addParam("deviceToken", NanoActivity.registration_id);
            post(targetUrl);
            if(this.result!=null && !this.result.equals("") && this.result.indexOf(MESSAGE_PAGE_ID)>=0){
                result = true;
            }
        }
        return result;
    }

    /**
     * Logs in like basicAuth but waits up to 11 sleeps of 1 s for the registration id. It then
     * posts to editLoginToken on the same instance without clear(), so the second request also
     * carries email, password and deviceToken besides isSet and name, and uses any session cookie
     * from the first. The outcome of the login post is not checked; only the second reply decides
     * the result, the text after the first "__": "x__abc" gives "abc".
     */
    @SuppressLint("NewApi")
	public String getToken(String email, String password, Activity activity) throws Exception {
        String result = null;
        clear();
        if(email != null && !email.equals("") && password != null &&  !password.equals("")){
            String targetUrl = url + BASIC_AUTH;
            addParam("email", email);
            addParam("password", password);
            if(NanoActivity.registration_id.isEmpty()){
                int count = 0;
                while(NanoActivity.registration_id.isEmpty()){
                    if(count > 10) break;
                    try{
                        Thread.sleep(1000);
                    } catch(InterruptedException e){ }
                    count++;
                }
            }
            addParam("deviceToken", NanoActivity.registration_id);
            post(targetUrl);
            targetUrl = url + GET_TOKEN;
            StringBuffer newName = new StringBuffer();
            String deviceId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
            // The device name is Build.MODEL, a semicolon, then the 32-character hex MD5 of the
            // ANDROID_ID.
            newName.append(Build.MODEL).append(";").append(NanoUtil.hexMD5(deviceId));
            addParam("isSet", "true");
            addParam("name", newName.toString());
            post(targetUrl);
            if(this.result!=null && !this.result.equals("") && this.result.indexOf("__")>=0){
                result = this.result.split("__")[1];
            }
        }
        return result;
    }

    /**
     * Returns 0 when the reply is empty, and Long.parseLong throws on a non-numeric reply. It does
     * not pull WebView cookies first, so it depends on cookieStore from an earlier call.
     */
    public long getCurrentId() throws Exception {
        long result = 0;
        clear();
        String targetUrl = url + GET_CURRENT_ID;
        post(targetUrl);
        if(this.result!=null && !this.result.equals("")){
            result = Long.parseLong(this.result);
        }
        return result;
    }

    /**
     * Logs in with a stored id and token; id 0 or an empty token returns false with no request.
     * Success is detected as in basicAuth, by message_index in the reply.
     */
    public boolean authenticate(long id, String token) throws Exception {
        boolean result = false;
        clear();
        if(id != 0 && token != null && !token.equals("")){
            String targetUrl = url + AUTH_TOKEN;
            addParam("id", String.valueOf(id));
            addParam("token", token);
            post(targetUrl);
            if(this.result!=null && !this.result.equals("") && this.result.indexOf(MESSAGE_PAGE_ID)>=0){
                result = true;
            }
        }
        return result;
    }

    /**
     * Copies every cookie except one named domain into the WebView store for the base URL,
     * stripping quotes from the value and then quoting it: sid=a"b becomes sid="ab". With XWalk
     * active it writes to both managers. Returns true only when the store held at least one
     * cookie.
     */
    public boolean margeHttpClientToCookieSyncManager(){
        boolean result = false;
        if(cookieStore != null) {
            List<Cookie> cookies = cookieStore.getCookies();
            if(!cookies.isEmpty()) {
                for (int i=0; i<cookies.size(); i++){
                    Cookie cookie = cookies.get(i);
                    if(!cookie.getName().equalsIgnoreCase("domain")){
                        String cookieString = cookie.getName() + "=\"" + cookie.getValue().replaceAll("\"", "") + "\"";
                        if(NanoUtil.isUseXwalk()){
                            webviewCookieManager.setCookie(url, cookieString);
                        }
                        CookieManager.getInstance().setCookie(url, cookieString);
                        CookieSyncManager.getInstance().sync();
                    }
                }
                result = true;
            }
        }
        return result;
    }

    /**
     * Reads the cookies for the base URL from the platform CookieManager, or from the XWalk
     * manager instead when isUseXwalk() is true, and feeds them to margeCookiesToHttpClient.
     */
    public boolean margeCookieSyncManagerToHttpClient(){
        String cookies = CookieManager.getInstance().getCookie(this.url);
        if(NanoUtil.isUseXwalk()){
            cookies = webviewCookieManager.getCookie(this.url);
        }
        return margeCookiesToHttpClient(cookies);
    }
    
    /**
     * Parses a "k=v; k2=v2" string into cookieStore, creating the store if needed. Each piece
     * splits at its first "=": "a=b=c" gives key a and value b=c, while a piece ending in "=" or
     * without one gets an empty value. Every cookie is scoped to the base URL's host and path and
     * marked secure for https; a cookie named domain is skipped. Returns false for a null string
     * or one that splits into no pieces.
     */
    public boolean margeCookiesToHttpClient(String cookies){
        String domain = Uri.parse(this.url).getHost();
        String path = Uri.parse(this.url).getPath();
        if(cookies != null && cookies.split(";").length >= 1 ){
            if(cookieStore == null) {
                DefaultHttpClient httpClient = new DefaultHttpClient();
                cookieStore = httpClient.getCookieStore();
            }
            String[] strCookies = cookies.split(";");
            for(String strCookie : strCookies){
                strCookie = strCookie.trim();
                String key = "", value = "";
                int equalIndex = strCookie.indexOf("=");
                if(equalIndex>=0 && equalIndex!=strCookie.length()-1){
                    key = strCookie.substring(0 , equalIndex).trim();
                    value = strCookie.substring(equalIndex + 1).trim();
                }else{
                    key = strCookie.split("=")[0];
                }
                if(!key.equalsIgnoreCase("domain")){
                    BasicClientCookie cookie = new BasicClientCookie(key, value);
                        cookie.setDomain(domain);
                        cookie.setPath(path);
                        
                    if(this.url.contains("https://")){
                        cookie.setSecure(true);
                    }
                    this.cookieStore.addCookie(cookie);
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Uploads an audio and/or image file as multipart, along with their base names and recipient
     * fields, and returns true only on HTTP 200. It does not call clear(), so params and cardFile
     * left from the previous request are sent as well. Except for the temp-file endpoint,
     * messagePersonIds must hold "__"-separated k=v pieces; a null or empty string, or one without
     * "__", returns false with no request.
     */
    public boolean postFile(String messagePersonIds, String voiceFilePath, String picFilePath, String extensionUrl) throws Exception {
        boolean result = false;
        this.audioFilename = voiceFilePath;
        this.imageFilename = picFilePath;

        // Keeps the part after the last slash: "/d/v.amr" gives "v.amr", and a path without a
        // slash is kept whole.
        String voiceFileName = voiceFilePath != null ? voiceFilePath.substring(voiceFilePath.lastIndexOf("/")+1, voiceFilePath.length()): voiceFilePath;
        String picFileName = picFilePath != null ? picFilePath.substring(picFilePath.lastIndexOf("/")+1, picFilePath.length()): picFilePath;
        addParam("audioFilename", voiceFileName);
        addParam("imageFilename", picFileName);
        
        if(!POST_TEMP_FILE.equals(extensionUrl)) {
            if(messagePersonIds != null && !messagePersonIds.equals("")){
                String[] chips = messagePersonIds.split("__");
                if(chips.length == 1) return result;
                // For "__to=5__cc", the empty first piece is skipped, to=5 is sent, and cc is sent
                // with an empty value; a piece naming messagePersonIds without a value is dropped.
                for(int i=0;i<chips.length;i++){
                    if(chips[i].equals("")) continue;
                    String[] chip = chips[i].split("=");
                    if(chip.length != 2){
                        if(chip[0].equals("messagePersonIds")){
                            continue;
                        }
                    }
                    if(chip.length != 2){
                        addParam(chip[0], "");
                    } else {
                        addParam(chip[0], chip[1]);
                    }
                }
            } else {
                return result;
            }
        }
        
        // Pulls the WebView session cookies in before posting, so the upload is made under that
        // session.
        margeCookieSyncManagerToHttpClient();
        post(url+extensionUrl);
        if(statusCode==200) result = true;
        return result;
    }

    /**
     * Returns the raw reply, or null when it is empty; relies on cookieStore from an earlier call.
     */
    public String getOneTimeToken() throws Exception {
        String result = null;
        clear();
        String targetUrl = url + GET_ONE_TIME_TOKEN;
        post(targetUrl);
        if(this.result!=null && !this.result.equals("")){
            result = this.result;
        }
        return result;
    }

    /**
     * Returns the raw reply, or null when it is empty; relies on cookieStore from an earlier call.
     */
    public String replaceLoginToken(String tokenId, String newName) throws Exception {
        String result = null;
        clear();
        String targetUrl = url + REPLACE_LOGIN_TOKEN;
        addParam("id", tokenId);
        addParam("newName", newName);
        post(targetUrl);
        if(this.result!=null && !this.result.equals("")){
            result = this.result;
        }
        return result;
    }

    /**
     * Returns true when there is no active network, whatever the reply; otherwise false only when
     * result is null or empty. A failed package lookup sends an empty version.
     */
    public boolean checkAppVersion(Activity activity) throws Exception {
        boolean result = true;
        clear();

        final PackageManager pm = activity.getPackageManager();
        String version = "";
        try {
            PackageInfo packageinfo = pm.getPackageInfo(activity.getPackageName(),PackageManager.GET_ACTIVITIES );
            version = packageinfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        addParam("version", version);
        post(url+POST_VERSION);

        // The network check runs after the post, so the request is attempted even offline; only
        // its outcome is then ignored.
        ConnectivityManager cm =(ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if(netInfo==null){
            return result;
        }

        if(this.result==null || this.result.equals("")){
            result = false;
        }

        return result;
    }

    /**
     * This getter and the next ones first copy WebView cookies into cookieStore, so they work with
     * a session started in the WebView; each returns the raw reply or null when it is empty.
     */
    public String getCurrentUserName() throws Exception {
        String result = null;
        clear();
        margeCookieSyncManagerToHttpClient();
        String targetUrl = url + GET_CURRENT_USER;
        post(targetUrl);
        if(this.result!=null && !this.result.equals("")){
            result = this.result;
        }
        return result;
    }

    public String getIsTrial() throws Exception {
        String result = null;
        clear();
        margeCookieSyncManagerToHttpClient();
        String targetUrl = url + GET_IS_TRIAL;
        post(targetUrl);
        if(this.result!=null && !this.result.equals("")){
            result = this.result;
        }
        return result;
    }

    public String getZansu() throws Exception {
        String result = null;
        clear();
        margeCookieSyncManagerToHttpClient();
        String targetUrl = url + GET_ZANSU;
        post(targetUrl);
        if(this.result!=null && !this.result.equals("")){
            result = this.result;
        }
        return result;
    }

    /**
     * 名刺をサーバに送信します。
     * @param userid ログインユーザID
     * @param receiveDate 受信日付
     * @param receiver_id 受信対象ID(個人/部署/チーム)
     * @param version バージョン
     * @param path ファイルパス
     * @return 処理結果
     * @throws Exception 例外
     */
    public String sendCard(String userid, String receiveDate, String receiver_id, String version, String path)
    		throws Exception {
        String result = null;
        clear();
        margeCookieSyncManagerToHttpClient();

        // One yyyyMMddHHmmss timestamp of 14 digits is reused for all three requests;
        // Calendar.MONTH is zero-based, so 0 becomes "01".
        Calendar calendar = Calendar.getInstance();
        String yyyy = String.format("%1$04d", calendar.get(Calendar.YEAR));
        String MM = String.format("%1$02d", calendar.get(Calendar.MONTH)+1);
        String dd = String.format("%1$02d", calendar.get(Calendar.DATE));
        String HH = String.format("%1$02d", calendar.get(Calendar.HOUR_OF_DAY));
        String mm = String.format("%1$02d", calendar.get(Calendar.MINUTE));
        String ss = String.format("%1$02d", calendar.get(Calendar.SECOND));

        addParam("id", userid);
        addParam("date", yyyy+MM+dd+HH+mm+ss);
        addParam("receiver", receiver_id);
        addParam("card_count", "1");
        addParam("receive_date", receiveDate);
        addParam("upload_memo", null);
        addParam("freehandmemo_flag", "0");
        addParam("scanner_name", "android");
        addParam("env_machine_name", Build.DEVICE);
        addParam("env_user_name", null);
        addParam("env_local_ip_address", null);
        addParam("scan_app_option", null);
        addParam("version", version);
        // Step 1 of 3: an empty reply, or one whose statusCode is not "1", is returned as is and
        // the later steps are skipped; on success, tranid ties the next steps together.
        post(url + UPLOAD_BASE);
        if(this.result==null || this.result.equals("")){
            result = this.result;
        } else {
            // JSONObject throws if the reply is not JSON or lacks statusCode.
            JSONObject jsonObj = new JSONObject(this.result);
            if(!jsonObj.getString("statusCode").equals("1")){
                result = this.result;
            } else {
                String tranid = jsonObj.getString("tranid");

                clear();
                addParam("id", userid);
                addParam("date", yyyy+MM+dd+HH+mm+ss);
                addParam("tranid", tranid);
                // Step 2: setting cardFile makes post() send multipart, so the file goes as part
                // card1 and the null card2 param is left out.
                cardFile = new File(path);
                addParam("card2", null);
                addParam("version", version);
                post(url + UPLOAD_CARD);
                if(this.result==null || this.result.equals("")){
                    result = this.result;
                } else {
                    jsonObj = new JSONObject(this.result);
                    if(!jsonObj.getString("statusCode").equals("1")){
                        result = this.result;
                    } else {

                        clear();
                        addParam("id", userid);
                        addParam("date", yyyy+MM+dd+HH+mm+ss);
                        addParam("tranid", tranid);
                        addParam("card_count", "1");
                        addParam("version", version);
                        // Step 3 closes the transaction; its reply is returned unparsed.
                        post(url + UPLOAD_END);
                        result = this.result;
                    }
                }
            }
        }
        return result;
    }

	/**
	 * Queries the counts endpoint with target=bizcard; returns the raw reply or null when it is
	 * empty.
	 */
	public String countUncheckBizcard() throws Exception {
        String result = null;
        clear();
        margeCookieSyncManagerToHttpClient();
        addParam("target", "bizcard");
        String targetUrl = url + COUNT_UNCHECK_BIZCARD;
        post(targetUrl);
        if(this.result!=null && !this.result.equals("")){
            result = this.result;
        }
        return result;
	}
}
