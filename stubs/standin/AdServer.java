package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

/**
 * Stand-in for the ad server (not the real one), on loopback. get_info?app_id=… answers
 * {"ads":[…]} with that app id's ads from ads.json beside this file, and 404 for an app id that
 * has none there.
 */
public class AdServer extends StandIn {
	private final JSONObject adsByAppId;

	/** Reads stubs/standin/ads.json, relative to the project folder. */
	public AdServer() throws IOException {
		try {
			adsByAppId = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/standin/ads.json")), "UTF-8"));
		} catch (org.json.JSONException e) {
			throw new IOException(e);
		}
	}

	@Override
	protected String answer(String path, Map<String, String> query) {
		JSONArray ads = path.endsWith("/get_info") ? adsByAppId.optJSONArray(require(query, "app_id")) : null;
		return ads == null ? null : "{\"ads\":" + ads + "}";
	}
}
