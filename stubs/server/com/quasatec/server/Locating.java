/* Part of the stand-in for the app's own server (see StubServer): finding lines and stops, and
 * locating the rider, which records his track, stop, destination and on-bus state in the
 * session. */
package com.quasatec.server;

import com.quasatec.server.StubServer.Call;
import com.quasatec.server.StubServer.Refusal;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class Locating {

	static final int PAGE_SIZE = 10;

	/** Nearby means within this many metres. */
	static final double NEAR = 2000;

	static JSONArray stopNames(World.Track t) throws JSONException {
		JSONArray array = new JSONArray();
		for (World.Stop s : t.stops) {
			array.put(new JSONObject().put("id", s.id).put("name", s.name));
		}
		return array;
	}

	static JSONObject line(World.Line l) throws JSONException {
		return new JSONObject().put("index", l.index).put("name", l.name).put("number", l.number)
				.put("prefix", l.prefix).put("stops", stopNames(l.tracks.get(0)))
				.put("stops2", stopNames(l.tracks.get(1)));
	}

	/** A stop with the tracks that pick riders up there, those of one line side by side. */
	static JSONObject stop(World world, World.Stop s) throws JSONException {
		JSONArray tracks = new JSONArray();
		for (World.Track t : world.tracksAt(s)) {
			if (t.last() != s) {
				tracks.put(new JSONObject().put("lineIndex", t.line.index).put("name", t.line.name)
						.put("id", t.id).put("direction", "开往" + t.last().name));
			}
		}
		return new JSONObject().put("id", s.id).put("name", s.name).put("tracks", tracks);
	}

	/** The matches of one page (page 0 first), and their count. */
	static <T> List<T> page(Call c, List<T> all) {
		int from = Math.min(all.size(), c.req.optInt("page") * PAGE_SIZE);
		return all.subList(from, Math.min(all.size(), from + PAGE_SIZE));
	}

	static double metres(World.Stop s, double lat, double lng) {
		double dLat = Math.toRadians(s.lat - lat), dLng = Math.toRadians(s.lng - lng);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(s.lat)) * Math.pow(Math.sin(dLng / 2), 2);
		return 6371000 * 2 * Math.asin(Math.sqrt(a));
	}

	static World.Track track(Call c, int id) throws Refusal {
		World.Track t = c.world.tracks.get(id);
		if (t == null) {
			throw new Refusal("没有这条线路");
		}
		return t;
	}

	static World.Stop stopOn(World.Track t, int id) throws Refusal {
		for (World.Stop s : t.stops) {
			if (s.id == id) {
				return s;
			}
		}
		throw new Refusal(t.line.name + "不经过该站");
	}

	/** Records where the rider is and answers with the track's stops in order, each with the
	 * tracks through it and whether they run the same way as the rider's (1) or the opposite (-1). */
	static void locate(Call c, World.Track t, World.Stop stop, World.Stop dest, boolean onBus, boolean record)
			throws Exception {
		World.Session s = c.session();
		s.track = t;
		s.stop = stop;
		s.dest = dest;
		s.onBus = onBus;
		if (record) {
			World.Event e = new World.Event();
			e.user = s.user;
			e.track = t;
			e.stop = stop;
			e.type = 1;
			e.onBus = onBus;
			e.time = System.currentTimeMillis();
			c.world.events.add(e);
		}
		JSONArray stops = new JSONArray();
		for (World.Stop x : t.stops) {
			JSONArray tracks = new JSONArray();
			for (World.Track other : c.world.tracksAt(x)) {
				tracks.put(new JSONObject().put("id", other.id).put("name", other.line.name)
						.put("lastStopName", other.last().name).put("direction", World.direction(t, other, x)));
			}
			JSONObject o = new JSONObject().put("id", x.id).put("name", x.name).put("lat", x.lat).put("long", x.lng)
					.put("tracks", tracks);
			if (x.providerName != null) {
				o.put("providerName", x.providerName);
			}
			stops.put(o);
		}
		c.reply.put("stops", stops).put("stopId", stop.id).put("stopName", stop.name).put("destStopId", dest.id)
				.put("destStopName", dest.name).put("trackId", t.id).put("trackName", t.line.name);
	}

	/** The destination when it lies ahead on the track, else the track's last stop. */
	static World.Stop destOn(World.Track t, World.Stop from, int destId) {
		for (int i = t.stops.indexOf(from) + 1; i < t.stops.size(); i++) {
			if (t.stops.get(i).id == destId) {
				return t.stops.get(i);
			}
		}
		return t.last();
	}

	static void register() {
		// by a key in a line's name or number, in pages; or the line of a track
		StubServer.services.put("findByLine", c -> {
			World.City city = c.session().city;
			List<World.Line> found = new ArrayList<World.Line>();
			if (c.req.has("trackId")) {
				found.add(track(c, c.req.getInt("trackId")).line);
			} else {
				String key = c.req.optString("key").trim();
				for (World.Line l : city.lines) {
					if (l.name.contains(key) || (l.number > 0 && String.valueOf(l.number).contains(key))) {
						found.add(l);
					}
				}
			}
			JSONArray lines = new JSONArray();
			for (World.Line l : page(c, found)) {
				lines.put(line(l));
			}
			c.reply.put("count", found.size()).put("lines", lines);
		});

		// by a key in a stop's name, in pages; or the stops near a position, nearest first, with
		// the lines through them
		StubServer.services.put("findByStop", c -> {
			World.City city = c.session().city;
			if (c.req.has("latitude")) {
				final double lat = c.req.getDouble("latitude"), lng = c.req.getDouble("longitude");
				List<World.Stop> near = new ArrayList<World.Stop>();
				for (World.Stop s : city.stops) {
					if (metres(s, lat, lng) <= NEAR) {
						near.add(s);
					}
				}
				near.sort((a, b) -> Double.compare(metres(a, lat, lng), metres(b, lat, lng)));
				JSONArray recentStops = new JSONArray(), recentTracks = new JSONArray();
				List<World.Line> lines = new ArrayList<World.Line>();
				for (World.Stop s : near) {
					recentStops.put(stop(c.world, s));
					for (World.Track t : c.world.tracksAt(s)) {
						if (!lines.contains(t.line)) {
							lines.add(t.line);
							recentTracks.put(line(t.line));
						}
					}
				}
				c.reply.put("recentStops", recentStops).put("recentTracks", recentTracks);
			} else {
				String key = c.req.optString("key").trim();
				List<World.Stop> found = new ArrayList<World.Stop>();
				for (World.Stop s : city.stops) {
					if (s.name.contains(key)) {
						found.add(s);
					}
				}
				JSONArray stops = new JSONArray();
				for (World.Stop s : page(c, found)) {
					stops.put(stop(c.world, s));
				}
				c.reply.put("count", found.size()).put("stops", stops);
			}
		});

		StubServer.services.put("getStopsOfTrack", c -> {
			c.session();
			World.Track t = track(c, c.req.getInt("trackid"));
			c.reply.put("trackName", t.line.name).put("stops", stopNames(t));
		});

		// the track of the line on which the target comes after the stop; the app's line page
		// (which sends trial) names the destination, the by-line tab only the direction
		StubServer.services.put("locateByLine", c -> {
			World.Line line = c.world.lines.get(c.req.getInt("lineIndex"));
			if (line == null) {
				throw new Refusal("没有这条线路");
			}
			int from = c.req.getInt("stopid"), to = c.req.getInt("targetStopid");
			for (World.Track t : line.tracks) {
				int i = -1, j = -1;
				for (int k = 0; k < t.stops.size(); k++) {
					i = t.stops.get(k).id == from ? k : i;
					j = t.stops.get(k).id == to ? k : j;
				}
				if (i >= 0 && j > i) {
					World.Stop stop = t.stops.get(i);
					locate(c, t, stop, c.req.has("trial") ? t.stops.get(j) : t.last(), c.req.optBoolean("onBus"),
							!c.req.optBoolean("trial"));
					return;
				}
			}
			throw new Refusal(line.name + "上没有从该站开往目标站的车");
		});

		StubServer.services.put("locateById", c -> {
			World.Track t = track(c, c.req.getInt("trackid"));
			World.Stop stop = stopOn(t, c.req.getInt("stopid"));
			locate(c, t, stop, destOn(t, stop, c.req.optInt("destStopid", -1)), c.req.optBoolean("onBus"), true);
		});

		StubServer.services.put("locateByStop", c -> {
			String[] ids = c.req.getString("trackid_stopid").split("_");
			World.Track t = track(c, Integer.parseInt(ids[0]));
			World.Stop stop = stopOn(t, Integer.parseInt(ids[1]));
			locate(c, t, stop, t.last(), c.req.optBoolean("onBus"), true);
		});
	}
}
