/*
 * Shows a full-screen web view of the ranking page for the game id passed in the launching intent,
 * with a spinner dialog while pages load. onCreate gets the shared controller and builds the
 * dialog and web view. It then either loads the ranking URL at once, when the controller already
 * holds a UUID, or first has the controller register one and loads on success. The web view's
 * listener drives the dialog, reloads on update requests, opens outside links in another app and
 * closes the activity on back.
 */
package jp.basicinc.gamefeat.ranking.android.sdk.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.Window;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import jp.basicinc.gamefeat.ranking.android.sdk.controller.GFRankingController;
import jp.basicinc.gamefeat.ranking.android.sdk.listener.GFRankingControllerListener;
import jp.basicinc.gamefeat.ranking.android.sdk.listener.GFRankingWebViewListener;
import jp.basicinc.gamefeat.ranking.android.sdk.view.GFRankingWebView;

public class GFRankingActivity extends Activity {

	public static final String URL = "url";

	public static final String GAME_FEAT_SITE_ID = "10";

	// メニューアイテムID定義
	private static final int MENU_ID_MENU1 = Menu.FIRST + 1;
	private static final String PROGRESS_MESSAGE = "Loading...";

	private GFRankingWebView mWebView = null;
	private ProgressDialog progress = null;
	/**
	 * Overwritten in onCreate by the intent extra, which is null when the extra is absent; string
	 * concatenation then puts the text "null" into the ranking URL.
	 */
	private String mGameId = "";

	private GFRankingController appController;

	/* Lifecycle */

	/**
	 * アクティビティ生成時処理
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Creates the singleton on first use, otherwise only swaps its context.
		appController = GFRankingController.getIncetance(GFRankingActivity.this);
		mGameId = getIntent().getStringExtra(GFRankingController.INTENT_GAME_ID);

		// プログレスダイアログ設定
		progress = new ProgressDialog(this);
		progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progress.setMessage(PROGRESS_MESSAGE);
		// Returning true consumes the key, so back and search cannot cancel the spinner; any other
		// key falls through to the dialog's default handling.
		progress.setOnKeyListener(new DialogInterface.OnKeyListener() {

			// 検索ボタン・戻るボタン押下は無視
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (KeyEvent.KEYCODE_SEARCH == keyCode || KeyEvent.KEYCODE_BACK == keyCode) {
					return true;
				} else {
					return false;
				}
			}

		});

		RelativeLayout container = new RelativeLayout(this);
		container.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT));

		// WebView生成
		mWebView = new GFRankingWebView(GFRankingActivity.this, new GFRankingWebViewListener() {
			// A non-empty mUrl means a page was already requested, so it is retried; otherwise the
			// first ranking page is loaded.
			public void onUpdate() {
				if (mWebView.mUrl.length() > 0) {
					mWebView.retry();
				} else {
					mWebView.load(appController.getViewRankingUrl(mGameId));
				}
			}

			// The isShowing checks let start and finish callbacks arrive repeatedly without
			// showing or dismissing twice.
			public void onStart(WebView view, String url, Bitmap favicon) {
				if (!progress.isShowing()) {
					progress.show();
				}
			}

			public void onFinish(WebView view, String url) {
				if (progress.isShowing()) {
					progress.dismiss();
				}
			}

			public void onError(WebView view, int errorCode, String description, String failingUrl) {
			}

			public void onClick(WebView view, String url) {
			}

			public void onMarket(String url) {
			}

			public void onBrowser(String url) {
			}

			// Hands the URL to whatever app handles ACTION_VIEW for it.
			public void onOutsideBrowser(String url) {
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(i);
			}

			public void onBack() {
				finish();
			}
		});
		container.addView(mWebView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT));

		setContentView(container, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT));

		// UUIDがない場合は登録を行う
		if (appController.isUuid()) {
			mWebView.load(appController.getViewRankingUrl(mGameId));
		} else {
			registUuid();
		}
	}

	/**
	 * アクティビティ再開時処理
	 */
	public void onResume() {
		super.onResume();
	}

	/**
	 * アクティビティ破棄時処理
	 */
	@Override
	protected void onDestroy() {
		// Dismissed before teardown so the dialog's window is not left attached to a finished
		// activity.
		if (progress.isShowing()) {
			progress.dismiss();
		}
		mWebView.destroy();
		super.onDestroy();
	}

	private void registUuid() {
		// onFinish is empty, so after success the spinner stays up until the web view's own
		// onFinish dismisses it; on error it is dismissed here before the error page is shown.
		appController.registUuid(new GFRankingControllerListener() {

			public void onSuccess() {
				mWebView.load(appController.getViewRankingUrl(mGameId));
			}

			public void onStart() {
				if (!progress.isShowing()) {
					progress.show();
				}
			}

			public void onFinish() {
			}

			public void onError() {
				if (progress.isShowing()) {
					progress.dismiss();
				}
				mWebView.showError();
			}
		});
	}
}
