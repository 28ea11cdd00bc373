/* Part of the stand-in for the app's own server (see StubServer): the riders' reports (arrivals,
 * passes, crowd levels, stop positions) and what is computed from them for a stop, a track or a
 * rider. */
package com.quasatec.server;

import com.quasatec.server.StubServer.Call;
import com.quasatec.server.StubServer.Refusal;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

class Reporting {

	static final int[] LEADS = { 5, 10, 15, 30 };

	static final int DAYS = 7;

	static World.Session located(Call c) throws Refusal {
		World.Session s = c.session();
		if (s.track == null || s.stop == null) {
			throw new Refusal("请先定位");
		}
		return s;
	}

	static void register() {
		// events the app recorded: 2 near a stop, 3 a bus arrived, 4 a bus passed, 5 crowd level
		StubServer.services.put("uploadEvents", c -> {
			World.Session s = c.session();
			JSONArray array = c.req.getJSONArray("events");
			for (int i = 0; i < array.length(); i++) {
				JSONObject o = array.getJSONObject(i);
				World.Event e = new World.Event();
				e.user = s.user;
				e.track = c.world.tracks.get(o.getInt("trackId"));
				e.stop = c.world.stops.get(o.getInt("stopId"));
				e.type = o.getInt("type");
				e.time = o.getLong("time");
				e.onBus = o.optBoolean("onBus");
				e.gps = o.optBoolean("gps");
				e.wifi = o.optBoolean("wifi");
				e.crowdLevel = o.optInt("crowdLevel");
				if (e.track != null && e.stop != null && !c.world.hasEvent(e)) {
					c.world.events.add(e);
				}
			}
			c.world.events.sort((a, b) -> Long.compare(a.time, b.time));
		});

		// no work of its own: the blocks the request asks for
		StubServer.services.put("void", c -> c.session());

		StubServer.services.put("getStopCondition", c -> {
			located(c);
			c.blocks = 512;
		});

		// how many stops the latest bus on the track is before the rider's stop
		StubServer.services.put("getTrackCondition", c -> {
			World.Session s = located(c);
			World.Track t = Locating.track(c, c.req.getInt("trackid"));
			c.reply.put("distInStop", t.stops.contains(s.stop) ? c.world.distInStop(t, s.stop) : -1);
			c.blocks = 512 | 256;
		});

		// for each of the last days, whether a bus reached the rider's stop on his track within
		// each lead of this time of day
		StubServer.services.put("getArrivalHistory", c -> {
			World.Session s = located(c);
			JSONArray leads = new JSONArray(), dates = new JSONArray(), history = new JSONArray();
			for (int lead : LEADS) {
				leads.put(lead);
			}
			long now = System.currentTimeMillis();
			for (int d = 1; d <= DAYS; d++) {
				long start = now - d * 24 * World.HOUR;
				dates.put(new SimpleDateFormat("MM-dd").format(new Date(start)));
				for (int lead : LEADS) {
					boolean came = false;
					for (World.Event e : c.world.events) {
						came |= e.type == 3 && e.track == s.track && e.stop == s.stop && e.time >= start
								&& e.time <= start + lead * 60000L;
					}
					history.put(came);
				}
			}
			c.reply.put("leads", leads).put("dates", dates).put("history", history);
		});

		StubServer.services.put("updateStopLocation", c -> {
			World.Session s = c.session();
			World.Stop stop = c.world.stops.get(c.req.getInt("stopId"));
			if (stop == null) {
				throw new Refusal("没有这个车站");
			}
			stop.lat = c.req.getDouble("latitude");
			stop.lng = c.req.getDouble("longitude");
			stop.providerName = s.user.name;
			c.reply.put("msg", "车站位置已更新");
		});

		StubServer.services.put("applyAdmin", c -> {
			World.User u = Accounts.registered(c);
			World.Track t = Locating.track(c, c.req.getInt("trackId"));
			u.adminLines.add(t.line.index);
			c.reply.put("msg", "您已成为" + t.line.name + "的管理员");
		});

		// the rider's stops in a time window
		StubServer.services.put("getUserHistory", c -> {
			World.Session s = c.session();
			JSONArray array = new JSONArray();
			for (World.Event e : c.world.footPrintEvents(s.user, c.req.getLong("dateFrom"), c.req.getLong("dateTo"))) {
				array.put(new JSONObject().put("stopName", e.stop.name).put("time", e.time)
						.put("latitude", e.stop.lat).put("longitude", e.stop.lng));
			}
			c.reply.put("userHistory", array);
		});

		// trips from origin to destination: a rider's arrival at the origin, then his next at the
		// destination in the same ride (which ends at his next locate), on the same track and
		// further along it; selfFilter keeps the rider's own, realFilter those whose arrivals GPS
		// detected
		StubServer.services.put("getOdTime", c -> {
			World.Session s = c.session();
			int origin = c.req.getInt("originStopId"), dest = c.req.getInt("destStopId");
			boolean self = c.req.optBoolean("selfFilter"), real = c.req.optBoolean("realFilter");
			JSONArray data = new JSONArray();
			for (int i = 0; i < c.world.events.size(); i++) {
				World.Event a = c.world.events.get(i);
				if (a.type != 3 || a.stop.id != origin || (self && a.user != s.user)) {
					continue;
				}
				for (int j = i + 1; j < c.world.events.size(); j++) {
					World.Event b = c.world.events.get(j);
					if (b.user == a.user && b.type == 1) {
						break;
					}
					if (b.user == a.user && b.type == 3 && b.track == a.track) {
						if (b.stop.id == dest && a.track.stops.indexOf(a.stop) < a.track.stops.indexOf(b.stop)
								&& (!real || (a.gps && b.gps))) {
							data.put(new JSONObject().put("consumeTime", b.time - a.time).put("originTime", a.time));
						}
						if (b.stop.id == dest || b.stop.id == origin) {
							break;
						}
					}
				}
			}
			c.reply.put("data", data);
		});
	}
}
