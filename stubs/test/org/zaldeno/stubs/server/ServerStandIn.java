package org.zaldeno.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's server (main host, download host and Oxford host in one), for tests and
 * the start command: a com.sun.net.httpserver server on a free loopback port. The app reaches it
 * through its one setting, pref PREFS_SERVER_BASE_URL (see ServerUrls.getFallbackBaseUrl); the
 * config it serves names the same address as dlUrl and oxfordUrl.
 *
 * Protocol (the one SyncClient speaks):
 * - A request is a POST of form fields (application/x-www-form-urlencoded, or multipart/form-data
 *   for uploads; downloads may be GET with query fields). Every request carries the base fields
 *   appVersion, installId, market, device (and gmail when signed in) and "dispatch", the action.
 * - The reply is UTF-8 JSON with status 200: lists as {"strips": [...]}, results as a SonResponse
 *   {"errorCode": 0 for success, "errorMessage", "extra"}, or a model object. Another status is a
 *   failure for the app (404 unknown path or dispatch, 410 app too old, 500 server error).
 * - List fields: ids (comma list) with stamps (the app's local update times of those ids, same
 *   order: items not changed on the server since are left out), since (ms: updateTimeStamp later),
 *   seriesIds, sinceTime (s: timeStamp later), limit (newest first), offset. Server updateTimeStamp
 *   is in ms, timeStamp in s.
 * - Texts: sub-transcripts' fa, st and et are encrypted with PhpStringCipher, en with the cipher of
 *   the sub's ver (0 = plain); grammar HTML with PhpStringCipher.
 * - Files: /evData/audios/NAME, /evData/videos/NAME, edownload.php?audioName=|videoName=|dic=, /dics/NAME,
 *   liteDownload.php?dispatch=theme|socialImage&imageName=, with "&offset=N" to resume.
 *
 * Each area's handler sits in its own class and is registered below by path (an exact path, or a
 * prefix ending in "/"); another area adds its handler with one register line. The data is in
 * StubStore.
 */
public class ServerStandIn {
	private static ServerStandIn instance;

	public final StubStore store = new StubStore();
	public final SocialHandler social;
	public final UserServicesHandler users;
	private final Map<String, Handler> handlers = new TreeMap<>();
	private HttpServer server;
	private volatile boolean failing;

	public ServerStandIn() {
		ContentHandler content = new ContentHandler(this);
		register("/eVillage/efacade.php", content);
		register("/eVillage/grammar_services.php", content);
		register("/eVillage/sub_facade.php", new TextsHandler(this));
		register("/eVillage/comment_facade_enc.php", new CommentsHandler(this));
		ReportsHandler reports = new ReportsHandler(this);
		register("/eVillage/reporting_facade.php", reports);
		register("/eVillage/report_services.php", reports);
		register("/eVillage/inapp_facade_enc.php", reports);
		MiscHandler misc = new MiscHandler(this);
		register("/eVillage/miscFacadeEnc.php", misc);
		register("/app-config.php", misc);
		register("/app-status.php", misc);
		register("/futurePlans.php", misc);
		users = new UserServicesHandler(this);
		register("/eVillage/user_services.php", users);
		register("/eVillage/user_services_enc.php", users);
		DownloadsHandler downloads = new DownloadsHandler(this);
		register("/evData/audios/", downloads);
		register("/evData/videos/", downloads);
		register("/dics/", downloads);
		register("/edownload.php", downloads);
		register("/eVillage/edownload.php", downloads);
		register("/eVillage/liteDownload.php", downloads);
		social = new SocialHandler(this);
		register("/eVillage/social/social_facade.php", social);
		register("/evData/social/userAudios/", social);
		register("/oxford/oxford_facade.php", new org.zaldeno.stubs.dict.OxfordHandler());
	}

	/**
	 * The one stand-in of this JVM, started on first use (the app caches its base URL, so the
	 * address must not change between tests).
	 */
	public static synchronized ServerStandIn ensureStarted() throws IOException {
		if (instance == null) {
			instance = new ServerStandIn();
			instance.start();
		}
		return instance;
	}

	/**
	 * Starts the stand-in (once per JVM) and points the app at it through its one server setting,
	 * pref PREFS_SERVER_BASE_URL; ServerUrls' remembered address is dropped so the setting applies now.
	 */
	public static ServerStandIn forApp() throws IOException {
		ServerStandIn standIn = ensureStarted();
		org.zaldeno.ebookpal.util.UserPrefs.setPref("PREFS_SERVER_BASE_URL", standIn.baseUrl());
		// the server's public key is part of the setting (the social requests' Encryptor)
		org.zaldeno.ebookpal.util.UserPrefs.setPref("PREFS_SERVER_PUBLIC_KEY", standIn.social.publicKey());
		try {
			java.lang.reflect.Field cached = org.zaldeno.ebookpal.util.ServerUrls.class.getDeclaredField("baseUrl");
			cached.setAccessible(true);
			cached.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		standIn.setFailing(false);
		return standIn;
	}

	public void register(String path, Handler handler) {
		handlers.put(path, handler);
	}

	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::serve);
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "server-stand-in");
			t.setDaemon(true);
			return t;
		}));
		server.start();
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/**
	 * While set, every request is answered 500, as by a broken server.
	 */
	public void setFailing(boolean failing) {
		this.failing = failing;
	}

	private Handler handlerFor(String path) {
		Handler h = handlers.get(path);
		if (h != null) {
			return h;
		}
		String best = null;
		for (String p : handlers.keySet()) {
			if (p.endsWith("/") && path.startsWith(p) && (best == null || p.length() > best.length())) {
				best = p;
			}
		}
		return best != null ? handlers.get(best) : null;
	}

	private void serve(HttpExchange exchange) throws IOException {
		Reply reply;
		try {
			Request request = new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
					exchange.getRequestURI().getRawQuery(), exchange.getRequestHeaders().getFirst("Content-Type"),
					exchange.getRequestBody());
			store.requests.add(request.path + " " + request.dispatch());
			Handler handler = handlerFor(request.path.contains("&") ? request.path.substring(0, request.path.indexOf('&')) : request.path);
			if (failing) {
				reply = Reply.status(500);
			} else if (handler == null) {
				reply = Reply.status(404);
			} else {
				reply = handler.handle(request);
				if (reply == null) {
					reply = Reply.status(404);
				}
			}
		} catch (Throwable t) {
			t.printStackTrace();
			reply = new Reply(500, "text/plain", String.valueOf(t).getBytes(StandardCharsets.UTF_8));
		}
		exchange.getResponseHeaders().set("Content-Type", reply.contentType);
		for (Map.Entry<String, String> h : reply.headers.entrySet()) {
			exchange.getResponseHeaders().set(h.getKey(), h.getValue());
		}
		exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(reply.body);
		}
	}

	/**
	 * A data file's text with "{base}" replaced by this server's address.
	 */
	String withBase(String text) {
		return text.replace("{base}", baseUrl());
	}
}
