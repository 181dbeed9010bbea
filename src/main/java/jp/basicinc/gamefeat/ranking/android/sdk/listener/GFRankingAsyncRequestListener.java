package jp.basicinc.gamefeat.ranking.android.sdk.listener;

import java.util.EventListener;

/**
 * Callbacks for one GFRankingAsyncRequest; onStart and onFinish always bracket exactly one of
 * onSuccess or onError.
 */
public interface GFRankingAsyncRequestListener extends EventListener {
	/*!
	 @method
	 @abstract  非同期通信開始時に呼び出されるイベントリスナ
	 */
	public void onStart();

	/*!
	 @method
	 @abstract  非同期通信完了時、正常取得時に呼び出されるイベントリスナ
	 */
	public void onSuccess(String result);

	/*!
	 @method
	 @abstract  非同期通信完了時、エラー取得時に呼び出されるイベントリスナ
	 */
	public void onError();

	/*!
	 @method
	 @abstract  非同期通信終了時に呼び出されるイベントリスナ
	 */
	public void onFinish();
}
