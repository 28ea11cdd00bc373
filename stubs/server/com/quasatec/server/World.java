/* Part of the stand-in for the app's own server (see StubServer): the cities, lines and stops of
 * transit.json, and all that the app has sent since the server started (users, sessions, events,
 * messages). Each reply is computed from these. */
package com.quasatec.server;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class World {

	static final long HOUR = 3600 * 1000L;

	static class City {
		int code;
		String name;
		double lat, lng;
		List<Stop> stops = new ArrayList<Stop>();
		List<Line> lines = new ArrayList<Line>();
	}

	static class Stop {
		int id;
		String name;
		double lat, lng;
		/* who gave the position, once a rider has corrected it */
		String providerName;
		City city;
	}

	static class Line {
		int index;
		String name;
		int number;
		String prefix;
		City city;
		List<Track> tracks = new ArrayList<Track>();
		/* the administrator's notice */
		String message = "";
		long messageTime, messageValidTo;
	}

	/** One direction of a line. */
	static class Track {
		int id;
		Line line;
		List<Stop> stops = new ArrayList<Stop>();

		Track opposite() {
			for (Track t : line.tracks) {
				if (t != this) {
					return t;
				}
			}
			return null;
		}

		Stop last() {
			return stops.get(stops.size() - 1);
		}
	}

	static class User {
		int id;
		String name;
		String passwordMD5;
		boolean anonymous;
		String email = "", intro = "";
		int gender, privacy;
		long birth;
		byte[] avatar;
		Set<Integer> adminLines = new HashSet<Integer>();
	}

	static class Session {
		String id;
		User user;
		City city;
		Track track;
		Stop stop, dest;
		boolean onBus;
	}

	static class Event {
		User user;
		Track track;
		Stop stop;
		int type;
		long time;
		boolean onBus, gps, wifi;
		int crowdLevel;
	}

	static class Message {
		User user;
		City city;
		/* null for the city's own board */
		Line line;
		String content;
		long time;
	}

	final Map<Integer, City> cities = new LinkedHashMap<Integer, City>();
	final Map<Integer, Stop> stops = new HashMap<Integer, Stop>();
	final Map<Integer, Line> lines = new HashMap<Integer, Line>();
	final Map<Integer, Track> tracks = new HashMap<Integer, Track>();
	final List<User> users = new ArrayList<User>();
	final Map<String, Session> sessions = new HashMap<String, Session>();
	final List<Event> events = new ArrayList<Event>();
	final List<Message> messages = new ArrayList<Message>();

	/** Reads transit.json: per city its stops [id, name, latitude, longitude] and its lines, each
	 * with the stops of its first direction; the second direction runs them backwards. */
	static World load() throws Exception {
		InputStream in = World.class.getResourceAsStream("/transit.json");
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		for (int n; (n = in.read(b)) > 0;) {
			buf.write(b, 0, n);
		}
		in.close();
		JSONObject data = new JSONObject(buf.toString("UTF-8"));
		World w = new World();
		JSONArray cityArray = data.getJSONArray("cities");
		for (int i = 0; i < cityArray.length(); i++) {
			JSONObject c = cityArray.getJSONObject(i);
			City city = new City();
			city.code = c.getInt("code");
			city.name = c.getString("name");
			city.lat = c.getDouble("latitude");
			city.lng = c.getDouble("longitude");
			w.cities.put(city.code, city);
			JSONArray stopArray = c.getJSONArray("stops");
			for (int j = 0; j < stopArray.length(); j++) {
				JSONArray s = stopArray.getJSONArray(j);
				Stop stop = new Stop();
				stop.id = s.getInt(0);
				stop.name = s.getString(1);
				stop.lat = s.getDouble(2);
				stop.lng = s.getDouble(3);
				stop.city = city;
				city.stops.add(stop);
				w.stops.put(stop.id, stop);
			}
			JSONArray lineArray = c.getJSONArray("lines");
			for (int j = 0; j < lineArray.length(); j++) {
				JSONObject l = lineArray.getJSONObject(j);
				Line line = new Line();
				line.index = l.getInt("index");
				line.name = l.getString("name");
				line.number = l.getInt("number");
				line.prefix = l.getString("prefix");
				line.city = city;
				city.lines.add(line);
				w.lines.put(line.index, line);
				JSONArray ids = l.getJSONArray("stops");
				for (int d = 1; d <= 2; d++) {
					Track t = new Track();
					t.id = line.index * 10 + d;
					t.line = line;
					for (int k = 0; k < ids.length(); k++) {
						t.stops.add(w.stops.get(ids.getInt(d == 1 ? k : ids.length() - 1 - k)));
					}
					line.tracks.add(t);
					w.tracks.put(t.id, t);
				}
			}
		}
		return w;
	}

	User findUser(String name) {
		for (User u : users) {
			if (!u.anonymous && u.name.equals(name)) {
				return u;
			}
		}
		return null;
	}

	User addUser(String name, boolean anonymous) {
		User u = new User();
		u.id = users.size() + 1;
		u.name = name;
		u.anonymous = anonymous;
		users.add(u);
		return u;
	}

	/** The tracks that stop at the stop, the city's lines in order. */
	List<Track> tracksAt(Stop stop) {
		List<Track> list = new ArrayList<Track>();
		for (Line l : stop.city.lines) {
			for (Track t : l.tracks) {
				if (t.stops.contains(stop)) {
					list.add(t);
				}
			}
		}
		return list;
	}

	/** Which way the track runs at the stop, as a vector to its next stop (from the previous at
	 * the end of the track). */
	static double[] heading(Track t, Stop s) {
		int i = t.stops.indexOf(s);
		Stop a = i + 1 < t.stops.size() ? s : t.stops.get(i - 1);
		Stop b = i + 1 < t.stops.size() ? t.stops.get(i + 1) : s;
		return new double[] { b.lat - a.lat, b.lng - a.lng };
	}

	/** 1 where the other track runs the same way at the stop, -1 the opposite way, 0 across. */
	static int direction(Track t, Track other, Stop s) {
		double[] h1 = heading(t, s), h2 = heading(other, s);
		double dot = h1[0] * h2[0] + h1[1] * h2[1];
		return dot > 0 ? 1 : (dot < 0 ? -1 : 0);
	}

	/** Whether the same report came before: the app may upload its stored events twice. */
	boolean hasEvent(Event e) {
		for (Event x : events) {
			if (x.user == e.user && x.type == e.type && x.track == e.track && x.stop == e.stop && x.time == e.time) {
				return true;
			}
		}
		return false;
	}

	// ---- scores

	/** A coin for each arrival and each passing track the user reported. */
	int score(User u, long since) {
		int score = 0;
		for (Event e : events) {
			if (e.user == u && (e.type == 3 || e.type == 4) && e.time >= since) {
				score++;
			}
		}
		return score;
	}

	/** Level n takes from 5(n-1)n coins up to 5n(n+1). */
	static int level(int score) {
		int n = 1;
		while (5 * n * (n + 1) <= score) {
			n++;
		}
		return n;
	}

	// ---- the blocks that extraResponse asks for

	void status(Session s, JSONObject reply) throws JSONException {
		int score = score(s.user, 0);
		int level = level(score);
		reply.put("level", level);
		reply.put("score", score);
		reply.put("scoreDown", 5 * (level - 1) * level);
		reply.put("scoreUp", 5 * level * (level + 1));
		reply.put("cityName", s.city.name);
		int n = 0;
		for (Message m : messages) {
			if (m.city == s.city) {
				n++;
			}
		}
		reply.put("numMessages", n);
	}

	static String describe(Event e) {
		String line = e.track.line.name, stop = e.stop.name;
		switch (e.type) {
		case 1:
			return "在" + stop + (e.onBus ? "登上" : "等候") + line;
		case 2:
			return "到达" + stop + "附近";
		case 3:
			return "报告" + line + "到达" + stop;
		case 4:
			return "报告" + line + "经过" + stop;
		default:
			return "报告" + line + "拥挤度" + e.crowdLevel + "级";
		}
	}

	/** The city's ten latest events, newest first. */
	void happening(Session s, JSONObject reply) throws JSONException {
		JSONArray array = new JSONArray();
		for (int i = events.size() - 1; i >= 0 && array.length() < 10; i--) {
			Event e = events.get(i);
			if (e.stop.city == s.city) {
				array.put(new JSONObject().put("who", e.user.name).put("action", describe(e)).put("time", e.time));
			}
		}
		reply.put("happening", array);
	}

	static long startOfToday() {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	/** Where the user was today: the stops he located at or reached by bus, in time order. */
	List<Event> footPrintEvents(User u, long from, long to) {
		List<Event> list = new ArrayList<Event>();
		for (Event e : events) {
			if (e.user == u && (e.type == 1 || e.type == 3) && e.time >= from && e.time < to) {
				list.add(e);
			}
		}
		Collections.sort(list, (a, b) -> Long.compare(a.time, b.time));
		for (int i = list.size() - 1; i > 0; i--) {
			Event a = list.get(i - 1), b = list.get(i);
			if (a.track == b.track && a.stop == b.stop) {
				list.remove(i);
			}
		}
		return list;
	}

	void footPrints(Session s, JSONObject reply) throws JSONException {
		JSONArray array = new JSONArray();
		for (Event e : footPrintEvents(s.user, startOfToday(), Long.MAX_VALUE)) {
			array.put(new JSONObject().put("trackId", e.track.id).put("trackName", e.track.line.name)
					.put("stopId", e.stop.id).put("stopName", e.stop.name).put("time", e.time)
					.put("latitude", e.stop.lat).put("longitude", e.stop.lng));
		}
		reply.put("footPrints", array);
	}

	void lineMessage(Session s, JSONObject reply) throws JSONException {
		Line line = s.track == null ? null : s.track.line;
		boolean valid = line != null && line.messageValidTo > System.currentTimeMillis();
		reply.put("lineMessage", valid ? line.message : "");
		reply.put("lineMessageTime", valid ? line.messageTime : 0);
	}

	/** The latest report of a bus on the track at or before the stop, within the last hour. */
	Event lastBusBefore(Track t, Stop s) {
		int index = t.stops.indexOf(s);
		long since = System.currentTimeMillis() - HOUR;
		Event found = null;
		for (Event e : events) {
			if (e.track == t && (e.type == 3 || e.type == 4) && e.time >= since && t.stops.indexOf(e.stop) <= index
					&& (found == null || e.time >= found.time)) {
				found = e;
			}
		}
		return found;
	}

	/** Stops between the latest reported bus and the stop: 0 at it, -1 when none is known. */
	int distInStop(Track t, Stop s) {
		return distInStop(t, s, lastBusBefore(t, s));
	}

	static int distInStop(Track t, Stop s, Event bus) {
		return bus == null ? -1 : t.stops.indexOf(s) - t.stops.indexOf(bus.stop);
	}

	/** Each line through the session's stop that picks riders up there, with its latest bus and
	 * crowd reports, the riders' waits (locate to boarding) and their crowd levels. */
	void stopCondition(Session s, JSONObject reply) throws JSONException {
		JSONArray conditions = new JSONArray(), waits = new JSONArray(), crowds = new JSONArray();
		if (s.stop != null) {
			long since = System.currentTimeMillis() - HOUR;
			for (Track t : tracksAt(s.stop)) {
				if (t.last() == s.stop) {
					continue;
				}
				Event bus = lastBusBefore(t, s.stop);
				Event crowd = null;
				int crowdSum = 0, crowdCount = 0;
				long waitSum = 0;
				int waitCount = 0;
				for (int i = 0; i < events.size(); i++) {
					Event e = events.get(i);
					if (e.track != t) {
						continue;
					}
					if (e.type == 5) {
						crowdSum += e.crowdLevel;
						crowdCount++;
						if (e.time >= since) {
							crowd = e;
						}
					}
					if (e.type == 1 && !e.onBus && e.stop == s.stop) {
						for (int j = i + 1; j < events.size(); j++) {
							Event g = events.get(j);
							if (g.user == e.user && g.type == 3 && g.track == t && g.stop == s.stop && g.time >= e.time) {
								waitSum += g.time - e.time;
								waitCount++;
								break;
							}
						}
					}
				}
				Track opposite = t.opposite();
				conditions.put(new JSONObject().put("trackId", t.id)
						.put("trackIdOpposite", opposite != null && opposite.stops.contains(s.stop) ? opposite.id : -1)
						.put("trackDestStop", t.last().name).put("lineName", t.line.name)
						.put("lineNumber", t.line.number).put("linePrefix", t.line.prefix)
						.put("distInStop", distInStop(t, s.stop, bus))
						.put("eventTime", bus == null ? 0 : bus.time)
						.put("crowdLevel", crowd == null ? 0 : crowd.crowdLevel));
				waits.put(new JSONObject().put("trackId", t.id).put("trackSum", (int) Math.min(waitSum, Integer.MAX_VALUE))
						.put("trackCount", waitCount));
				crowds.put(new JSONObject().put("trackId", t.id).put("trackSum", crowdSum).put("trackCount", crowdCount));
			}
		}
		reply.put("stopCondition", conditions);
		reply.put("waitTime", waits);
		reply.put("crowdLevel", crowds);
	}
}
