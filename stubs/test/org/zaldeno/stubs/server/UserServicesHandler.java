/*
 * Answers user_services dispatches from maps held in this handler and in the StubStore, with
 * handle synchronized so that handle calls change accounts and fileInfo one at a time. Sign-up and
 * sign-in check a plain e-mail to password map; uploads keep each anki, words or notes file in
 * store.uploads and record its name, size and time per gmailHash for getUserFile.
 */
package org.zaldeno.stubs.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Server stand-in for user_services.php: e-mail sign-in and sign-up, password recovery, the
 * user's backup files (multipart upload, info) and library data; and user_services_enc.php
 * (get_user_account). Accounts and files are kept in memory.
 */
public class UserServicesHandler implements Handler {
	private static final String[] FILE_TYPES = {"anki", "words", "notes"};
	private final ServerStandIn server;
	/** email -> password */
	public final Map<String, String> accounts = new LinkedHashMap<>();
	private final Map<String, Map<String, Object>> fileInfo = new LinkedHashMap<>();
	/** Account (md5 of the e-mail) -> the time spent the server counts for its level (ms). */
	public final Map<String, Long> stablePoints = new LinkedHashMap<>();

	public UserServicesHandler(ServerStandIn server) {
		this.server = server;
	}

	@Override
	public synchronized Reply handle(Request r) {
		StubStore store = server.store;
		String d = r.dispatch();
		if (d == null) {
			return null;
		}
		String hash = r.get("gmailHash");
		switch (d) {
			case "signUp":
				if (accounts.containsKey(r.get("email"))) {
					return account(null, 111, "This e-mail already has an account.");
				}
				accounts.put(r.get("email"), r.get("password"));
				return account(r.get("email"), 0, null);
			case "signIn":
				if (r.get("password") != null && r.get("password").equals(accounts.get(r.get("email")))) {
					return account(r.get("email"), 0, null);
				}
				return account(null, 111, "Wrong e-mail or password.");
			case "recoverPassword":
				return accounts.containsKey(r.get("email")) ? Reply.response(0, "A recovery e-mail was sent.", null)
						: Reply.response(135, "No account with this e-mail.", null);
			case "getUserFile": {
				Map<String, Object> w = new LinkedHashMap<>();
				List<Object> strips = new ArrayList<>();
				// an account without backups gets a record without files
				strips.add(fileInfo.getOrDefault(hash, new LinkedHashMap<>()));
				w.put("errorCode", 0);
				w.put("strips", strips);
				return Reply.json(w);
			}
			case "uploadUserFiles": {
				Map<String, Object> info = fileInfo.computeIfAbsent(hash, k -> new LinkedHashMap<>());
				info.put("userDevice", r.get("device"));
				info.put("deviceId", r.get("installId"));
				info.put("appVersion", r.getLong("appVersion", 0));
				for (String type : FILE_TYPES) {
					byte[] file = r.files.get(type);
					if (file != null) {
						store.uploads.put(hash + "/" + type, file);
						// SonUserFile's names: ankiFileName, ankiFileSize, ankiUpdateTimeStamp, wordsFileName ...
						info.put(type + "FileName", r.fileNames.get(type));
						info.put(type + "FileSize", (long) file.length);
						info.put(type + (type.equals("anki") ? "" : "File") + "UpdateTimeStamp", System.currentTimeMillis());
					}
				}
				return Reply.ok();
			}
			case "syncUpUserData":
				store.userData.put(hash, r.get("data"));
				return Reply.ok();
			case "getUserData": {
				String data = store.userData.get(hash);
				return data != null ? Reply.json(data) : Reply.status(404);
			}
			case "get_user_account": {
				Map<String, Object> ua = new LinkedHashMap<>();
				ua.put("stablePoints", stablePoints.getOrDefault(r.get("emailHash"), 0L));
				return Reply.json(ua);
			}
			default:
				return null;
		}
	}

	private static Reply account(String email, long errorCode, String message) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("email", email);
		m.put("errorCode", errorCode);
		m.put("errorMessage", message);
		return Reply.json(m);
	}
}
