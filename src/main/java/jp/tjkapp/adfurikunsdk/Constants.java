package jp.tjkapp.adfurikunsdk;

/**
 * SDK-wide settings; the times are in milliseconds.
 */
class Constants {
	public static final String DEFAULT_APP_ID = ""; // アプリIDが無ければget_infoを要求しない
	public static final boolean DETAIL_LOG = false;
	public static final String TAG_NAME = "adfurikun";

	public static final long CHANGEINFO_TIME = 300; // 状態変化の通知を待つ時間
	/**
	 * 60 * 60 * 1000 = 3,600,000 ms, one hour.
	 */
	public static final long GETINFO_RETRY_TIME = 60 * 60 * 1000; // get_infoの更新間隔
	/**
	 * 30 * 1000 = 30,000 ms, thirty seconds.
	 */
	public static final long GETINFO_CONNECTERR_RETRY_TIME = 30 * 1000; // 通信できない時の再試行間隔
}
