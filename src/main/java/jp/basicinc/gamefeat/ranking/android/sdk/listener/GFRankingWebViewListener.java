package jp.basicinc.gamefeat.ranking.android.sdk.listener;

import android.graphics.Bitmap;
import android.webkit.WebView;

import java.util.EventListener;

/**
 * Callbacks from GFRankingWebView; most URL callbacks fire instead of loading the URL in the view
 * itself.
 */
public interface GFRankingWebViewListener extends EventListener {

	/*!
	 @method
	 @abstract  Webページ読み込み開始時に呼び出されます。
	 @param view
	 WebView
	 @param url
	 読み込み対象URL
	 @param favicon
	 */
	public void onStart(WebView view, String url, Bitmap favicon);

	/*!
	 @method
	 @abstract  Webページ読み込み完了時に呼び出されます。
	 @param view
	 WebView
	 @param url
	 読み込み完了したURL
	 */
	public void onFinish(WebView view, String url);

	/*!
	 @method
	 @abstract  外部ブラウザを開く際に呼び出されます。<br>
	 通常のHTMLリンクの場合を想定しています。
	 @param url
	 外部ブラウザで開く対象URL
	 */
	public void onOutsideBrowser(String url);

	/*!
	 @method
	 @abstract  ブラウザを開く際に呼び出されます。
	 @param url
	 ブラウザで開く対象URL
	 */
	public void onBrowser(String url);

	/*!
	 @method
	 @abstract  マーケットを開く際に呼び出されます。
	 @param url
	 マーケットで開く対象URL
	 */
	public void onMarket(String url);

	/*!
	 @method
	 @abstract  Controller更新要求の際に呼び出されます。
	 */
	public void onUpdate();

	/*!
	 @method
	 @abstract  戻る要求の際に呼び出されます。
	 */
	public void onBack();

	/*!
	 @method
	 @abstract  リンク押下時に呼び出されます。
	 */
	public void onClick(WebView view, String url);

	/*!
	 @method
	 @abstract  エラー検知時に呼び出されます。
	 @param view
	 WebView
	 @param errorCode
	 エラーコード
	 @param description
	 エラー詳細
	 @param failingUrl
	 エラー検知時のURL
	 */
	public void onError(WebView view, int errorCode, String description, String failingUrl);
}
