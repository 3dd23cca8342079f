/*
 * The stand-in for the app's content server, for tests and the start command.
 *
 * A small HTTP server on the JDK's com.sun.net.httpserver that answers every path the app asks
 * for, from content.json beside this file and what users post while it runs (see Content).
 * Requests are GETs with a query (the avatar upload is a POST form); lists are JSON arrays paged
 * by page (from 1) and size (12); Blog_Json, User_Json and Ver_Android are one JSON object;
 * status replies are plain text codes ("1", "0", "-1"); *_Page replies are HTML. Logos in the
 * data are server-relative (img/x.png) and served as solid-colour PNGs; "{server}" in the data
 * becomes getBaseUrl(). A request in a proxy's absolute form (GET http://host/path) reaches the
 * same handlers, which is how the app's IMEI report to its fixed host lands here.
 */
package tsou.stub;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import tsou.stub.Content.Kind;

public class ContentServer {
	private static final String JSON = "application/json; charset=utf-8";
	private static final String TEXT = "text/plain; charset=utf-8";
	private static final String HTML = "text/html; charset=utf-8";
	private static final String APK = "application/vnd.android.package-archive";
	private static final Reply NOT_FOUND = new Reply(404, TEXT, "not found".getBytes(UTF_8));

	/** A reply: status, content type and body. */
	private record Reply(int status, String type, byte[] body) {
	}

	/** The handler of one path. */
	private interface Route {
		Reply answer(Query q) throws IOException;
	}

	private final Content mContent =
			new Content(ContentServer.class.getResourceAsStream("content.json"));
	private final Map<String, Route> mRoutes = new HashMap<String, Route>();
	private final List<String> mRequests = new ArrayList<String>();
	private final Gson mGson = new GsonBuilder().disableHtmlEscaping().create();
	private final ExecutorService mExecutor = Executors.newFixedThreadPool(4, r -> {
		Thread thread = new Thread(r, "ContentServer");
		thread.setDaemon(true);
		return thread;
	});
	private final HttpServer mServer;

	/** A server on localhost; port 0 picks a free port. */
	public ContentServer(int port) throws IOException {
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		mServer.createContext("/", this::serve);
		mServer.setExecutor(mExecutor);
		addRoutes();
	}

	public void start() {
		mServer.start();
	}

	public void stop() {
		mServer.stop(0);
		mExecutor.shutdownNow();
	}

	public int getPort() {
		return mServer.getAddress().getPort();
	}

	public String getBaseUrl() {
		return "http://localhost:" + getPort() + "/";
	}

	/** Every request so far, as path and query without the leading "/". */
	public List<String> getRequests() {
		synchronized (mRequests) {
			return new ArrayList<String>(mRequests);
		}
	}

	/** The version code that Ver_Android reports. */
	public void setVersionCode(int code) {
		synchronized (mContent) {
			mContent.object("version").addProperty("vercode", String.valueOf(code));
		}
	}

	public static void main(String[] args) throws IOException {
		ContentServer server = new ContentServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		server.start();
		System.out.println(server.getBaseUrl());
	}

	// ---- the paths ----

	private void on(String path, Route route) {
		mRoutes.put(path, route);
	}

	private void addRoutes() {
		Content c = mContent;
		Kind news = Content.kind("News");
		Kind pro = Content.kind("Pro");
		Kind blog = Content.kind("Blog");

		on("Channel_List", q -> json(c.channels(q.get("id"))));
		on("Adv_List", q -> json(c.adverts("", q.get("area"))));
		on("City_List", q -> json(Content.rows(c.where("cities", o -> q.get("type").equals(Content.str(o, "type"))),
				"title", "area")));
		on("Adv_chidList", q -> json(c.adverts(q.get("id"), "")));
		on("Adv_Page", q -> page(c.find("adverts", "id", q.get("id"))));
		on("Help_List", q -> json(Content.rows(c.list("help"), "id", "title")));
		on("Help_Page", q -> page(c.find("help", "id", q.get("id"))));
		for (Kind k : Content.KINDS) {
			String idParam = k == pro ? "obj.proid" : "obj.iid";
			on(k.prefix + "_List", q -> json(paged(q,
					c.items(k, q.get("id"), q.get("type"), q.get("sort").equals("new")))));
			on(k.prefix + "_Page", q -> page(c.item(k, q.get("id"))));
			on(k.prefix + "Dis_List", q -> json(paged(q, c.comments(k, q.get("id")))));
			on(k.prefix + "_DisCount", q -> text(String.valueOf(c.comments(k, q.get("id")).size())));
			on(k.prefix + "Dis_Add",
					q -> text(c.addComment(k, q.get("obj.uid"), q.get(idParam), q.get("obj.content"))));
		}
		on("News_SchAll", q -> json(c.searchNews(q.get("str"))));
		on("NewsDis_Local", q -> json(paged(q, c.myComments(news, q.get("uid"), "iid", "ititle"))));
		on("ProDis_Local", q -> json(paged(q, c.myComments(pro, q.get("uid"), "proid", "ptitle"))));

		on("Blog_Json", q -> single(c.item(blog, q.get("id")), blog.keys));
		on("Blog_Add", q -> text(c.post(blog, q.obj("obj.", "uid", "chid", "cid", "title", "content"))));
		on("BlogRe_List", q -> json(paged(q, c.replies(q.get("id")))));
		on("BlogRe_Add", q -> text(c.addReply(q.get("obj.uid"), q.get("obj.bid"), q.get("obj.content"))));
		on("BlogRe_Local", q -> json(paged(q, c.myReplies(q.get("uid")))));
		on("Needs_Add", q -> text(c.post(Content.kind("Needs"),
				q.obj("obj.", "cid", "chid", "type", "uid", "title", "content", "tel"))));

		on("Fav_Add", q -> text(c.addFav(q.get("obj.uid"), q.get("obj.infotype"), q.get("obj.infoid"))));
		on("Fav_List", q -> json(paged(q, c.favs(q.get("id")))));
		on("Fav_Del", q -> text(c.deleteFav(q.get("uid"), q.get("id"))));
		on("Share_Add", q -> text(c.store("shares", q.obj("obj.", "uid", "title", "type", "infoid"))));
		on("Sug_Add", q -> text(q.get("obj.content").isEmpty() ? "0"
				: c.store("suggestions", q.obj("obj.", "cid", "relation", "title", "content"))));
		on("SchKey_Cid", q -> json(paged(q, c.hotWords())));
		on("Weather", q -> weather(q.get("city")));

		on("User_Reg", q -> text(c.register(q.get("obj.username"), q.get("obj.password"), q.get("obj.tel"),
				q.get("obj.email"))));
		on("User_Log", q -> text(c.login(q.get("username"), q.get("password"))));
		on("User_Pass", q -> text(c.changePassword(q.get("uid"), q.get("obj.password"), q.get("password"))));
		on("User_Json", q -> single(c.user(q.get("id")), Content.USER_INFO_KEYS));
		on("User_Update", this::updateUser);
		on("User_UpLogo", this::upLogo);
		on("User_Logo", q -> text(Content.str(c.user(q.get("id")), "logo")));

		on("Ver_Android", q -> json(c.object("version")));
		on("apk/update.apk", q -> new Reply(200, APK, "stand-in update.apk".getBytes(UTF_8)));
		on("apk/maps.apk", q -> new Reply(200, APK, "stand-in maps.apk".getBytes(UTF_8)));
		on("IMEI/saveImei", q -> text("1"));
	}

	/** User_Update?info.uid=&info.realname=...: "1", "0" for an unknown user. */
	private Reply updateUser(Query q) {
		JsonObject user = mContent.user(q.get("info.uid"));
		if (user == null) {
			return text("0");
		}
		for (String key : Content.USER_INFO_KEYS) {
			if (q.has("info." + key)) {
				user.addProperty(key, q.get("info." + key));
			}
		}
		return text("1");
	}

	/** POST User_UpLogo, form body uid=&logo=<Base64 PNG>: "1", "0" for an unknown user or no logo. */
	private Reply upLogo(Query q) {
		JsonObject user = mContent.user(q.get("uid"));
		// Base64 has no spaces: a space is a '+' that came unescaped.
		String logo = q.get("logo").replace(' ', '+');
		if (user == null || logo.isEmpty()) {
			return text("0");
		}
		user.addProperty("logo", logo);
		return text("1");
	}

	/** Weather?city=: the city's weather, also for a name ending in 市; 404 for an unknown city. */
	private Reply weather(String city) {
		JsonObject found = mContent.find("weather", "city", city);
		if (found == null && city.endsWith("市")) {
			found = mContent.find("weather", "city", city.substring(0, city.length() - 1));
		}
		return found == null ? NOT_FOUND : json(Content.row(found, "city", "temp1", "weather"));
	}

	// ---- replies ----

	private Reply json(Object value) {
		return new Reply(200, JSON, mGson.toJson(value).replace("{server}", getBaseUrl()).getBytes(UTF_8));
	}

	private static Reply text(String text) {
		return new Reply(200, TEXT, text.getBytes(UTF_8));
	}

	/** One object with the given keys; "" (no data) when there is none. */
	private Reply single(JsonObject o, String... keys) {
		return o == null ? text("") : json(Content.row(o, keys));
	}

	/** An HTML page with the title and text of an item, advert or help entry. */
	private Reply page(JsonObject o) {
		if (o == null) {
			return NOT_FOUND;
		}
		String title = escape(Content.str(o, "title"));
		String html = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + title
				+ "</title></head>\n<body><h1>" + title + "</h1>\n<p>" + escape(Content.str(o, "content"))
				+ "</p></body></html>\n";
		return new Reply(200, HTML, html.getBytes(UTF_8));
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** img/<name>.png: a small PNG in a colour taken from the name. */
	private static Reply png(String path) throws IOException {
		int side = 48;
		int[] pixels = new int[side * side];
		Arrays.fill(pixels, 0x404040 | (path.hashCode() & 0xbfbfbf));
		BufferedImage image = new BufferedImage(side, side, BufferedImage.TYPE_INT_RGB);
		image.setRGB(0, 0, side, side, pixels, 0, side);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return new Reply(200, "image/png", out.toByteArray());
	}

	/** One page of rows, by the page (from 1) and size (12) parameters. */
	private static List<JsonObject> paged(Query q, List<JsonObject> rows) {
		int size = Math.max(1, q.num("size", 12));
		int from = (q.num("page", 1) - 1) * size;
		if (from < 0 || from >= rows.size()) {
			return List.of();
		}
		return rows.subList(from, Math.min(rows.size(), from + size));
	}

	// ---- HTTP ----

	private void serve(HttpExchange exchange) throws IOException {
		try {
			URI uri = exchange.getRequestURI();
			String path = uri.getRawPath() == null ? "" : uri.getRawPath().replaceFirst("^/", "");
			String query = utf8(uri.getRawQuery());
			synchronized (mRequests) {
				mRequests.add(query == null ? path : path + "?" + query);
			}
			Query q = new Query(query, new String(exchange.getRequestBody().readAllBytes(), UTF_8));
			Route route = mRoutes.get(path);
			Reply reply;
			if (route != null) {
				synchronized (mContent) {
					reply = route.answer(q);
				}
			} else if (path.matches("img/[\\w.-]+\\.png")) {
				reply = png(path);
			} else {
				reply = NOT_FOUND;
			}
			exchange.getResponseHeaders().set("Content-Type", reply.type());
			exchange.sendResponseHeaders(reply.status(), reply.body().length == 0 ? -1 : reply.body().length);
			exchange.getResponseBody().write(reply.body());
		} catch (RuntimeException e) {
			e.printStackTrace();
			exchange.sendResponseHeaders(500, -1);
		} finally {
			exchange.close();
		}
	}

	/** The JDK reads the request line byte by byte, so raw UTF-8 arrives as ISO-8859-1 chars. */
	private static String utf8(String raw) {
		if (raw == null || raw.chars().anyMatch(ch -> ch > 0xff)) {
			return raw;
		}
		return new String(raw.getBytes(ISO_8859_1), UTF_8);
	}

	/** A request's parameters, from its query and form body, decoded; "" for one not sent. */
	private static final class Query {
		private final Map<String, String> mParams = new HashMap<String, String>();

		Query(String query, String body) {
			for (String part : ((query == null ? "" : query) + "&" + body).split("&")) {
				int eq = part.indexOf('=');
				if (!part.isEmpty()) {
					mParams.putIfAbsent(decode(eq < 0 ? part : part.substring(0, eq)),
							eq < 0 ? "" : decode(part.substring(eq + 1)));
				}
			}
		}

		private static String decode(String text) {
			try {
				return URLDecoder.decode(text, UTF_8);
			} catch (IllegalArgumentException e) {
				return text; // a stray '%' in raw text
			}
		}

		boolean has(String key) {
			return mParams.containsKey(key);
		}

		String get(String key) {
			return mParams.getOrDefault(key, "");
		}

		int num(String key, int fallback) {
			try {
				return Integer.parseInt(get(key));
			} catch (NumberFormatException e) {
				return fallback;
			}
		}

		/** The parameters prefix + key as an object with the given keys ("" for one not sent). */
		JsonObject obj(String prefix, String... keys) {
			JsonObject o = new JsonObject();
			for (String key : keys) {
				o.addProperty(key, get(prefix + key));
			}
			return o;
		}
	}
}
