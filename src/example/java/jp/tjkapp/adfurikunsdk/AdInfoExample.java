/*
 * Runs the ad-info loader for a known and an unknown app id against a local AdServer and prints
 * the state and ads each one ends with. The listener fills one-element arrays so the lambda can
 * write to them.
 */
package jp.tjkapp.adfurikunsdk;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.AdServer;

/**
 * Plays the ad-info part's UI caller under Robolectric, against the stand-in ad server:
 * mvn -B -q test -Dtest=AdInfoExample
 */
@RunWith(RobolectricTestRunner.class)
public class AdInfoExample {
	/**
	 * Indexed by the state number the listener gets; -1 means no answer came.
	 */
	private static final String[] STATE_NAMES = { "LOADING_AD_NG", "LOADING_AD_OK", "AD_NG", "AD_OK" };

	@Test
	public void run() throws Exception {
		AdServer server = new AdServer();
		server.start();
		System.setProperty("adfurikun.getinfo.url", server.url("/api/get_info"));
		Context context = RuntimeEnvironment.getApplication();

		for (String appId : new String[] { "app-1", "app-unknown" }) {
			final AdInfo[] adInfo = { null };
			final int[] state = { -1 };
			GetInfoData data = new GetInfoData(context, appId, (newState, newAdInfo) -> {
				state[0] = newState;
				adInfo[0] = newAdInfo;
			});
			data.onResume();
			for (int i = 0; i < 1000 && state[0] == -1; i++) {
				Thread.sleep(10);
				// Each round moves the looper clock by CHANGEINFO_TIME so delayed state notices
				// fire, for at most 1000 rounds.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Constants.CHANGEINFO_TIME));
			}
			System.out.println(appId + ": " + (state[0] < 0 ? "no answer" : STATE_NAMES[state[0]]) + ", "
					+ (adInfo[0] == null ? 0 : adInfo[0].adInfoDetailArray.size()) + " ads"
					+ (adInfo[0] == null ? "" : " " + adInfo[0].adInfoDetailArray));
			data.onPause();
			data.destroy();
		}
		server.stop();
	}
}
