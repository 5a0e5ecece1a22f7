/*
 * Stand-in for the Twitter REST API 1.1 that twitter4j calls, own code for runs and tests on this machine: a
 * com.sun.net.httpserver server on loopback (127.0.0.1, a free port: getRestBaseUrl()) that answers
 * search/tweets.json over the tweets of the content it is given (twitter.json of a content folder, or a JSON
 * object). The content's format is in README.md ("The Twitter API stand-in"). twitter4j reaches it through the
 * system properties twitter4j.restBaseURL and twitter4j.http.useSSL (pointAt sets them).
 */
package twitterapi;

import static loopback.Exchanges.parseQuery;
import static loopback.Exchanges.send;
import static loopback.Exchanges.toInt;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TwitterApiServer {

	static final int DEFAULT_COUNT = 15;
	static final int MAX_COUNT = 100;
	private static final Pattern ENTITY = Pattern.compile("(#\\w+)|(@\\w+)|(https?://\\S+)");

	private final HttpServer mServer;
	/** Users by screen name. */
	private final Map<String, JSONObject> mUsers = new HashMap<String, JSONObject>();
	/** Tweets as the API shows them, newest first. */
	private final List<JSONObject> mStatuses = new ArrayList<JSONObject>();

	private TwitterApiServer(JSONObject content) throws IOException, JSONException {
		JSONArray users = content.optJSONArray("users");
		for (int i = 0; users != null && i < users.length(); i++) {
			JSONObject user = users.getJSONObject(i);
			mUsers.put(user.getString("screen_name").toLowerCase(Locale.ENGLISH), user);
		}
		JSONArray tweets = content.optJSONArray("tweets");
		for (int i = 0; tweets != null && i < tweets.length(); i++) {
			// newest first as given, unless ids say otherwise
			mStatuses.add(status(tweets.getJSONObject(i), tweets.length() - i));
		}
		Collections.sort(mStatuses, (a, b) -> Long.compare(b.optLong("id"), a.optLong("id")));
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		mServer.createContext("/", exchange -> {
			try {
				handle(exchange);
			} catch (Exception e) {
				send(exchange, 500, errors("twitter stand-in failed: " + e, 131));
			} finally {
				exchange.close();
			}
		});
	}

	/** Serves <contentDir>/twitter.json until stop(). */
	public static TwitterApiServer start(File contentDir) throws IOException {
		File file = new File(contentDir, "twitter.json");
		try {
			return start(new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)));
		} catch (JSONException e) {
			throw new IOException(file + ": " + e.getMessage());
		}
	}

	public static TwitterApiServer start(JSONObject content) throws IOException {
		try {
			TwitterApiServer server = new TwitterApiServer(content);
			server.mServer.start();
			return server;
		} catch (JSONException e) {
			throw new IOException("twitter content: " + e.getMessage());
		}
	}

	public void stop() {
		mServer.stop(0);
	}

	/** http://127.0.0.1:<port>/1.1/, the value for twitter4j's restBaseURL. */
	public String getRestBaseUrl() {
		return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/1.1/";
	}

	/** Points twitter4j (its configuration read from system properties) at this server. */
	public void pointTwitter4jHere() {
		System.setProperty("twitter4j.restBaseURL", getRestBaseUrl());
		System.setProperty("twitter4j.http.useSSL", "false");
	}

	/** A tweet of the content as the API shows it, with its user and the entities found in its text. */
	private JSONObject status(JSONObject tweet, long defaultId) throws JSONException {
		String screenName = tweet.getString("user");
		JSONObject user = mUsers.get(screenName.toLowerCase(Locale.ENGLISH));
		if (user == null) {
			user = new JSONObject().put("screen_name", screenName).put("name", screenName);
		}
		long id = tweet.optLong("id", defaultId);
		String text = tweet.getString("text");
		JSONObject shownUser = new JSONObject()
				.put("id", Math.abs((long) screenName.toLowerCase(Locale.ENGLISH).hashCode()))
				.put("screen_name", user.getString("screen_name"))
				.put("name", user.optString("name", screenName))
				.put("profile_image_url", user.optString("profile_image_url", ""))
				.put("followers_count", user.optInt("followers_count", 0))
				.put("statuses_count", user.optInt("statuses_count", 0))
				.put("friends_count", user.optInt("friends_count", 0));
		JSONArray hashtags = new JSONArray();
		JSONArray mentions = new JSONArray();
		JSONArray urls = new JSONArray();
		JSONObject expanded = tweet.optJSONObject("urls");
		Matcher matcher = ENTITY.matcher(text);
		while (matcher.find()) {
			JSONArray indices = new JSONArray().put(matcher.start()).put(matcher.end());
			String found = matcher.group();
			if (matcher.group(1) != null) {
				hashtags.put(new JSONObject().put("text", found.substring(1)).put("indices", indices));
			} else if (matcher.group(2) != null) {
				JSONObject mentioned = mUsers.get(found.substring(1).toLowerCase(Locale.ENGLISH));
				mentions.put(new JSONObject().put("screen_name", found.substring(1)).put("name", mentioned == null ? found.substring(1) : mentioned.optString("name"))
						.put("id", Math.abs((long) found.substring(1).toLowerCase(Locale.ENGLISH).hashCode())).put("indices", indices));
			} else {
				String target = expanded == null ? found : expanded.optString(found, found);
				urls.put(new JSONObject().put("url", found).put("expanded_url", target).put("display_url", target.replaceFirst("^https?://", "")).put("indices", indices));
			}
		}
		return new JSONObject().put("id", id).put("id_str", String.valueOf(id)).put("text", text)
				.put("created_at", apiTime(tweet.getString("created_at"))).put("source", "web")
				.put("truncated", false).put("favorited", false).put("retweeted", false).put("retweet_count", 0)
				.put("user", shownUser)
				.put("entities", new JSONObject().put("hashtags", hashtags).put("user_mentions", mentions).put("urls", urls));
	}

	private synchronized void handle(HttpExchange exchange) throws IOException, JSONException {
		String path = exchange.getRequestURI().getPath();
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		if (authorization == null || !authorization.startsWith("OAuth ")) {
			send(exchange, 400, errors("Bad Authentication data", 215));
			return;
		}
		if (!path.equals("/1.1/search/tweets.json") || !exchange.getRequestMethod().equals("GET")) {
			send(exchange, 404, errors("Sorry, that page does not exist", 34));
			return;
		}
		Map<String, String> params = parseQuery(exchange.getRequestURI().getRawQuery());
		String q = params.get("q");
		if (q == null || q.trim().isEmpty()) {
			send(exchange, 400, errors("Query parameters are missing", 25));
			return;
		}
		int count = Math.min(MAX_COUNT, Math.max(1, toInt(params.get("count"), DEFAULT_COUNT)));
		long maxId = params.containsKey("max_id") ? Long.parseLong(params.get("max_id")) : Long.MAX_VALUE;
		JSONArray statuses = new JSONArray();
		boolean more = false;
		long lastId = 0;
		for (JSONObject status : mStatuses) {
			if (status.getLong("id") <= maxId && matches(status, q)) {
				if (statuses.length() == count) {
					more = true;
					break;
				}
				statuses.put(status);
				lastId = status.getLong("id");
			}
		}
		JSONObject metadata = new JSONObject().put("completed_in", 0.001).put("count", count)
				.put("max_id", statuses.length() > 0 ? statuses.getJSONObject(0).getLong("id") : 0).put("since_id", 0)
				.put("query", URLEncoder.encode(q, "UTF-8")).put("refresh_url", "?since_id=" + (statuses.length() > 0 ? statuses.getJSONObject(0).getLong("id") : 0) + "&q=" + URLEncoder.encode(q, "UTF-8"));
		if (more) {
			metadata.put("next_results", "?max_id=" + (lastId - 1) + "&q=" + URLEncoder.encode(q, "UTF-8") + "&count=" + count);
		}
		send(exchange, 200, new JSONObject().put("statuses", statuses).put("search_metadata", metadata));
	}

	/** Every word of q is in the text (case aside); "from:name" names the author. */
	private static boolean matches(JSONObject status, String q) throws JSONException {
		String text = status.getString("text").toLowerCase(Locale.ENGLISH);
		for (String term : q.toLowerCase(Locale.ENGLISH).trim().split("\\s+")) {
			if (term.startsWith("from:")) {
				if (!status.getJSONObject("user").getString("screen_name").equalsIgnoreCase(term.substring(5).replace("@", ""))) {
					return false;
				}
			} else if (!text.contains(term)) {
				return false;
			}
		}
		return true;
	}

	/** "2013-05-01T12:00:00Z" (or with an offset such as +0000) in the API's form. */
	static String apiTime(String isoTime) {
		try {
			SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssX", Locale.ENGLISH);
			SimpleDateFormat api = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH);
			api.setTimeZone(TimeZone.getTimeZone("UTC"));
			return api.format(iso.parse(isoTime));
		} catch (ParseException e) {
			throw new IllegalArgumentException("created_at " + isoTime + ": " + e.getMessage());
		}
	}

	private static JSONObject errors(String message, int code) {
		try {
			return new JSONObject().put("errors", new JSONArray().put(new JSONObject().put("message", message).put("code", code)));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
}
