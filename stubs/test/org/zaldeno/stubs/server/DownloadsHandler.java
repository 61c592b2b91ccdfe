/*
 * Turns a download request into a whole file's bytes, then returns them from the requested offset
 * on. The file is chosen first by path (audio, video, dictionaries, the image page) and then by
 * query parameters (uploaded backups, audio or video names, dic). Media files are made up by
 * searching catalog collections for a matching name. The reply carries the remaining bytes and
 * headers giving the part length and the full size.
 */
package org.zaldeno.stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.Base64;

/**
 * Server stand-in for the files the app downloads: audio and video of the catalog (placeholder
 * bytes of the size the catalog states), dictionary files built by stubs.dict.DictionaryFiles, the user's
 * uploaded backups, and theme and social images (a 1x1 PNG). Downloads resume from "offset".
 */
public class DownloadsHandler implements Handler {
	private static final byte[] PNG = Base64.getDecoder().decode(
			"iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");
	private final ServerStandIn server;

	public DownloadsHandler(ServerStandIn server) {
		this.server = server;
	}

	@Override
	public Reply handle(Request r) throws Exception {
		String path = r.path;
		long offset = r.getLong("offset", 0);
		// An offset written into the path as &offset=N overrides the query parameter and is cut
		// off the path, so the prefix and equality checks below see the bare path.
		int amp = path.indexOf("&offset=");
		if (amp >= 0) {
			offset = Long.parseLong(path.substring(amp + "&offset=".length()));
			path = path.substring(0, amp);
		}
		byte[] data;
		String type;
		if (path.startsWith("/evData/audios/")) {
			data = media(path.substring("/evData/audios/".length()), "audioName", "audioSize");
			type = "audio/mpeg";
		} else if (path.startsWith("/evData/videos/")) {
			data = media(path.substring("/evData/videos/".length()), "videoName", "videoSize");
			type = "video/mp4";
		} else if (path.startsWith("/dics/")) {
			data = org.zaldeno.stubs.dict.DictionaryFiles.servedDic(path.substring("/dics/".length()));
			type = "application/octet-stream";
		} else if (path.equals("/eVillage/liteDownload.php")) {
			data = PNG;
			type = "image/png";
		} else if ("downloadSingleUserFile".equals(r.dispatch())) {
			data = server.store.uploads.get(r.get("gmailHash") + "/" + r.get("fileType"));
			type = "application/octet-stream";
		} else if (r.get("audioName") != null || r.get("audioNameX") != null) {
			data = media(r.get("audioNameX") != null ? r.get("audioNameX") : r.get("audioName"), "audioName", "audioSize");
			type = "audio/mpeg";
		} else if (r.get("videoName") != null) {
			data = media(r.get("videoName"), "videoName", "videoSize");
			type = "video/mp4";
		} else if (r.get("dic") != null) {
			data = org.zaldeno.stubs.dict.DictionaryFiles.servedDic(r.get("dic"));
			type = "application/octet-stream";
		} else {
			return null;
		}
		if (data == null) {
			return Reply.status(404);
		}
		// An offset past the end is clamped and gives an empty body instead of an exception. A
		// 100-byte file at offset 150 returns 0 bytes with myFullFileSize 100.
		byte[] part = Arrays.copyOfRange(data, (int) Math.min(offset, data.length), data.length);
		return Reply.bytes(type, part)
				.header("Accept-Ranges", "bytes")
				.header("myContentLength", String.valueOf(part.length))
				.header("myFullFileSize", String.valueOf(data.length));
	}

	/**
	 * Placeholder bytes for the catalog item with that file name, as long as its stated size.
	 */
	private byte[] media(String name, String nameField, String sizeField) {
		// The collections are searched in this order and the first record with a matching name
		// wins; its sizeField sets the length.
		for (String collection : new String[]{"transcripts.json", "words_of_day.json", "video_transcripts.json"}) {
			for (JsonElement e : server.store.array(collection)) {
				JsonObject o = e.getAsJsonObject();
				if (o.has(nameField) && name.equals(o.get(nameField).getAsString())) {
					byte[] data = new byte[(int) StubStore.number(o, sizeField)];
					// The first bytes make the placeholder start like an MP3 with an ID3 tag or an
					// MP4 ftyp box. A file shorter than this head gets only the bytes that fit.
					byte[] head = nameField.equals("audioName") ? new byte[]{'I', 'D', '3', 3, 0} : new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'};
					System.arraycopy(head, 0, data, 0, Math.min(head.length, data.length));
					return data;
				}
			}
		}
		return null;
	}
}
