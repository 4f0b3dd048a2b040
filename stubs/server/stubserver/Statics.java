package stubserver;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stubserver.StubServer.Reply;

/**
 * The statics API of the server stand-in: /api/v2/statics/schedule/?date=dd.MM.yyyy,
 * /api/v2/statics/blog/?page&page_size, /api/v2/statics/blog/<id>/, /api/v2/statics/video/menu and
 * /api/v2/statics/video/?page&page_size&section; plus the HTML pages the content links to
 * (/blog/<id>, /player/<id>). Days are the content's day_offset from the server's today.
 */
final class Statics {
	private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd.MM.yyyy");

	private Statics() {
	}

	static Reply handle(Req req, String path) throws Exception {
		if (path.equals("schedule"))
			return schedule(req);
		if (path.equals("blog"))
			return blog(req);
		if (path.startsWith("blog/")) {
			JSONObject post = find("blog", path.substring("blog/".length()));
			return post == null ? StubServer.error(404, "Post not found") : answer(post(post));
		}
		if (path.equals("video/menu"))
			return answer(StubServer.data.getJSONArray("video_sections"));
		if (path.equals("video"))
			return videos(req);
		return StubServer.error(404, "Not found");
	}

	static Reply blogPage(String id) throws Exception {
		JSONObject post = find("blog", id);
		return post == null ? StubServer.error(404, "Not found")
				: StubServer.html(post.getString("name"), post.getString("text"));
	}

	static Reply player(String id) throws Exception {
		JSONObject video = find("videos", id);
		return video == null ? StubServer.error(404, "Not found")
				: StubServer.html(video.getString("series"), video.getString("name"));
	}

	private static LocalDate today() {
		return Instant.ofEpochMilli(StubServer.now()).atZone(ZoneId.systemDefault()).toLocalDate();
	}

	private static String day(JSONObject o) throws JSONException {
		return today().plusDays(o.getInt("day_offset")).format(DAY);
	}

	// The day's programmes, or an empty data array when there are none
	private static Reply schedule(Req req) throws JSONException {
		LocalDate date;
		try {
			date = LocalDate.parse(req.str("date"), DAY);
		} catch (DateTimeParseException e) {
			return StubServer.error(400, "The date is not valid.");
		}
		long offset = ChronoUnit.DAYS.between(today(), date);
		JSONArray list = new JSONArray();
		JSONArray days = StubServer.data.getJSONArray("schedule");
		for (int i = 0; i < days.length(); i++) {
			if (days.getJSONObject(i).getInt("day_offset") != offset)
				continue;
			JSONArray items = days.getJSONObject(i).getJSONArray("items");
			for (int j = 0; j < items.length(); j++) {
				JSONObject item = new JSONObject(items.getJSONObject(j).toString());
				item.put("from", date + " " + item.getString("from") + ":00");
				item.put("url", StubServer.baseUrl + "/page/tv");
				list.put(item);
			}
		}
		return answer(list.length() == 0 ? new JSONArray() : new JSONObject().put("list", list));
	}

	private static Reply blog(Req req) throws JSONException {
		JSONArray posts = StubServer.data.getJSONArray("blog");
		JSONArray list = new JSONArray();
		int page = req.num("page", 1);
		int size = req.num("page_size", 10);
		for (int i = Math.max(0, (page - 1) * size); size > 0 && i < Math.min(posts.length(), page * size); i++)
			list.put(post(posts.getJSONObject(i)));
		return answer(new JSONObject().put("page", page).put("page_size", size)
				.put("element_count", posts.length()).put("list", list));
	}

	private static JSONObject post(JSONObject p) throws JSONException {
		String id = p.getString("id");
		return new JSONObject().put("id", id).put("name", p.getString("name")).put("text", p.getString("text"))
				.put("img", p.getString("img")).put("date", day(p))
				.put("url", StubServer.baseUrl + "/blog/" + id);
	}

	// One page of the videos, of one section when section is sent and not 0
	private static Reply videos(Req req) throws JSONException {
		JSONArray videos = StubServer.data.getJSONArray("videos");
		String section = req.str("section");
		JSONArray chosen = new JSONArray();
		for (int i = 0; i < videos.length(); i++) {
			JSONObject v = videos.getJSONObject(i);
			if (section.isEmpty() || section.equals("0") || section.equals(v.getString("section")))
				chosen.put(v);
		}
		JSONArray list = new JSONArray();
		int page = req.num("page", 1);
		int size = req.num("page_size", 10);
		for (int i = Math.max(0, (page - 1) * size); size > 0 && i < Math.min(chosen.length(), page * size); i++) {
			JSONObject v = chosen.getJSONObject(i);
			String player = StubServer.baseUrl + "/player/" + v.getString("id");
			list.put(new JSONObject().put("id", v.getString("id")).put("series", v.getString("series"))
					.put("name", v.getString("name")).put("img", StubServer.baseUrl + "/img/video-" + v.getString("id") + ".png")
					.put("frame_rt", "<iframe width=\"640\" height=\"360\" src=\"" + player + "\" frameborder=\"0\"></iframe>")
					.put("date", day(v)).put("url", player));
		}
		return answer(new JSONObject().put("page", page).put("element_count", chosen.length()).put("list", list));
	}

	private static JSONObject find(String kind, String id) throws JSONException {
		JSONArray all = StubServer.data.getJSONArray(kind);
		for (int i = 0; i < all.length(); i++) {
			if (all.getJSONObject(i).getString("id").equals(id))
				return all.getJSONObject(i);
		}
		return null;
	}

	private static Reply answer(Object data) throws JSONException {
		JSONObject response = new JSONObject().put("status", 200).put("data", data);
		return StubServer.json(200, new JSONObject().put("status", 200).put("response", response));
	}
}
