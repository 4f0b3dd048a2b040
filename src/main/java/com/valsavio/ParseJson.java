package com.valsavio;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends one request to the server and returns its body parsed as a JSONObject, whatever the HTTP
 * code (the servers put their own status into the JSON). Returns null when the request or the
 * parse fails. Must be called off the main thread.
 */
public class ParseJson {

	private static final String CHARSET = "UTF-8";
	private static final int CONNECT_TIMEOUT = 15000;
	private static final int READ_TIMEOUT = 30000;

	public ParseJson() {
	}

	/*
	 * GET: the params are appended to the query (after "&" when the URL already has a "?").
	 * Receive: url, params (may be null)
	 */
	public JSONObject makeHttpRequest(String url, List<NameValuePair> params) {
		try {
			String query = encodeParams(params);
			if (!query.isEmpty())
				url += (url.contains("?") ? "&" : "?") + query;
			HttpURLConnection connection = open(url, "GET");
			return readAnswer(connection);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/*
	 * POST: the params go as an UTF-8 form body.
	 * Receive: url, params (may be null)
	 */
	public JSONObject makePostRequest(String url, List<NameValuePair> params) {
		try {
			// With null params an empty body is still sent.
			byte[] body = encodeParams(params).getBytes(CHARSET);
			HttpURLConnection connection = open(url, "POST");
			connection.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded; charset=UTF-8");
			send(connection, body);
			return readAnswer(connection);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/*
	 * PUT multipart/form-data: the params, a "session_id" field and, when photoPath is not empty,
	 * that file as the part "photo".
	 * Receive: url, params (may be null), path of the photo or "", session id
	 */
	public JSONObject UpdateUserData(String url, List<NameValuePair> params,
			String photoPath, String sessionId) {
		try {
			// A new boundary per request. The same string goes into the Content-Type header below.
			String boundary = "----ValsavioBoundary" + System.currentTimeMillis();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			if (params != null) {
				for (NameValuePair pair : params)
					writeField(body, boundary, pair.getName(), pair.getValue());
			}
			// session_id always comes after the params; null becomes "".
			writeField(body, boundary, "session_id", sessionId);
			if (photoPath != null && !photoPath.isEmpty()) {
				File photo = new File(photoPath);
				// The part is always declared image/jpeg, whatever the file holds.
				write(body, "--" + boundary + "\r\n"
						+ "Content-Disposition: form-data; name=\"photo\"; filename=\""
						+ photo.getName() + "\"\r\n"
						+ "Content-Type: image/jpeg\r\n\r\n");
				// The file is closed even when copying fails.
				InputStream in = new FileInputStream(photo);
				try {
					copy(in, body);
				} finally {
					in.close();
				}
				write(body, "\r\n");
			}
			// The closing boundary ends with "--".
			write(body, "--" + boundary + "--\r\n");

			HttpURLConnection connection = open(url, "PUT");
			connection.setRequestProperty("Content-Type",
					"multipart/form-data; boundary=" + boundary);
			// The whole body, photo included, is built in memory before sending.
			send(connection, body.toByteArray());
			return readAnswer(connection);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private HttpURLConnection open(String url, String method) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestMethod(method);
		connection.setConnectTimeout(CONNECT_TIMEOUT);
		connection.setReadTimeout(READ_TIMEOUT);
		connection.setRequestProperty("Accept", "application/json");
		connection.setRequestProperty("Accept-Charset", CHARSET);
		return connection;
	}

	private void send(HttpURLConnection connection, byte[] body) throws IOException {
		// No streaming mode: the connection keeps the body, so that the error stream of a 401
		// answer can still be read
		connection.setDoOutput(true);
		OutputStream out = connection.getOutputStream();
		try {
			out.write(body);
		} finally {
			out.close();
		}
	}

	// The body of any answer, the error stream for codes >= 400, parsed as JSON
	private JSONObject readAnswer(HttpURLConnection connection) throws IOException, JSONException {
		try {
			int code = connection.getResponseCode();
			// The error stream may be null, and then the answer is null.
			InputStream in = (code >= 400) ? connection.getErrorStream() : connection.getInputStream();
			if (in == null)
				return null;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try {
				copy(in, bytes);
			} finally {
				in.close();
			}
			// Trimmed before parsing. A body that is not a JSON object throws, and the public
			// methods return null.
			return new JSONObject(bytes.toString(CHARSET).trim());
		} finally {
			// The connection is dropped in every case, after the body has been read.
			connection.disconnect();
		}
	}

	// name=value pairs joined by "&", UTF-8 URL-encoded; null names or values become ""
	private String encodeParams(List<NameValuePair> params) throws IOException {
		StringBuilder query = new StringBuilder();
		// Null params give "", and then no "?" is added to the URL.
		if (params == null)
			return "";
		for (NameValuePair pair : params) {
			if (query.length() > 0)
				query.append('&');
			query.append(URLEncoder.encode(orEmpty(pair.getName()), CHARSET));
			query.append('=');
			query.append(URLEncoder.encode(orEmpty(pair.getValue()), CHARSET));
		}
		return query.toString();
	}

	private void writeField(ByteArrayOutputStream body, String boundary, String name, String value)
			throws IOException {
		write(body, "--" + boundary + "\r\n"
				+ "Content-Disposition: form-data; name=\"" + orEmpty(name) + "\"\r\n"
				+ "Content-Type: text/plain; charset=UTF-8\r\n\r\n"
				+ orEmpty(value) + "\r\n");
	}

	private static void write(ByteArrayOutputStream out, String text) throws IOException {
		out.write(text.getBytes(CHARSET));
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		// Copied in 8 KB chunks until end of stream.
		byte[] buffer = new byte[8192];
		int count;
		while ((count = in.read(buffer)) != -1)
			out.write(buffer, 0, count);
	}

	private static String orEmpty(String text) {
		return (text == null) ? "" : text;
	}
}
