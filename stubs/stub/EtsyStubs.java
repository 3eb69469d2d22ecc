/*
 * Stand-in for every host ShopShaper talks to, on one local port (127.0.0.1, default 8910):
 *   /v3/application/...          Etsy Open API v3 (openapi.etsy.com)            -> EtsyApi
 *   POST /v3/public/oauth/token  Etsy OAuth token address (api.etsy.com)        -> EtsyOAuth
 *   GET /oauth/connect           Etsy OAuth connect page (www.etsy.com)          -> EtsyOAuth
 *   POST /shopshaper/access.php  ShopShaper licence server (always refuses)     -> LicenceServer
 *   GET /files/...               Etsy's image and video hosts (the urls handed out in answers)
 * Start it with `mvn -q test-compile exec:java [-Dexec.args=PORT]` and run the program with
 * -Dshopshaper.host=http://127.0.0.1:PORT. Tests start it in-process with EtsyStubs.start(0).
 */
package stub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EtsyStubs {
	public static final int DEFAULT_PORT = 8910;

	private final HttpServer server;
	private final ExecutorService executor;
	private final EtsyStore store;
	private final EtsyOAuth oauth;
	private final EtsyApi api;
	private final LicenceServer licence;

	private EtsyStubs(int port) throws IOException {
		store = new EtsyStore(EtsyStore.readSeed());
		oauth = new EtsyOAuth(store);
		api = new EtsyApi(store, oauth);
		licence = new LicenceServer();
		// Serves plain HTTP on the loopback address only, while the Etsy hosts it stands in for
		// are reached over HTTPS at their own public names.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		executor = Executors.newFixedThreadPool(8, r -> {
			Thread t = new Thread(r, "etsy-stub");
			t.setDaemon(true);
			return t;
		});
		server.setExecutor(executor);
		server.createContext("/", this::handle);
		store.base_url = address();
	}

	/** starts the stand-in on the port (0 = a free port) with a freshly seeded store */
	public static EtsyStubs start(int port) throws IOException {
		EtsyStubs stubs = new EtsyStubs(port);
		stubs.server.start();
		System.out.println("stub: Etsy stand-in listening on " + stubs.address());
		return stubs;
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/** http://127.0.0.1:PORT, the value for -Dshopshaper.host */
	public String address() {
		return "http://127.0.0.1:" + port();
	}

	/** the in-memory state (read it; change it only through HTTP) */
	public EtsyStore store() {
		return store;
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
		System.out.println("stub: stopped " + address());
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0].trim()) : DEFAULT_PORT;
		EtsyStubs stubs = start(port);
		System.out.println("stub: run ShopShaper with -Dshopshaper.host=" + stubs.address());
		for (EtsyStore.User u : stubs.store.users.values()) {
			EtsyStore.Shop s = stubs.store.shops.get(u.shop_id);
			System.out.println("stub:   user " + u.user_id + " (" + u.login_name + "), shop " + s.shop_id + " " + s.shop_name
					+ ", " + stubs.store.listingsOfShop(s.shop_id).size() + " listings");
		}
		System.out.println("stub: authorization codes: " + stubs.address() + "/oauth/connect?response_type=code&client_id=x&redirect_uri=x&scope=x&state=x&code_challenge=CHALLENGE&code_challenge_method=S256");
		Runtime.getRuntime().addShutdownHook(new Thread(stubs::stop));
		Thread.currentThread().join();
	}

	// ---------------------------------------------------------------- HTTP

	/** one request, body read */
	public static class Request {
		public String method;
		public String path;
		public String raw_query;
		public Map<String, String> query = new LinkedHashMap<>();
		public String content_type = "";
		public String authorization;
		public byte[] body;

		public String bodyText() {
			return new String(body, StandardCharsets.UTF_8);
		}

		/** form body (x-www-form-urlencoded, decoded leniently) */
		public Map<String, String> form() {
			return parseForm(bodyText());
		}

		public boolean isMultipart() {
			return content_type.toLowerCase(Locale.ROOT).startsWith("multipart/form-data");
		}

		public JsonElement json() {
			String text = bodyText().trim();
			if (text.isEmpty()) {
				throw EtsyStore.bad("a JSON body is required");
			}
			try {
				return JsonParser.parseString(text);
			} catch (RuntimeException ex) {
				throw EtsyStore.bad("the body is not JSON: " + ex.getMessage());
			}
		}

		public List<Part> parts() {
			Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(content_type);
			if (!m.find()) {
				throw EtsyStore.bad("multipart body without boundary");
			}
			return parseMultipart(body, m.group(1));
		}
	}

	/** one part of a multipart/form-data body */
	public static class Part {
		public String name = "";
		public String filename;
		public String content_type;
		public byte[] data;

		public String text() {
			return new String(data, StandardCharsets.UTF_8);
		}
	}

	/** one answer */
	public static class Reply {
		public int status;
		public String content_type;
		public byte[] body;

		public Reply(int status, String content_type, byte[] body) {
			this.status = status;
			this.content_type = content_type;
			this.body = body;
		}

		public static Reply json(int status, JsonObject obj) {
			return new Reply(status, "application/json", obj.toString().getBytes(StandardCharsets.UTF_8));
		}

		public static Reply error(int status, String message) {
			JsonObject o = new JsonObject();
			o.addProperty("error", message);
			return json(status, o);
		}

		public static Reply noContent() {
			return new Reply(204, null, new byte[0]);
		}
	}

	private void handle(HttpExchange ex) throws IOException {
		Reply reply;
		Request r = new Request();
		try {
			r.method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
			r.path = ex.getRequestURI().getRawPath();
			r.raw_query = ex.getRequestURI().getRawQuery();
			r.query = parseForm(r.raw_query == null ? "" : r.raw_query);
			String ct = ex.getRequestHeaders().getFirst("Content-Type");
			r.content_type = ct == null ? "" : ct;
			r.authorization = ex.getRequestHeaders().getFirst("Authorization");
			r.body = ex.getRequestBody().readAllBytes();
			reply = route(r);
		} catch (EtsyStore.ApiError e) {
			reply = Reply.error(e.status, e.getMessage());
		} catch (RuntimeException e) {
			System.out.println("stub: exception for " + r.method + " " + r.path + ": " + e);
			e.printStackTrace(System.out);
			reply = Reply.error(500, "stand-in failure: " + e);
		}
		System.out.println("stub: " + r.method + " " + r.path + (r.raw_query == null ? "" : "?" + r.raw_query) + " -> " + reply.status
				+ (reply.status >= 400 ? " " + new String(reply.body, StandardCharsets.UTF_8) : ""));
		if (reply.content_type != null) {
			ex.getResponseHeaders().set("Content-Type", reply.content_type);
		}
		if (reply.status == 204 || reply.body.length == 0) {
			ex.sendResponseHeaders(reply.status, -1);
		} else {
			ex.sendResponseHeaders(reply.status, reply.body.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(reply.body);
			}
		}
		ex.close();
	}

	/**
	 * Picks a handler by path alone and never reads the Host header, so requests meant for the
	 * separate Etsy hosts all share one port and one address space here.
	 */
	private Reply route(Request r) {
		if (r.path.startsWith("/v3/application/")) {
			return api.handle(r, r.path.substring("/v3/application/".length()));
		}
		if (r.path.equals("/v3/public/oauth/token")) {
			return oauth.token(r);
		}
		if (r.path.equals("/oauth/connect")) {
			return oauth.connect(r);
		}
		if (r.path.equals("/shopshaper/access.php")) {
			return licence.handle(r);
		}
		if (r.path.startsWith("/files/")) {
			return file(r);
		}
		return Reply.error(404, "the stand-in has no " + r.path);
	}

	private static final Pattern IMAGE_FILE = Pattern.compile("/files/il_(75x75|fullxfull)_(\\d+)\\.jpg");
	private static final Pattern VIDEO_FILE = Pattern.compile("/files/video_(\\d+)\\.mp4");
	private static final Pattern THUMBNAIL_FILE = Pattern.compile("/files/video_thumb_(\\d+)\\.jpg");

	/** the images and videos at the urls the answers hand out */
	private Reply file(Request r) {
		if (!r.method.equals("GET")) {
			return Reply.error(405, "method " + r.method + " not allowed");
		}
		synchronized (store) {
			Matcher m = IMAGE_FILE.matcher(r.path);
			if (m.matches()) {
				EtsyStore.Image i = store.images.get(Long.parseLong(m.group(2)));
				if (i != null) {
					return new Reply(200, "image/jpeg", m.group(1).equals("75x75") ? i.small_jpeg : i.full_jpeg);
				}
			}
			m = VIDEO_FILE.matcher(r.path);
			if (m.matches()) {
				EtsyStore.Video v = store.videos.get(Long.parseLong(m.group(1)));
				if (v != null) {
					return new Reply(200, "video/mp4", v.data);
				}
			}
			m = THUMBNAIL_FILE.matcher(r.path);
			if (m.matches()) {
				EtsyStore.Video v = store.videos.get(Long.parseLong(m.group(1)));
				if (v != null) {
					return new Reply(200, "image/jpeg", v.thumbnail_jpeg);
				}
			}
		}
		return Reply.error(404, "no file " + r.path);
	}

	// ---------------------------------------------------------------- decoding

	/**
	 * a=b&c=d, decoded like x-www-form-urlencoded ('+' is a space, %XX a byte), but leniently:
	 * a '%' that does not start a valid %XX stays as it is, raw (unencoded) text is kept
	 */
	public static Map<String, String> parseForm(String text) {
		Map<String, String> result = new LinkedHashMap<>();
		for (String piece : text.split("&")) {
			if (piece.isEmpty()) {
				continue;
			}
			int i = piece.indexOf('=');
			String key = decode(i < 0 ? piece : piece.substring(0, i));
			String value = i < 0 ? "" : decode(piece.substring(i + 1));
			if (!key.isEmpty()) {
				result.put(key, value);
			}
		}
		return result;
	}

	public static String decode(String s) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int i = 0;
		while (i < s.length()) {
			char c = s.charAt(i);
			if (c == '+') {
				out.write(' ');
				i++;
			} else if (c == '%' && i + 2 < s.length() && isHex(s.charAt(i + 1)) && isHex(s.charAt(i + 2))) {
				out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
				i += 3;
			} else {
				int cp = s.codePointAt(i);
				byte[] b = new String(Character.toChars(cp)).getBytes(StandardCharsets.UTF_8);
				out.write(b, 0, b.length);
				i += Character.charCount(cp);
			}
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	private static boolean isHex(char c) {
		return Character.digit(c, 16) >= 0;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	public static List<Part> parseMultipart(byte[] body, String boundary) {
		List<Part> parts = new ArrayList<>();
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] header_end = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delimiter, 0);
		while (pos >= 0) {
			int start = pos + delimiter.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
				break; // closing delimiter
			}
			int headers_start = start + 2; // CRLF after the delimiter
			int headers_stop = indexOf(body, header_end, headers_start);
			if (headers_stop < 0) {
				break;
			}
			int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), headers_stop + 4);
			if (next < 0) {
				throw EtsyStore.bad("multipart body is not closed");
			}
			Part p = new Part();
			String headers = new String(body, headers_start, headers_stop - headers_start, StandardCharsets.UTF_8);
			for (String line : headers.split("\r\n")) {
				String lower = line.toLowerCase(Locale.ROOT);
				if (lower.startsWith("content-disposition:")) {
					Matcher m = Pattern.compile("\\bname=\"([^\"]*)\"").matcher(line);
					if (m.find()) {
						p.name = m.group(1);
					}
					m = Pattern.compile("filename=\"([^\"]*)\"").matcher(line);
					if (m.find()) {
						p.filename = m.group(1);
					}
				} else if (lower.startsWith("content-type:")) {
					p.content_type = line.substring(line.indexOf(':') + 1).trim();
				}
			}
			int data_start = headers_stop + 4;
			p.data = java.util.Arrays.copyOfRange(body, data_start, next);
			parts.add(p);
			pos = next + 2;
		}
		return parts;
	}
}
