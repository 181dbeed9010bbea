/*
 * A JavaScript-enabled WebView whose WebViewClient forwards page events to a
 * GFRankingWebViewListener and routes followed links by URL substring to listener actions. load
 * remembers the URL so retry can reload it. A load error swaps in a bundled error page, and
 * isError keeps that page's start from being reported.
 */
package jp.basicinc.gamefeat.ranking.android.sdk.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Message;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import jp.basicinc.gamefeat.ranking.android.sdk.listener.GFRankingWebViewListener;

public class GFRankingWebView extends WebView {
	
	private String ERROR_URL = "file:///android_asset/gamefeat_error.html";
	
	public String mUrl = "";
	private boolean isError = false;

	public GFRankingWebView(final Context context, final GFRankingWebViewListener listener) {
		super(context);

		WebViewClient client = new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				if (!isError) {
					listener.onStart(view, url, favicon);
				}
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// This also fires for the error page, because only the start callback is filtered
				// by isError.
				listener.onFinish(view, url);
			}

			// Substrings are tested in this order and the first match wins, so even a
			// score-board.mobi URL containing "update" or "back" goes to the listener. Only the
			// score-board.mobi branch returns false, which lets this WebView load the page itself.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				isError = false;
				if (0 <= url.indexOf("update")) {
					listener.onUpdate();
				} else if (0 <= url.indexOf("back")) {
					listener.onBack();
				} else if (0 <= url.indexOf("market")) {
					listener.onMarket(url);
				} else if (0 <= url.indexOf("gfbrowser")) {
					listener.onBrowser(url);
				} else if (-1 != url.indexOf("score-board.mobi")) {
					return false;
				} else {
					listener.onOutsideBrowser(url);
				}
				return true;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				showError();
				listener.onError(view, errorCode, description, failingUrl);
			}

			private Message mDontResend;

			@Override
			public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
			}

			// Resubmits and clears the stored message when resend is given. Otherwise dontResend
			// is kept and sent on the next resubmission prompt.
			@Override
			public void onFormResubmission(WebView view, Message dontResend, Message resend) {
				if (mDontResend != null) {
					mDontResend.sendToTarget();
				} else {
					mDontResend = dontResend;
					if (resend != null) {
						resend.sendToTarget();
						mDontResend = null;
					}
				}
			}
		};

		this.setWebViewClient(client);
		this.getSettings().setJavaScriptEnabled(true);
		this.setVerticalScrollbarOverlay(true);
	}

	public void load(String url) {
		// 最終アクセス時のURLを保持
		this.mUrl = url;
		isError = false;
		this.loadUrl(mUrl);
	}

	public void retry() {
		load(this.mUrl);
	}

	public void showError() {
		isError = true;
		this.loadUrl(ERROR_URL);
	}
}
