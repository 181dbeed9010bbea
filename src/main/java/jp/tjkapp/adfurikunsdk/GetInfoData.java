/*
 * Keeps the ad info for one app ID current and reports its status to one
 * OnGetInfoStateChangeListener. onResume goes through loadAdfurikunData, which reuses memory or
 * the file cache while the last load is younger than GETINFO_RETRY_TIME; otherwise it calls
 * requestGetInfo. requestGetInfo fetches through GetInfoTask, or falls back to the cache when
 * offline. A Handler on the constructing thread schedules periodic reloads (retryGetInfo) and
 * delayed status callbacks (changeInfo); onPause and destroy remove these and cancel the running
 * task. After construction, mGetInfoState changes only through changeGetInfoState, so the listener
 * hears each distinct transition.
 */
package jp.tjkapp.adfurikunsdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.util.Date;

/**
 * 広告の読み込みとUIオブジェクトとの橋渡しをします。
 */
class GetInfoData {

	private int mGetInfoState; // アプリの状態
	private AdInfo mAdInfo; // 広告読み込み時の情報
	private String mAppID = Constants.DEFAULT_APP_ID; // アプリID
	private Context mContext;
	private OnGetInfoStateChangeListener mOnGetInfoStateChangeListener;
	private GetInfoTask mGetInfoTask;
	private boolean mIsLog;
	private boolean mIsPause; // trueだとライフサイクル中はload処理が走らない、falseで挙動復帰
	private boolean mIsLoading; // 広告読み込みのタスクが走っているかどうか
	private LogUtil mLog;

	private String mUserAgent;

	public GetInfoData(Context context, String app_id, OnGetInfoStateChangeListener listener) {
		initialize(context, app_id, listener);
	}

	private void initialize(Context context, String app_id, OnGetInfoStateChangeListener listener) {
		// Holds the application context rather than the one passed in.
		mContext = context.getApplicationContext();
		if (app_id != null && app_id.length() > 0) {
			mAppID = app_id;
		}
		mOnGetInfoStateChangeListener = listener;

		mIsLog = false;
		mLog = new LogUtil();
		mIsPause = false;
		mGetInfoState = AdfurikunState.ADFURIKUN_LOADING_AD_NG;
		mGetInfoTask = null;
		mAdInfo = null;
		mIsLoading = false;

		// This WebView is created only to read the default user agent string, which is handed to
		// each GetInfoTask.
		WebView webView = new WebView(context);
		WebSettings settings = webView.getSettings();
		mUserAgent = settings.getUserAgentString();

		if (Constants.DETAIL_LOG) {
			mLog.debug_i(Constants.TAG_NAME, "BASEURL=" + ApiAccessUtil.getGetInfoBaseUrl());
		}

		// manifest取得
		ApplicationInfo ai;
		try {
			ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			if (ai.metaData != null) {
				mIsLog = ai.metaData.getBoolean("adfurikun_test", false);
			}
		} catch (PackageManager.NameNotFoundException e) {
			mLog.debug_e(Constants.TAG_NAME, e);
		}

		// Test Mode
		int test_mode = FileUtil.getTestMode(context);
		// A test mode of -1 defers to the manifest meta-data flag adfurikun_test. A value of 0
		// forces logging on, and any other value forces it off.
		if (test_mode == -1) {
			mLog.setIsDebugable(mIsLog);
		} else {
			if (test_mode == 0) {
				mIsLog = true;
			} else {
				mIsLog = false;
			}
			mLog.setIsDebugable(mIsLog);
		}

		mLog.debug_i(Constants.TAG_NAME, "adfurikun_appkey[" + mAppID + "]");
	}

	/**
	 * 元アクティビティのonPause内で呼び出して下さい
	 */
	protected void onPause() {
		// Setting mIsPause makes onLoadFinish ignore any result that still arrives, and makes
		// loadAdfurikunData do nothing until onResume.
		mIsPause = true;
		handler.removeCallbacks(retryGetInfo);
		cancelTask();
	}

	/**
	 * 元アクティビティのonResume内で呼び出して下さい
	 */
	protected void onResume() {
		mIsPause = false;
		loadAdfurikunData();
	}

	/**
	 * 元アクティビティのonDestroy内で呼び出して下さい
	 */
	protected void destroy() {
		// Unlike onPause, this also removes a pending changeInfo, so no deferred status callback
		// fires after destroy.
		handler.removeCallbacks(retryGetInfo);
		handler.removeCallbacks(changeInfo);
		cancelTask();
	}

	/**
	 * 広告情報読み込み中のBGタスクのキャンセルをします。
	 */
	private void cancelTask() {
		// Clearing mIsLoading here is what lets loadFromNetwork start a new task right after a
		// cancel.
		mIsLoading = false;
		if (mGetInfoTask != null) {
			mGetInfoTask.cancel(true);
			mGetInfoTask = null;
		}
	}

	// リクエストするタイミングの間隔
	private Handler handler = new Handler();
	private final Runnable retryGetInfo = new Runnable() {
		@Override
		public void run() {
			requestGetInfo();
		}
	};

	// 状態変化時のリクエスト間隔（前後の処理で状態が変化した場合は一番最後だけコールバックする）
	private final Runnable changeInfo = new Runnable() {
		@Override
		public void run() {
			requestChangeInfo();
		}
	};

	private void changeGetInfoState(int getinfo_state, boolean is_task) {
		// Repeating the current state does nothing, so the listener is never told the same state
		// twice in a row.
		if (mGetInfoState != getinfo_state) {
			// 状態の変化
			mGetInfoState = getinfo_state;
			// デバッグ用
			if (mAdInfo != null) {
				if (mGetInfoState == AdfurikunState.ADFURIKUN_AD_OK) {
					if (mAdInfo.adInfoDetailArray != null && mAdInfo.adInfoDetailArray.size() <= 0) {
						mLog.debug(Constants.TAG_NAME, ">>>>>>>>>>>>>>>>>nolist!!");
					}
				}
			}
			// 保留中の通知を取り消してから通知する
			handler.removeCallbacks(changeInfo);
			// With is_task, the callback waits CHANGEINFO_TIME and then reads mGetInfoState and
			// mAdInfo as they are at that moment, so several quick changes yield one callback with
			// the latest state. Without is_task, the listener is called at once, and any pending
			// delayed callback has already been removed.
			if (is_task) {
				handler.postDelayed(changeInfo, Constants.CHANGEINFO_TIME);
			} else {
				requestChangeInfo();
			}
		}
	}

	interface OnGetInfoStateChangeListener {
		public void onGetInfoStateChange(int state, AdInfo adInfo);
	}

	protected AdInfo getAdInfo() {
		return mAdInfo;
	}

	protected String getAppID() {
		return mAppID;
	}

	protected boolean isLog() {
		return mIsLog;
	}

	private void loadAdfurikunData() {
		// While a network load is running this does nothing; the finishing task schedules the next
		// reload itself.
		if (!mIsLoading) {
			handler.removeCallbacks(retryGetInfo);
			cancelTask();
			if (!mIsPause) {
				long old_time = FileUtil.getAdLastTime(mContext, mAppID);
				long now_time = (new Date()).getTime();
				// 最初の場合か、GETINFO_RETRY_TIME経っていたらAdfurikun側から最新データを読み込む
				if (old_time == -1 || (now_time - old_time) >= Constants.GETINFO_RETRY_TIME) {
					requestGetInfo();
				} else {
					// 前回読み込みからGETINFO_RETRY_TIME経っていない
					if (mAdInfo == null) {
						// 前回のキャッシュがない場合ファイルから読み込む
						mAdInfo = loadFromCache();
						if (mAdInfo == null) {
							// cacheも無い場合
							changeGetInfoState(AdfurikunState.ADFURIKUN_AD_NG, false);
							// NETWORK接続NGの場合
							if (!ApiAccessUtil.isConnected(mContext)) {
								// While offline, the retry fires after
								// GETINFO_CONNECTERR_RETRY_TIME and goes through requestGetInfo,
								// not this method.
								handler.postDelayed(retryGetInfo, Constants.GETINFO_CONNECTERR_RETRY_TIME);
							} else {
								// ネットワークに接続してるのにcacheが無い場合はすぐ読み込む
								requestGetInfo();
							}
							return;
						}
					}
					// 前回抽出したデータで広告系処理をする
					changeGetInfoState(AdfurikunState.ADFURIKUN_AD_OK, false);
					// Schedules the reload for when the interval runs out. For example, with a
					// last load 30000 ms ago and GETINFO_RETRY_TIME of 60000, the retry is posted
					// 30000 ms out.
					long next_time = Constants.GETINFO_RETRY_TIME - (now_time - old_time);
					handler.postDelayed(retryGetInfo, next_time);
				}
			}
		}
	}

	/**
	 * コールバックで変化を通知します
	 */
	private void requestChangeInfo() {
		if (mOnGetInfoStateChangeListener != null) {
			mOnGetInfoStateChangeListener.onGetInfoStateChange(mGetInfoState, mAdInfo);
		}
	}

	/**
	 * getinfoの読み込み要求をします。 すでに現在保持している広告情報があるときは、読み込みに時間がかかる旨を通達するためのステータスを付与します。
	 */
	private void requestGetInfo() {
		// BGリクエストの実行が走っている場合はキャンセルをする
		handler.removeCallbacks(retryGetInfo);
		cancelTask();

		if (mAdInfo == null) {
			// 広告情報読み込み中 > 広告ロード進行中のステータスを通知
			changeGetInfoState(AdfurikunState.ADFURIKUN_LOADING_AD_NG, false);
		} else {
			// 前回ロード済みの広告情報表示中 > 広告ロード進行中のステータスを通知
			changeGetInfoState(AdfurikunState.ADFURIKUN_LOADING_AD_OK, false);
		}
		// When offline, in-memory or cached info is reported as AD_OK at once. With neither, AD_NG
		// is reported and a retry is posted.
		if (ApiAccessUtil.isConnected(mContext)) {
			// 広告情報読み込み開始
			loadFromNetwork();
		} else {
			if (mAdInfo == null) {
				mAdInfo = loadFromCache();
				if (mAdInfo == null) {
					// キャッシュの読み込みも失敗した場合は広告なし
					changeGetInfoState(AdfurikunState.ADFURIKUN_AD_NG, false);
					handler.postDelayed(retryGetInfo, Constants.GETINFO_CONNECTERR_RETRY_TIME);
					return;
				}
			}
			changeGetInfoState(AdfurikunState.ADFURIKUN_AD_OK, false);
		}
	}

	/**
	 * サーバーに問い合わせをします。
	 */
	private void loadFromNetwork() {
		if (mAppID.length() > 0 && !mIsLoading) {
			cancelTask();
			mGetInfoTask = new GetInfoTask(new GetInfoTask.OnLoadListener() {
				@Override
				public void onLoadFinish(AdInfo adInfo) {
					// 一時停止中は結果を反映しない
					if (!mIsPause) {
						// Only this unpaused branch clears the flag; when paused, onPause's
						// cancelTask has already cleared it, and onResume loads again.
						mIsLoading = false;
						mAdInfo = adInfo;
						if (mAdInfo == null) {
							// returnが空のためcacheから読み込み
							mAdInfo = loadFromCache();
						}
						// These status changes use the delayed path. In both outcomes, the next
						// reload is posted GETINFO_RETRY_TIME later.
						if (mAdInfo == null) {
							// 広告なし
							changeGetInfoState(AdfurikunState.ADFURIKUN_AD_NG, true);
						} else {
							// 広告ロードOK > 広告表示可能なステータスを通知
							changeGetInfoState(AdfurikunState.ADFURIKUN_AD_OK, true);
						}
						// get_infoは定期的に更新しておく
						handler.postDelayed(retryGetInfo, Constants.GETINFO_RETRY_TIME);
					}
				}
			}, mContext, mAppID, mLog, mUserAgent);
			// The loading flag is set before execute, so a loadAdfurikunData call during the task
			// is ignored.
			mIsLoading = true;
			mGetInfoTask.execute();
		}
	}

	/**
	 * サーバーに問い合わせをせず、キャッシュから読み込みます。
	 */
	private AdInfo loadFromCache() {
		// Reads the get_info text cached per app ID; callers treat a null result as having no
		// cache.
		String get_info = FileUtil.loadStringFile(FileUtil.getGetInfoFilePath(mContext, mAppID));
		return ApiAccessUtil.stringToAdInfo(mContext, mAppID, get_info, mLog, true);
	}
}
