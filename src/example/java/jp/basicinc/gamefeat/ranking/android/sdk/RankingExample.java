/*
 * Drives the ranking part as a host app would, under Robolectric, against a local RankingServer,
 * and prints what that server received and what the ranking screen loads. Scores go out through
 * the controller singleton, and after each send the test waits on the main looper until the server
 * has logged the expected requests. Then show() starts the ranking Activity, and the URL its
 * WebView loaded is fetched again so the page can be printed.
 */
package jp.basicinc.gamefeat.ranking.android.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.function.BooleanSupplier;

import jp.basicinc.gamefeat.ranking.android.sdk.activity.GFRankingActivity;
import jp.basicinc.gamefeat.ranking.android.sdk.controller.GFRankingController;
import jp.basicinc.gamefeat.ranking.android.sdk.request.GFRankingRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.RankingServer;

/**
 * A host app using the ranking part, under Robolectric, against the stand-in ranking server:
 * mvn -B -q test -Dtest=RankingExample
 */
@RunWith(RobolectricTestRunner.class)
public class RankingExample {

	/**
	 * Sleeps 10 ms so the request's background thread can run, then runs the main-looper tasks; it
	 * gives up silently after 1000 rounds, about 10 s.
	 */
	private static void idleUntil(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void run() throws Exception {
		RankingServer server = new RankingServer();
		server.start();
		// Set before the controller is first obtained, so its requests go to the local server.
		System.setProperty("gamefeat.ranking.api", server.url("/api/ranking/"));

		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		// The host's manifest: <meta-data android:name="gamefeat_ranking_api_key" android:value="example-key"/>
		ApplicationInfo info = shadowOf(host.getPackageManager()).getInternalMutablePackageInfo(host.getPackageName()).applicationInfo;
		info.metaData = new Bundle();
		info.metaData.putString("gamefeat_ranking_api_key", "example-key");

		GFRankingController ranking = GFRankingController.getIncetance(host);
		ranking.sendScore(new String[] { "puzzle", "race" }, new String[] { "1200", "800" });
		idleUntil(() -> server.requests.size() == 2); // a UUID first, then the scores
		ranking.sendHistoryScore(new String[] { "puzzle" }, new String[] { "950" });
		idleUntil(() -> server.requests.size() == 3);
		for (String request : server.requests) {
			System.out.println("server got: " + request);
		}

		GFRankingController.show(host, "puzzle");
		// Robolectric does not start the Intent itself, so the Activity is built from the one that
		// show() recorded.
		Activity screen = Robolectric.buildActivity(GFRankingActivity.class, shadowOf(host).getNextStartedActivity())
				.setup().get();
		WebView webView = (WebView) ((ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content))
				.getChildAt(0)).getChildAt(0);
		String url = shadowOf(webView).getLastLoadedUrl();
		System.out.println("ranking screen loaded: " + url);
		// With 1200 and 950 both sent for puzzle under one uuid, this page lists 1200 then 950,
		// each marked as the caller's.
		System.out.println("that page: " + GFRankingRequest.getData(url).get(GFRankingRequest.RESULT));
		server.stop();
	}
}
