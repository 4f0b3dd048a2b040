package stubserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stubserver.StubServer.Reply;

/**
 * The quest server of the stand-in (/api/v1/...): users, quest status, apply, players and winners,
 * task answers, achievements (ratings), badges and purchases. Answers carry the status inside:
 * {"response":{"status":..., "data":... | "errors":[code], "messages":text}}. A user_id it was not
 * given through POST users gets status 500 with errors [5].
 *
 * Error codes: 1 bad request, 2 not found, 3 quest not open for this, 4 already applied,
 * 5 unknown user, 6 task not open now, 7 achievement already done, 8 already bought,
 * 9 badge already received, 10 not enough rating points.
 */
final class Quests {
	private static final String[] USER_FIELDS = { "user_id", "nick", "first_name", "last_name", "login",
			"email", "city_id", "timezone_offset" };

	/** One user's part in one quest. */
	private static final class Progress {
		long appliedAt;
		long lastAnswerAt;
		int rating;
		final Set<Integer> done = new HashSet<Integer>();
	}

	/** One badge received by a user. */
	private static final class Award {
		int receivedId;
		long at;
		boolean viewed;
	}

	private static final Map<String, JSONObject> users = new HashMap<String, JSONObject>();
	private static final Map<Integer, Map<String, Progress>> players = new HashMap<Integer, Map<String, Progress>>();
	private static final Map<String, Map<Integer, Award>> badges = new HashMap<String, Map<Integer, Award>>();
	private static final Map<String, Set<String>> achievements = new HashMap<String, Set<String>>();
	private static final Map<String, Set<String>> purchases = new HashMap<String, Set<String>>();
	private static int nextReceivedId;

	private Quests() {
	}

	static void reset() {
		users.clear();
		players.clear();
		badges.clear();
		achievements.clear();
		purchases.clear();
		nextReceivedId = 501;
	}

	static Reply handle(Req req, String path) throws JSONException {
		if (path.equals("users"))
			return register(req);
		String userId = req.str("user_id");
		if (!users.containsKey(userId))
			return fail(500, 5, "Unknown user");
		String[] p = path.split("/");
		if (path.equals("status"))
			return status(userId);
		if (path.equals("ratings/get_user_rating"))
			return ok(userAchievements(userId));
		if (path.equals("ratings/add_user_rating"))
			return addAchievement(userId, req.str("action_name"));
		if (path.equals("badges/get_user_badges"))
			return ok(userBadges(userId));
		if (path.equals("payments/get_user_payments"))
			return ok(userPayments(userId));
		if (path.equals("payments/add_user_payment"))
			return pay(userId, req.str("payment_name"));
		if (p.length == 3 && p[0].equals("quests")) {
			JSONObject quest = find(StubServer.data.getJSONArray("quests"), p[1]);
			if (quest == null)
				return fail(404, 2, "No such quest");
			if (p[2].equals("apply"))
				return apply(userId, quest);
			if (p[2].equals("players"))
				return ok(standings(quest, false));
			if (p[2].equals("winners"))
				return ok(standings(quest, true));
		}
		if (p.length == 2 && p[0].equals("tasks"))
			return answer(req, userId, p[1]);
		if (p.length == 3 && p[0].equals("badges") && p[2].equals("get"))
			return takeBadge(userId, p[1]);
		if (p.length == 3 && p[0].equals("badges") && p[2].equals("mark_as_viewed"))
			return markViewed(userId, p[1]);
		return fail(404, 2, "Not found");
	}

	private static Reply register(Req req) throws JSONException {
		if (req.str("user_id").isEmpty())
			return fail(400, 1, "user_id is required");
		JSONObject user = new JSONObject();
		for (String field : USER_FIELDS)
			user.put(field, req.str(field));
		users.put(req.str("user_id"), user);
		return ok(user);
	}

	// ---- quests

	// The quest shown now: the first one announced and not yet hidden
	private static JSONObject currentQuest(long now) throws JSONException {
		JSONArray quests = StubServer.data.getJSONArray("quests");
		for (int i = 0; i < quests.length(); i++) {
			JSONObject q = quests.getJSONObject(i);
			if (now >= StubServer.at(q, "announce_h") && now < StubServer.at(q, "hide_h"))
				return q;
		}
		return null;
	}

	private static Map<String, Progress> players(JSONObject quest) throws JSONException {
		Map<String, Progress> map = players.get(quest.getInt("id"));
		if (map == null)
			players.put(quest.getInt("id"), map = new LinkedHashMap<String, Progress>());
		return map;
	}

	// The first task not yet answered, null when all are
	private static JSONObject nextTask(JSONObject quest, Progress progress) throws JSONException {
		JSONArray tasks = quest.getJSONArray("tasks");
		for (int i = 0; i < tasks.length(); i++) {
			if (!progress.done.contains(tasks.getJSONObject(i).getInt("id")))
				return tasks.getJSONObject(i);
		}
		return null;
	}

	private static Reply status(String userId) throws JSONException {
		long now = StubServer.now();
		JSONObject quest = currentQuest(now);
		JSONObject data = new JSONObject();
		if (quest == null) {
			data.put("status", "no_quests");
		} else {
			Progress progress = players(quest).get(userId);
			JSONObject next = progress == null ? null : nextTask(quest, progress);
			String state;
			JSONObject task = null;
			if (now < StubServer.at(quest, "start_h")) {
				state = progress == null ? "future_quest_not_subscribed" : "future_quest_subscribed";
			} else if (now < StubServer.at(quest, "end_h")) {
				if (progress == null) {
					state = "not_participating_in_current_quest";
				} else if (next == null) {
					state = "finished_wait_for_award";
				} else if (now < StubServer.at(next, "starts_h")) {
					state = "wait_for_tasks";
					task = new JSONObject().put("id", next.getInt("id"))
							.put("starts_at", StubServer.stamp(StubServer.at(next, "starts_h")));
				} else {
					state = "participating_in_current_quest";
					task = task(next);
				}
			} else if (now < StubServer.at(quest, "award_h")) {
				state = "finished_wait_for_award";
			} else {
				state = "finished_awarded";
			}
			data.put("status", state).put("quest", quest(quest, userId, state.equals("finished_awarded")));
			if (task != null)
				data.put("task", task);
		}
		JSONObject response = new JSONObject().put("status", 200)
				.put("current_time", StubServer.localTime(now)).put("data", data);
		return StubServer.json(200, new JSONObject().put("response", response));
	}

	// The quest as the user sees it; once awarded, the best places get the quest's badge
	private static JSONObject quest(JSONObject q, String userId, boolean awarded) throws JSONException {
		Progress progress = players(q).get(userId);
		String place = "-";
		String badge = "-";
		if (progress != null) {
			JSONArray table = standings(q, true);
			for (int i = 0; i < table.length(); i++) {
				if (userId.equals(table.getJSONObject(i).optString("user_id")))
					place = String.valueOf(i + 1);
			}
			JSONObject prize = find(StubServer.data.getJSONArray("badges"), q.getString("award_badge"));
			if (awarded && progress.rating > 0 && Integer.parseInt(place) <= q.getInt("award_places")) {
				badge = prize.getString("name");
				if (!received(userId).containsKey(prize.getInt("id")))
					award(userId, prize.getInt("id"));
			}
		}
		return new JSONObject().put("id", q.getInt("id")).put("name", q.opt("name"))
				.put("image_url", q.getString("image_url")).put("terms_url", q.getString("terms_url"))
				.put("rating", progress == null ? 0 : progress.rating)
				.put("time", progress == null ? 0 : seconds(q, progress))
				.put("start_time", StubServer.stamp(StubServer.at(q, "start_h")))
				.put("end_time", StubServer.stamp(StubServer.at(q, "end_h")))
				.put("award_time", StubServer.stamp(StubServer.at(q, "award_h")))
				.put("place", place).put("badge", badge);
	}

	// Seconds from the start (or the user's apply, when later) to the user's last right answer
	private static long seconds(JSONObject quest, Progress progress) throws JSONException {
		long from = Math.max(StubServer.at(quest, "start_h"), progress.appliedAt);
		return progress.lastAnswerAt == 0 ? 0 : Math.max(0, (progress.lastAnswerAt - from) / 1000);
	}

	// The content's players and the users who applied; sorted by rating, then time, for winners
	private static JSONArray standings(JSONObject quest, boolean sorted) throws JSONException {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		JSONArray seeded = quest.getJSONArray("players");
		for (int i = 0; i < seeded.length(); i++)
			rows.add(seeded.getJSONObject(i));
		for (Map.Entry<String, Progress> e : players(quest).entrySet()) {
			String nick = users.get(e.getKey()).optString("nick");
			rows.add(new JSONObject().put("nick", nick.isEmpty() ? "PLAYER " + e.getKey() : nick)
					.put("rating", e.getValue().rating).put("time", seconds(quest, e.getValue()))
					.put("user_id", e.getKey()));
		}
		if (sorted) {
			Collections.sort(rows, new Comparator<JSONObject>() {
				@Override
				public int compare(JSONObject a, JSONObject b) {
					int byRating = b.optInt("rating") - a.optInt("rating");
					return byRating != 0 ? byRating : a.optInt("time") - b.optInt("time");
				}
			});
		}
		return new JSONArray(rows);
	}

	private static Reply apply(String userId, JSONObject quest) throws JSONException {
		long now = StubServer.now();
		if (now < StubServer.at(quest, "announce_h") || now >= StubServer.at(quest, "end_h"))
			return fail(500, 3, "This quest takes no applications now");
		if (players(quest).containsKey(userId))
			return fail(500, 4, "You already take part in this quest");
		Progress progress = new Progress();
		progress.appliedAt = now;
		players(quest).put(userId, progress);
		return ok(new JSONObject().put("quest_id", quest.getInt("id")));
	}

	// The task as the app reads it: never its answer
	private static JSONObject task(JSONObject t) throws JSONException {
		JSONObject out = new JSONObject().put("id", t.getInt("id")).put("type", t.getString("type"))
				.put("description", t.getString("description")).put("rating", t.getInt("rating"))
				.put("hint", t.has("hint") ? t.getString("hint") : JSONObject.NULL);
		if (t.has("options"))
			out.put("options", t.getJSONArray("options"));
		if (t.has("image"))
			out.put("image", t.getString("image"));
		return out.put("starts_at", StubServer.stamp(StubServer.at(t, "starts_h")));
	}

	private static Reply answer(Req req, String userId, String taskId) throws JSONException {
		JSONObject quest = null;
		JSONObject task = null;
		JSONArray quests = StubServer.data.getJSONArray("quests");
		for (int i = 0; i < quests.length() && task == null; i++) {
			quest = quests.getJSONObject(i);
			task = find(quest.getJSONArray("tasks"), taskId);
		}
		if (task == null)
			return fail(404, 2, "No such task");
		long now = StubServer.now();
		Progress progress = players(quest).get(userId);
		if (progress == null)
			return fail(500, 3, "You do not take part in this quest");
		if (now < StubServer.at(quest, "start_h") || now >= StubServer.at(quest, "end_h"))
			return fail(500, 3, "The quest is not running");
		JSONObject next = nextTask(quest, progress);
		if (next == null || next.getInt("id") != task.getInt("id") || now < StubServer.at(task, "starts_h"))
			return fail(500, 6, "This task is not open now");
		if (!isRight(task, req))
			return ok(new JSONObject().put("status", "incorrect"));
		progress.done.add(task.getInt("id"));
		progress.rating += task.getInt("rating");
		progress.lastAnswerAt = now;
		JSONObject after = nextTask(quest, progress);
		JSONObject data = new JSONObject().put("rating", task.getInt("rating"));
		if (after == null)
			return ok(data.put("status", "correct_and_completed_quest"));
		return ok(data.put("status", "correct").put("next_task", task(after)));
	}

	// Hierarchy: options[] in the right order; others: answer equal to one of the right answers
	private static boolean isRight(JSONObject task, Req req) throws JSONException {
		Object right = task.get("answer");
		if (task.getString("type").equals("HierarchyQuestion")) {
			JSONArray order = (JSONArray) right;
			List<String> sent = req.all("options[]");
			if (sent.size() != order.length())
				return false;
			for (int i = 0; i < order.length(); i++) {
				if (!norm(order.getString(i)).equals(norm(sent.get(i))))
					return false;
			}
			return true;
		}
		JSONArray accepted = right instanceof JSONArray ? (JSONArray) right : new JSONArray().put(right);
		for (int i = 0; i < accepted.length(); i++) {
			if (norm(accepted.getString(i)).equals(norm(req.str("answer"))))
				return true;
		}
		return false;
	}

	private static String norm(String text) {
		return text.trim().replaceAll("\\s+", " ").toLowerCase(new Locale("ru")).replace('ё', 'е');
	}

	// ---- achievements

	private static Set<String> done(String userId) {
		Set<String> set = achievements.get(userId);
		if (set == null)
			achievements.put(userId, set = new HashSet<String>());
		return set;
	}

	private static JSONArray userAchievements(String userId) throws JSONException {
		JSONArray all = StubServer.data.getJSONArray("achievements");
		JSONArray out = new JSONArray();
		for (int i = 0; i < all.length(); i++) {
			String name = all.getJSONObject(i).getString("name");
			out.put(new JSONObject().put("name", name).put("points", all.getJSONObject(i).getInt("points"))
					.put("happened", done(userId).contains(name)));
		}
		return out;
	}

	private static Reply addAchievement(String userId, String name) throws JSONException {
		JSONObject achievement = find(StubServer.data.getJSONArray("achievements"), name, "name");
		if (achievement == null)
			return fail(404, 2, "No such achievement");
		if (!done(userId).add(name))
			return fail(500, 7, "This achievement is already done");
		return ok(new JSONObject().put("name", name).put("points", achievement.getInt("points"))
				.put("happened", true));
	}

	// ---- badges

	private static Map<Integer, Award> received(String userId) {
		Map<Integer, Award> map = badges.get(userId);
		if (map == null)
			badges.put(userId, map = new LinkedHashMap<Integer, Award>());
		return map;
	}

	private static Award award(String userId, int badgeId) {
		Award award = new Award();
		award.receivedId = nextReceivedId++;
		award.at = StubServer.now();
		received(userId).put(badgeId, award);
		return award;
	}

	private static JSONObject badge(JSONObject b, Award award) throws JSONException {
		return new JSONObject().put("id", b.getInt("id")).put("name", b.getString("name"))
				.put("description", b.getString("description")).put("image_url", b.getString("image_url"))
				.put("rating", b.getInt("rating")).put("happened", award != null)
				.put("viewed", award != null && award.viewed)
				.put("received_id", award == null ? "" : String.valueOf(award.receivedId))
				.put("awarded_at", award == null ? "" : StubServer.stamp(award.at));
	}

	private static JSONArray userBadges(String userId) throws JSONException {
		JSONArray all = StubServer.data.getJSONArray("badges");
		JSONArray out = new JSONArray();
		for (int i = 0; i < all.length(); i++) {
			JSONObject b = all.getJSONObject(i);
			out.put(badge(b, received(userId).get(b.getInt("id"))));
		}
		return out;
	}

	private static Reply takeBadge(String userId, String badgeId) throws JSONException {
		JSONObject b = find(StubServer.data.getJSONArray("badges"), badgeId);
		if (b == null)
			return fail(404, 2, "No such badge");
		if (received(userId).containsKey(b.getInt("id")))
			return fail(500, 9, "This badge is already received");
		return ok(badge(b, award(userId, b.getInt("id"))));
	}

	private static Reply markViewed(String userId, String receivedId) throws JSONException {
		for (Map.Entry<Integer, Award> e : received(userId).entrySet()) {
			if (String.valueOf(e.getValue().receivedId).equals(receivedId)) {
				e.getValue().viewed = true;
				return ok(badge(find(StubServer.data.getJSONArray("badges"), String.valueOf(e.getKey())), e.getValue()));
			}
		}
		return fail(404, 2, "No such received badge");
	}

	// ---- purchases, paid in rating points; the app lowers the user's rating itself

	private static Set<String> bought(String userId) {
		Set<String> set = purchases.get(userId);
		if (set == null)
			purchases.put(userId, set = new HashSet<String>());
		return set;
	}

	private static JSONArray userPayments(String userId) throws JSONException {
		JSONArray items = StubServer.data.getJSONArray("items");
		JSONArray out = new JSONArray();
		for (int i = 0; i < items.length(); i++) {
			JSONObject item = items.getJSONObject(i);
			out.put(new JSONObject().put("name", item.getString("name")).put("price", item.getInt("price"))
					.put("happened", bought(userId).contains(item.getString("name"))));
		}
		return out;
	}

	private static Reply pay(String userId, String name) throws JSONException {
		JSONObject item = find(StubServer.data.getJSONArray("items"), name, "name");
		if (item == null)
			return fail(404, 2, "No such item");
		if (bought(userId).contains(name))
			return fail(500, 8, "This item is already bought");
		JSONObject account = Accounts.users.get(userId);
		if (account != null && account.optInt("rating") < item.getInt("price"))
			return fail(500, 10, "Not enough rating points");
		bought(userId).add(name);
		return ok(item.getInt("price"));
	}

	// ---- helpers

	private static JSONObject find(JSONArray list, String id) throws JSONException {
		return find(list, id, "id");
	}

	private static JSONObject find(JSONArray list, String value, String key) throws JSONException {
		for (int i = 0; i < list.length(); i++) {
			if (list.getJSONObject(i).getString(key).equals(value))
				return list.getJSONObject(i);
		}
		return null;
	}

	private static Reply ok(Object data) throws JSONException {
		JSONObject response = new JSONObject().put("status", 200).put("data", data);
		return StubServer.json(200, new JSONObject().put("response", response));
	}

	private static Reply fail(int status, int error, String message) throws JSONException {
		JSONObject response = new JSONObject().put("status", status).put("errors", new JSONArray().put(error))
				.put("messages", message);
		return StubServer.json(status, new JSONObject().put("response", response));
	}
}
