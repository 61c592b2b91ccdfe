/*
 * Parses one request: query fields first, then the body, either as multipart (split on the
 * boundary, with files kept apart by field name) or as url-encoded text; a later field overwrites
 * an earlier one of the same name.
 */
package org.zaldeno.stubs.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Server stand-in: one request, with the query, url-encoded and multipart fields merged into
 * params and the multipart files kept apart.
 */
public class Request {
	public final String method;
	public final String path;
	public final Map<String, String> params = new LinkedHashMap<>();
	public final Map<String, byte[]> files = new LinkedHashMap<>();
	public final Map<String, String> fileNames = new LinkedHashMap<>();

	Request(String method, String path, String query, String contentType, InputStream body) throws IOException {
		this.method = method;
		this.path = path;
		parseUrlEncoded(query);
		byte[] data = readAll(body);
		if (contentType != null && contentType.startsWith("multipart/form-data")) {
			parseMultipart(data, contentType.substring(contentType.indexOf("boundary=") + "boundary=".length()).trim());
		} else if (data.length > 0) {
			parseUrlEncoded(new String(data, StandardCharsets.UTF_8));
		}
	}

	public String dispatch() {
		return params.get("dispatch");
	}

	public String get(String name) {
		return params.get(name);
	}

	public long getLong(String name, long def) {
		String v = params.get(name);
		if (v == null || v.isEmpty() || v.equals("null")) {
			return def;
		}
		return Long.parseLong(v.trim());
	}

	private void parseUrlEncoded(String text) throws IOException {
		if (text == null || text.isEmpty()) {
			return;
		}
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
	}

	private void parseMultipart(byte[] data, String boundary) {
		// ISO-8859-1 keeps one char per byte, so part bodies map back to the same bytes
		String all = new String(data, StandardCharsets.ISO_8859_1);
		String delimiter = "--" + boundary;
		for (String part : all.split(java.util.regex.Pattern.quote(delimiter))) {
			int headerEnd = part.indexOf("\r\n\r\n");
			if (headerEnd < 0) {
				continue;
			}
			String headers = part.substring(0, headerEnd);
			String value = part.substring(headerEnd + 4);
			if (value.endsWith("\r\n")) {
				value = value.substring(0, value.length() - 2);
			}
			String name = attribute(headers, "name");
			if (name == null) {
				continue;
			}
			String fileName = attribute(headers, "filename");
			byte[] bytes = value.getBytes(StandardCharsets.ISO_8859_1);
			if (fileName != null) {
				files.put(name, bytes);
				fileNames.put(name, fileName);
			} else {
				params.put(name, new String(bytes, StandardCharsets.UTF_8));
			}
		}
	}

	private static String attribute(String headers, String name) {
		String key = name + "=\"";
		int i = headers.indexOf(";" + key);
		if (i < 0) {
			i = headers.indexOf("; " + key);
		}
		if (i < 0) {
			return null;
		}
		int start = headers.indexOf(key, i) + key.length();
		return headers.substring(start, headers.indexOf('"', start));
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[16384];
		int n;
		while ((n = in.read(buf)) != -1) {
			bos.write(buf, 0, n);
		}
		return bos.toByteArray();
	}
}
