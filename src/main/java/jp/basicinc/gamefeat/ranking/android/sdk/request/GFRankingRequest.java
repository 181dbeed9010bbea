/*
 * Performs blocking HTTP GET and POST requests with the Apache HttpClient and returns each outcome
 * as a string map instead of throwing. Both methods build a client with a 10-second connect and
 * read timeout and the user agent from GFRankingController. They fill STATUS_CODE with
 * SUCCESS_CODE or a negative error code, and RESULT with the response body. postData first turns a
 * JSON object string into UTF-8 form fields. GFRankingAsyncRequest calls these methods from
 * doInBackground.
 */
package jp.basicinc.gamefeat.ranking.android.sdk.request;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import jp.basicinc.gamefeat.ranking.android.sdk.controller.GFRankingController;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONObject;

public class GFRankingRequest {

	/**
	 * These keys are present in every returned map.
	 */
	public static String STATUS_CODE = "status_code";
	public static String RESULT = "result";

	/**
	 * Stored in the map as text, for example "1" or "-2", so callers parse it back with
	 * Integer.valueOf.
	 */
	public static int SUCCESS_CODE = 1;

	public static int ERROR_UNKNOWN_CODE = -1;// 原因不明のエラー
	public static int ERROR_TIMEOUT_CODE = -2;// タイムアウトエラー
	public static int ERROR_IO = -3;// 未知のIOError

	/**
	 * Milliseconds, used for both the connection timeout and the socket read timeout.
	 */
	private static int TIME_OUT = 10000;

	/**
	 * This is the HttpClient parameter name under which the user agent is set, not a user agent
	 * value.
	 */
	public static String USER_AGENT = "http.useragent";

	/*!
	 @property
	 @abstract 引数URLにGETでアクセス。
	 @param url
	 アクセスするURL
	 */
	public static HashMap<String, String> getData(String url) {
		// A new client is created per call and shut down after the request, whatever the outcome.
		HttpClient client = new DefaultHttpClient();
		HttpParams params = client.getParams();
		HttpConnectionParams.setConnectionTimeout(params, TIME_OUT);
		HttpConnectionParams.setSoTimeout(params, TIME_OUT);
		params.setParameter(USER_AGENT, GFRankingController.getUserAgent());

		String strResult = "";
		HashMap<String, String> result = new HashMap<String, String>();

		try {
			HttpGet get = new HttpGet(url);
			HttpResponse response = client.execute(get);
			int statusCode = response.getStatusLine().getStatusCode();
			// Only HTTP 200 counts as success. Any other status, for example 404 or 500, is
			// recorded as ERROR_UNKNOWN_CODE and the body is not read.
			switch (statusCode) {
			case HttpStatus.SC_OK:
				result.put(STATUS_CODE, String.valueOf(SUCCESS_CODE));
				InputStream is = response.getEntity().getContent();
				BufferedReader br = new BufferedReader(new InputStreamReader(is));
				StringBuilder sb = new StringBuilder();
				String line = null;
				// readLine drops line terminators, so a multi-line body comes back joined with no
				// newlines. The reader decodes with the platform default charset.
				while ((line = br.readLine()) != null) {
					sb.append(line);
				}
				strResult = sb.toString();
				is.close();
				break;

			default:
				result.put(STATUS_CODE, String.valueOf(ERROR_UNKNOWN_CODE));
				break;
			}
		} catch (SocketTimeoutException e) {
			// SocketTimeoutException is a kind of IOException, so it must be caught before the
			// IOException clause to be reported as ERROR_TIMEOUT_CODE.
			e.printStackTrace();
			result.put(STATUS_CODE, String.valueOf(ERROR_TIMEOUT_CODE));
		} catch (IOException e) {
			// An IOException while reading a 200 body replaces the SUCCESS_CODE already stored.
			// The partial body is lost, because strResult is only assigned after reading
			// completes.
			e.printStackTrace();
			result.put(STATUS_CODE, String.valueOf(ERROR_IO));
		} catch (Exception e) {
			e.printStackTrace();
			result.put(STATUS_CODE, String.valueOf(ERROR_UNKNOWN_CODE));
		}
		client.getConnectionManager().shutdown();

		// RESULT is the empty string on every failure path.
		result.put(RESULT, strResult);

		return result;
	}

	/*!
	 @property
	 @abstract 引数URLにPOSTでアクセス。
	 @param url
	 アクセスするURL
	 @param strJson
	 POSTするJSON形式の文字列
	 */
	public static HashMap<String, String> postData(String url, String strJson) {
		HttpClient client = new DefaultHttpClient();
		HttpParams params = client.getParams();
		HttpConnectionParams.setConnectionTimeout(params, TIME_OUT);
		HttpConnectionParams.setSoTimeout(params, TIME_OUT);
		params.setParameter(USER_AGENT, GFRankingController.getUserAgent());

		String strResult = "";
		HashMap<String, String> result = new HashMap<String, String>();
		try {
			HttpPost post = new HttpPost(url);
			List<NameValuePair> valuePairs = new ArrayList<NameValuePair>(1);

			JSONObject json;// JSON文字列を変換（失敗時は空のJSONObject）
			try {
				json = new JSONObject(strJson);
			} catch (Exception e) {
				json = new JSONObject();
			}

			// Each top-level key becomes one form field holding the value's string form. For
			// example, {"score":120,"tags":[1,2]} posts score=120 and tags=[1,2] as JSON text,
			// URL-encoded as UTF-8.
			Iterator<String> iterator = json.keys();
			while (iterator.hasNext()) {
				String key = iterator.next();
				Object value = json.get(key);
				if (value instanceof JSONArray) {
					valuePairs.add(new BasicNameValuePair(key, ((JSONArray) value).toString()));
				} else {
					valuePairs.add(new BasicNameValuePair(key, value.toString()));
				}
			}
			post.setEntity(new UrlEncodedFormEntity(valuePairs, HTTP.UTF_8));

			HttpResponse response = client.execute(post);
			switch (response.getStatusLine().getStatusCode()) {
			case HttpStatus.SC_OK:
				result.put(STATUS_CODE, String.valueOf(SUCCESS_CODE));
				InputStream is = response.getEntity().getContent();
				BufferedReader br = new BufferedReader(new InputStreamReader(is));
				StringBuilder sb = new StringBuilder();
				String line = null;
				while ((line = br.readLine()) != null) {
					sb.append(line);
				}
				strResult = sb.toString();
				is.close();
				break;

			default:
				result.put(STATUS_CODE, String.valueOf(ERROR_UNKNOWN_CODE));
				break;
			}
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			result.put(STATUS_CODE, String.valueOf(ERROR_TIMEOUT_CODE));
		} catch (IOException e) {
			e.printStackTrace();
			result.put(STATUS_CODE, String.valueOf(ERROR_IO));
		} catch (Exception e) {
			e.printStackTrace();
			result.put(STATUS_CODE, String.valueOf(ERROR_UNKNOWN_CODE));
		}
		client.getConnectionManager().shutdown();

		result.put(RESULT, strResult);

		return result;
	}
}
