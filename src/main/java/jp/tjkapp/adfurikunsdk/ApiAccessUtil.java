package jp.tjkapp.adfurikunsdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Date;

/**
 * Where get_info is fetched from, the connection check and the reading of its text.
 */
class ApiAccessUtil {
	/**
	 * The system property "adfurikun.getinfo.url" points the SDK at another ad server.
	 */
	public static String getGetInfoBaseUrl() {
		// Read on every call, so a property set later still takes effect.
		return System.getProperty("adfurikun.getinfo.url", "https://www.ad-api.example/api/get_info");
	}

	public static boolean isConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network gives null, which counts as offline.
		return info != null && info.isConnected();
	}

	/**
	 * Reads get_info's text ({"ads":[{...}, ...]}); null when it is empty or unreadable. Text
	 * fresh from the server (is_cache false) is kept as the app id's cache with the load time.
	 */
	public static AdInfo stringToAdInfo(Context context, String app_id, String get_info, LogUtil log,
			boolean is_cache) {
		// An unreadable cache file reaches this point as "" and so gives null.
		if (get_info == null || get_info.length() == 0) {
			return null;
		}
		AdInfo adInfo = new AdInfo();
		try {
			JSONArray ads = new JSONObject(get_info).getJSONArray("ads");
			for (int i = 0; i < ads.length(); i++) {
				adInfo.adInfoDetailArray.add(ads.getJSONObject(i));
			}
		} catch (Exception e) {
			log.debug_e(Constants.TAG_NAME, e);
			return null;
		}
		// Only server text that parsed is stored, so a bad answer never replaces the cache or its
		// time.
		if (!is_cache) {
			FileUtil.saveStringFile(FileUtil.getGetInfoFilePath(context, app_id), get_info);
			FileUtil.setAdLastTime(context, app_id, (new Date()).getTime());
		}
		return adInfo;
	}
}
