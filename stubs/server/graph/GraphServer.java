/*
 * Stand-in for the Facebook Graph API, own code for runs and tests on this machine: a com.sun.net.httpserver
 * server on loopback (127.0.0.1, a free port: getBaseUrl()) that serves the pages, posts, comments and likes
 * of the content it is given (graph.json of a content folder, or a JSON object), takes likes, unlikes and
 * comments, and issues the sign-in's tokens. The content's format is in README.md ("The Graph stand-in").
 * The app and the Facebook SDK stand-in reach it through the system property "facebook.graph.url".
 */
package graph;

import static loopback.Exchanges.parseQuery;
import static loopback.Exchanges.readBody;
import static loopback.Exchanges.send;
import static loopback.Exchanges.toInt;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GraphServer {

	/** The system property that points the app and the SDK stand-in at a Graph API. */
	public static final String GRAPH_URL_SETTING = "facebook.graph.url";

	/** Items of a connection (likes, comments) shown inside a post, as the Graph API does. */
	static final int NESTED_LIMIT = 25;
	static final int DEFAULT_LIMIT = 25;
	static final long TOKEN_SECONDS = 60L * 24 * 3600;

	private final HttpServer mServer;
	/** The signing-in user: {"id", "name"}. */
	private final JSONObject mUser;
	/** Token -> user id ("" for the content's read tokens). */
	private final Map<String, String> mTokens = new HashMap<String, String>();
	/** Pages, posts and comments by id; pages by username too. */
	private final Map<String, JSONObject> mObjects = new HashMap<String, JSONObject>();
	/** Object id -> its posts (pages) or comments (posts, comments), as held. */
	private final Map<String, JSONArray> mChildren = new HashMap<String, JSONArray>();
	private final Set<String> mPageIds = new HashSet<String>();
	private final List<String> mRequests = new ArrayList<String>();
	private int mIssued;

	private GraphServer(JSONObject content) throws IOException, JSONException {
		mUser = content.optJSONObject("user") != null ? content.getJSONObject("user") : new JSONObject().put("id", "1").put("name", "User");
		JSONArray tokens = content.optJSONArray("tokens");
		for (int i = 0; tokens != null && i < tokens.length(); i++) {
			mTokens.put(tokens.getString(i), "");
		}
		JSONArray pages = content.optJSONArray("pages");
		for (int i = 0; pages != null && i < pages.length(); i++) {
			JSONObject page = pages.getJSONObject(i);
			mObjects.put(page.getString("id"), page);
			mPageIds.add(page.getString("id"));
			if (page.has("username")) {
				mObjects.put(page.getString("username"), page);
			}
			JSONArray posts = page.optJSONArray("posts") != null ? page.getJSONArray("posts") : new JSONArray();
			mChildren.put(page.getString("id"), posts);
			for (int j = 0; j < posts.length(); j++) {
				hold(posts.getJSONObject(j));
			}
		}
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		mServer.createContext("/", exchange -> {
			try {
				handle(exchange);
			} catch (Exception e) {
				send(exchange, 500, error("graph stand-in failed: " + e, "GraphMethodException", 1));
			} finally {
				exchange.close();
			}
		});
	}

	/** Holds a post or comment and, below it, its comments. */
	private void hold(JSONObject object) throws JSONException {
		mObjects.put(object.getString("id"), object);
		if (!object.has("likes")) {
			object.put("likes", new JSONArray());
		}
		if (!object.has("comments")) {
			object.put("comments", new JSONArray());
		}
		JSONArray comments = object.getJSONArray("comments");
		mChildren.put(object.getString("id"), comments);
		for (int i = 0; i < comments.length(); i++) {
			hold(comments.getJSONObject(i));
		}
	}

	/** Serves <contentDir>/graph.json until stop(). */
	public static GraphServer start(File contentDir) throws IOException {
		File file = new File(contentDir, "graph.json");
		try {
			return start(new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)));
		} catch (JSONException e) {
			throw new IOException(file + ": " + e.getMessage());
		}
	}

	/** Serves the content (kept and changed by likes and comments) until stop(). */
	public static GraphServer start(JSONObject content) throws IOException {
		try {
			GraphServer server = new GraphServer(new JSONObject(content.toString()));
			server.mServer.start();
			return server;
		} catch (JSONException e) {
			throw new IOException("graph content: " + e.getMessage());
		}
	}

	public void stop() {
		mServer.stop(0);
	}

	/** http://127.0.0.1:<port>/, the value for GRAPH_URL_SETTING. */
	public String getBaseUrl() {
		return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
	}

	/** The requests served so far, oldest first: "<method> <path>", e.g. "POST /200_1/likes". */
	public synchronized List<String> getRequests() {
		return new ArrayList<String>(mRequests);
	}

	/** The ids of the users who like the object, newest first. */
	public synchronized List<String> getLikerIds(String objectId) {
		List<String> ids = new ArrayList<String>();
		JSONArray likes = mObjects.get(objectId).optJSONArray("likes");
		for (int i = 0; i < likes.length(); i++) {
			ids.add(likes.optJSONObject(i).optString("id"));
		}
		return ids;
	}

	/** The messages of the object's comments, oldest first. */
	public synchronized List<String> getCommentMessages(String objectId) {
		List<String> messages = new ArrayList<String>();
		JSONArray comments = mChildren.get(objectId);
		for (int i = 0; i < comments.length(); i++) {
			messages.add(comments.optJSONObject(i).optString("message"));
		}
		return messages;
	}

	private synchronized void handle(HttpExchange exchange) throws IOException, JSONException {
		mRequests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
		String method = exchange.getRequestMethod();
		Map<String, String> params = parseQuery(exchange.getRequestURI().getRawQuery());
		if (method.equals("POST")) {
			params.putAll(parseQuery(readBody(exchange)));
		}
		String[] path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/");
		String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
		String token = params.get("access_token");
		if (path.length == 2 && path[0].equals("oauth") && path[1].equals("access_token") && method.equals("POST")) {
			String issued = "token-" + mUser.getString("id") + "-" + (++mIssued);
			mTokens.put(issued, mUser.getString("id"));
			send(exchange, 200, new JSONObject().put("access_token", issued).put("expires_in", TOKEN_SECONDS));
			return;
		}
		if (token != null && token.length() > 0 && !mTokens.containsKey(token)) {
			send(exchange, 400, error("Invalid OAuth access token.", "OAuthException", 190));
			return;
		}
		String userId = token == null ? null : mTokens.get(token);
		boolean write = !method.equals("GET");
		if (write && (userId == null || userId.length() == 0)) {
			send(exchange, 400, error(userId == null ? "An active access token must be used to query information about the current user."
					: "(#200) The user hasn't authorized the application to perform this action", "OAuthException", userId == null ? 2500 : 200));
			return;
		}
		if (path.length == 1 && path[0].equals("me")) {
			if (userId == null || userId.length() == 0) {
				send(exchange, 400, error("An active access token must be used to query information about the current user.", "OAuthException", 2500));
			} else {
				send(exchange, 200, new JSONObject().put("id", mUser.getString("id")).put("name", mUser.optString("name")));
			}
			return;
		}
		if (path.length == 2 && path[1].equals("picture") && method.equals("GET")) {
			exchange.getResponseHeaders().set("Content-Type", "image/png");
			send(exchange, 200, picture(path[0]));
			return;
		}
		JSONObject object = mObjects.get(path[0]);
		if (object == null || path.length > 2) {
			send(exchange, path.length > 2 ? 404 : 400, error("(#803) Some of the aliases you requested do not exist: " + path[0], "OAuthException", 803));
			return;
		}
		boolean isPage = mPageIds.contains(object.getString("id"));
		String connection = path.length == 2 ? path[1] : "";
		int limit = toInt(params.get("limit"), DEFAULT_LIMIT);
		int offset = toInt(params.get("offset"), 0);
		String next = base + object.getString("id") + "/" + connection + "?" + (token == null ? "" : "access_token=" + encode(token) + "&") + "limit=" + limit + "&offset=";
		if (connection.isEmpty() && method.equals("GET")) {
			send(exchange, 200, isPage ? pageInfo(object) : render(object, base, token));
		} else if (isPage && (connection.equals("posts") || connection.equals("feed")) && method.equals("GET")) {
			JSONArray posts = new JSONArray();
			JSONArray held = mChildren.get(object.getString("id"));
			for (int i = 0; i < held.length(); i++) {
				JSONObject post = held.getJSONObject(i);
				String fromId = post.optJSONObject("from") == null ? "" : post.getJSONObject("from").optString("id");
				if (connection.equals("feed") || fromId.equals(object.getString("id"))) {
					posts.put(render(post, base, token));
				}
			}
			send(exchange, 200, slice(posts, offset, limit, next));
		} else if (!isPage && connection.equals("comments") && method.equals("GET")) {
			JSONArray comments = new JSONArray();
			JSONArray held = mChildren.get(object.getString("id"));
			for (int i = 0; i < held.length(); i++) {
				comments.put(render(held.getJSONObject(i), base, token));
			}
			JSONObject answer = slice(comments, offset, limit, next);
			send(exchange, 200, answer.put("summary", new JSONObject().put("total_count", held.length())));
		} else if (!isPage && connection.equals("comments") && method.equals("POST")) {
			String message = params.get("message");
			if (message == null || message.trim().isEmpty()) {
				send(exchange, 400, error("(#100) Missing message or attachment", "OAuthException", 100));
				return;
			}
			JSONArray held = mChildren.get(object.getString("id"));
			JSONObject comment = new JSONObject().put("id", object.getString("id") + "_c" + (held.length() + 1))
					.put("from", new JSONObject().put("id", mUser.getString("id")).put("name", mUser.optString("name")))
					.put("message", message).put("created_time", graphTime(new Date()));
			held.put(comment);
			hold(comment);
			send(exchange, 200, new JSONObject().put("id", comment.getString("id")));
		} else if (!isPage && connection.equals("likes") && method.equals("GET")) {
			JSONArray likes = object.getJSONArray("likes");
			JSONObject answer = slice(likes, offset, limit, next);
			send(exchange, 200, answer.put("summary", new JSONObject().put("total_count", likes.length())));
		} else if (!isPage && connection.equals("likes") && (method.equals("POST") || method.equals("DELETE"))) {
			JSONArray likes = object.getJSONArray("likes");
			JSONArray kept = new JSONArray();
			if (method.equals("POST")) {
				kept.put(new JSONObject().put("id", mUser.getString("id")).put("name", mUser.optString("name")));
			}
			for (int i = 0; i < likes.length(); i++) {
				if (!likes.getJSONObject(i).optString("id").equals(userId)) {
					kept.put(likes.get(i));
				}
			}
			object.put("likes", kept);
			sendText(exchange, 200, "true");
		} else {
			send(exchange, 400, error("(#100) Unsupported " + method + " request: " + connection, "GraphMethodException", 100));
		}
	}

	private static JSONObject pageInfo(JSONObject page) throws JSONException {
		JSONObject info = new JSONObject();
		for (String key : new String[] { "id", "username", "name", "category", "likes", "link" }) {
			if (page.has(key)) {
				info.put(key, page.get(key));
			}
		}
		return info;
	}

	/**
	 * A post or comment as the Graph API shows it: its fields, and its likes and comments as connections
	 * holding their first NESTED_LIMIT items (with a next page when more follow), left out when empty.
	 */
	private JSONObject render(JSONObject object, String base, String token) throws JSONException {
		JSONObject shown = new JSONObject();
		for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
			String key = keys.next();
			if (!key.equals("likes") && !key.equals("comments")) {
				shown.put(key, object.get(key));
			}
		}
		String tokenParam = token == null ? "" : "access_token=" + encode(token) + "&";
		JSONArray likes = object.getJSONArray("likes");
		if (likes.length() > 0) {
			shown.put("likes", slice(likes, 0, NESTED_LIMIT, base + object.getString("id") + "/likes?" + tokenParam + "limit=" + NESTED_LIMIT + "&offset="));
		}
		JSONArray comments = mChildren.get(object.getString("id"));
		if (comments.length() > 0) {
			JSONArray shownComments = new JSONArray();
			for (int i = 0; i < Math.min(comments.length(), NESTED_LIMIT); i++) {
				JSONObject comment = comments.getJSONObject(i);
				shownComments.put(new JSONObject().put("id", comment.getString("id")).put("from", comment.opt("from"))
						.put("message", comment.optString("message")).put("created_time", comment.optString("created_time")));
			}
			JSONObject connection = slice(comments, 0, NESTED_LIMIT, base + object.getString("id") + "/comments?" + tokenParam + "limit=" + NESTED_LIMIT + "&offset=");
			shown.put("comments", connection.put("data", shownComments));
		}
		return shown;
	}

	/** {data: the items from offset, paging: {cursors, next when more follow}}. */
	private static JSONObject slice(JSONArray items, int offset, int limit, String nextPrefix) throws JSONException {
		JSONArray data = new JSONArray();
		int end = Math.min(items.length(), offset + Math.max(1, limit));
		for (int i = Math.max(0, offset); i < end; i++) {
			data.put(items.get(i));
		}
		JSONObject answer = new JSONObject().put("data", data);
		if (data.length() > 0) {
			JSONObject paging = new JSONObject().put("cursors", new JSONObject().put("before", String.valueOf(offset)).put("after", String.valueOf(end)));
			if (end < items.length()) {
				paging.put("next", nextPrefix + end);
			}
			answer.put("paging", paging);
		}
		return answer;
	}

	/** A square of one colour, made from the id. */
	private static byte[] picture(String id) throws IOException {
		BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
		Color color = Color.getHSBColor((id.hashCode() & 0xff) / 255f, 0.5f, 0.8f);
		for (int x = 0; x < 48; x++) {
			for (int y = 0; y < 48; y++) {
				image.setRGB(x, y, color.getRGB());
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	static String graphTime(Date date) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(date);
	}

	private static JSONObject error(String message, String type, int code) {
		try {
			return new JSONObject().put("error", new JSONObject().put("message", message).put("type", type).put("code", code));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String encode(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void sendText(HttpExchange exchange, int status, String text) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", "text/javascript; charset=utf-8");
		send(exchange, status, text.getBytes(StandardCharsets.UTF_8));
	}
}
