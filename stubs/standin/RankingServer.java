package standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the ranking game server (not the real one), on loopback. Serves the paths that
 * GFRankingController builds: requestUUID.json hands out a new UUID, registerScore.json and
 * registerHistoryScore.json record each game and score pair for the uuid, and viewRanking shows a
 * game's recorded scores, highest first, marking the caller's.
 */
public class RankingServer extends StandIn {
	private static class Score {
		final String game;
		final String uuid;
		final long value;

		Score(String game, String uuid, long value) {
			this.game = game;
			this.uuid = uuid;
			this.value = value;
		}
	}

	private final List<Score> scores = new ArrayList<Score>();

	@Override
	protected synchronized String answer(String path, Map<String, String> query) {
		if (path.endsWith("/requestUUID.json")) {
			return "{\"Items\":{\"uuid\":\"" + UUID.randomUUID() + "\"}}";
		}
		if (path.endsWith("/registerScore.json") || path.endsWith("/registerHistoryScore.json")) {
			String uuid = require(query, "uuid");
			require(query, "api_key");
			String[] games = require(query, "game_name").split(",");
			String[] values = require(query, "score").split(",");
			if (games.length != values.length) {
				throw new IllegalArgumentException("game_name and score differ in count");
			}
			for (int i = 0; i < games.length; i++) {
				scores.add(new Score(games[i], uuid, Long.parseLong(values[i])));
			}
			return "{\"Items\":{\"registered\":" + games.length + "}}";
		}
		if (path.endsWith("/viewRanking")) {
			String game = require(query, "game_name");
			List<Score> ranking = new ArrayList<Score>();
			for (Score score : scores) {
				if (score.game.equals(game)) {
					ranking.add(score);
				}
			}
			ranking.sort(Comparator.comparingLong((Score score) -> score.value).reversed());
			StringBuilder html = new StringBuilder("<html><body><h1>" + game + "</h1><ol>");
			for (Score score : ranking) {
				boolean mine = score.uuid.equals(query.get("uuid"));
				html.append(mine ? "<li><b>" + score.value + " (you)</b></li>" : "<li>" + score.value + "</li>");
			}
			return html.append("</ol></body></html>").toString();
		}
		return null;
	}
}
