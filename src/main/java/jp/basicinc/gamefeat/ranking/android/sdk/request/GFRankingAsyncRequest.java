/*
 * Runs one ranking HTTP GET or POST through GFRankingRequest on the AsyncTask background thread
 * and reports to a GFRankingAsyncRequestListener: onStart before the request, then onSuccess with
 * the response body or onError, and onFinish last in both cases.
 */
package jp.basicinc.gamefeat.ranking.android.sdk.request;

import android.os.AsyncTask;

import java.util.HashMap;

import jp.basicinc.gamefeat.ranking.android.sdk.listener.GFRankingAsyncRequestListener;

public class GFRankingAsyncRequest extends AsyncTask<String, Integer, HashMap<String, String>> {
	private String METHOD_GET = "GET";
	private String METHOD_POST = "POST";

	private GFRankingAsyncRequestListener mListener;

	public GFRankingAsyncRequest(GFRankingAsyncRequestListener listener) {
		mListener = listener;
	}

	/**
	 * As with any AsyncTask, an instance can execute only once, so call get or post a single time
	 * per object.
	 */
	public void get(String url) {
		execute(METHOD_GET, url);
	}

	public void post(String url, String strJson) {
		execute(METHOD_POST, url, strJson);
	}

	@Override
	protected void onPreExecute() {
		mListener.onStart();
	}

	@Override
	protected HashMap<String, String> doInBackground(String... params) {
		String method = params[0];
		String url = params[1];
		String strJson = "";
		if (params.length >= 3) {
			strJson = params[2];
		}

		HashMap<String, String> result = null;
		if (0 <= method.indexOf(METHOD_GET)) {
			result = GFRankingRequest.getData(url);
		} else if (0 <= method.indexOf(METHOD_POST)) {
			result = GFRankingRequest.postData(url, strJson);
		} else {
			return null;
		}
		// Any status other than SUCCESS_CODE, such as a timeout or an IO error, becomes null here,
		// which onPostExecute turns into onError; the specific error code is not passed on.
		int statusCode = Integer.valueOf(result.get(GFRankingRequest.STATUS_CODE));
		if (statusCode != GFRankingRequest.SUCCESS_CODE) {
			result = null;
		}

		return result;
	}

	@Override
	protected void onPostExecute(HashMap<String, String> result) {
		if (result == null) {
			mListener.onError();
		} else {
			mListener.onSuccess(result.get(GFRankingRequest.RESULT));
		}
		mListener.onFinish();
	}

}
