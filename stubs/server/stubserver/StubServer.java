package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app's servers: the auth and user API (/api/v2/auth/..., /api/auth/forgot,
 * /api/v2/user/), the statics API (/api/v2/statics/...: schedule, blog, videos) and the quest
 * server (/api/v1/...). It answers for every host the app names, which the JVM resolves to
 * 127.0.0.1 (stubs/hosts): HTTP on port 80 and HTTPS on port 443 with the keystore
 * target/stub-tls.p12 (password: system property stub.tls.password). Requests are routed by path
 * only. Content comes from stubs/server/data.json; users, sessions, progress, badges,
 * achievements and purchases live in memory. It also serves the small PNGs (/img/...), uploaded
 * photos (/photo/...) and the HTML pages (/blog/, /player/, /page/) its content links to.
 *
 * For tests: start() starts both listeners once per JVM, reset() gives fresh state and anchors the
 * content's relative times at the moment it is called, setClockOffsetMillis(ms) moves the
 * server's clock, lastRequest(path) tells what was last sent to a path. State is kept in system
 * properties so that these calls reach the running server from any class loader. Standalone: main().
 */
public final class StubServer {
	private static final String STARTED = "stubserver.started";
	private static final String RESET = "stubserver.reset";
	private static final String CLOCK = "stubserver.clockOffsetMillis";
	private static final String SEEN = "stubserver.request.";

	static JSONObject data;
	static String baseUrl;
	/** The moment the content's relative times count from (start or the last reset). */
	static long anchor;

	private static final Object LOCK = new Object();
	private static final Map<String, byte[]> PNGS = new HashMap<String, byte[]>();
	private static long launchedAt;
	private static String seenReset;

	private StubServer() {
	}

	/** Starts the HTTP and HTTPS listeners, once per JVM. */
	public static void start() {
		Properties props = System.getProperties();
		synchronized (props) {
			if (props.getProperty(STARTED) != null)
				return;
			try {
				launch();
			} catch (Exception e) {
				throw new IllegalStateException("The server stand-in could not start", e);
			}
			props.setProperty(STARTED, "true");
		}
	}

	/** Clears users, sessions and progress, puts the clock back and re-anchors relative times. */
	public static void reset() {
		System.clearProperty(CLOCK);
		for (String key : System.getProperties().stringPropertyNames()) {
			if (key.startsWith(SEEN))
				System.clearProperty(key);
		}
		System.setProperty(RESET, System.currentTimeMillis() + ":" + System.nanoTime());
	}

	/** Moves the server's clock by offset milliseconds (negative: into the past). */
	public static void setClockOffsetMillis(long offset) {
		System.setProperty(CLOCK, Long.toString(offset));
	}

	/** The last request to a path (as "/api/v1/tasks/12"): "METHOD {name=[values], ...}", null when none. */
	public static String lastRequest(String path) {
		return System.getProperty(SEEN + path);
	}

	/** The server's clock. */
	static long now() {
		return System.currentTimeMillis() + Long.getLong(CLOCK, 0L);
	}

	public static void main(String[] args) throws Exception {
		System.setProperty("stub.log", "true");
		start();
		System.out.println("Server stand-in running on 127.0.0.1:80 and :443");
		Thread.currentThread().join();
	}

	private static void launch() throws Exception {
		String file = System.getProperty("stub.data", "stubs/server/data.json");
		data = new JSONObject(new String(Files.readAllBytes(new File(file).toPath()), "UTF-8"));
		baseUrl = data.getString("base_url");
		resolve(data);
		launchedAt = System.currentTimeMillis();
		syncState();

		HttpServer http = HttpServer.create(
				new InetSocketAddress("127.0.0.1", Integer.getInteger("stub.http.port", 80)), 0);
		http.createContext("/", HANDLER);
		http.start();

		File keys = new File(System.getProperty("stub.tls.keystore", "target/stub-tls.p12"));
		if (!keys.isFile()) {
			System.err.println("Server stand-in: no " + keys + ", HTTPS is off");
			return;
		}
		char[] password = System.getProperty("stub.tls.password", "stubserver").toCharArray();
		KeyStore store = KeyStore.getInstance("PKCS12");
		InputStream in = new FileInputStream(keys);
		try {
			store.load(in, password);
		} finally {
			in.close();
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(store, password);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(
				new InetSocketAddress("127.0.0.1", Integer.getInteger("stub.https.port", 443)), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(tls));
		https.createContext("/", HANDLER);
		https.start();
	}

	// Applies a reset() made since the last request (or the first state at launch)
	private static void syncState() throws JSONException {
		String reset = System.getProperty(RESET, "");
		if (reset.equals(seenReset))
			return;
		seenReset = reset;
		anchor = reset.isEmpty() ? launchedAt : Long.parseLong(reset.substring(0, reset.indexOf(':')));
		Accounts.reset();
		Quests.reset();
	}

	private static final HttpHandler HANDLER = new HttpHandler() {
		@Override
		public void handle(HttpExchange ex) throws IOException {
			Reply reply;
			try {
				Req req = new Req(ex);
				System.setProperty(SEEN + req.path, req.method + " " + req.params);
				synchronized (LOCK) {
					syncState();
					reply = route(req);
				}
			} catch (Exception e) {
				e.printStackTrace();
				reply = error(500, "Internal error: " + e);
			}
			if (Boolean.getBoolean("stub.log"))
				System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + reply.code);
			ex.getResponseHeaders().set("Content-Type", reply.type);
			ex.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
			OutputStream out = ex.getResponseBody();
			out.write(reply.body);
			out.close();
		}
	};

	private static Reply route(Req req) throws Exception {
		String p = req.path;
		if (p.startsWith("/api/v1/"))
			return Quests.handle(req, p.substring("/api/v1/".length()));
		if (p.startsWith("/api/v2/statics/"))
			return Statics.handle(req, p.substring("/api/v2/statics/".length()));
		if (p.startsWith("/api/v2/") || p.startsWith("/api/auth/"))
			return Accounts.handle(req, p);
		if (p.startsWith("/img/"))
			return new Reply(200, "image/png", png(p.substring("/img/".length())));
		if (p.startsWith("/photo/"))
			return Accounts.photo(p.substring("/photo/".length()));
		if (p.startsWith("/blog/"))
			return Statics.blogPage(p.substring("/blog/".length()));
		if (p.startsWith("/player/"))
			return Statics.player(p.substring("/player/".length()));
		if (p.startsWith("/page/") && data.getJSONObject("pages").has(p.substring(6)))
			return html(p.substring(6), data.getJSONObject("pages").getString(p.substring(6)));
		return error(404, "Not found");
	}

	/** An answer: HTTP code, content type and body. */
	static final class Reply {
		final int code;
		final String type;
		final byte[] body;

		Reply(int code, String type, byte[] body) {
			this.code = code;
			this.type = type;
			this.body = body;
		}
	}

	static Reply json(int code, JSONObject body) {
		try {
			return new Reply(code, "application/json; charset=utf-8", body.toString().getBytes("UTF-8"));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** An error readable in both layouts: top-level status (v2) and response.status (v1). */
	static Reply error(int code, String message) {
		try {
			JSONObject response = new JSONObject().put("status", code)
					.put("messages", new JSONArray().put(message));
			return json(code, new JSONObject().put("status", code).put("response", response));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	static Reply html(String title, String text) throws IOException {
		String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title
				+ "</title></head><body><h1>" + title + "</h1><p>" + text + "</p></body></html>";
		return new Reply(200, "text/html; charset=utf-8", page.getBytes("UTF-8"));
	}

	/** A point in time given in hours (field key of o) after the anchor. */
	static long at(JSONObject o, String key) throws JSONException {
		return anchor + Math.round(o.getDouble(key) * 3600000L);
	}

	/** Quest times, as "2015-06-01T12:00:00.000+0300". */
	static String stamp(long time) {
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US).format(new Date(time));
	}

	/** The server's current_time, local time without a zone. */
	static String localTime(long time) {
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(new Date(time));
	}

	// Puts base_url in front of every string of the content that starts with /img/ or /page/
	private static Object resolve(Object value) throws JSONException {
		if (value instanceof JSONObject) {
			JSONObject o = (JSONObject) value;
			List<String> keys = new ArrayList<String>();
			for (Iterator<String> it = o.keys(); it.hasNext();)
				keys.add(it.next());
			for (String key : keys)
				o.put(key, resolve(o.get(key)));
		} else if (value instanceof JSONArray) {
			JSONArray a = (JSONArray) value;
			for (int i = 0; i < a.length(); i++)
				a.put(i, resolve(a.get(i)));
		} else if (value instanceof String
				&& (((String) value).startsWith("/img/") || ((String) value).startsWith("/page/"))) {
			return baseUrl + value;
		}
		return value;
	}

	// A 64x64 PNG with diagonal stripes in a colour taken from the name
	private static byte[] png(String name) throws IOException {
		byte[] cached = PNGS.get(name);
		if (cached != null)
			return cached;
		int size = 64;
		int hash = name.hashCode();
		int[] colour = { 96 + (hash >>> 16 & 127), 96 + (hash >>> 8 & 127), 96 + (hash & 127) };
		ByteArrayOutputStream pixels = new ByteArrayOutputStream();
		for (int y = 0; y < size; y++) {
			pixels.write(0);
			for (int x = 0; x < size; x++) {
				boolean stripe = (x + y) / 8 % 2 == 0;
				for (int c : colour)
					pixels.write(stripe ? c : c / 2);
			}
		}
		ByteArrayOutputStream packed = new ByteArrayOutputStream();
		DeflaterOutputStream deflater = new DeflaterOutputStream(packed);
		deflater.write(pixels.toByteArray());
		deflater.close();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(size).putInt(size)
				.put(new byte[] { 8, 2, 0, 0, 0 }).array());
		chunk(out, "IDAT", packed.toByteArray());
		chunk(out, "IEND", new byte[0]);
		PNGS.put(name, out.toByteArray());
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] content) throws IOException {
		DataOutputStream o = new DataOutputStream(out);
		byte[] name = type.getBytes("US-ASCII");
		CRC32 crc = new CRC32();
		crc.update(name);
		crc.update(content);
		o.writeInt(content.length);
		o.write(name);
		o.write(content);
		o.writeInt((int) crc.getValue());
	}
}
