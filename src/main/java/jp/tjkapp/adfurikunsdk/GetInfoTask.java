/*
 * Builds the get_info URL for one app id, fetches it on AsyncTask's background thread, and hands
 * the text to ApiAccessUtil.stringToAdInfo, which parses it and caches fresh text with its load
 * time. onPostExecute then passes the result to the listener on the main thread; the result is
 * null on a non-200 answer, on bad text or on any exception.
 */
package jp.tjkapp.adfurikunsdk;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Fetches get_info for one app id in the background; the listener gets the ad info, or null on
 * any failure.
 */
class GetInfoTask extends AsyncTask<Void, Void, AdInfo> {
	/**
	 * Milliseconds, applied separately to connecting and to reading.
	 */
	private static final int TIME_OUT = 10000;

	interface OnLoadListener {
		public void onLoadFinish(AdInfo adInfo);
	}

	private OnLoadListener mListener;
	private Context mContext;
	private String mAppID;
	private LogUtil mLog;
	private String mUserAgent;

	public GetInfoTask(OnLoadListener listener, Context context, String app_id, LogUtil log, String user_agent) {
		mListener = listener;
		mContext = context;
		mAppID = app_id;
		mLog = log;
		mUserAgent = user_agent;
	}

	@Override
	protected AdInfo doInBackground(Void... params) {
		// Uri.encode keeps the id whole in the query; an id "app 1" goes out as app_id=app%201.
		String url = ApiAccessUtil.getGetInfoBaseUrl() + "?app_id=" + Uri.encode(mAppID);
		mLog.debug(Constants.TAG_NAME, "get_info: " + url);
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIME_OUT);
			conn.setReadTimeout(TIME_OUT);
			conn.setRequestProperty("User-Agent", mUserAgent);
			try {
				// A 404, as for an id without ads, gives null and leaves the cache as it was.
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return null;
				}
				try (InputStream in = conn.getInputStream()) {
					String get_info = new String(in.readAllBytes(), StandardCharsets.UTF_8);
					return ApiAccessUtil.stringToAdInfo(mContext, mAppID, get_info, mLog, false);
				}
			} finally {
				// Runs on the early return too.
				conn.disconnect();
			}
		} catch (Exception e) {
			mLog.debug_e(Constants.TAG_NAME, e);
			return null;
		}
	}

	@Override
	protected void onPostExecute(AdInfo adInfo) {
		mListener.onLoadFinish(adInfo);
	}
}
