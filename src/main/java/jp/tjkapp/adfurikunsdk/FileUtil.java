package jp.tjkapp.adfurikunsdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * The get_info cache: one file per app id, and the settings that go with it.
 */
class FileUtil {
	static final String PREF_NAME = "adfurikun";
	static final String PREF_TEST_MODE = "test_mode";
	/**
	 * One key per app id, e.g. "last_time_app-1".
	 */
	static final String PREF_LAST_TIME = "last_time_"; // + app id

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * -1 when no test mode is stored.
	 */
	public static int getTestMode(Context context) {
		// The tests show that 0 turns logging on and 1 turns it off, whatever the manifest says.
		return getPreferences(context).getInt(PREF_TEST_MODE, -1);
	}

	/**
	 * Time of the last load from the server, -1 before the first.
	 */
	public static long getAdLastTime(Context context, String app_id) {
		return getPreferences(context).getLong(PREF_LAST_TIME + app_id, -1);
	}

	public static void setAdLastTime(Context context, String app_id, long time) {
		// commit writes synchronously, so the time is stored before the call returns.
		getPreferences(context).edit().putLong(PREF_LAST_TIME + app_id, time).commit();
	}

	public static String getGetInfoFilePath(Context context, String app_id) {
		// The app id goes into the file name unchanged, e.g. "getinfo_app-1" in the files folder.
		return new File(context.getFilesDir(), "getinfo_" + app_id).getPath();
	}

	/**
	 * The file's text, or "" when it can't be read.
	 */
	public static String loadStringFile(String path) {
		try (FileInputStream in = new FileInputStream(path)) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			// A missing file and a read error both give "", which stringToAdInfo turns into null.
			return "";
		}
	}

	public static boolean saveStringFile(String path, String text) {
		// Replaces the whole file; any write error gives false.
		try (FileOutputStream out = new FileOutputStream(path)) {
			out.write(text.getBytes(StandardCharsets.UTF_8));
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
