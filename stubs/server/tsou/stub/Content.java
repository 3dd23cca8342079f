/*
 * The content server stand-in's data (see ContentServer): the lists of content.json, plus the
 * users, posts, comments and favourites made while it runs, in memory. Callers hold its lock.
 */
package tsou.stub;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.function.Predicate;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

final class Content {
	/** A kind of item: its request prefix (and data list), its id key, and the keys of its rows. */
	static final class Kind {
		final String prefix;
		final String idKey;
		final String[] keys;

		Kind(String prefix, String idKey, String... keys) {
			this.prefix = prefix;
			this.idKey = idKey;
			this.keys = keys;
		}
	}

	// The keys are the field names of the beans the app parses the rows into.
	static final Kind[] KINDS = {
		new Kind("News", "iid", "iid", "title", "logo", "des", "regtime", "maplat", "maplng"),
		new Kind("Pro", "proid", "proid", "title", "logo", "price2", "maplat", "maplng"),
		new Kind("Group", "gid", "gid", "title", "logo", "price2", "maplat", "maplng"),
		new Kind("Company", "id", "id", "title", "tel", "address", "maplat", "maplng", "logo"),
		new Kind("Show", "id", "id", "title", "logo", "status", "starttime", "endtime", "master"),
		new Kind("Needs", "id", "id", "title", "content", "tel", "regtime"),
		new Kind("Blog", "bid", "bid", "title", "regtime", "content"),
	};
	static final String[] CHANNEL_KEYS = { "chid", "title", "type", "typeid", "logo", "des", "content" };
	static final String[] ADVERT_KEYS = { "id", "title", "logo" };
	static final String[] COMMENT_KEYS = { "content", "uid", "regtime" };
	static final String[] FAV_KEYS = { "id", "infotype", "infoid", "infotitle", "regtime" };
	static final String[] USER_INFO_KEYS = { "realname", "postcode", "sex", "company", "phone",
			"email", "address", "qq", "web", "des" };

	private final JsonObject mRoot;

	Content(InputStream in) {
		mRoot = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
		for (String name : new String[] { "favs", "suggestions", "shares" }) {
			mRoot.add(name, new JsonArray());
		}
	}

	static Kind kind(String prefix) {
		for (Kind kind : KINDS) {
			if (kind.prefix.equals(prefix)) {
				return kind;
			}
		}
		return null;
	}

	/** The app's CONST.getRequestStr: the prefix of an item type. */
	static Kind kindOfType(String type) {
		switch (type) {
		case "product": case "fixedmenu": return kind("Pro");
		case "company": return kind("Company");
		case "group": return kind("Group");
		case "show": return kind("Show");
		case "needs": return kind("Needs");
		case "blog": return kind("Blog");
		default: return kind("News");
		}
	}

	// ---- lookups ----

	JsonObject object(String name) {
		return mRoot.getAsJsonObject(name);
	}

	List<JsonObject> list(String name) {
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (JsonElement e : mRoot.getAsJsonArray(name)) {
			list.add(e.getAsJsonObject());
		}
		return list;
	}

	List<JsonObject> where(String name, Predicate<JsonObject> test) {
		List<JsonObject> found = new ArrayList<JsonObject>();
		for (JsonObject o : list(name)) {
			if (test.test(o)) {
				found.add(o);
			}
		}
		return found;
	}

	JsonObject find(String name, String key, String value) {
		List<JsonObject> found = where(name, o -> value.equals(str(o, key)));
		return found.isEmpty() ? null : found.get(0);
	}

	JsonObject item(Kind kind, String id) {
		return find(kind.prefix, kind.idKey, id);
	}

	static String str(JsonObject o, String key) {
		JsonElement e = o == null ? null : o.get(key);
		return e == null || e.isJsonNull() ? "" : e.getAsString();
	}

	/** A row holding only the given keys that o has. */
	static JsonObject row(JsonObject o, String... keys) {
		JsonObject row = new JsonObject();
		for (String key : keys) {
			if (o.has(key)) {
				row.add(key, o.get(key));
			}
		}
		return row;
	}

	static List<JsonObject> rows(List<JsonObject> list, String... keys) {
		List<JsonObject> rows = new ArrayList<JsonObject>();
		for (JsonObject o : list) {
			rows.add(row(o, keys));
		}
		return rows;
	}

	// ---- channels, adverts, items ----

	List<JsonObject> channels(String parent) {
		return rows(where("channels", o -> parent.equals(str(o, "parent"))), CHANNEL_KEYS);
	}

	/** Adverts of one channel ("" for none) and one area ("" for none). */
	List<JsonObject> adverts(String chid, String area) {
		return rows(where("adverts", o -> chid.equals(str(o, "chid")) && area.equals(str(o, "area"))),
				ADVERT_KEYS);
	}

	/** The channel and its sub-channels, all the way down. */
	private List<String> channelTree(String chid) {
		List<String> tree = new ArrayList<String>();
		tree.add(chid);
		for (int i = 0; i < tree.size(); i++) {
			String parent = tree.get(i);
			for (JsonObject o : where("channels", c -> parent.equals(str(c, "parent")))) {
				tree.add(str(o, "chid"));
			}
		}
		return tree;
	}

	/** Items in a channel's tree; of one needs type when type is given; newest first if asked. */
	List<JsonObject> items(Kind kind, String chid, String type, boolean newest) {
		List<String> tree = channelTree(chid);
		List<JsonObject> found = where(kind.prefix,
				o -> tree.contains(str(o, "chid")) && (type.isEmpty() || type.equals(str(o, "type"))));
		if (newest) {
			found.sort(Comparator.comparing((JsonObject o) -> str(o, "regtime")).reversed());
		}
		return rows(found, kind.keys);
	}

	List<JsonObject> searchNews(String word) {
		Kind news = kind("News");
		return rows(where(news.prefix, o -> !word.isEmpty()
				&& (str(o, "title").contains(word) || str(o, "content").contains(word))), news.keys);
	}

	List<JsonObject> hotWords() {
		List<JsonObject> words = list("hotWords");
		words.sort(Comparator.comparing((JsonObject o) -> Integer.parseInt(str(o, "click"))).reversed());
		return rows(words, "str", "click");
	}

	/** Puts a forum thread or a supply/demand post first in its list: "1", or "0" for an empty field. */
	String post(Kind kind, JsonObject post) {
		for (String key : post.keySet()) {
			if (str(post, key).isEmpty()) {
				return "0";
			}
		}
		post.addProperty(kind.idKey, nextId(kind.prefix, kind.idKey));
		post.addProperty("regtime", now());
		JsonArray posts = new JsonArray();
		posts.add(post);
		posts.addAll(mRoot.getAsJsonArray(kind.prefix));
		mRoot.add(kind.prefix, posts);
		return "1";
	}

	// ---- comments and forum replies ----

	/** Comments on an item, newest first. */
	List<JsonObject> comments(Kind kind, String id) {
		List<JsonObject> found = where("comments",
				o -> kind.prefix.equals(str(o, "prefix")) && id.equals(str(o, "id")));
		Collections.reverse(found);
		return rows(found, COMMENT_KEYS);
	}

	/** "1"; "0" for a missing field or unknown item; "-1" for the same text by the same user again. */
	String addComment(Kind kind, String uid, String id, String content) {
		if (uid.isEmpty() || content.isEmpty() || item(kind, id) == null) {
			return "0";
		}
		if (!where("comments", o -> kind.prefix.equals(str(o, "prefix")) && id.equals(str(o, "id"))
				&& uid.equals(str(o, "uid")) && content.equals(str(o, "content"))).isEmpty()) {
			return "-1";
		}
		add("comments", "prefix", kind.prefix, "id", id, "uid", uid, "content", content, "regtime", now());
		return "1";
	}

	/** A user's comments on one kind, with the item's id and title under the given keys. */
	List<JsonObject> myComments(Kind kind, String uid, String idKey, String titleKey) {
		List<JsonObject> mine = new ArrayList<JsonObject>();
		for (JsonObject o : where("comments",
				c -> kind.prefix.equals(str(c, "prefix")) && uid.equals(str(c, "uid")))) {
			JsonObject row = row(o, "content", "regtime");
			row.addProperty(idKey, str(o, "id"));
			row.addProperty(titleKey, str(item(kind, str(o, "id")), "title"));
			mine.add(0, row);
		}
		return mine;
	}

	/** Replies to a thread, oldest first. */
	List<JsonObject> replies(String bid) {
		return rows(where("replies", o -> bid.equals(str(o, "bid"))), COMMENT_KEYS);
	}

	String addReply(String uid, String bid, String content) {
		if (uid.isEmpty() || content.isEmpty() || item(kind("Blog"), bid) == null) {
			return "0";
		}
		add("replies", "bid", bid, "uid", uid, "content", content, "regtime", now());
		return "1";
	}

	List<JsonObject> myReplies(String uid) {
		List<JsonObject> mine = new ArrayList<JsonObject>();
		for (JsonObject o : where("replies", r -> uid.equals(str(r, "uid")))) {
			JsonObject row = row(o, "content", "regtime", "bid");
			row.addProperty("btitle", str(item(kind("Blog"), str(o, "bid")), "title"));
			mine.add(0, row);
		}
		return mine;
	}

	// ---- favourites ----

	/** "1"; "0" for a missing field or unknown item; "-1" when already a favourite. */
	String addFav(String uid, String type, String id) {
		if (uid.isEmpty() || item(kindOfType(type), id) == null) {
			return "0";
		}
		if (!where("favs", o -> uid.equals(str(o, "uid")) && type.equals(str(o, "infotype"))
				&& id.equals(str(o, "infoid"))).isEmpty()) {
			return "-1";
		}
		add("favs", "id", nextId("favs", "id"), "uid", uid, "infotype", type, "infoid", id,
				"regtime", now());
		return "1";
	}

	List<JsonObject> favs(String uid) {
		List<JsonObject> rows = new ArrayList<JsonObject>();
		for (JsonObject o : where("favs", f -> uid.equals(str(f, "uid")))) {
			JsonObject row = row(o, FAV_KEYS);
			row.addProperty("infotitle", str(item(kindOfType(str(o, "infotype")), str(o, "infoid")), "title"));
			rows.add(row);
		}
		return rows;
	}

	String deleteFav(String uid, String id) {
		JsonObject fav = find("favs", "id", id);
		if (fav == null || !uid.equals(str(fav, "uid"))) {
			return "0";
		}
		mRoot.getAsJsonArray("favs").remove(fav);
		return "1";
	}

	// ---- users ----

	JsonObject user(String uid) {
		return find("users", "uid", uid);
	}

	/** The new uid; "-1" for a taken name; "0" for an empty name or password. */
	String register(String name, String password, String tel, String email) {
		if (name.isEmpty() || password.isEmpty()) {
			return "0";
		}
		if (find("users", "username", name) != null) {
			return "-1";
		}
		String uid = nextId("users", "uid");
		JsonObject user = add("users", "uid", uid, "username", name, "password", password, "tel", tel);
		for (String key : USER_INFO_KEYS) {
			user.addProperty(key, "");
		}
		user.addProperty("phone", tel);
		user.addProperty("email", email);
		return uid;
	}

	/** The uid; "0" for an unknown user; "-1" for a wrong password. */
	String login(String name, String password) {
		JsonObject user = find("users", "username", name);
		if (user == null) {
			return "0";
		}
		return password.equals(str(user, "password")) ? str(user, "uid") : "-1";
	}

	/** "1"; "0" for a wrong old password; "-1" for an unknown user. */
	String changePassword(String uid, String oldPassword, String newPassword) {
		JsonObject user = user(uid);
		if (user == null) {
			return "-1";
		}
		if (!oldPassword.equals(str(user, "password"))) {
			return "0";
		}
		user.addProperty("password", newPassword);
		return "1";
	}

	// ---- helpers ----

	/** Appends an object to a list (shares, suggestions); "1". */
	String store(String name, JsonObject o) {
		mRoot.getAsJsonArray(name).add(o);
		return "1";
	}

	/** Appends an object made of key, value pairs to a list, and returns it. */
	private JsonObject add(String name, String... pairs) {
		JsonObject o = new JsonObject();
		for (int i = 0; i < pairs.length; i += 2) {
			o.addProperty(pairs[i], pairs[i + 1]);
		}
		mRoot.getAsJsonArray(name).add(o);
		return o;
	}

	private String nextId(String name, String key) {
		int max = 0;
		for (JsonObject o : list(name)) {
			max = Math.max(max, Integer.parseInt(str(o, key)));
		}
		return String.valueOf(max + 1);
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
	}
}
