package jp.basicinc.gamefeat.ranking.android.sdk.listener;

import java.util.EventListener;

/**
 * Load-progress callbacks for a controller, in the same start, success-or-error, finish order.
 */
public interface GFRankingControllerListener extends EventListener {
	/*!
	 @method
	 @abstract  読込開始時に呼び出されるイベントリスナ
	 */
	public void onStart();

	/*!
	 @method
	 @abstract  読込完了時、正常取得時に呼び出されるイベントリスナ
	 */
	public void onSuccess();

	/*!
	 @method
	 @abstract  読み込み完了時、エラー取得時に呼び出されるイベントリスナ
	 */
	public void onError();

	/*!
	 @method
	 @abstract  読込終了時に呼び出されるイベントリスナ
	 */
	public void onFinish();
}
