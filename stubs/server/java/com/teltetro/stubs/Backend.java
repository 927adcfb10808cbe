// Stand-in for the radio platform's backend (the Teltetro web services): the state it keeps in
// memory (loaded from stubs/server/data.json) and its JSON, text and XML endpoints.
package com.teltetro.stubs;

import com.teltetro.stubs.StubServer.Call;
import com.teltetro.stubs.StubServer.Settings;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

final class Backend {
	static final String S = "/ws/teltetro/services", J = S + "/mobile/json", G = S + "/c2dm";
	static final long MINUTE = 60_000L, SESSION_IDLE_MS = 30 * MINUTE;

	final Settings settings;
	final String base;
	final long startTime = System.currentTimeMillis();
	private final JSONObject data, group;
	final Map<Long, JSONObject> channels, emissions, users, guests, documents, elements;
	private final Map<String, JSONObject> languages = new HashMap<>();
	private final List<JSONObject> comments = new ArrayList<>();
	private final Map<String, Session> sessions = new HashMap<>();
	private final Map<String, Long> validationTags = new HashMap<>(), resetTags = new HashMap<>();
	final Map<Long, byte[]> avatars = new HashMap<>();
	private final Map<String, JSONObject> devices = new HashMap<>();
	private final List<JSONObject> subscriptions = new ArrayList<>();
	private final Map<String, Integer> playsLeft = new HashMap<>();
	/** The freemium_id last seen at each client address. */
	private final Map<String, String> deviceAt = new HashMap<>();
	private long nextId = 10_000;

	static final class Session {
		final String id = UUID.randomUUID().toString().replace("-", "");
		Long userId;
		long seen = System.currentTimeMillis();
	}

	Backend(Settings settings) throws Exception {
		this.settings = settings;
		base = "https://" + settings.host + (settings.port == 443 ? "" : ":" + settings.port);
		data = new JSONObject(new String(Files.readAllBytes(settings.dataFile.toPath()), StandardCharsets.UTF_8));
		group = data.getJSONObject("group");
		channels = index("channels", "channelId");
		emissions = index("emissions", "emissionId");
		users = index("users", "userId");
		guests = index("guests", "gID");
		documents = index("documents", "i");
		elements = index("elements", "bId");
		// Times in the data file are minutes around the server's start.
		for (JSONObject e : elements.values())
			e.put("beg", startTime + (long) (e.getDouble("startMin") * MINUTE)).put("dur", (long) (e.getDouble("minutes") * MINUTE));
		JSONArray l = data.getJSONArray("languages");
		for (int i = 0; i < l.length(); i++)
			languages.put(l.getJSONObject(i).getString("code"), l.getJSONObject(i));
		JSONArray c = data.getJSONArray("comments");
		for (int i = 0; i < c.length(); i++)
			comments.add(c.getJSONObject(i).put("date", startTime - c.getJSONObject(i).getLong("minutesAgo") * MINUTE));
		for (JSONObject u : users.values())
			if (u.has("validationTag"))
				validationTags.put(u.getString("validationTag"), u.getLong("userId"));
	}

	private Map<Long, JSONObject> index(String key, String id) throws JSONException {
		Map<Long, JSONObject> m = new TreeMap<>();
		JSONArray a = data.getJSONArray(key);
		for (int i = 0; i < a.length(); i++) {
			m.put(a.getJSONObject(i).getLong(id), a.getJSONObject(i));
			nextId = Math.max(nextId, a.getJSONObject(i).getLong(id) + 1);
		}
		return m;
	}

	private long newId() {
		return nextId++;
	}

	synchronized boolean handle(Call c) throws Exception {
		String p = c.path;
		String[] seg = p.split("/");
		String last = seg.length == 0 ? "" : seg[seg.length - 1];
		boolean get = !"POST".equals(c.method);
		if (get && p.equals(S + "/config/mobile"))
			c.json(200, config());
		else if (get && p.equals(J + "/time"))
			c.text(200, Long.toString(System.currentTimeMillis()));
		else if (get && p.equals(J + "/defaultGroup"))
			c.json(200, group());
		else if (get && p.equals("/core/standalone/session_active.php"))
			sessionActive(c);
		else if (!get && p.equals("/services/mobile/login"))
			login(c);
		else if (get && p.equals(J + "/current/auth/get"))
			currentUser(c);
		else if (!get && p.equals(J + "/current/auth/update"))
			updateUser(c);
		else if (!get && p.equals(J + "/current/auth/pwd/update"))
			updatePassword(c);
		else if (get && p.startsWith(J + "/user/"))
			publicUser(c, last);
		else if (!get && p.equals(J + "/user/register2"))
			register(c);
		else if (!get && p.equals(J + "/user/validate"))
			validate(c, c.f(c.form(), "tag"));
		else if (!get && p.equals(J + "/password/request"))
			passwordRequest(c);
		else if (!get && p.equals(J + "/password/change"))
			passwordChange(c);
		else if (!get && p.equals(S + "/upload/logo"))
			uploadLogo(c);
		else if (get && p.equals("/mobileaccess.php"))
			keyCheck(c);
		else if (get && p.startsWith(J + "/channels/"))
			channels(c, last);
		else if (get && p.startsWith(J + "/programElement/"))
			programElement(c, last);
		else if (get && p.equals(J + "/program"))
			program(c, false);
		else if (get && p.equals(J + "/program/ids"))
			program(c, true);
		else if (get && p.startsWith(S + "/emission/"))
			emission(c, last);
		else if (get && p.startsWith(J + "/language/"))
			language(c, last);
		else if (get && p.equals(J + "/comments"))
			comments(c);
		else if (!get && p.equals(J + "/comment/post"))
			postComment(c);
		else if (get && p.startsWith(G + "/"))
			c2dm(c, p.substring(G.length()));
		else if (get && p.equals("/core/plugins/freemium/controller.php"))
			freemium(c);
		else if (get && p.startsWith(S + "/icecast/"))
			icecast(c, last);
		else if (get && p.startsWith("/validateMail/"))
			validate(c, last);
		else
			return false;
		return true;
	}

	// ----------------------------------------------------------------------
	// Config, group, sessions
	// ----------------------------------------------------------------------

	JSONObject config() throws JSONException {
		Settings s = settings;
		return new JSONObject()
				.put("radio", data.getJSONObject("radio"))
				.put("ad", new JSONObject().put("enabled", s.ad).put("displayTimeInMs", 5000))
				.put("analytics", data.getJSONObject("analytics"))
				.put("authentication", new JSONObject().put("mandatory", s.loginMandatory).put("accountCreation", s.accountCreation)
						.put("keyAuthentication", new JSONObject().put("enabled", s.keyAuthentication).put("login", s.keyLogin)))
				.put("customization", data.getJSONObject("customization"))
				.put("extras", new JSONObject().put("freemium", s.freemium))
				.put("group", new JSONObject().put("id", group.getLong("groupId")).put("name", group.getString("name")))
				.put("commentStatus", s.commentStatus)
				.put("contactUs", data.optString("contactUs"));
	}

	JSONObject group() {
		return group;
	}

	Session session(Call c) {
		Session s = sessions.get(c.cookies.get("PHPSESSID"));
		if (s != null)
			s.seen = System.currentTimeMillis();
		return s;
	}

	JSONObject sessionUser(Call c) {
		Session s = session(c);
		return s == null || s.userId == null ? null : users.get(s.userId);
	}

	/** Replaces the caller's session by a new one; null when the listener limit is reached. */
	private Session newSession(Call c, Long userId) {
		long now = System.currentTimeMillis();
		sessions.values().removeIf(s -> now - s.seen > SESSION_IDLE_MS);
		sessions.remove(c.cookies.get("PHPSESSID"));
		if (settings.maxListeners >= 0 && sessions.size() >= settings.maxListeners)
			return null;
		Session s = new Session();
		s.userId = userId;
		sessions.put(s.id, s);
		c.setCookie("PHPSESSID=" + s.id + "; Path=/");
		return s;
	}

	private void sessionActive(Call c) throws Exception {
		Session s = session(c);
		if (s == null && (s = newSession(c, null)) == null)
			c.text(509, "Listener limit reached");
		else
			c.text(200, s.userId == null ? "0" : "1");
	}

	private void login(Call c) throws Exception {
		Map<String, List<String>> f = c.form();
		JSONObject u = userByMail(c.f(f, "login"));
		if (u == null || !u.getString("password").equals(c.f(f, "password"))) {
			c.text(401, "Wrong login or password");
			return;
		}
		if (!u.optBoolean("validated")) {
			c.text(403, "Account not validated");
			return;
		}
		// As a PHP session: the caller's session, if any, is kept and gets the user.
		Session s = session(c);
		if (s == null && (s = newSession(c, null)) == null) {
			c.text(509, "Listener limit reached");
			return;
		}
		s.userId = u.getLong("userId");
		c.json(200, new JSONObject().put("s", "OK").put("m", "").put("d", new JSONObject().put("userId", u.getLong("userId")).put("login", u.getString("mail"))));
	}

	private void keyCheck(Call c) throws Exception {
		String h = c.header("Authorization");
		String expected = settings.keyLogin + ":" + settings.accessKey;
		if (h != null && h.startsWith("Basic ") && expected.equals(new String(Base64.getDecoder().decode(h.substring(6).trim()), StandardCharsets.UTF_8))) {
			c.text(200, "OK");
			return;
		}
		c.x.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"teltetro\"");
		c.text(401, "Wrong key");
	}

	// ----------------------------------------------------------------------
	// Users
	// ----------------------------------------------------------------------

	private JSONObject userByMail(String mail) throws JSONException {
		for (JSONObject u : users.values())
			if (u.getString("mail").equalsIgnoreCase(String.valueOf(mail).trim()))
				return u;
		return null;
	}

	static String fullName(JSONObject u) {
		return (u.optString("forename") + " " + u.optString("lastname")).trim();
	}

	/** The User format; the mail and state only for the user's own view. */
	JSONObject userJson(JSONObject u, boolean own) throws JSONException {
		JSONObject o = new JSONObject().put("userId", u.getLong("userId"));
		if (own)
			o.put("mail", u.getString("mail"));
		o.put("forename", u.optString("forename")).put("lastname", u.optString("lastname"))
				.put("description", u.optString("description")).put("link", u.optString("link"))
				.put("groupId", group.getLong("groupId")).put("gfus", new JSONArray());
		if (own)
			o.put("validated", u.optBoolean("validated"));
		return o;
	}

	private void currentUser(Call c) throws Exception {
		JSONObject u = sessionUser(c);
		if (u == null)
			c.text(401, "Not signed in");
		else
			c.json(200, userJson(u, true));
	}

	private void updateUser(Call c) throws Exception {
		JSONObject u = sessionUser(c);
		if (u == null) {
			c.text(401, "Not signed in");
			return;
		}
		Map<String, List<String>> f = c.form();
		String mail = c.f(f, "newMail");
		if (mail != null && !mail.isEmpty() && !mail.equalsIgnoreCase(u.getString("mail"))) {
			if (userByMail(mail) != null) {
				c.text(409, "Already an user with mail " + mail);
				return;
			}
			u.put("mail", mail);
		}
		String[][] fields = {{"forename", "forename"}, {"lastname", "lastname"}, {"newDescription", "description"}, {"newLink", "link"}};
		for (String[] k : fields)
			if (c.f(f, k[0]) != null)
				u.put(k[1], c.f(f, k[0]));
		c.json(200, userJson(u, true));
	}

	private void updatePassword(Call c) throws Exception {
		JSONObject u = sessionUser(c);
		String pw = c.f(c.form(), "value");
		if (u == null)
			c.text(401, "Not signed in");
		else if (pw == null || pw.isEmpty())
			c.text(400, "Empty password");
		else {
			u.put("password", pw);
			c.text(200, "UPDATED");
		}
	}

	private void publicUser(Call c, String id) throws Exception {
		JSONObject u = users.get(parseId(id));
		if (u == null)
			c.text(404, "No user " + id);
		else
			c.json(200, userJson(u, false));
	}

	private void register(Call c) throws Exception {
		if (!settings.accountCreation) {
			c.text(403, "403-Account creation not allowed");
			return;
		}
		Map<String, byte[]> parts = c.parts();
		JSONObject r = new JSONObject(new String(parts.getOrDefault("config", "{}".getBytes()), StandardCharsets.UTF_8));
		for (String k : new String[] {"mail", "password", "forename", "lastname"})
			if (r.optString(k).trim().isEmpty()) {
				c.text(400, "Missing " + k);
				return;
			}
		String mail = r.getString("mail").trim();
		String domain = mail.substring(mail.indexOf('@') + 1).toLowerCase();
		if (!settings.mailDomains.isEmpty() && !("," + settings.mailDomains.replace(" ", "") + ",").contains("," + domain + ",")) {
			c.text(403, "403-Mail domain not allowed");
			return;
		}
		if (r.optLong("groupId", -1) != group.getLong("groupId")) {
			c.text(400, "Unknown group " + r.optString("groupId"));
			return;
		}
		if (userByMail(mail) != null) {
			c.text(409, "Already an user with mail " + mail);
			return;
		}
		long id = newId();
		JSONObject u = new JSONObject().put("userId", id).put("mail", mail).put("password", r.getString("password"))
				.put("forename", r.getString("forename").trim()).put("lastname", r.getString("lastname").trim())
				.put("description", r.optString("description")).put("link", r.optString("link")).put("validated", false);
		users.put(id, u);
		if (parts.containsKey("image"))
			avatars.put(id, parts.get("image"));
		String tag = UUID.randomUUID().toString().replace("-", "");
		validationTags.put(tag, id);
		mail(mail, "validate your account: " + r.optString("baseUrl", base + "/validateMail/") + tag);
		c.json(200, new JSONObject().put("userId", id).put("mail", mail).put("validated", false));
	}

	/** POST J/user/validate (the app) and GET /validateMail/<tag> (a browser). */
	private void validate(Call c, String tag) throws Exception {
		Long id = validationTags.remove(String.valueOf(tag));
		JSONObject u = id == null ? null : users.get(id);
		if (u == null) {
			c.text(404, "Unknown or used tag");
			return;
		}
		u.put("validated", true);
		if ("POST".equals(c.method))
			c.json(200, userJson(u, true));
		else
			c.html("Account validated", "<p>The account " + Call.esc(u.getString("mail")) + " is validated: you can sign in.</p>");
	}

	private void passwordRequest(Call c) throws Exception {
		JSONObject u = userByMail(c.f(c.form(), "loginOrMail"));
		if (u == null) {
			c.text(200, "false");
			return;
		}
		String tag = UUID.randomUUID().toString().replace("-", "");
		resetTags.put(tag, u.getLong("userId"));
		mail(u.getString("mail"), "choose a new password: " + base + "/user/passwordChange/" + tag);
		c.text(200, "true");
	}

	private void passwordChange(Call c) throws Exception {
		Map<String, List<String>> f = c.form();
		String pw = c.f(f, "password");
		Long id = pw == null || pw.isEmpty() ? null : resetTags.remove(String.valueOf(c.f(f, "tag")));
		if (id == null) {
			c.text(200, "false");
			return;
		}
		users.get(id).put("password", pw);
		c.text(200, "true");
	}

	private void uploadLogo(Call c) throws Exception {
		JSONObject u = sessionUser(c);
		byte[] image = c.parts().get("media");
		if (u == null)
			c.text(401, "Not signed in");
		else if (u.getLong("userId") != c.ql("userId", -1))
			c.text(403, "Not your profile");
		else if (image == null || image.length == 0)
			c.text(400, "No media part");
		else {
			avatars.put(u.getLong("userId"), image);
			c.text(200, "OK");
		}
	}

	/** The text of the last mail sent, which the tests read the link from. */
	volatile String lastMail;

	/** Stands in for the outgoing mail: the link is printed. */
	private void mail(String to, String text) {
		lastMail = text;
		System.out.println("[stub-server] mail to " + to + ": " + text);
	}

	// ----------------------------------------------------------------------
	// Channels, programme, emissions, languages
	// ----------------------------------------------------------------------

	private void channels(Call c, String groupId) throws Exception {
		if (parseId(groupId) != group.getLong("groupId")) {
			c.text(404, "No group " + groupId);
			return;
		}
		JSONArray a = new JSONArray();
		for (JSONObject ch : channels.values())
			a.put(channelJson(ch));
		c.json(200, a);
	}

	JSONObject channelJson(JSONObject ch) throws JSONException {
		return new JSONObject().put("channelId", ch.getLong("channelId")).put("groupId", group.getLong("groupId"))
				.put("name", ch.getString("name")).put("description", ch.optString("description"))
				.put("nature", ch.optString("nature", "rush")).put("mount", ch.getString("mount"));
	}

	private void programElement(Call c, String id) throws Exception {
		JSONObject e = elements.get(parseId(id));
		if (e == null)
			c.text(404, "No element " + id);
		else
			c.json(200, omit(elementJson(e, "CONF".equals(c.q("include")), c)));
	}

	/** J/program (elements) and J/program/ids (ids), filtered, ordered and paged as in the client's queries. */
	private void program(Call c, boolean ids) throws Exception {
		long now = System.currentTimeMillis();
		long channelId = c.ql("channelId", -1);
		String tags = c.q("tags");
		List<JSONObject> found = new ArrayList<>();
		for (JSONObject e : elements.values()) {
			long beg = e.getLong("beg"), end = beg + e.getLong("dur");
			if (e.getLong("cId") != channelId
					|| c.q("now") != null && !(beg <= at(c, "now", now) && at(c, "now", now) < end)
					|| c.q("after") != null && beg <= at(c, "after", now)
					|| c.q("before") != null && end > at(c, "before", now)
					|| "true".equals(c.q("downloadable")) && e.optLong("pId", -1) <= 0
					|| tags != null && !tags.trim().isEmpty() && !matches(e, tags.trim().toLowerCase()))
				continue;
			found.add(e);
		}
		found.sort(Comparator.comparingLong(e -> e.optLong("beg")));
		if ("DESC".equalsIgnoreCase(c.q("orderType")))
			java.util.Collections.reverse(found);
		JSONArray item = new JSONArray();
		List<JSONObject> shown = page(found, c);
		for (JSONObject e : settings.pageSize < 0 ? shown : shown.subList(0, Math.min(shown.size(), settings.pageSize)))
			item.put(ids ? (Object) e.getLong("bId") : elementJson(e, "CONF".equals(c.q("include")), c));
		c.json(200, omit(new JSONObject().put("count", found.size()).put("item", item)));
	}

	/** Removes the keys of Settings.omitKeys from o and the objects it holds. */
	private Object omit(Object o) throws JSONException {
		if (o instanceof JSONObject)
			for (String k : settings.omitKeys.split(","))
				((JSONObject) o).remove(k.trim());
		for (java.util.Iterator<String> k = o instanceof JSONObject ? ((JSONObject) o).keys() : null; k != null && k.hasNext(); )
			omit(((JSONObject) o).get(k.next()));
		for (int i = 0; o instanceof JSONArray && i < ((JSONArray) o).length(); i++)
			omit(((JSONArray) o).get(i));
		return o;
	}

	private static long at(Call c, String k, long now) {
		long t = c.ql(k, -1);
		return t == -1 ? now : t;
	}

	static <T> List<T> page(List<T> all, Call c) {
		int first = (int) Math.min(Math.max(0, c.ql("first", 0)), all.size());
		int size = (int) Math.max(0, c.ql("size", all.size()));
		return all.subList(first, Math.min(all.size(), first + size));
	}

	/** The free-text search: tags, titles, descriptions, emission, guest and animator names. */
	private boolean matches(JSONObject e, String text) throws JSONException {
		StringBuilder sb = new StringBuilder();
		JSONObject em = emissions.get(e.optLong("eId"));
		sb.append(e.optString("title")).append('\n').append(e.optString("bDesc")).append('\n').append(e.optJSONArray("t"));
		if (em != null)
			sb.append('\n').append(em.optString("name")).append('\n').append(em.optString("description"));
		for (JSONObject g : refs(e, "g", guests))
			sb.append('\n').append(g.optString("name"));
		for (JSONObject u : refs(e, "ani", users))
			sb.append('\n').append(fullName(u));
		return sb.toString().toLowerCase().contains(text);
	}

	private static List<JSONObject> refs(JSONObject e, String key, Map<Long, JSONObject> from) throws JSONException {
		List<JSONObject> l = new ArrayList<>();
		JSONArray a = e.optJSONArray(key);
		for (int i = 0; a != null && i < a.length(); i++)
			if (from.containsKey(a.getLong(i)))
				l.add(from.get(a.getLong(i)));
		return l;
	}

	/** The ProgramElement format (BERP short keys). With mandatory login, anonymous sessions get it privatised. */
	JSONObject elementJson(JSONObject e, boolean conf, Call c) throws JSONException {
		long now = System.currentTimeMillis(), beg = e.getLong("beg"), dur = e.getLong("dur"), bId = e.getLong("bId");
		boolean hidden = settings.loginMandatory && sessionUser(c) == null;
		JSONObject em = emissions.get(e.optLong("eId", -1));
		JSONObject ch = channels.get(e.getLong("cId"));
		long pId = e.optLong("pId", -1), vId = e.optLong("vId", -1);
		int count = 0;
		for (JSONObject k : comments)
			if (k.optLong("broadcastId", -1) == bId)
				count++;
		JSONObject o = new JSONObject().put("bId", bId).put("beg", beg).put("dur", dur)
				.put("title", hidden ? "" : e.optString("title")).put("bDesc", e.optString("bDesc"))
				.put("bs", now < beg ? "PENDING" : now < beg + dur ? "ONAIR" : "FINISHED").put("cNum", count)
				.put("eId", em == null ? -1 : em.getLong("emissionId")).put("eName", em == null || hidden ? "" : em.optString("name"))
				.put("eDesc", em == null ? "" : em.optString("description")).put("eTyp", em == null ? "" : em.optString("type"))
				.put("free", e.optBoolean("free")).put("lo", e.optString("lo", "fr"))
				.put("vId", vId).put("vStat", vId > 0 ? "VISIBLE_AND_DOWNLOADABLE" : "UNDEFINED")
				.put("pId", pId).put("pDur", pId > 0 ? dur : 0).put("pStat", pId > 0 ? "VISIBLE_AND_DOWNLOADABLE" : "UNDEFINED");
		if (conf && e.optBoolean("cp"))
			o.put("cp", true).put("cd", e.optString("cd")).put("cq", e.optString("cq"));
		o.put("c", new JSONObject().put("cId", ch.getLong("channelId")).put("name", ch.getString("name"))).put("ris", new JSONArray());
		JSONArray sd = new JSONArray(), g = new JSONArray(), ani = new JSONArray();
		for (JSONObject d : refs(e, "sd", documents))
			sd.put(new JSONObject().put("i", d.getLong("i")).put("n", d.getString("n")).put("u", base + "/docs/" + d.getLong("i") + "/" + d.getString("n")));
		for (JSONObject x : refs(e, "g", guests))
			g.put(new JSONObject().put("gID", x.getLong("gID")).put("name", x.getString("name")).put("desc", x.optString("desc")));
		for (JSONObject u : hidden ? List.<JSONObject>of() : refs(e, "ani", users))
			ani.put(new JSONObject().put("id", u.getLong("userId")).put("na", fullName(u)).put("fn", u.optString("forename"))
					.put("ln", u.optString("lastname")).put("de", u.optString("description")).put("url", u.optString("link")));
		return o.put("sd", sd).put("t", e.optJSONArray("t") == null ? new JSONArray() : e.getJSONArray("t")).put("g", g).put("ani", ani)
				.put("video", new JSONObject().put("enabled", e.optBoolean("video")));
	}

	private void emission(Call c, String id) throws Exception {
		JSONObject em = emissions.get(parseId(id));
		if (em == null)
			c.text(404, "No emission " + id);
		else
			c.json(200, new JSONObject().put("emissionId", em.getLong("emissionId")).put("groupId", group.getLong("groupId"))
					.put("name", em.optString("name")).put("description", em.optString("description")));
	}

	private void language(Call c, String code) throws Exception {
		JSONObject l = languages.get(code);
		if (l == null)
			c.text(404, "No language " + code);
		else
			c.json(200, l);
	}

	private void icecast(Call c, String channelId) throws Exception {
		JSONObject ch = channels.get(parseId(channelId));
		if (ch == null) {
			c.text(404, "No channel " + channelId);
			return;
		}
		// The playlist moves on every 3 minutes.
		JSONArray songs = ch.getJSONArray("songs");
		String song = songs.getString((int) ((System.currentTimeMillis() - startTime) / (3 * MINUTE) % songs.length()));
		c.send(200, "text/xml; charset=UTF-8", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<mount><title>" + Call.esc(ch.getString("name"))
				+ "</title><song>" + Call.esc(song) + "</song></mount>").getBytes(StandardCharsets.UTF_8));
	}

	static long parseId(String s) {
		try {
			return Long.parseLong(s);
		} catch (NumberFormatException e) {
			return Long.MIN_VALUE;
		}
	}

	// ----------------------------------------------------------------------
	// Comments
	// ----------------------------------------------------------------------

	private void comments(Call c) throws Exception {
		long channelId = c.ql("channelId", -1), broadcastId = c.ql("broadcastId", -1);
		String status = c.q("status") == null ? "APPROVED" : c.q("status");
		List<JSONObject> found = new ArrayList<>();
		for (JSONObject k : comments)
			if (status.equals(k.optString("status", "APPROVED")) && (channelId == -1 || k.getLong("channelId") == channelId)
					&& (broadcastId == -1 || k.optLong("broadcastId", -1) == broadcastId))
				found.add(k);
		found.sort(Comparator.comparingLong((JSONObject k) -> k.optLong("date")).thenComparingLong(k -> k.optLong("commentId")).reversed());
		JSONArray item = new JSONArray();
		for (JSONObject k : page(found, c))
			item.put(commentJson(k));
		c.json(200, new JSONObject().put("count", found.size()).put("item", item));
	}

	static JSONObject commentJson(JSONObject k) throws JSONException {
		return new JSONObject().put("commentId", k.getLong("commentId")).put("user", k.getString("user")).put("comment", k.getString("comment"))
				.put("date", k.getLong("date")).put("commenterId", k.optLong("commenterId", -1)).put("broadcastId", k.optLong("broadcastId", -1));
	}

	private void postComment(Call c) throws Exception {
		JSONObject u = sessionUser(c);
		String st = settings.commentStatus;
		if (!"PostAll".equals(st) && !("PostAuth".equals(st) && u != null)) {
			c.text(403, "Comments may not be posted");
			return;
		}
		JSONObject r = new JSONObject(new String(c.body(), StandardCharsets.UTF_8));
		long channelId = r.optLong("channelId", -1), broadcastId = r.optLong("broadcastId", -1);
		String text = r.optString("comment").trim(), name = u != null ? fullName(u) : r.optString("userName").trim();
		if (!channels.containsKey(channelId) || broadcastId != -1 && !elements.containsKey(broadcastId) || text.isEmpty() || name.isEmpty()) {
			c.text(400, "Channel, comment and user name needed");
			return;
		}
		JSONObject k = new JSONObject().put("commentId", newId()).put("channelId", channelId).put("broadcastId", broadcastId)
				.put("user", name).put("comment", text).put("date", System.currentTimeMillis())
				.put("commenterId", u == null ? -1 : u.getLong("userId")).put("status", "APPROVED");
		if (r.has("elapsed"))
			k.put("elapsed", r.getLong("elapsed"));
		comments.add(k);
		c.json(200, commentJson(k));
	}

	// ----------------------------------------------------------------------
	// Push devices and alert subscriptions
	// ----------------------------------------------------------------------

	private void c2dm(Call c, String op) throws Exception {
		String d = c.q("d");
		if (d == null || d.isEmpty()) {
			c.text(400, "No device");
			return;
		}
		if (op.equals("/r")) {
			JSONObject dev = new JSONObject().put("dId", d).put("gId", c.ql("g", group.getLong("groupId")))
					.put("l", String.valueOf(c.q("l"))).put("r", System.currentTimeMillis());
			devices.put(d, dev);
			c.json(200, dev);
			return;
		}
		if (!op.equals("/s") && !devices.containsKey(d)) {
			c.text(404, "Unknown device");
			return;
		}
		String key = op.equals("/sb") ? "b" : op.equals("/sa") ? "u" : op.equals("/se") ? "e" : op.equals("/st") ? "ta" : null;
		if (key != null) {
			JSONArray cIds = new JSONArray();
			for (String v : c.query.getOrDefault("cIds", List.of()))
				cIds.put(parseId(v));
			Object target;
			if (key.equals("ta")) {
				JSONArray ta = new JSONArray();
				for (String t : c.query.getOrDefault("ta", List.of()))
					if (!t.trim().isEmpty())
						ta.put(t.trim());
				target = ta;
			} else
				target = c.ql(key, -1);
			if (target.toString().equals("-1") || target.toString().equals("[]")) {
				c.text(400, "No " + key);
				return;
			}
			boolean known = false;
			for (JSONObject s : subscriptions)
				known |= s.getString("d").equals(d) && String.valueOf(s.opt(key)).equals(target.toString()) && s.get("c").toString().equals(cIds.toString());
			if (!known)
				subscriptions.add(new JSONObject().put("s", newId()).put("d", d).put(key, target).put("c", cIds).put("tr", c.q("tr") == null ? "ON_START" : c.q("tr")));
		} else if (op.equals("/us")) {
			long s = c.ql("s", -1);
			if (!subscriptions.removeIf(x -> x.optLong("s") == s && x.optString("d").equals(d))) {
				c.text(404, "No subscription " + s + " for this device");
				return;
			}
		} else if (!op.equals("/s")) {
			c.text(404, "Not found");
			return;
		}
		JSONArray list = new JSONArray();
		for (JSONObject s : subscriptions)
			if (s.getString("d").equals(d)) {
				JSONObject o = new JSONObject(s.toString());
				o.remove("d");
				list.put(o);
			}
		c.json(200, list);
	}

	// ----------------------------------------------------------------------
	// Freemium
	// ----------------------------------------------------------------------

	/** Plays left for this device: free elements -1, else the free plays counted down to 0 (no paid user exists here). */
	private void freemium(Call c) throws Exception {
		if (!"numberOfPlayRemaining".equals(c.q("action"))) {
			c.text(400, "Unknown action");
			return;
		}
		long podcastId = c.ql("podcastId", -1);
		JSONObject e = null;
		for (JSONObject x : elements.values())
			if (x.optLong("pId", -1) == podcastId)
				e = x;
		if (e == null) {
			c.text(404, "No podcast " + podcastId);
			return;
		}
		int remaining = -1;
		if (!e.optBoolean("free")) {
			// A device is its freemium_id; without one, the device last seen at the client's address
			// (a sign-out drops the cookie), never the session.
			String address = c.x.getRemoteAddress().getAddress().getHostAddress();
			String device = c.cookies.get("freemium_id");
			if (device == null)
				device = deviceAt.getOrDefault(address, address);
			else
				deviceAt.put(address, device);
			remaining = playsLeft.getOrDefault(device, settings.freePlays);
			if (remaining > 0)
				playsLeft.put(device, remaining - 1);
		}
		c.json(200, new JSONObject().put("remaining", remaining));
	}
}
