/*
 * Integer ad-loading status codes passed to OnGetInfoStateChangeListener and compared in
 * GetInfoData.
 */
package jp.tjkapp.adfurikunsdk;

class AdfurikunState {
	public static final int ADFURIKUN_LOADING_AD_NG = 0;		// 広告情報ロード中
	public static final int ADFURIKUN_LOADING_AD_OK = 1;		// 前回成功の広告情報でロード中
	public static final int ADFURIKUN_AD_NG = 2;				// 広告なし
	public static final int ADFURIKUN_AD_OK = 3;				// 広告あり
}
