/* Part of the stand-in for the app's own server (see StubServer): accounts, sessions, profiles
 * and avatars. Passwords are kept as the MD5 that login sends; register gets them plain. */
package com.quasatec.server;

import com.quasatec.server.StubServer.Call;
import com.quasatec.server.StubServer.Refusal;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

class Accounts {

	static String md5(String text) throws Exception {
		byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
		return String.format("%032x", new BigInteger(1, digest));
	}

	static World.User user(Call c) throws Refusal {
		return c.session().user;
	}

	static World.User registered(Call c) throws Refusal {
		World.User u = user(c);
		if (u.anonymous) {
			throw new Refusal("游客不能使用此功能，请注册后登录");
		}
		return u;
	}

	static void register() {
		StubServer.services.put("register", c -> {
			String name = c.req.optString("username").trim();
			String password = c.req.optString("password");
			if (name.isEmpty() || password.isEmpty()) {
				throw new Refusal("请填写用户名和密码");
			}
			if (c.world.findUser(name) != null) {
				throw new Refusal("用户名" + name + "已被注册");
			}
			if (!password.equals(c.req.optString("password2"))) {
				throw new Refusal("两次输入的密码不一致");
			}
			World.User u = c.world.addUser(name, false);
			u.passwordMD5 = md5(password);
			u.email = c.req.optString("email");
			c.reply.put("msg", "注册成功，请登录");
		});

		StubServer.services.put("login", c -> {
			World.City city = c.world.cities.get(c.req.has("cityCode") ? Integer.parseInt(c.req.getString("cityCode")) : 10);
			if (city == null) {
				throw new Refusal("不支持该城市");
			}
			World.User u;
			if (c.req.optBoolean("guest")) {
				u = c.world.addUser("游客", true);
			} else {
				u = c.world.findUser(c.req.optString("username"));
				if (u == null || !u.passwordMD5.equalsIgnoreCase(c.req.optString("password"))) {
					throw new Refusal("用户名或密码错误");
				}
			}
			c.session = StubServer.openSession(StubServer.current.get(), u, city);
			c.reply.put("uid", u.id);
			c.reply.put("username", u.name);
			c.reply.put("cityLatitude", city.lat);
			c.reply.put("cityLongitude", city.lng);
			JSONArray adminLines = new JSONArray();
			for (World.Line l : city.lines) {
				if (u.adminLines.contains(l.index)) {
					adminLines.put(new JSONObject().put("index", l.index).put("name", l.name));
				}
			}
			c.reply.put("adminLines", adminLines);
			JSONArray cities = new JSONArray();
			for (World.City ci : c.world.cities.values()) {
				cities.put(new JSONObject().put("code", ci.code).put("name", ci.name));
			}
			c.reply.put("cities", cities);
			c.blocks = 1 | 1024;
		});

		StubServer.services.put("logout", c -> {
			if (c.session != null) {
				c.world.sessions.remove(c.session.id);
				c.session = null;
			}
		});

		StubServer.services.put("changePassword", c -> {
			World.User u = registered(c);
			if (!u.passwordMD5.equalsIgnoreCase(c.req.optString("oldPassword"))) {
				throw new Refusal("原密码不正确");
			}
			String password = c.req.optString("newPassword");
			if (!password.equals(c.req.optString("newPassword2"))) {
				throw new Refusal("两次输入的新密码不一致");
			}
			u.passwordMD5 = password;
			c.reply.put("msg", "密码已修改");
		});

		StubServer.services.put("getUserStatus", c -> {
			World.User u = user(c);
			int all = 0, gps = 0;
			Set<World.Stop> stops = new HashSet<World.Stop>();
			for (World.Event e : c.world.events) {
				if (e.user == u) {
					all++;
					gps += e.gps ? 1 : 0;
					stops.add(e.stop);
				}
			}
			c.reply.put("gender", u.gender).put("birth", u.birth).put("email", u.email).put("intro", u.intro)
					.put("privacy", u.privacy).put("numEventsTotal", all).put("numGpsEventsTotal", gps)
					.put("numStopsTotal", stops.size())
					.put("userLevel", World.level(c.world.score(u, 0)) + "级");
		});

		StubServer.services.put("updatePrivacy", c -> {
			registered(c).privacy = c.req.getInt("privacy");
		});

		StubServer.services.put("updateProfile", c -> {
			World.User u = registered(c);
			u.gender = c.req.getInt("gender");
			u.birth = c.req.getLong("birth");
			u.email = c.req.optString("email");
			u.intro = c.req.optString("intro");
			c.reply.put("msg", "资料已更新");
		});

		// the multipart form of the avatar upload: length, uid and the PNG image
		StubServer.routes.put("updateAvatar", (ex, world) -> {
			World.Session s = StubServer.sessionOf(ex);
			JSONObject reply = new JSONObject();
			byte[] image = s == null ? null : part(ex.getRequestHeaders().getFirst("Content-Type"),
					readAll(ex.getRequestBody()), "image");
			if (s == null) {
				reply.put("success", false).put("msg", "session expired");
			} else if (image == null || image.length == 0) {
				reply.put("success", false).put("msg", "没有收到图片");
			} else {
				s.user.avatar = image;
				reply.put("success", true).put("msg", "头像已更新");
			}
			StubServer.send(ex, 200, "application/json; charset=UTF-8", reply.toString().getBytes("UTF-8"));
		});

		// a user's avatar; a plain square for one who uploaded none
		StubServer.routes.put("avatar", (ex, world) -> {
			World.User u = null;
			int uid = Integer.parseInt(StubServer.query(ex, "uid"));
			for (World.User x : world.users) {
				u = x.id == uid ? x : u;
			}
			byte[] image = u != null && u.avatar != null ? u.avatar : Web.png(75, 75, 0x8899AA);
			StubServer.send(ex, 200, "image/png", image);
		});
	}

	static byte[] readAll(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[8192];
		for (int n; (n = in.read(b)) > 0;) {
			buf.write(b, 0, n);
		}
		return buf.toByteArray();
	}

	/** The bytes of the named part of a multipart/form-data body. */
	static byte[] part(String contentType, byte[] body, String name) throws Exception {
		String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9).replaceAll(";.*", "").replace("\"", "");
		String text = new String(body, "ISO-8859-1");
		for (String p : text.split(java.util.regex.Pattern.quote(boundary))) {
			int head = p.indexOf("\r\n\r\n");
			if (head > 0 && p.substring(0, head).contains("name=\"" + name + "\"")) {
				return p.substring(head + 4, p.length() - 2).getBytes("ISO-8859-1");
			}
		}
		return null;
	}
}
