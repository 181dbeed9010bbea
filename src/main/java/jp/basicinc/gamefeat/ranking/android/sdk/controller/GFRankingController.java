/*
 * Singleton holding the device UUID, API key and user-agent string for the ranking API, and
 * building its request URLs. The first getIncetance call runs configure. It reads the UUID from
 * this app's preferences file, or else copies one found in another installed package's file of the
 * same naming. It builds the user agent from build and SIM data and reads the API key from
 * manifest metadata. registUuid fetches and stores a new UUID. sendScore and sendHistoryScore
 * register first when none is held, then send comma-joined ids and scores as a GET query.
 */
package jp.basicinc.gamefeat.ranking.android.sdk.controller;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.List;

import jp.basicinc.gamefeat.ranking.android.sdk.activity.GFRankingActivity;
import jp.basicinc.gamefeat.ranking.android.sdk.listener.GFRankingAsyncRequestListener;
import jp.basicinc.gamefeat.ranking.android.sdk.listener.GFRankingControllerListener;
import jp.basicinc.gamefeat.ranking.android.sdk.request.GFRankingAsyncRequest;

import org.json.JSONObject;

/**
 * API接続用のコントローラクラス
 */
public class GFRankingController {

	// URL関連
	private static final String SDK_VERSION = "v1";
	private static final String API_DOMAIN = System.getProperty("gamefeat.ranking.api", "https://www.rank-api.example/api/ranking/") + SDK_VERSION + "/";
	private static final String REQUEST_UUID_URL = API_DOMAIN + "requestUUID.json";
	private static final String REGISTER_SCORE_URL = API_DOMAIN + "registerScore.json";
	private static final String REGISTER_HISTORY_URL = API_DOMAIN + "registerHistoryScore.json";
	private static final String VIEW_RANKING_URL = API_DOMAIN + "viewRanking";

	// 設定値関連
	private static final String CONFIG_FILE_NAME = "gamefeat_ranking_sdk";
	private static final String UUID_KEY = "uuid_scoreboard";
	private static final String META_GAMEFEAT_API_KEY = "gamefeat_ranking_api_key";

	public static final String INTENT_GAME_ID = "game_id";

	/**
	 * Created on the first getIncetance call and kept for the life of the process.
	 */
	private static GFRankingController instance;

	public static GFRankingController getIncetance(Context context) {
		if (instance == null) {
			// インスタンスを生成
			instance = new GFRankingController();
			instance.configure(context);

		} else {
			// コンテキストだけ更新
			instance.setContext(context);
		}
		return instance;
	}

	/**
	 * Before any instance exists only the base string is returned, without the operator fields
	 * that configure appends.
	 */
	public static String getUserAgent() {
		if (instance == null) {
			return getUserAgentDefault();
		} else {
			return instance.mUserAgent;
		}
	}

	private static String getUserAgentDefault() {
		return "Andorid; GameFeatRankingSDK; " + Build.MODEL + "; API LEVEL " + Build.VERSION.SDK_INT + "; ";
	}

	public static void show(Context context, String gameId) {
		Intent intent = new Intent(context, GFRankingActivity.class);
		intent.putExtra(INTENT_GAME_ID, gameId);
		context.startActivity(intent);
	}

	/* 必須・共通項目 */
	private String mApiKey;
	private Context mContext;
	/**
	 * Null or empty means no UUID yet; isUuid tests exactly that, and registUuid's callback fills
	 * it in.
	 */
	public String mUuid;
	public String mUserAgent = "";

	private void configure(Context context) {
		setContext(context);

		// 設定ファイルからUUIDを取得
		mUuid = getUuid();

		mUserAgent = getUserAgentDefault();
		// Any failure leaves mUserAgent with only the fields appended before it, at least the base
		// string.
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			mUserAgent += "Operator=" + tm.getSimOperator() + "; ";
			mUserAgent += "OperatorName=" + tm.getSimOperatorName() + "; ";
			mUserAgent += "PhoneType=" + tm.getPhoneType() + "; ";
		} catch (Exception e) {
			// 通信キャリアの取得に失敗した
			e.printStackTrace();
		}

		// 取得に失敗した場合は他のアプリから取得
		if (!this.isUuid()) {
			// 他のアプリからUUIDを検索
			mUuid = searchUuid();
			// searchUuid returns "" when nothing was found, so only a real UUID is copied into
			// this app's file, sparing a second scan on later launches.
			if (mUuid.length() > 0) {
				// 自分の領域に取得したuuidをセット
				SharedPreferences preferences = this.getSelfPreference();
				SharedPreferences.Editor e = preferences.edit();
				e.putString(UUID_KEY, mUuid);
				e.commit();
			}
		}

		// APIKEYの取得
		try {
			PackageManager manager = mContext.getPackageManager();
			ApplicationInfo info = manager.getApplicationInfo(mContext.getPackageName(),
					PackageManager.GET_META_DATA);
			// If metaData is null or the key is missing the exception is caught and mApiKey stays
			// null, which later appears as "null" in the score query strings.
			mApiKey = info.metaData.get(META_GAMEFEAT_API_KEY).toString();
		} catch (Exception e) {
			// マニフェストにAPIKEYがない
			e.printStackTrace();
		}
	}

	private void setContext(Context context) {
		// The application context is stored so the singleton never keeps the activity passed in
		// alive.
		mContext = context.getApplicationContext();
	}

	public String getViewRankingUrl(String gameId) {
		// Example: mUuid "u1" and gameId "g1" give VIEW_RANKING_URL + "?uuid=u1&game_name=g1".
		return VIEW_RANKING_URL + "?uuid=" + mUuid + "&game_name=" + gameId;
	}

	public boolean isUuid() {
		if (mUuid == null || mUuid.length() == 0) {
			return false;
		} else {
			return true;
		}
	}

	private String getUuid() {
		return getSelfPreference().getString(UUID_KEY, "");
	}

	private String searchUuid() {
		String uuid = "";
		List<ApplicationInfo> appInfoList = mContext.getPackageManager().getInstalledApplications(
				PackageManager.GET_META_DATA);
		// Packages are checked in the order the package manager lists them; those whose file
		// cannot be opened give null and are skipped, and the first non-empty UUID wins. If none
		// is found the result is "".
		for (ApplicationInfo appInfo : appInfoList) {
			// 設定ファイルを検索
			SharedPreferences sp = this.getOtherPreference(appInfo.packageName);
			if (sp == null) {
				continue;
			}

			// UUIDが存在するかを確認
			uuid = sp.getString(UUID_KEY, "");
			if (uuid.length() != 0) {
				break;
			}
		}
		return uuid;
	}

	public void registUuid(final GFRankingControllerListener listener) {
		// The response must be JSON with a string at Items.uuid; a parse failure leaves mUuid
		// unchanged and reports onError. An exception thrown inside listener.onSuccess is caught
		// the same way, so onError can follow onSuccess.
		GFRankingAsyncRequest client = new GFRankingAsyncRequest(new GFRankingAsyncRequestListener() {

			public void onSuccess(String response) {
				try {
					JSONObject json = new JSONObject(response);
					mUuid = json.getJSONObject("Items").getString("uuid");

					// 自分の領域にUUIDを保存
					SharedPreferences preferences = getSelfPreference();
					SharedPreferences.Editor e = preferences.edit();
					e.putString(UUID_KEY, mUuid);
					e.commit();
					// リスナ通知
					listener.onSuccess();
				} catch (Exception e) {
					listener.onError();
					return;
				}

			}

			public void onStart() {
				listener.onStart();
			}

			public void onFinish() {
				listener.onFinish();
			}

			public void onError() {
				listener.onError();
			}
		});
		client.get(REQUEST_UUID_URL);
	}

	public void sendScore(final String[] gameIds, final String[] scores) {

		// When registration fails the empty onError drops these scores without any retry.
		if (isUuid()) {
			_sendScore(gameIds, scores);
		} else {
			registUuid(new GFRankingControllerListener() {

				public void onStart() {
				}

				public void onSuccess() {
					_sendScore(gameIds, scores);
				}

				public void onFinish() {
				}

				public void onError() {
				}
			});
		}

	}

	private void _sendScore(String[] gameIds, String[] scores) {

		GFRankingAsyncRequest client = new GFRankingAsyncRequest(new GFRankingAsyncRequestListener() {

			public void onSuccess(String response) {
			}

			public void onStart() {
			}

			public void onFinish() {
			}

			public void onError() {
			}
		});

		// Joins with commas and no trailing one: {"a","b"} gives "a,b", an empty array gives "".
		// The two arrays' lengths are not compared.
		String strGameId = "";
		int i;
		for (i = 0; i < gameIds.length; i++) {
			strGameId += gameIds[i];
			if (i < gameIds.length - 1) {
				strGameId += ",";
			}
		}

		String strScore = "";
		for (i = 0; i < scores.length; i++) {
			strScore += scores[i];
			if (i < scores.length - 1) {
				strScore += ",";
			}
		}

		// Example: ids {"a","b"}, scores {"10","20"} and UUID "u1" give
		// "?game_name=a,b&uuid=u1&score=10,20&api_key=" followed by the key.
		client.get(REGISTER_SCORE_URL + "?game_name=" + strGameId + "&uuid=" + mUuid + "&score=" + strScore
				+ "&api_key=" + mApiKey);
	}

	public void sendHistoryScore(final String[] gameIds, final String[] scores) {
		if (isUuid()) {
			_sendHistoryScore(gameIds, scores);
		} else {
			registUuid(new GFRankingControllerListener() {

				public void onStart() {
				}

				public void onSuccess() {
					_sendHistoryScore(gameIds, scores);
				}

				public void onFinish() {
				}

				public void onError() {
				}
			});
		}
	}

	/**
	 * Same joining and query as _sendScore, sent to the history endpoint instead.
	 */
	private void _sendHistoryScore(String[] gameIds, String[] scores) {
		GFRankingAsyncRequest client = new GFRankingAsyncRequest(new GFRankingAsyncRequestListener() {

			public void onSuccess(String response) {
			}

			public void onStart() {
			}

			public void onFinish() {
			}

			public void onError() {
			}
		});

		String strGameId = "";
		int i;
		for (i = 0; i < gameIds.length; i++) {
			strGameId += gameIds[i];
			if (i < gameIds.length - 1) {
				strGameId += ",";
			}
		}

		String strScore = "";
		for (i = 0; i < scores.length; i++) {
			strScore += scores[i];
			if (i < scores.length - 1) {
				strScore += ",";
			}
		}

		client.get(REGISTER_HISTORY_URL + "?game_name=" + strGameId + "&uuid=" + mUuid + "&score=" + strScore
				+ "&api_key=" + mApiKey);

	}

	private SharedPreferences getSelfPreference() {
		// File name is the prefix, "_" and the package name, e.g. "gamefeat_ranking_sdk_com.x" for
		// package "com.x"; getOtherPreference builds the same pattern for other packages.
		return mContext.getSharedPreferences(CONFIG_FILE_NAME + "_" + mContext.getPackageName(), Context.MODE_PRIVATE);
	}

	private SharedPreferences getOtherPreference(String packageName) {
		Context context;
		SharedPreferences preferences = null;
		try {
			// Any failure, such as a package that cannot be found, is swallowed and gives null,
			// which searchUuid skips.
			context = mContext.createPackageContext(packageName, Context.CONTEXT_IGNORE_SECURITY);
			preferences = context.getSharedPreferences(CONFIG_FILE_NAME + "_" + packageName, Context.MODE_PRIVATE);
		} catch (Exception e) {
		}
		return preferences;
	}

	public void log(String msg) {
		// Uses the host app's package name as the log tag.
		Log.d(mContext.getPackageName(), msg);
	}
}
