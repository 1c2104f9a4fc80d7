/*
 * Stand-in for the maker's servers at updates.example, which can't be had here: one small
 * HTTP server on 127.0.0.1 port 80 (stubs/hosts maps the name to it).
 * /andupdatescheck/ is a working update server: it knows the newest versionCode of each
 * APPNAME, set by its caller, and answers {"status":[title, description, url]} to an older
 * VERSION, else noUpdates. /andadscheck/ is a plain stand-in for the ad service: it answers
 * {"status":[title, description, url, hours]} for the ad it was given, else noAds.
 */
package example.updates;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpdatesServer {
	private final Map<String, Object[]> releases = new ConcurrentHashMap<>();
	private volatile Object[] ad;
	private HttpServer server;

	/** Makes versionCode the newest of appName, announced with this title, description and url. */
	public void release(String appName, int versionCode, String title, String description, String url) {
		releases.put(appName, new Object[] {versionCode, title, description, url});
	}

	/** The ad that the ad check answers: title, description, url, hours. */
	public void ad(Object... status) {
		ad = status;
	}

	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/andupdatescheck/", exchange -> {
			Map<String, String> form = form(exchange);
			Object[] newest = releases.get(form.get("APPNAME"));
			boolean older = newest != null && Integer.parseInt(form.get("VERSION")) < (Integer) newest[0];
			answer(exchange, older ? status(Arrays.copyOfRange(newest, 1, 4)) : "noUpdates");
		});
		server.createContext("/andadscheck/", exchange -> answer(exchange, ad == null ? "noAds" : status(ad)));
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private static Map<String, String> form(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<>();
		for (String field : new String(exchange.getRequestBody().readAllBytes(), UTF_8).split("&")) {
			String[] pair = field.split("=", 2);
			form.put(URLDecoder.decode(pair[0], UTF_8), pair.length > 1 ? URLDecoder.decode(pair[1], UTF_8) : "");
		}
		return form;
	}

	private static String status(Object[] values) {
		return new JSONObject(Map.of("status", new JSONArray(Arrays.asList(values)))).toString();
	}

	private static void answer(HttpExchange exchange, String body) throws IOException {
		byte[] bytes = body.getBytes(UTF_8);
		exchange.sendResponseHeaders(200, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}
}
