package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of the stand-in servers in stubs/ (not the real services): a JDK HttpServer on 127.0.0.1
 * that keeps every request line it got and answers through {@link #answer}.
 */
public abstract class StandIn implements HttpHandler {
	/** Each request's path and query, in the order received. */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	private HttpServer server;
	private int port; // chosen at the first start; a restart listens on it again

	/** The answer's body for a GET of path with the query's parameters; null for 404. */
	protected abstract String answer(String path, Map<String, String> query);

	public synchronized StandIn start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this);
		server.start();
		port = server.getAddress().getPort();
		return this;
	}

	public synchronized void stop() {
		server.stop(0);
	}

	public String url(String path) {
		return "http://127.0.0.1:" + port + path;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		requests.add(exchange.getRequestURI().toString());
		Map<String, String> query = new HashMap<String, String>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		int status = 200;
		String body;
		try {
			body = answer(exchange.getRequestURI().getPath(), query);
			if (body == null) {
				status = 404;
				body = "not found";
			}
		} catch (IllegalArgumentException e) {
			status = 400;
			body = String.valueOf(e.getMessage());
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type",
				(body.startsWith("<") ? "text/html" : "application/json") + "; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** The parameter's value; a request without it is refused with 400. */
	protected static String require(Map<String, String> query, String name) {
		String value = query.get(name);
		if (value == null || value.isEmpty()) {
			throw new IllegalArgumentException("missing " + name);
		}
		return value;
	}
}
