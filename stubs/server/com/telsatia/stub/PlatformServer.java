/*
 * STAND-IN for the platform's web server, which cannot be had here. A small HTTP server on this
 * machine (localhost only) that answers the requests of WSRequestFactory from a data file
 * (stubs/server/data.json), keeps what it is sent (profile updates, registrations, logs,
 * Facebook posts) and prints each request. Images are served from stubs/server/img/.
 *
 * Answers: 200 with JSON; 404 for an unknown service, action, list, app or user; 600 (the
 * platform's service error) with a text body for a missing param; 500 with a text body when a
 * request breaks the server (a param that is not a number, say).
 */
package com.telsatia.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlatformServer {

	/** The port that res/raw/default_app_config points the app at. */
	public static final int PORT = 8765;
	public static final String PREFIX = "/api/";

	private static final Path DATA_DIR = Paths.get("stubs", "server");
	private static PlatformServer sRunning;

	private final HttpServer mServer;
	private final JSONObject mApps = new JSONObject();
	private final JSONObject mUsers = new JSONObject();
	private final JSONObject mLists;
	private final JSONArray mLogs = new JSONArray();
	private final JSONArray mFacebookPosts = new JSONArray();
	private int mNextYoinkId = 1;

	/** The running server, started on first use. */
	public static synchronized PlatformServer start() throws IOException {
		if (sRunning == null) {
			sRunning = new PlatformServer();
		}
		return sRunning;
	}

	private PlatformServer() throws IOException {
		try {
			JSONObject data = new JSONObject(new String(Files.readAllBytes(DATA_DIR.resolve("data.json")),
					StandardCharsets.UTF_8));
			JSONArray apps = data.getJSONArray("apps");
			for (int i = 0; i < apps.length(); i++) {
				mApps.put(apps.getJSONObject(i).getString("app_id"), apps.getJSONObject(i));
			}
			JSONArray users = data.getJSONArray("users");
			for (int i = 0; i < users.length(); i++) {
				int yid = users.getJSONObject(i).getInt("yid");
				mUsers.put(String.valueOf(yid), users.getJSONObject(i));
				mNextYoinkId = Math.max(mNextYoinkId, yid + 1);
			}
			mLists = data.getJSONObject("lists");
		} catch (JSONException e) {
			throw new IOException("bad data file", e);
		}
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
		mServer.createContext("/", this::handle);
		mServer.start();
		System.out.println("[server] listening on localhost:" + PORT);
	}

	public synchronized JSONArray getLogs() {
		return mLogs;
	}

	public synchronized JSONArray getFacebookPosts() {
		return mFacebookPosts;
	}

	public synchronized JSONObject getUser(int yid) {
		return mUsers.optJSONObject(String.valueOf(yid));
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> params = new HashMap<String, String>();
		String query = exchange.getRequestURI().getRawQuery();
		if (query != null) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				params.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
			}
		}
		String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
		if (contentType != null && contentType.startsWith("multipart/form-data")) {
			readMultipart(exchange.getRequestBody(), contentType, params);
		}
		System.out.println("[server] " + exchange.getRequestMethod() + " " + path + " " + params);

		int status = 200;
		byte[] body;
		String type = "application/json";
		try {
			if (path.startsWith("/img/")) {
				Path file = DATA_DIR.resolve("img").resolve(Paths.get(path).getFileName());
				if (Files.exists(file)) {
					body = Files.readAllBytes(file);
					type = "image/png";
				} else {
					status = 404;
					body = "no such image".getBytes(StandardCharsets.UTF_8);
				}
			} else {
				Object answer = path.startsWith(PREFIX) ? answer(path.substring(PREFIX.length()), params) : null;
				if (answer == null) {
					status = 404;
					body = "not found".getBytes(StandardCharsets.UTF_8);
				} else {
					body = answer.toString().getBytes(StandardCharsets.UTF_8);
				}
			}
		} catch (MissingParamException e) {
			status = 600;
			type = "text/plain";
			body = e.getMessage().getBytes(StandardCharsets.UTF_8);
		} catch (RuntimeException | JSONException e) {
			status = 500;
			type = "text/plain";
			body = ("server error: " + e).getBytes(StandardCharsets.UTF_8);
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** The JSON answer to service/action, or null when there is none. */
	private Object answer(String serviceAction, Map<String, String> params) throws JSONException {
		switch (serviceAction) {
		case "app/list": {
			JSONArray ids = mLists.optJSONArray(param(params, "list"));
			if (ids == null) {
				return null;
			}
			int count = Integer.parseInt(param(params, "count"));
			JSONArray apps = new JSONArray();
			for (int i = 0; i < ids.length() && i < count; i++) {
				apps.put(mApps.get(ids.getString(i)));
			}
			return apps;
		}
		case "app/profile":
			return mApps.optJSONObject(String.valueOf(Integer.parseInt(param(params, "app_id"))));
		case "user/profile":
			return mUsers.optJSONObject(String.valueOf(Integer.parseInt(param(params, "user_id"))));
		case "user/update": {
			JSONObject user = mUsers.optJSONObject(param(params, "yid"));
			int appId = Integer.parseInt(param(params, "app_id"));
			if (user != null) {
				for (Map.Entry<String, String> member : params.entrySet()) {
					user.put(member.getKey(), member.getValue());
				}
				user.remove("app_id");
				user.put("yid", Integer.parseInt(param(params, "yid")));
				user.put("last_played_app", appId);
			}
			return user;
		}
		case "user/register": {
			JSONObject user = new JSONObject();
			user.put("yid", mNextYoinkId++);
			user.put("display_name", param(params, "display_name"));
			user.put("facebook", Boolean.parseBoolean(param(params, "facebook")));
			user.put("last_played_app", Integer.parseInt(param(params, "app_id")));
			mUsers.put(String.valueOf(user.getInt("yid")), user);
			return user;
		}
		case "log/post": {
			JSONArray logs = new JSONArray(param(params, "logs"));
			for (int i = 0; i < logs.length(); i++) {
				mLogs.put(logs.get(i));
			}
			return new JSONObject().put("count", logs.length());
		}
		case "facebook/post": {
			JSONObject post = new JSONObject();
			post.put("yid", Integer.parseInt(param(params, "yid")));
			post.put("app_id", Integer.parseInt(param(params, "app_id")));
			post.put("message", param(params, "message"));
			mFacebookPosts.put(post);
			return new JSONObject().put("post_id", mFacebookPosts.length());
		}
		default:
			return null;
		}
	}

	private static String param(Map<String, String> params, String key) {
		String value = params.get(key);
		if (value == null) {
			throw new MissingParamException(key);
		}
		return value;
	}

	private static String decode(String text) {
		return URLDecoder.decode(text, StandardCharsets.UTF_8);
	}

	/**
	 * Reads the parts of a multipart/form-data body into params; a file part gives its name and
	 * size ("name (n bytes)").
	 */
	private static void readMultipart(InputStream in, String contentType, Map<String, String> params)
			throws IOException {
		String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		in.transferTo(buffer);
		String body = new String(buffer.toByteArray(), StandardCharsets.ISO_8859_1);
		for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
			int split = part.indexOf("\r\n\r\n");
			int nameAt = part.indexOf("name=\"");
			if (split < 0 || nameAt < 0 || nameAt > split) {
				continue;
			}
			String name = part.substring(nameAt + 6, part.indexOf('"', nameAt + 6));
			String content = part.substring(split + 4, part.lastIndexOf("\r\n"));
			int fileAt = part.indexOf("filename=\"");
			if (fileAt >= 0 && fileAt < split) {
				content = part.substring(fileAt + 10, part.indexOf('"', fileAt + 10))
						+ " (" + content.length() + " bytes)";
			} else {
				content = new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
			}
			params.put(name, content);
		}
	}

	private static class MissingParamException extends RuntimeException {
		MissingParamException(String key) {
			super("missing param: " + key);
		}
	}
}
