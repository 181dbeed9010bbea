/*
 * Three levels, debug, info and error, share one flag that starts false, so nothing is written
 * until setIsDebugable(true).
 */
package jp.tjkapp.adfurikunsdk;

import android.util.Log;

/**
 * Writes to android.util.Log only while debuggable.
 */
class LogUtil {
	private boolean mIsDebugable = false;

	public void setIsDebugable(boolean is_debugable) {
		mIsDebugable = is_debugable;
	}

	public void debug(String tag, String msg) {
		if (mIsDebugable) {
			Log.d(tag, msg);
		}
	}

	public void debug_i(String tag, String msg) {
		if (mIsDebugable) {
			Log.i(tag, msg);
		}
	}

	/**
	 * Logs the exception's text along with its stack trace.
	 */
	public void debug_e(String tag, Exception e) {
		if (mIsDebugable) {
			Log.e(tag, e.toString(), e);
		}
	}
}
