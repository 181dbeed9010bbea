/*
 * Drives GetInfoData as a UI caller would, against a local AdServer. start() builds a loader whose
 * listener records every state and the last ad info, then resumes it. Tests advance the main
 * looper's clock to cover the notice delay, the hourly refresh and the offline retry. They count
 * server requests to tell a network load from a cache hit, and the cache file and load time carry
 * over between the loaders of one test.
 */
package jp.tjkapp.adfurikunsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import standin.AdServer;

/**
 * GetInfoData as its UI caller drives it, against the stand-in ad server.
 */
@RunWith(RobolectricTestRunner.class)
public class GetInfoDataTest {
	private static AdServer server;

	private Context app;
	private final List<Integer> states = new ArrayList<Integer>();
	private AdInfo lastAdInfo;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new AdServer();
		server.start();
		// Set before any loader runs, so every get_info goes to this server.
		System.setProperty("adfurikun.getinfo.url", server.url("/api/get_info"));
	}

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Tests compare the whole request list, so it starts empty.
		server.requests.clear();
	}

	private GetInfoData start(String appId) {
		GetInfoData data = new GetInfoData(app, appId, (state, adInfo) -> {
			states.add(state);
			lastAdInfo = adInfo;
		});
		data.onResume();
		return data;
	}

	/** Runs the main looper until the listener has heard count states. */
	private void idleUntilStates(int count) throws InterruptedException {
		for (int i = 0; i < 1000 && states.size() < count; i++) {
			Thread.sleep(10);
			// Moves the clock by CHANGEINFO_TIME each round so notices delayed by it can fire, for
			// at most 1000 rounds.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Constants.CHANGEINFO_TIME));
		}
		assertEquals(count, states.size());
	}

	@Test
	public void loadsAdsThenUsesTheCacheWithinTheRetryTime() throws Exception {
		GetInfoData first = start("app-1");
		idleUntilStates(1);
		assertEquals(AdfurikunState.ADFURIKUN_AD_OK, (int) states.get(0));
		assertEquals(2, lastAdInfo.adInfoDetailArray.size());
		assertEquals("101", lastAdInfo.adInfoDetailArray.get(0).getString("ad_id"));
		// Exactly one request, with the app id as its query.
		assertEquals(List.of("/api/get_info?app_id=app-1"), server.requests);
		first.destroy();

		start("app-1");
		idleUntilStates(2);
		assertEquals(AdfurikunState.ADFURIKUN_AD_OK, (int) states.get(1));
		assertEquals(2, lastAdInfo.adInfoDetailArray.size());
		// Still one request: the second loader found a load younger than GETINFO_RETRY_TIME and
		// read the cached ads.
		assertEquals(1, server.requests.size());
	}

	@Test
	public void unknownAppIdHasNoAdsAndNoAppIdSendsNoRequest() throws Exception {
		start("app-unknown");
		idleUntilStates(1);
		// The server's 404 ends in AD_NG with null ad info.
		assertEquals(AdfurikunState.ADFURIKUN_AD_NG, (int) states.get(0));
		assertNull(lastAdInfo);

		start("");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Constants.CHANGEINFO_TIME));
		// An empty app id sends nothing, so the count stays at the first loader's one request.
		assertEquals(1, server.requests.size());
	}

	@Test
	public void refreshesAfterTheRetryTimeUntilPaused() throws Exception {
		GetInfoData data = start("app-2");
		idleUntilStates(1);
		// One hour later a refresh starts, first reporting LOADING_AD_OK with the earlier ads.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Constants.GETINFO_RETRY_TIME));
		idleUntilStates(3); // loading with the earlier ads, then ads again
		assertEquals(List.of(AdfurikunState.ADFURIKUN_AD_OK, AdfurikunState.ADFURIKUN_LOADING_AD_OK,
				AdfurikunState.ADFURIKUN_AD_OK), states);
		assertEquals(2, server.requests.size());

		data.onPause();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2 * Constants.GETINFO_RETRY_TIME));
		data.onResume(); // within the retry time of the last load: the ads in memory
		data.destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2 * Constants.GETINFO_RETRY_TIME));
		// Still two requests and three states: once destroyed, the loader neither refreshes nor
		// reports, even two hours on.
		assertEquals(2, server.requests.size());
		assertEquals(3, states.size());
	}

	@Test
	public void offlineFallsBackToTheCacheOrRetriesLater() throws Exception {
		start("app-1");
		idleUntilStates(1);
		// The cache is older than the retry time, and the device is offline.
		app.getSharedPreferences(FileUtil.PREF_NAME, Context.MODE_PRIVATE).edit()
				.putLong(FileUtil.PREF_LAST_TIME + "app-1", 1).commit();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo connected = cm.getActiveNetworkInfo();
		// A null active network makes ApiAccessUtil.isConnected return false.
		shadowOf(cm).setActiveNetworkInfo(null);
		// A last-load time of 1 ms is far beyond the hour, yet offline the loader falls back to
		// the cached file and reports AD_OK.
		start("app-1");
		idleUntilStates(2);
		assertEquals(AdfurikunState.ADFURIKUN_AD_OK, (int) states.get(1));
		assertEquals(2, lastAdInfo.adInfoDetailArray.size());

		start("app-2"); // no cache
		idleUntilStates(3);
		// With no cache and no network the state is AD_NG, and still no request is sent.
		assertEquals(AdfurikunState.ADFURIKUN_AD_NG, (int) states.get(2));
		assertEquals(1, server.requests.size());
		shadowOf(cm).setActiveNetworkInfo(connected);
		// Back online, the retry loads 30 s later: LOADING_AD_NG, as there were no ads yet, then
		// AD_OK.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Constants.GETINFO_CONNECTERR_RETRY_TIME));
		idleUntilStates(5);
		assertEquals(List.of(AdfurikunState.ADFURIKUN_LOADING_AD_NG, AdfurikunState.ADFURIKUN_AD_OK), states.subList(3, 5));
		assertEquals("/api/get_info?app_id=app-2", server.requests.get(1));
	}

	@Test
	public void storedTestModeOverridesTheManifest() {
		ApplicationInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
		info.metaData = new Bundle();
		info.metaData.putBoolean("adfurikun_test", true);
		// A null listener is enough here, since only the logging choice is checked.
		assertTrue(new GetInfoData(app, "app-1", null).isLog()); // unset: the manifest decides
		assertFalse(ShadowLog.getLogsForTag(Constants.TAG_NAME).isEmpty());

		int[] storedModes = { 0, 1 };
		boolean[] manifest = { false, true };
		for (int i = 0; i < storedModes.length; i++) {
			ShadowLog.clear();
			info.metaData.putBoolean("adfurikun_test", manifest[i]);
			app.getSharedPreferences(FileUtil.PREF_NAME, Context.MODE_PRIVATE).edit()
					.putInt(FileUtil.PREF_TEST_MODE, storedModes[i]).commit();
			// The stored mode wins both ways: 0 turns logging on over a false manifest flag, and 1
			// turns it off over a true one.
			boolean on = storedModes[i] == 0;
			assertEquals(on, new GetInfoData(app, "app-1", null).isLog());
			assertEquals(on, !ShadowLog.getLogsForTag(Constants.TAG_NAME).isEmpty());
		}
	}
}
