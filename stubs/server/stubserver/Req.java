package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One request to the server stand-in: its method, its path (without a trailing slash) and its
 * parameters, from the query and from the body (a UTF-8 form or multipart/form-data, whose file
 * parts go to files).
 */
final class Req {
	final String method;
	final String path;
	final Map<String, List<String>> params = new LinkedHashMap<String, List<String>>();
	final Map<String, byte[]> files = new HashMap<String, byte[]>();

	Req(HttpExchange ex) throws IOException {
		method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
		String p = ex.getRequestURI().getPath();
		while (p.length() > 1 && p.endsWith("/"))
			p = p.substring(0, p.length() - 1);
		path = p;
		addForm(ex.getRequestURI().getRawQuery());
		byte[] body = readAll(ex.getRequestBody());
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.toLowerCase(Locale.ROOT).startsWith("multipart/form-data"))
			addMultipart(body, boundary(type));
		else if (body.length > 0)
			addForm(new String(body, "UTF-8"));
	}

	/** The first value of a parameter, or null when it was not sent. */
	String get(String name) {
		List<String> values = params.get(name);
		return values == null || values.isEmpty() ? null : values.get(0);
	}

	/** The first value of a parameter, or "" when it was not sent. */
	String str(String name) {
		String value = get(name);
		return value == null ? "" : value;
	}

	/** Every value of a repeated parameter, in the order sent. */
	List<String> all(String name) {
		List<String> values = params.get(name);
		return values == null ? Collections.<String>emptyList() : values;
	}

	/** An integer parameter, def when it was not sent or is not a number. */
	int num(String name, int def) {
		try {
			return Integer.parseInt(str(name).trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	private void add(String name, String value) {
		if (name.isEmpty())
			return;
		List<String> values = params.get(name);
		if (values == null)
			params.put(name, values = new ArrayList<String>());
		values.add(value);
	}

	private void addForm(String form) throws UnsupportedEncodingException {
		if (form == null || form.isEmpty())
			return;
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			add(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
		}
	}

	private static String boundary(String type) {
		Matcher m = Pattern.compile("boundary=(?:\"([^\"]+)\"|([^;\\s]+))").matcher(type);
		return !m.find() ? "" : m.group(1) != null ? m.group(1) : m.group(2);
	}

	// Parts lie between "--boundary" lines; each has headers, an empty line, then its content
	private void addMultipart(byte[] body, String boundary) throws UnsupportedEncodingException {
		byte[] delimiter = ("--" + boundary).getBytes("ISO-8859-1");
		byte[] headEnd = "\r\n\r\n".getBytes("ISO-8859-1");
		int at = indexOf(body, delimiter, 0);
		while (at >= 0) {
			int start = at + delimiter.length + 2;
			int next = indexOf(body, delimiter, start);
			if (next < 0)
				break;
			int head = indexOf(body, headEnd, start);
			if (head >= 0 && head < next) {
				String headers = new String(body, start, head - start, "UTF-8");
				byte[] content = Arrays.copyOfRange(body, head + 4, Math.max(head + 4, next - 2));
				String name = attribute(headers, "name");
				if (attribute(headers, "filename") != null)
					files.put(name, content);
				else if (name != null)
					add(name, new String(content, "UTF-8"));
			}
			at = next;
		}
	}

	private static String attribute(String headers, String key) {
		Matcher m = Pattern.compile("(?:^|[;\\s])" + key + "=\"([^\"]*)\"").matcher(headers);
		return m.find() ? m.group(1) : null;
	}

	private static int indexOf(byte[] data, byte[] part, int from) {
		outer: for (int i = Math.max(from, 0); i <= data.length - part.length; i++) {
			for (int j = 0; j < part.length; j++) {
				if (data[i + j] != part[j])
					continue outer;
			}
			return i;
		}
		return -1;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int count;
		while ((count = in.read(buffer)) != -1)
			out.write(buffer, 0, count);
		return out.toByteArray();
	}
}
