package stubserver;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stubserver.StubServer.Reply;

/**
 * The auth and user API of the server stand-in: /api/v2/auth/reg/ (POST), /api/v2/auth/login/,
 * /api/auth/forgot and /api/v2/user/ (GET, or PUT multipart with session_id and a "photo" file
 * part). Answers carry the status at the top level: {"status":..., "response":{"data" or
 * "messages"}}. Also serves the uploaded photos under /photo/.
 */
final class Accounts {
	private static final String[] FIELDS = { "email", "login", "nickname", "first_name", "last_name",
			"second_name", "birthdate", "sex", "phone", "city", "about", "photo", "rating", "badge",
			"level_pong", "active", "vk", "fb", "tw" };
	private static final List<String> EDITABLE = Arrays.asList("nickname", "first_name", "last_name",
			"second_name", "birthdate", "sex", "phone", "city", "about", "rating", "badge", "level_pong",
			"vk", "fb", "tw");
	private static final List<String> NUMBERS = Arrays.asList("rating", "badge", "level_pong");
	private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");

	/** Users by id (the id the quest server gets as user_id). */
	static final Map<String, JSONObject> users = new LinkedHashMap<String, JSONObject>();
	private static final Map<String, String> passwords = new HashMap<String, String>();
	private static final Map<String, String> sessions = new HashMap<String, String>();
	private static final Map<String, byte[]> photos = new HashMap<String, byte[]>();
	private static int nextId;

	private Accounts() {
	}

	static void reset() throws JSONException {
		users.clear();
		passwords.clear();
		sessions.clear();
		photos.clear();
		nextId = 1001;
		JSONArray seed = StubServer.data.getJSONArray("users");
		for (int i = 0; i < seed.length(); i++) {
			JSONObject s = seed.getJSONObject(i);
			JSONObject user = create(s.getString("email"), s.getString("password"));
			for (String field : EDITABLE) {
				if (s.has(field))
					user.put(field, s.get(field));
			}
		}
	}

	static Reply handle(Req req, String path) throws JSONException {
		if (path.equals("/api/v2/auth/reg"))
			return req.method.equals("POST") ? register(req) : fail(405, "Method not allowed");
		if (path.equals("/api/v2/auth/login"))
			return login(req);
		if (path.equals("/api/auth/forgot"))
			return forgot(req);
		if (path.equals("/api/v2/user"))
			return req.method.equals("PUT") || req.method.equals("POST") ? update(req) : user(req);
		return StubServer.error(404, "Not found");
	}

	static Reply photo(String name) {
		byte[] bytes = photos.get(name);
		return bytes == null ? StubServer.error(404, "Not found") : new Reply(200, "image/jpeg", bytes);
	}

	private static JSONObject create(String email, String password) throws JSONException {
		String id = String.valueOf(nextId++);
		JSONObject user = new JSONObject().put("id", Integer.parseInt(id));
		for (String field : FIELDS)
			user.put(field, "");
		user.put("email", email).put("login", email).put("active", "true");
		user.put("rating", 0).put("badge", 0).put("level_pong", 1);
		users.put(id, user);
		passwords.put(id, password);
		return user;
	}

	private static JSONObject byEmail(String email) {
		for (JSONObject user : users.values()) {
			if (user.optString("email").equalsIgnoreCase(email))
				return user;
		}
		return null;
	}

	private static Reply register(Req req) throws JSONException {
		String email = req.str("email").trim();
		String password = req.str("password");
		if (!EMAIL.matcher(email).matches())
			return fail(400, "The e-mail is not valid.");
		if (password.isEmpty())
			return fail(400, "The password is required.");
		if (byEmail(email) != null)
			return fail(409, "User already exists");
		JSONObject user = create(email, password);
		user.put("nickname", req.str("nickname")).put("first_name", req.str("name"));
		for (String network : new String[] { "vk", "fb", "tw" })
			user.put(network, req.str(network));
		return answer(201, new JSONObject(user.toString()));
	}

	private static Reply login(Req req) throws JSONException {
		JSONObject user = byEmail(req.str("email").trim());
		String password = req.str("password");
		if (password.isEmpty())
			return fail(400, "The password is required.");
		if (user == null)
			return fail(401, "Wrong Login or Email");
		String id = user.getString("id");
		if (!passwords.get(id).equals(password))
			return fail(401, "unable to authenticate");
		String session = UUID.randomUUID().toString().replace("-", "");
		sessions.put(session, id);
		return withSession(user, session);
	}

	private static Reply forgot(Req req) throws JSONException {
		boolean known = byEmail(req.str("email").trim()) != null;
		JSONObject response = new JSONObject().put("status", known ? 200 : 404)
				.put("messages", new JSONArray().put(known ? "Instructions were sent." : "Wrong Login or Email"));
		return StubServer.json(known ? 200 : 404, new JSONObject().put("response", response));
	}

	private static Reply user(Req req) throws JSONException {
		String session = req.str("session_id");
		JSONObject user = users.get(sessions.get(session));
		return user == null ? fail(401, "Unauthorized") : withSession(user, session);
	}

	// Sets the fields sent (an empty value clears one) and a sent photo; all or nothing
	private static Reply update(Req req) throws JSONException {
		String session = req.str("session_id");
		JSONObject user = users.get(sessions.get(session));
		if (user == null)
			return fail(401, "Unauthorized");
		for (String field : NUMBERS) {
			String value = req.str(field).trim();
			if (!value.isEmpty() && !value.matches("-?\\d{1,9}"))
				return fail(400, "The " + field + " must be a number.");
		}
		for (String field : EDITABLE) {
			String value = req.get(field);
			if (value == null)
				continue;
			if (NUMBERS.contains(field))
				user.put(field, value.trim().isEmpty() ? 0 : Integer.parseInt(value.trim()));
			else
				user.put(field, value);
		}
		byte[] photo = req.files.get("photo");
		if (photo != null && photo.length > 0) {
			String name = user.getString("id") + "-" + System.nanoTime() + ".jpg";
			photos.put(name, photo);
			user.put("photo", StubServer.baseUrl + "/photo/" + name);
		}
		return withSession(user, session);
	}

	// The login answer: the user and its session
	private static Reply withSession(JSONObject user, String session) throws JSONException {
		return answer(200, new JSONObject(user.toString()).put("session_id", session));
	}

	private static Reply answer(int status, JSONObject data) throws JSONException {
		JSONObject response = new JSONObject().put("data", data);
		return StubServer.json(status, new JSONObject().put("status", status).put("response", response));
	}

	private static Reply fail(int status, String message) throws JSONException {
		JSONObject response = new JSONObject().put("messages", new JSONArray().put(message));
		return StubServer.json(status, new JSONObject().put("status", status).put("response", response));
	}
}
