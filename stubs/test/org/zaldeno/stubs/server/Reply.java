/*
 * Builds the replies the handlers return: JSON through a Gson that writes nulls, HTML text, raw
 * bytes, errorCode results or a bare status, each with chainable extra headers.
 */
package org.zaldeno.stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Server stand-in: one HTTP reply (status, content type, body, extra headers).
 */
public class Reply {
	static final Gson GSON = new GsonBuilder().serializeNulls().create();

	public final int status;
	public final String contentType;
	public final byte[] body;
	public final Map<String, String> headers = new LinkedHashMap<>();

	public Reply(int status, String contentType, byte[] body) {
		this.status = status;
		this.contentType = contentType;
		this.body = body;
	}

	public static Reply json(Object value) {
		String text = value instanceof String ? (String) value : GSON.toJson(value);
		return new Reply(200, "application/json; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
	}

	public static Reply text(String text) {
		return new Reply(200, "text/html; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
	}

	public static Reply bytes(String contentType, byte[] data) {
		return new Reply(200, contentType, data);
	}

	/**
	 * A SonResponse: errorCode 0 is success.
	 */
	public static Reply response(long errorCode, String errorMessage, String extra) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("errorCode", errorCode);
		m.put("errorMessage", errorMessage);
		m.put("extra", extra);
		return json(m);
	}

	public static Reply ok() {
		return response(0, "OK", null);
	}

	public static Reply status(int status) {
		return new Reply(status, "text/plain", ("HTTP " + status).getBytes(StandardCharsets.UTF_8));
	}

	public Reply header(String name, String value) {
		headers.put(name, value);
		return this;
	}
}
