/*
 * Turns a list of speech-recognition candidate strings into a screen type, a function and an
 * option string. The constructor stores the list and parses it at once, so the getters only return
 * values fixed at construction, each an empty string if nothing matched. Candidates are tried in
 * list order: a leading type keyword is stripped, then a leading 検索 or 登録 ends the scan and the
 * rest of that candidate becomes the option.
 */
package jp.co.soltalix.android.nano.com;

import java.util.ArrayList;

public class SpeechToOperation {

	// タイプ：顧客
	public static final String TYPE_CUSTOMER = "customer";
	// タイプ：案件
	public static final String TYPE_OPPORTUNITY = "opportunity";
	// タイプ：マイリスト
	public static final String TYPE_MYLIST = "myList";
	// タイプ：名刺
	public static final String TYPE_PERSON = "person";
	// タイプ：シェジュール
	public static final String TYPE_SCHEDULE = "schedule";
	// タイプ：グラフ
	public static final String TYPE_GRAPH = "graph";
	// タイプ：アラーム
	public static final String TYPE_NOTICE = "notice";
	// タイプ：ユーザー
	public static final String TYPE_USER = "user";
	// タイプ:プロフィール
	public static final String TYPE_PROFILE = "user_profile";
	// タイプ:ヘルプ
	public static final String TYPE_MANUAL = "manual";
	// タイプ:問い合わせ
	public static final String TYPE_INQUIRY = "inquiry";
	// タイプ：メッセージ
	public static final String TYPE_MESSAGE = "message";
	// ファンクション：検索
	public static final String FUNC_SEARCH = "search";
	// 機能：登録
	public static final String FUNC_REGIST = "regist";

	/**
	 * Holds the whole candidate, before any keyword is stripped, of the latest one that began with
	 * a type keyword.
	 */
	private String message = "";
	private String type = "";
	private String func = "";
	private String option = "";

	private ArrayList<String> speech;
	
	/**
	 * A null list makes recorize throw NullPointerException from its for-each loop.
	 */
	public SpeechToOperation(ArrayList<String> speech){
		this.speech = speech;
		recorize();
	}
	
	// タイプ取得
	public String getType() {
		return type;
	}
	
	// 機能取得
	public String getFunc() {
		return func;
	}
	
	// オプション取得
	public String getOption() {
		return option;
	}
	
	// メッセージ取得
	public String getMessage() {
		return message;
	}
	
	// 音声認識結果からタイプ・機能・オプションを判定
	private void recorize(){
		// A candidate with only a type keyword does not stop the loop, so a later candidate may
		// overwrite type and message. A candidate without one keeps the type of an earlier
		// candidate. Example: 顧客検索 東京 sets type customer, leaves 検索 東京, then gives func search and
		// option 東京.
		for (String utterance : speech) {
			// タイプ認識
			if (utterance.indexOf("顧客情報") == 0 || utterance.indexOf("顧客") == 0) {
				// 顧客情報
				message = utterance;
				type = TYPE_CUSTOMER;
				// The longer keyword comes first in the alternation, so 顧客情報 is removed whole
				// rather than leaving 情報 behind. The keyword sits at index 0, so the first match
				// is that leading one.
				utterance = utterance.replaceFirst("(顧客情報|顧客)", "").trim();
			} else if (utterance.indexOf("案件情報") == 0 || utterance.indexOf("案件") == 0) {
				// 案件情報
				message = utterance;
				type = TYPE_OPPORTUNITY;
				utterance = utterance.replaceFirst("(案件情報|案件)", "").trim();
			} else if (utterance.indexOf("名刺情報") == 0 || utterance.indexOf("名刺") == 0) {
				// 名刺情報
				message = utterance;
				type = TYPE_PERSON;
				utterance = utterance.replaceFirst("(名刺情報|名刺)", "").trim();
			} else if (utterance.indexOf("メッセージ") == 0 || utterance.indexOf("報告") == 0) {
				// メッセージ情報
				message = utterance;
				type = TYPE_MESSAGE;
				utterance = utterance.replaceFirst("(メッセージ|報告)", "").trim();
			} else if (utterance.indexOf("スケジュール") == 0 || utterance.indexOf("予定") == 0) {
				// シェジュール情報
				message = utterance;
				type = TYPE_SCHEDULE;
				utterance = utterance.replaceFirst("(スケジュール|予定)", "").trim();
			}  else if (utterance.indexOf("お気に入り") == 0 || utterance.indexOf("リスト") == 0) {
				// マイリスト情報
				message = utterance;
				type = TYPE_MYLIST;
				utterance = utterance.replaceFirst("(お気に入り|リスト)", "").trim();
			} else if (utterance.indexOf("予実グラフ") == 0 || utterance.indexOf("予実") == 0 || utterance.indexOf("グラフ") == 0) {
				// グラフ情報
				message = utterance;
				type = TYPE_GRAPH;
				utterance = utterance.replaceFirst("(予実グラフ|予実|グラフ)", "").trim();
			} else if (utterance.indexOf("アラーム") == 0 
					|| utterance.indexOf("アラーム設定") == 0
					|| utterance.indexOf("秘書設定") == 0
					|| utterance.indexOf("秘書") == 0
					|| utterance.indexOf("通知設定") == 0
					|| utterance.indexOf("通知") == 0) {
				// 通知情報
				message = utterance;
				type = TYPE_NOTICE;
				utterance = utterance.replaceFirst("(アラーム設定|アラーム|通知設定|通知|秘書設定|秘書)", "").trim();
			} else if (utterance.indexOf("ユーザ") == 0 
					|| utterance.indexOf("ユーザー") == 0
					|| utterance.indexOf("ユーザー情報") == 0
					|| utterance.indexOf("ユーザー一覧") == 0
					|| utterance.indexOf("ユーザ一覧") == 0
					|| utterance.indexOf("ユーザ情報") == 0) {
				// ユーザー情報
				message = utterance;
				type = TYPE_USER;
				// Longer forms come first in the pattern so ユーザー一覧 is removed whole; matching ユーザ
				// first would leave ー一覧 behind.
				utterance = utterance.replaceFirst("(ユーザー情報|ユーザー一覧|ユーザ情報|ユーザ一覧|ユーザー|ユーザ)", "").trim();
			} else if (utterance.indexOf("プロフィール") == 0 
					|| utterance.indexOf("設定") == 0
					|| utterance.indexOf("プロファイル") == 0) {
				// プロフィール情報
				message = utterance;
				// Branches are tested in order, so only a candidate that starts with a bare 設定
				// lands here. 通知設定 and 秘書設定 are taken by the notice branch above.
				type = TYPE_PROFILE;
				utterance = utterance.replaceFirst("(プロフィール|設定|プロファイル)", "").trim();
			} else if (utterance.indexOf("問い合わせ") == 0 
					|| utterance.indexOf("お問い合わせ") == 0
					|| utterance.indexOf("質問") == 0) {
				// 問い合わせ
				message = utterance;
				type = TYPE_INQUIRY;
				utterance = utterance.replaceFirst("(問い合わせ|お問い合わせ|質問)", "").trim();
			} else if (utterance.indexOf("オンラインマニュアル") == 0 
					|| utterance.indexOf("マニュアル") == 0
					|| utterance.indexOf("ヘルプ") == 0) {
				// マニュアル
				message = utterance;
				type = TYPE_MANUAL;
				utterance = utterance.replaceFirst("(オンラインマニュアル|マニュアル|ヘルプ)", "").trim();
			}
			// Tested on the text left after the type keyword, or on the whole candidate if none
			// matched, so 検索 or 登録 must directly follow the type keyword. If no candidate has one,
			// func and option stay empty.
			if(utterance.indexOf("検索") == 0){
				func = FUNC_SEARCH;
				option = utterance.replaceFirst("検索", "").trim();
				// Stops at the first candidate carrying a function, so later candidates cannot
				// change any field.
				break;
			}else if(utterance.indexOf("登録") == 0){
				func = FUNC_REGIST;
				option = utterance.replaceFirst("登録", "").trim();
				break;
			}
		}
	}

}
