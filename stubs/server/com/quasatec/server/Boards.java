/* Part of the stand-in for the app's own server (see StubServer): billboards, missions, the
 * discussion boards and the line administrators' notices. */
package com.quasatec.server;

import com.quasatec.server.StubServer.Call;
import com.quasatec.server.StubServer.Refusal;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.ToIntFunction;

import org.json.JSONArray;
import org.json.JSONObject;

class Boards {

	/** The registered users ranked by the value, the ten first. */
	static JSONArray ranking(World world, ToIntFunction<World.User> value) throws Exception {
		List<World.User> ranked = new ArrayList<World.User>();
		for (World.User u : world.users) {
			if (!u.anonymous) {
				ranked.add(u);
			}
		}
		ranked.sort((a, b) -> value.applyAsInt(b) - value.applyAsInt(a));
		JSONArray array = new JSONArray();
		for (World.User u : ranked.subList(0, Math.min(10, ranked.size()))) {
			array.put(new JSONObject().put("userId", u.id).put("userName", u.name).put("score", value.applyAsInt(u)));
		}
		return array;
	}

	static Set<World.Stop> visited(World world, World.User u) {
		Set<World.Stop> stops = new HashSet<World.Stop>();
		for (World.Event e : world.events) {
			if (e.user == u) {
				stops.add(e.stop);
			}
		}
		return stops;
	}

	static int count(World world, World.User u, int type) {
		int n = 0;
		for (World.Event e : world.events) {
			n += e.user == u && e.type == type ? 1 : 0;
		}
		return n;
	}

	/** A mission's level is how many of its goals the count has reached. */
	static void mission(JSONArray missions, String id, String name, String description, int count, int... goals)
			throws Exception {
		int level = 0;
		while (level < goals.length && count >= goals[level]) {
			level++;
		}
		missions.put(new JSONObject().put("id", id).put("name", name).put("description", description)
				.put("icon", "images/mission/" + id + ".png").put("completed", level == goals.length)
				.put("level", level).put("multiLevel", goals.length > 1));
	}

	/** The board of the line the rider is located on, else his city's. */
	static World.Line board(Call c) throws Refusal {
		World.Session s = c.session();
		return s.track == null ? null : s.track.line;
	}

	static World.Line adminLine(Call c) throws Refusal {
		World.User u = Accounts.registered(c);
		World.Line line = c.world.lines.get(c.req.optInt("lineIndex"));
		if (line == null || !u.adminLines.contains(line.index)) {
			throw new Refusal("您不是该线路的管理员");
		}
		return line;
	}

	static void register() {
		StubServer.services.put("getBillBoard", c -> {
			c.session();
			Calendar week = Calendar.getInstance();
			week.setTimeInMillis(World.startOfToday());
			week.set(Calendar.DAY_OF_WEEK, week.getFirstDayOfWeek());
			long since = week.getTimeInMillis();
			c.reply.put("billboard_user_total", ranking(c.world, u -> c.world.score(u, 0)));
			c.reply.put("billboard_user_week", ranking(c.world, u -> c.world.score(u, since)));
			c.reply.put("billboard_visit_stops_total", ranking(c.world, u -> visited(c.world, u).size()));
		});

		StubServer.services.put("getMissions", c -> {
			World.User u = c.session().user;
			JSONArray missions = new JSONArray();
			mission(missions, "register", "注册用户", "注册成为正式用户", u.anonymous ? 0 : 1, 1);
			mission(missions, "arrive", "报站达人", "报告公交到站1、10、50次", count(c.world, u, 3), 1, 10, 50);
			mission(missions, "pass", "路边观察员", "报告公交经过1、10、50次", count(c.world, u, 4), 1, 10, 50);
			mission(missions, "crowd", "拥挤度播报员", "报告车厢拥挤度1、5次", count(c.world, u, 5), 1, 5);
			mission(missions, "explore", "城市探索者", "到过3、10、20个车站", visited(c.world, u).size(), 3, 10, 20);
			c.reply.put("missions", missions);
		});

		// the current board's messages, newest first
		StubServer.services.put("getMessages", c -> {
			World.Line line = board(c);
			World.City city = c.session.city;
			JSONArray array = new JSONArray();
			for (int i = c.world.messages.size() - 1; i >= 0; i--) {
				World.Message m = c.world.messages.get(i);
				if (m.city == city && m.line == line) {
					array.put(new JSONObject().put("userName", m.user.name).put("content", m.content).put("time", m.time));
				}
			}
			c.reply.put("board", line == null ? city.name : line.name).put("messages", array);
		});

		StubServer.services.put("postMessage", c -> {
			World.Message m = new World.Message();
			m.line = board(c);
			m.user = Accounts.registered(c);
			m.city = c.session.city;
			m.content = c.req.optString("content").trim();
			m.time = System.currentTimeMillis();
			if (m.content.isEmpty()) {
				throw new Refusal("请输入内容");
			}
			c.world.messages.add(m);
			c.reply.put("msg", "已发表");
		});

		StubServer.services.put("getLineAdminInfo", c -> {
			World.Line line = adminLine(c);
			c.reply.put("message", line.message).put("messageValidTo", line.messageValidTo);
		});

		// the notice is shown at the line's stops until it expires
		StubServer.services.put("updateLineInfo", c -> {
			World.Line line = adminLine(c);
			line.message = c.req.optString("message");
			line.messageValidTo = c.req.getLong("messageValidTo");
			line.messageTime = System.currentTimeMillis();
			c.reply.put("msg", "线路公告已更新");
		});
	}
}
