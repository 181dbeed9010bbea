/*
 * Holds get_info's ads, one JSONObject each, in the array's order.
 */
package jp.tjkapp.adfurikunsdk;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * 広告情報: get_infoが返す広告の一覧
 */
class AdInfo {
	public ArrayList<JSONObject> adInfoDetailArray = new ArrayList<JSONObject>();
}
