/*
 * Stand-in for the app's backend (service map and content services), own code for runs and tests on this
 * machine: a com.sun.net.httpserver server on loopback (127.0.0.1:18731, the port of R.string.servicemap_url)
 * that answers from a content folder. The folder's format is in README.md ("The backend stand-in").
 */
package backend;

import static loopback.Exchanges.parseQuery;
import static loopback.Exchanges.readBody;
import static loopback.Exchanges.send;
import static loopback.Exchanges.toInt;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackendServer {

	public static final int PORT = 18731;
	public static final String BASE_URL = "http://127.0.0.1:" + PORT;

	/** Seconds the app may cache the map and the answers. */
	static final int MAP_MAX_AGE = 3600;
	static final int SERVICE_MAX_AGE = 300;

	/** Each service: its HTTP method, the query parameter that names the content, the URL's parameters. */
	private static final String[][] SERVICES = {
		{ "CMS_FEEDS_GET", "GET", "feedUrl", "feedUrl", "take", "skip", "extraInfo" },
		{ "CMS_CALENDAR_GET", "GET", "id", "id", "type", "take", "skip", "since", "until", "extraInfo" },
		{ "CMS_MEDIA_AUDIO_GET", "GET", "url", "url", "take", "skip", "params" },
		{ "CMS_MEDIA_ART_GET", "GET", "url", "url", "params" },
		{ "CMS_TWITTER_USER_GET", "GET", "userName", "userName", "type", "take", "skip", "extraInfo" },
		{ "CMS_TWITTER_QUERY_GET", "GET", "query", "query", "type", "take", "skip", "extraInfo" },
		{ "CONTACT_CONTENT_POST", "POST", "formId", "formId", "version", "postUrl" },
		{ "ADS_GET", "GET", "adUnitID", "adUnitID", "deviceId", "width", "height" },
	};

	/** The arrays of a held result that are paged, the first present one. */
	private static final String[] ITEM_ARRAYS = { "items", "statuses", "results" };

	private final File mContentDir;
	private final HttpServer mServer;
	private final List<JSONObject> mPostedForms = Collections.synchronizedList(new ArrayList<JSONObject>());

	private BackendServer(File contentDir) throws IOException {
		mContentDir = contentDir;
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
		mServer.createContext("/", exchange -> {
			try {
				handle(exchange);
			} catch (Exception e) {
				send(exchange, 500, error("backend failed: " + e));
			} finally {
				exchange.close();
			}
		});
	}

	/** Serves the content folder until stop(). */
	public static BackendServer start(File contentDir) throws IOException {
		BackendServer server = new BackendServer(contentDir);
		server.mServer.start();
		return server;
	}

	public void stop() {
		mServer.stop(0);
	}

	/** The forms posted so far, oldest first: {"formId", "version", "body"}. */
	public List<JSONObject> getPostedForms() {
		synchronized (mPostedForms) {
			return new ArrayList<JSONObject>(mPostedForms);
		}
	}

	private void handle(HttpExchange exchange) throws IOException, JSONException {
		String path = exchange.getRequestURI().getPath();
		if (path.equals("/servicemap")) {
			send(exchange, 200, serviceMap());
		} else if (path.startsWith("/files/")) {
			sendFile(exchange, path.substring("/files/".length()));
		} else if (path.startsWith("/services/") && service(path.substring("/services/".length())) != null) {
			String[] service = service(path.substring("/services/".length()));
			if (!service[1].equals(exchange.getRequestMethod())) {
				send(exchange, 405, error(service[0] + " takes " + service[1]));
				return;
			}
			Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
			String key = query.get(service[2]);
			Object held = held(service[0], key);
			if (held == null) {
				send(exchange, service[0].equals("CMS_MEDIA_ART_GET") ? 404 : 200, error("no content for " + service[0] + " " + service[2] + "=" + key));
			} else if (service[0].equals("CMS_MEDIA_ART_GET")) {
				sendFile(exchange, held.toString());
			} else if (service[0].equals("CONTACT_CONTENT_POST")) {
				JSONObject form = new JSONObject();
				form.put("formId", key);
				form.put("version", query.get("version"));
				form.put("body", parseBody(exchange));
				mPostedForms.add(form);
				JSONObject result = new JSONObject(held.toString());
				result.put("postId", mPostedForms.size());
				send(exchange, 200, answer(result, SERVICE_MAX_AGE));
			} else if (!(held instanceof JSONObject)) {
				send(exchange, 200, error(service[0] + " content for " + key + " is not an object"));
			} else {
				send(exchange, 200, answer(page((JSONObject) held, query, exchange.getRequestURI().getRawQuery(), path), SERVICE_MAX_AGE));
			}
		} else {
			send(exchange, 404, error("no such service: " + path));
		}
	}

	private static String[] service(String name) {
		for (String[] service : SERVICES) {
			if (service[0].equals(name)) {
				return service;
			}
		}
		return null;
	}

	/** Every service, its URL pointing back here with a {param} template for each parameter. */
	private static JSONObject serviceMap() throws JSONException {
		JSONArray services = new JSONArray();
		for (String[] service : SERVICES) {
			StringBuilder url = new StringBuilder(BASE_URL + "/services/" + service[0]);
			for (int i = 3; i < service.length; i++) {
				url.append(i == 3 ? '?' : '&').append(service[i]).append("={").append(service[i]).append('}');
			}
			JSONObject entry = new JSONObject();
			entry.put("name", service[0]);
			entry.put("url", url.toString());
			entry.put("method", service[1]);
			entry.put("reload_interval_sec", 0);
			services.put(entry);
		}
		JSONObject map = new JSONObject();
		map.put("error", false);
		map.put("maxAge", MAP_MAX_AGE);
		map.put("result", new JSONObject().put("services", services));
		return map;
	}

	/** The value held for key in <content>/<SERVICE>.json, or null. */
	private Object held(String serviceName, String key) throws IOException {
		File file = new File(mContentDir, serviceName + ".json");
		if (key == null || !file.isFile()) {
			return null;
		}
		try {
			return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).opt(key);
		} catch (JSONException e) {
			throw new IOException(file + ": " + e.getMessage());
		}
	}

	/**
	 * The held result with its item array cut to take items from skip; when more follow, "paging"
	 * holds the URL of the next page.
	 */
	private static JSONObject page(JSONObject held, Map<String, String> query, String rawQuery, String path) throws JSONException {
		JSONObject result = new JSONObject(held.toString());
		result.remove("paging");
		for (String arrayKey : ITEM_ARRAYS) {
			JSONArray items = result.optJSONArray(arrayKey);
			if (items == null) {
				continue;
			}
			int skip = Math.max(0, toInt(query.get("skip"), 0));
			int take = Math.max(1, toInt(query.get("take"), items.length()));
			JSONArray page = new JSONArray();
			for (int i = skip; i < Math.min(items.length(), skip + take); i++) {
				page.put(items.get(i));
			}
			result.put(arrayKey, page);
			if (skip + take < items.length()) {
				StringBuilder next = new StringBuilder();
				for (String pair : rawQuery.split("&")) {
					if (!pair.startsWith("skip=")) {
						next.append(pair).append('&');
					}
				}
				next.append("skip=").append(skip + take);
				result.put("paging", new JSONObject().put("nextUrl", BASE_URL + path + "?" + next));
			}
			break;
		}
		return result;
	}

	/** A JSON body as it is; a form-encoded one as an object of its fields. */
	private static Object parseBody(HttpExchange exchange) throws IOException, JSONException {
		String body = readBody(exchange);
		try {
			return new JSONObject(body);
		} catch (JSONException e) {
			return new JSONObject(parseQuery(body));
		}
	}

	private static JSONObject answer(JSONObject result, int maxAge) throws JSONException {
		return new JSONObject().put("success", true).put("maxAge", maxAge).put("result", result);
	}

	private static JSONObject error(String message) {
		try {
			return new JSONObject().put("success", false).put("result", message);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private void sendFile(HttpExchange exchange, String name) throws IOException {
		File filesDir = new File(mContentDir, "files").getCanonicalFile();
		File file = new File(filesDir, name).getCanonicalFile();
		if (!file.isFile() || !file.toPath().startsWith(filesDir.toPath())) {
			send(exchange, 404, error("no file " + name));
			return;
		}
		String type = Files.probeContentType(file.toPath());
		exchange.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
		send(exchange, 200, Files.readAllBytes(file.toPath()));
	}

}
