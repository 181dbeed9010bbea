/*
 * Checks the ranking part as a host joins it: the ranking screen's uuid registration and error
 * page, how scores are sent, link routing in its WebView, reuse of another app's uuid, and the
 * request helper's answers and form posting. One RankingServer runs for the whole class on a fixed
 * URL. Before each test the controller singleton is cleared, the server's request log is emptied
 * and the API key is set in the host's meta-data. Waits run the main looper until the server or
 * the WebView shows the expected effect.
 */
package jp.basicinc.gamefeat.ranking.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.basicinc.gamefeat.ranking.android.sdk.activity.GFRankingActivity;
import jp.basicinc.gamefeat.ranking.android.sdk.controller.GFRankingController;
import jp.basicinc.gamefeat.ranking.android.sdk.request.GFRankingRequest;
import jp.basicinc.gamefeat.ranking.android.sdk.view.GFRankingWebView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.RankingServer;

/**
 * The ranking part as a host app joins it, against the stand-in ranking server.
 */
@RunWith(RobolectricTestRunner.class)
public class GFRankingTest {
	/**
	 * The bundled page the WebView loads when the ranking can't be shown.
	 */
	private static final String ERROR_URL = "file:///android_asset/gamefeat_error.html";
	private static RankingServer server;

	private Context app;

	@BeforeClass
	public static void startServer() throws Exception {
		// Read once, when the controller's class is loaded.
		server = new RankingServer();
		// Started once here; a test that stops it must start it again, and the restart reuses the
		// port so this URL stays valid.
		server.start();
		System.setProperty("gamefeat.ranking.api", server.url("/api/ranking/"));
	}

	@Before
	public void newHost() throws Exception {
		java.lang.reflect.Field instance = GFRankingController.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null); // the singleton outlives a test within the sandbox
		// Tests count and index requests from zero, so each test starts with an empty log.
		server.requests.clear();
		app = RuntimeEnvironment.getApplication();
		// What the host app's manifest gives as meta-data.
		ApplicationInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
		// Replacing the Bundle drops meta-data left by an earlier test.
		info.metaData = new Bundle();
		info.metaData.putString("gamefeat_ranking_api_key", "host-key");
	}

	/**
	 * Reads the uuid where the controller stores it, or "" when none is stored.
	 */
	private String storedUuid() {
		return app.getSharedPreferences("gamefeat_ranking_sdk_" + app.getPackageName(), Context.MODE_PRIVATE)
				.getString("uuid_scoreboard", "");
	}

	private String rankingUrl(String uuid, String game) {
		return server.url("/api/ranking/v1/viewRanking?uuid=" + uuid + "&game_name=" + game);
	}

	/**
	 * Up to 1000 rounds, each a 10 ms sleep for background threads followed by a main-looper idle;
	 * fails if the condition still doesn't hold.
	 */
	private static void idleUntil(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	/** Opens the ranking screen the way a host Activity does. */
	private GFRankingActivity showRanking(String game) {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		GFRankingController.show(host, game);
		Intent started = shadowOf(host).getNextStartedActivity();
		assertEquals(GFRankingActivity.class.getName(), started.getComponent().getClassName());
		// Robolectric only records started Intents, so the ranking Activity is built and set up
		// from the recorded one.
		return Robolectric.buildActivity(GFRankingActivity.class, started).setup().get();
	}

	private static GFRankingWebView webViewOf(Activity activity) {
		ViewGroup content = activity.findViewById(android.R.id.content);
		// Expects the WebView as the first child of the content view's first child; a layout
		// change breaks every test that uses this.
		return (GFRankingWebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
	}

	@Test
	public void screenWithoutUuidRegistersOneThenLoadsTheRanking() throws Exception {
		GFRankingActivity activity = showRanking("puzzle");
		WebView webView = webViewOf(activity);
		// The dialog is up right after setup, before the looper has run the uuid request's answer.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		idleUntil(() -> shadowOf(webView).getLastLoadedUrl() != null);

		String uuid = storedUuid();
		assertFalse(uuid.isEmpty());
		assertEquals(rankingUrl(uuid, "puzzle"), shadowOf(webView).getLastLoadedUrl());
		// The screen's first request registers the uuid that it then puts in the ranking URL.
		assertTrue(server.requests.get(0).endsWith("/requestUUID.json"));
	}

	@Test
	public void screenShowsTheErrorPageWhenTheServerIsDown() throws Exception {
		// With the server down the uuid request fails, so the screen shows the error page and
		// stores no uuid.
		server.stop();
		try {
			WebView webView = webViewOf(showRanking("puzzle"));
			idleUntil(() -> shadowOf(webView).getLastLoadedUrl() != null);
			assertEquals(ERROR_URL, shadowOf(webView).getLastLoadedUrl());
			assertEquals("", storedUuid());
		} finally {
			// Done in finally so later tests find the server up even when an assertion fails.
			server.start();
		}
	}

	@Test
	public void scoresGoOutJoinedWithUuidAndApiKey() throws Exception {
		GFRankingController controller = GFRankingController.getIncetance(app);
		controller.sendScore(new String[] { "puzzle", "race" }, new String[] { "120", "80" });
		idleUntil(() -> server.requests.size() == 2); // a UUID first, then the scores
		String uuid = storedUuid();
		// Games and scores are comma-joined in matching order, so game i goes with score i, and
		// the API key comes from the host's meta-data.
		assertEquals("/api/ranking/v1/registerScore.json?game_name=puzzle,race&uuid=" + uuid
				+ "&score=120,80&api_key=host-key", server.requests.get(1));

		controller.sendHistoryScore(new String[] { "puzzle" }, new String[] { "95" });
		idleUntil(() -> server.requests.size() == 3);
		assertEquals("/api/ranking/v1/registerHistoryScore.json?game_name=puzzle&uuid=" + uuid
				+ "&score=95&api_key=host-key", server.requests.get(2));
	}

	@Test
	public void linksAreRoutedAndTheErrorPageRetriesAndCloses() throws Exception {
		// With a uuid already stored, the screen loads the ranking at once and sends nothing.
		app.getSharedPreferences("gamefeat_ranking_sdk_" + app.getPackageName(), Context.MODE_PRIVATE).edit()
				.putString("uuid_scoreboard", "stored-uuid").commit();
		GFRankingActivity activity = showRanking("race");
		WebView webView = webViewOf(activity);
		assertEquals(rankingUrl("stored-uuid", "race"), shadowOf(webView).getLastLoadedUrl());
		assertTrue(server.requests.isEmpty());

		WebViewClient client = shadowOf(webView).getWebViewClient();
		// false keeps the ranking site's own page in the WebView, and true means the client took
		// the link. The market and gfbrowser links are taken without starting an Activity, while
		// another web link opens outside with ACTION_VIEW.
		assertFalse(client.shouldOverrideUrlLoading(webView, "https://score-board.mobi/page"));
		assertTrue(client.shouldOverrideUrlLoading(webView, "market://details?id=app"));
		assertTrue(client.shouldOverrideUrlLoading(webView, "http://gfbrowser.example/"));
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertTrue(client.shouldOverrideUrlLoading(webView, "https://www.example.com/"));
		Intent outside = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, outside.getAction());
		assertEquals("https://www.example.com/", outside.getDataString());

		// A connection error while loading the ranking switches the WebView to the error page.
		client.onReceivedError(webView, WebViewClient.ERROR_CONNECT, "refused", rankingUrl("stored-uuid", "race"));
		assertEquals(ERROR_URL, shadowOf(webView).getLastLoadedUrl());
		// The bundled error page's own links: retry, then close.
		String page;
		try (InputStream in = activity.getAssets().open("gamefeat_error.html")) {
			page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		List<String> links = new ArrayList<String>();
		// Collects each href in the page, in document order.
		for (Matcher m = Pattern.compile("href=\"([^\"]+)\"").matcher(page); m.find();) {
			links.add(m.group(1));
		}
		assertEquals(2, links.size());
		// The first link reloads the ranking URL that the error replaced; the second finishes the
		// Activity.
		assertTrue(client.shouldOverrideUrlLoading(webView, links.get(0)));
		assertEquals(rankingUrl("stored-uuid", "race"), shadowOf(webView).getLastLoadedUrl());
		assertFalse(activity.isFinishing());
		assertTrue(client.shouldOverrideUrlLoading(webView, links.get(1)));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void uuidStoredByAnotherAppIsReused() throws Exception {
		PackageInfo other = new PackageInfo();
		other.packageName = "com.example.othergame";
		other.applicationInfo = new ApplicationInfo();
		other.applicationInfo.packageName = other.packageName;
		// Gives the installed package a data folder beside this app's, so preferences written
		// through its package context have a place to go.
		other.applicationInfo.dataDir = new java.io.File(app.getDataDir().getParentFile(), other.packageName).getPath();
		shadowOf(app.getPackageManager()).installPackage(other);
		app.createPackageContext(other.packageName, Context.CONTEXT_IGNORE_SECURITY)
				.getSharedPreferences("gamefeat_ranking_sdk_" + other.packageName, Context.MODE_PRIVATE).edit()
				.putString("uuid_scoreboard", "uuid-of-other-app").commit();

		GFRankingController controller = GFRankingController.getIncetance(app);
		// Getting the controller picks up the other app's uuid and also stores it under this app.
		assertEquals("uuid-of-other-app", controller.mUuid);
		assertEquals("uuid-of-other-app", storedUuid());
	}

	@Test
	public void requestsReportStatusAndBodyAndPostJsonKeysAsFormFields() throws Exception {
		// getData reports the HTTP result as a status code and the body as RESULT; a 200 gives
		// SUCCESS_CODE.
		HashMap<String, String> ok = GFRankingRequest.getData(server.url("/api/ranking/v1/requestUUID.json"));
		assertEquals(String.valueOf(GFRankingRequest.SUCCESS_CODE), ok.get(GFRankingRequest.STATUS_CODE));
		assertTrue(ok.get(GFRankingRequest.RESULT).startsWith("{\"Items\":{\"uuid\":"));
		// The server's 404 maps to ERROR_UNKNOWN_CODE with an empty body.
		HashMap<String, String> missing = GFRankingRequest.getData(server.url("/api/ranking/v1/nothing"));
		assertEquals(String.valueOf(GFRankingRequest.ERROR_UNKNOWN_CODE), missing.get(GFRankingRequest.STATUS_CODE));
		assertEquals("", missing.get(GFRankingRequest.RESULT));

		// A server that answers with the user agent and the form it was posted.
		HttpServer echo = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Answers with the User-Agent header, a '|' and the raw request body, so both can be
		// checked.
		echo.createContext("/", exchange -> {
			byte[] body = (exchange.getRequestHeaders().getFirst("User-Agent") + "|"
					+ new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		echo.start();
		try {
			HashMap<String, String> posted = GFRankingRequest.postData(
					"http://127.0.0.1:" + echo.getAddress().getPort() + "/", "{\"name\":\"\u305f b\",\"ids\":[1,2]}");
			assertEquals(String.valueOf(GFRankingRequest.SUCCESS_CODE), posted.get(GFRankingRequest.STATUS_CODE));
			String[] echoed = posted.get(GFRankingRequest.RESULT).split("\\|");
			// Trimmed so surrounding spaces in the agent string don't fail the match.
			assertEquals(GFRankingController.getUserAgent().trim(), echoed[0]);
			List<String> fields = List.of(echoed[1].split("&"));
			assertEquals(2, fields.size());
			// The value's non-ASCII character goes out as percent-encoded UTF-8 bytes, and the
			// space as +.
			assertTrue(fields.contains("name=%E3%81%9F+b"));
			// A JSON array is posted as its text, [1,2], with the brackets and comma encoded.
			assertTrue(fields.contains("ids=%5B1%2C2%5D"));
		} finally {
			echo.stop(0);
		}
	}
}
