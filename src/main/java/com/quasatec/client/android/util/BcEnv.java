/*
 * Keeps the app's session state in one in-memory JSON object and the favorites in a separate JSON
 * array. Each is parsed from the default shared preferences the first time any accessor touches
 * it, and is written back only by commit or commitFavorite. Every getter and setter first loads
 * the object if it is still null and then reads or writes a single key, so setters change memory
 * only until a commit follows. Scalar getters swallow JSONException and fall back to -1, null,
 * false or 0. Structured values such as the user, stops, events, happening items and favorites are
 * copied field by field between model objects and nested JSON.
 */
package com.quasatec.client.android.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static, so every caller in the process shares the same two cached documents.
 */
public class BcEnv {

	/**
	 * Whole state document, persisted as a string under the preference key "state"; null until
	 * load runs.
	 */
	private static JSONObject obj;
	
	/**
	 * Favorites are cached apart from obj under the preference key "favorite", so commit and
	 * commitFavorite persist them independently of each other.
	 */
	private static JSONArray favoriteArray;

	/**
	 * Returns -1 when "uid" is absent or cannot be read as an int.
	 */
	public static int getUid(Context ctx) {
		if (obj == null) {
			load(ctx);
		}
		// -1 is the fallback when the key is missing.
		int uid = -1;
		try {
			uid = obj.getInt("uid");
		} catch (JSONException ex) {
		}
		return uid;
	}

	public static void setUid(Context ctx, int uid) {
		if (obj == null) {
			load(ctx);
		}
		try {
			// Only the in-memory object changes; call commit to persist it.
			obj.put("uid", uid);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static String getUserName(Context ctx) {
		if (obj == null) {
			load(ctx);
		}
		// null is the result when no name is stored.
		String userName = null;
		try {
			userName = obj.getString("userName");
		} catch (JSONException ex) {
		}
		return userName;
	}

	public static void setUserName(Context ctx, String userName) {
		if (obj == null) {
			load(ctx);
		}
		try {
			obj.put("userName", userName);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Adds the stored offset to the local clock. For example, a local time of 1,000,000 ms with
	 * timeDiff 5,000 gives 1,005,000 ms. With no offset stored, getTimeDiff yields -1, so the
	 * result is local time minus one millisecond.
	 */
	public static Date getServerTime(Context ctx) {
		return new Date(new Date().getTime() + getTimeDiff(ctx));
	}
	
	/**
	 * timeShift is in milliseconds on top of the offset. For example, a timeShift of -60,000 gives
	 * the server time one minute earlier.
	 */
	public static Date getServerTime(Context ctx, int timeShift) {
		return new Date(new Date().getTime() + getTimeDiff(ctx) + timeShift);
	}

	/**
	 * Offset in milliseconds added to local time by getServerTime; -1 when unset.
	 */
	public static long getTimeDiff(Context ctx) {
		if (obj == null) {
			load(ctx);
		}
		long timeDiff = -1;
		try {
			timeDiff = obj.getLong("timeDiff");
		} catch (JSONException ex) {
		}
		return timeDiff;
	}

	public static void setTimeDiff(Context ctx, long timeDiff) {
		if (obj == null) {
			load(ctx);
		}
		try {
			obj.put("timeDiff", timeDiff);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns -1 when no action time has been stored; the value is returned exactly as it was put.
	 */
	public static long getLastActionTime(Context ctx) {
		if (obj == null) {
			load(ctx);
		}
		long lastActionTime = -1;
		try {
			lastActionTime = obj.getLong("lastActionTime");
		} catch (JSONException ex) {
		}
		return lastActionTime;
	}

	public static void setLastActionTime(Context ctx, long lastActionTime) {
		if (obj == null) {
			load(ctx);
		}
		try {
			obj.put("lastActionTime", lastActionTime);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the stored string unchanged, or null when the key is absent.
	 */
	public static String getPasswordMD5(Context ctx) {
		if (obj == null) {
			load(ctx);
		}
		String password = null;
		try {
			password = obj.getString("passwordMD5");
		} catch (JSONException ex) {
		}
		return password;
	}

	public static void setPasswordMD5(Context ctx, String password) {
		if (obj == null) {
			load(ctx);
		}
		try {
			obj.put("passwordMD5", password);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static boolean isAnonymous(Context ctx) {
		if (obj == null) {
			load(ctx);
		}
		// false is the fallback when "anonymous" is missing.
		boolean anonymous = false;
		try {
			anonymous = obj.getBoolean("anonymous");
		} catch (JSONException ex) {
		}
		return anonymous;
	}

	public static void setAnonymous(Context ctx, boolean anonymous) {
		if (obj == null) {
			load(ctx);
		}
		try {
			obj.put("anonymous", anonymous);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null both when no "user" key exists and when any of its nine fields is missing or
	 * mistyped, because a single JSONException abandons the whole object.
	 */
	public static BcUser getUser(Context ctx) {
		if (obj == null) {
			load(ctx);
		}
		try {
			if (obj.has("user")) {
				BcUser user = new BcUser();
				JSONObject userObj = obj.getJSONObject("user");
				user.setId(userObj.getInt("id"));
				user.setName(userObj.getString("name"));
				user.setAnonymous(userObj.getBoolean("anonymous"));
				user.setLevel(userObj.getInt("level"));
				user.setScore(userObj.getInt("score"));
				user.setScoreUp(userObj.getInt("scoreUp"));
				user.setScoreDown(userObj.getInt("scoreDown"));
				user.setCityName(userObj.getString("cityName"));
				user.setNumMessages(userObj.getInt("numMessages"));
				return user;
			} else {
				return null;
			}
		} catch (JSONException ex) {
			return null;
		}
	}

	
	/**
	 * Returns null rather than an empty list when "happening" is absent, since getJSONArray throws
	 * in that case and the catch returns null. Each item's "time" is stored as epoch milliseconds.
	 */
	public static List<BcHappeningItem> getHappening(Context ctx) {
		if (obj == null) {
			load(ctx);
		}
		List<BcHappeningItem> happening = new ArrayList<BcHappeningItem>();
		try {
			JSONArray hArray = obj.getJSONArray("happening");
			for (int i = 0; i < hArray.length(); i++) {
				JSONObject hObj = hArray.getJSONObject(i);
				BcHappeningItem h = new BcHappeningItem();
				h.setWho(hObj.getString("who"));
				h.setAction(hObj.getString("action"));
				h.setTime(new Date(hObj.getLong("time")));
				happening.add(h);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return happening;
	}

	public static void setHappening(Context ctx, List<BcHappeningItem> happening) {
		if (obj == null) {
			load(ctx);
		}
		// A null list removes the key, so a later getHappening returns null.
		if (happening == null) {
			obj.remove("happening");
		} else {
			try {
				JSONArray hArray = new JSONArray();
				for (BcHappeningItem h : happening) {
					JSONObject hObj = new JSONObject();
					hObj.put("who", h.getWho());
					hObj.put("action", h.getAction());
					// Every item must have a non-null time, because its epoch milliseconds are
					// stored.
					hObj.put("time", h.getTime().getTime());
					hArray.put(hObj);
				}
				obj.put("happening", hArray);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Replaces the whole stored user with a fresh object built from user, which must not be null.
	 */
	public static void setUser(Context ctx, BcUser user) {
		if (obj == null) {
			load(ctx);
		}
		try {
			// The field set mirrors getUser exactly; a field written here but not read there, or
			// the reverse, would make getUser return null.
			JSONObject userObj = new JSONObject();
			userObj.put("id", user.getId());
			userObj.put("name", user.getName());
			userObj.put("anonymous", user.isAnonymous());
			userObj.put("level", user.getLevel());
			userObj.put("score", user.getScore());
			userObj.put("scoreUp", user.getScoreUp());
			userObj.put("scoreDown", user.getScoreDown());
			userObj.put("cityName", user.getCityName());
			userObj.put("numMessages", user.getNumMessages());
			obj.put("user", userObj);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static boolean isOnBus(Context ctx) {
		if (obj == null) {
			load(ctx);
		}
		// false when "onBus" is missing.
		boolean onBus = false;
		try {
			onBus = obj.getBoolean("onBus");
		} catch (JSONException ex) {
		}
		return onBus;
	}

	public static void setOnBus(Context ctx, boolean onBus) {
		if (obj == null) {
			load(ctx);
		}
		try {
			obj.put("onBus", onBus);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static int getStopId(Context ctx) {
		if (obj == null) {
			load(ctx);
		}
		// -1 marks "no stop"; getCurrentStop compares against this value.
		int stopId = -1;
		try {
			stopId = obj.getInt("stopId");
		} catch (JSONException ex) {
		}
		return stopId;
	}

	public static void setStopId(Context ctx, int stopId) {
		if (obj == null) {
			load(ctx);
		}
		try {
			obj.put("stopId", stopId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static String getStopName(Context ctx) {
		if (obj == null) {
			load(ctx);
		}
		String stopName = null;
		try {
			stopName = obj.getString("stopName");
		} catch (JSONException ex) {
		}
		return stopName;
	}

	public static void setStopName(Context ctx, String stopName) {
		if (obj == null) {
			load(ctx);
		}
		try {
			obj.put("stopName", stopName);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static int getOriginStopId(Context ctx) {
		if (obj == null) {
			load(ctx);
		}
		int originStopId = -1;
		try {
			originStopId = obj.getInt("originStopId");
		} catch (JSONException ex) {
		}
		return originStopId;
	}

	public static void setOriginStopId(Context ctx, int originStopId) {
		if (obj == null) {
			load(ctx);
		}
		try {
			obj.put("originStopId", originStopId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static int getDestStopId(Context ctx) {
		if (obj == null) {
			load(ctx);
		}
		int destStopId = -1;
		try {
			destStopId = obj.getInt("destStopId");
		} catch (JSONException ex) {
		}
		return destStopId;
	}

	public static void setDestStopId(Context ctx, int destStopId) {
		if (obj == null) {
			load(ctx);
		}
		try {
			obj.put("destStopId", destStopId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static String getOriginStopName(Context ctx) {
		if (obj == null) {
			load(ctx);
		}
		String originStopName = null;
		try {
			originStopName = obj.getString("originStopName");
		} catch (JSONException ex) {
		}
		return originStopName;
	}

	public static void setOriginStopName(Context ctx, String originStopName) {
		if (obj == null) {
			load(ctx);
		}
		try {
			obj.put("originStopName", originStopName);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static String getDestStopName(Context ctx) {
		if (obj == null) {
			load(ctx);
		}
		String destStopName = null;
		try {
			destStopName = obj.getString("destStopName");
		} catch (JSONException ex) {
		}
		return destStopName;
	}

	public static void setDestStopName(Context ctx, String destStopName) {
		if (obj == null) {
			load(ctx);
		}
		try {
			obj.put("destStopName", destStopName);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static int getTrackId(Context ctx) {
		if (obj == null) {
			load(ctx);
		}
		int trackId = -1;
		try {
			trackId = obj.getInt("trackId");
		} catch (JSONException ex) {
		}
		return trackId;
	}

	public static void setTrackId(Context ctx, int trackId) {
		if (obj == null) {
			load(ctx);
		}
		try {
			obj.put("trackId", trackId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static String getTrackName(Context ctx) {
		if (obj == null) {
			load(ctx);
		}
		String trackName = null;
		try {
			trackName = obj.getString("trackName");
		} catch (JSONException ex) {
		}
		return trackName;
	}

	public static void setTrackName(Context ctx, String trackName) {
		if (obj == null) {
			load(ctx);
		}
		try {
			obj.put("trackName", trackName);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static double getCityLatitude(Context ctx) {
		if (obj == null) {
			load(ctx);
		}
		// 0 is returned when the latitude was never stored, which cannot be told apart from a real
		// latitude of 0.
		double latitude = 0;
		try {
			latitude = obj.getDouble("cityLatitude");
		} catch (JSONException ex) {
		}
		return latitude;
	}

	public static void setCityLatitude(Context ctx, double latitude) {
		if (obj == null) {
			load(ctx);
		}
		try {
			obj.put("cityLatitude", latitude);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static double getCityLongitude(Context ctx) {
		if (obj == null) {
			load(ctx);
		}
		// Same fallback of 0 as the latitude.
		double longitude = 0;
		try {
			longitude = obj.getDouble("cityLongitude");
		} catch (JSONException ex) {
		}
		return longitude;
	}

	public static void setCityLongitude(Context ctx, double longitude) {
		if (obj == null) {
			load(ctx);
		}
		try {
			obj.put("cityLongitude", longitude);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null when the key is missing or any element is not an int. A stored empty array
	 * comes back as a zero-length array.
	 */
	public static int[] getAdminLineIndices(Context ctx) {
		if (obj == null) {
			load(ctx);
		}
		int[] adminLineIndices;
		try {
			JSONArray adminLineIndicesArray = obj.getJSONArray("adminLineIndices");
			adminLineIndices = new int[adminLineIndicesArray.length()];
			for (int i = 0; i < adminLineIndices.length; i++) {
				adminLineIndices[i] = adminLineIndicesArray.getInt(i);
			}
		} catch (JSONException ex) {
			adminLineIndices = null;
		}
		return adminLineIndices;
	}

	/**
	 * adminLineIndices must be non-null; the stored array is replaced, not merged.
	 */
	public static void setAdminLineIndices(Context ctx, int[] adminLineIndices) {
		if (obj == null) {
			load(ctx);
		}
		try {
			JSONArray adminLineIndicesArray = new JSONArray();
			for (int i = 0; i < adminLineIndices.length; i++) {
				adminLineIndicesArray.put(adminLineIndices[i]);
			}
			obj.put("adminLineIndices", adminLineIndicesArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null when the key is absent or any element is not a string.
	 */
	public static String[] getAdminLineNames(Context ctx) {
		if (obj == null) {
			load(ctx);
		}
		String[] adminLineNames;
		try {
			JSONArray adminLineNamesArray = obj.getJSONArray("adminLineNames");
			adminLineNames = new String[adminLineNamesArray.length()];
			for (int i = 0; i < adminLineNames.length; i++) {
				adminLineNames[i] = adminLineNamesArray.getString(i);
			}
		} catch (JSONException ex) {
			adminLineNames = null;
		}
		return adminLineNames;
	}

	public static void setAdminLineNames(Context ctx, String[] adminLineNames) {
		if (obj == null) {
			load(ctx);
		}
		try {
			JSONArray adminLineNamesArray = new JSONArray();
			for (int i = 0; i < adminLineNames.length; i++) {
				adminLineNamesArray.put(adminLineNames[i]);
			}
			obj.put("adminLineNames", adminLineNamesArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same rules as getAdminLineIndices: null on a missing key or bad element.
	 */
	public static int[] getCityIds(Context ctx) {
		if (obj == null) {
			load(ctx);
		}
		int[] cityIds;
		try {
			JSONArray cityIdsArray = obj.getJSONArray("cityIds");
			cityIds = new int[cityIdsArray.length()];
			for (int i = 0; i < cityIds.length; i++) {
				cityIds[i] = cityIdsArray.getInt(i);
			}
		} catch (JSONException ex) {
			cityIds = null;
		}
		return cityIds;
	}

	public static void setCityIds(Context ctx, int[] cityIds) {
		if (obj == null) {
			load(ctx);
		}
		try {
			JSONArray cityIdsArray = new JSONArray();
			for (int i = 0; i < cityIds.length; i++) {
				cityIdsArray.put(cityIds[i]);
			}
			obj.put("cityIds", cityIdsArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null when absent; the elements are copied in stored order.
	 */
	public static String[] getCityNames(Context ctx) {
		if (obj == null) {
			load(ctx);
		}
		String[] cityNames;
		try {
			JSONArray cityNamesArray = obj.getJSONArray("cityNames");
			cityNames = new String[cityNamesArray.length()];
			for (int i = 0; i < cityNames.length; i++) {
				cityNames[i] = cityNamesArray.getString(i);
			}
		} catch (JSONException ex) {
			cityNames = null;
		}
		return cityNames;
	}

	/**
	 * The array is rebuilt from cityNames, which must be non-null.
	 */
	public static void setCityNames(Context ctx, String[] cityNames) {
		if (obj == null) {
			load(ctx);
		}
		try {
			JSONArray cityNamesArray = new JSONArray();
			for (int i = 0; i < cityNames.length; i++) {
				cityNamesArray.put(cityNames[i]);
			}
			obj.put("cityNames", cityNamesArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the first stop on the current track whose id equals the stored stop id, or null if
	 * none matches or no stop list is stored.
	 */
	public static BcStop getCurrentStop(Context ctx) {
		// Stops are re-parsed from JSON on every call, so the returned objects are new each time.
		List<BcStop> stops = getCurrentTrackStops(ctx);
		// If no stop id is stored this is -1, which matches only a stop whose id is -1.
		int currentStopId = getStopId(ctx);
		for (int i = 0; stops != null && i < stops.size(); i++) {
			BcStop s = stops.get(i);
			if (s.getId() == currentStopId) {
				return s;
			}
		}
		return null;
	}

	public static List<BcStop> getCurrentTrackStops(Context ctx) {
		if (obj == null) {
			load(ctx);
		}
		List<BcStop> stops = new ArrayList<BcStop>();
		try {
			JSONArray stopsArray = obj.getJSONArray("stops");
			for (int i = 0; i < stopsArray.length(); i++) {
				JSONObject stopObj = stopsArray.getJSONObject(i);
				BcStop stop = new BcStop();
				stop.setId(stopObj.getInt("I"));
				stop.setName(stopObj.getString("N"));
				// The provider string only labels the Location; latitude and longitude are set
				// right after.
				Location loc = new Location("reverseGeocoded");
				loc.setLatitude(stopObj.getDouble("LA"));
				loc.setLongitude(stopObj.getDouble("LO"));
				stop.setLocation(loc);
				if (stopObj.has("PN")) {
					stop.setProviderName(stopObj.getString("PN"));
				}
				// An AR of 0 or less means no arrival time. setCurrentTrackStops writes -1 for a
				// null time, so a null survives the round trip.
				if (stopObj.has("AR") && stopObj.getLong("AR") > 0) {
					stop.setArriveTime(new Date(stopObj.getLong("AR")));
				}
				JSONArray passArray = stopObj.getJSONArray("TK");
				for (int j = 0; j < passArray.length(); j++) {
					JSONObject passObj = passArray.getJSONObject(j);
					BcTrack t = new BcTrack();
					t.setId(passObj.getInt("I"));
					t.setName(passObj.getString("N"));
					t.setLastStopName(passObj.getString("LS"));
					stop.getTracks().add(t);
					// The sign of DR picks the sublist. For example, 1 goes to samePass, -2 goes
					// to oppoPass, and 0 leaves the track only in getTracks.
					int direction = passObj.getInt("DR");
					if (direction > 0) {
						stop.getSamePassTracks().add(t);
					} else if (direction < 0) {
						stop.getOppoPassTracks().add(t);
					}
				}
				stops.add(stop);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		Log.d("quasatec", "stops: " + stops.size());
		return stops;
	}
	
	/**
	 * A null list removes "stops", after which getCurrentTrackStops returns null.
	 */
	public static void setCurrentTrackStops(Context ctx, List<BcStop> stops) {
		if (obj == null) {
			load(ctx);
		}
		if (stops == null) {
			obj.remove("stops");
		} else {
			try {
				JSONArray stopsArray = new JSONArray();
				for (BcStop s : stops) {
					JSONObject sObj = new JSONObject();
					sObj.put("I", s.getId());
					sObj.put("N", s.getName());
					// Each stop needs a non-null Location.
					sObj.put("LA", s.getLocation().getLatitude());
					sObj.put("LO", s.getLocation().getLongitude());
					// A null arrival time is written as -1, which the reader treats as absent.
					sObj.put("AR", s.getArriveTime() == null ? -1 : s.getArriveTime().getTime());
					if (s.getProviderName() != null) {
						sObj.put("PN", s.getProviderName());
					}
					JSONArray passArray = new JSONArray();
					for (BcTrack t : s.getTracks()) {
						JSONObject tObj = new JSONObject();
						tObj.put("I", t.getId());
						tObj.put("N", t.getName());
						tObj.put("LS", t.getLastStopName());
						int direction = 0;
						// Membership uses BcTrack's equals. A track present in both sublists is
						// written as 1, since the same-direction check comes first.
						if (s.getSamePassTracks().contains(t)) {
							direction = 1;
						} else if (s.getOppoPassTracks().contains(t)) {
							direction = -1;
						}
						tObj.put("DR", direction);
						passArray.put(tObj);
					}
					sObj.put("TK", passArray);
					stopsArray.put(sObj);
				}
				obj.put("stops", stopsArray);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}


	/**
	 * A missing "events" key yields an empty list, unlike most list getters here. A malformed
	 * element still makes the method return null.
	 */
	public static List<BcEvent> getEvents(Context ctx) {
		if (obj == null) {
			load(ctx);
		}
		List<BcEvent> events = new ArrayList<BcEvent>();
		// The presence check avoids the JSONException that getJSONArray would throw on a missing
		// key.
		if (!obj.has("events")) {
			return events;
		}
		try {
			JSONArray eventsArray = obj.getJSONArray("events");
			for (int i = 0; i < eventsArray.length(); i++) {
				JSONObject eventObj = eventsArray.getJSONObject(i);
				BcEvent e = new BcEvent();
				e.setTrackId(eventObj.getInt("trackId"));
				e.setStopId(eventObj.getInt("stopId"));
				e.setGps(eventObj.getBoolean("gps"));
				e.setWifi(eventObj.getBoolean("wifi"));
				e.setOnBus(eventObj.getBoolean("onBus"));
				e.setType(eventObj.getInt("type"));
				e.setTime(new Date(eventObj.getLong("time")));
				e.setCrowdLevel(eventObj.getInt("crowdLevel"));
				events.add(e);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		Log.d("quasatec", "events: " + events.size());
		return events;
	}

	/**
	 * events must be non-null; an empty list stores an empty array. No path here removes the key.
	 */
	public static void setEvents(Context ctx, List<BcEvent> events) {
		if (obj == null) {
			load(ctx);
		}
		try {
			JSONArray eventsArray = new JSONArray();
			for (BcEvent e : events) {
				JSONObject eventObj = new JSONObject();
				eventObj.put("trackId", e.getTrackId());
				eventObj.put("stopId", e.getStopId());
				eventObj.put("type", e.getType());
				eventObj.put("gps", e.isGps());
				eventObj.put("wifi", e.isWifi());
				eventObj.put("onBus", e.isOnBus());
				eventObj.put("time", e.getTime().getTime());
				eventObj.put("crowdLevel", e.getCrowdLevel());
				eventsArray.put(eventObj);
			}
			obj.put("events", eventsArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Reads from the separately cached favorites array. The current city comes from the
	 * "prefCityCode" preference, which is stored as a string and defaults to "10".
	 */
	public static List<BcFavorite> getFavorites(Context ctx, boolean myFavOnly) {
		if (favoriteArray == null) {
			loadFavorite(ctx);
		}
		List<BcFavorite> favorites = new ArrayList<BcFavorite>();
		// parseInt throws NumberFormatException if the preference holds a non-numeric string; that
		// exception is not caught here.
		int currentCityId = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(ctx).getString("prefCityCode", "10"));
		
		try {
			for (int i=0; i<favoriteArray.length(); i++) {
				JSONObject favObj = favoriteArray.getJSONObject(i);
				int userId = favObj.getInt("userId");
				int cityId = favObj.getInt("cityId");
				// With myFavOnly false, every entry is returned. With it true, an entry is kept
				// only if its userId equals the stored uid and its cityId equals the current city.
				// For example, with uid 7 and city 10, an entry with user 7 and city 12 is
				// skipped.
				if (!myFavOnly || (userId == getUid(ctx) && cityId == currentCityId)) {
					BcFavorite f = new BcFavorite();
					f.setUserId(userId);
					f.setCityId(cityId);
					f.setTrackId(favObj.getInt("trackId"));
					// The origin stop id is stored under "stopId", not "originStopId";
					// setFavorites writes the same key.
					f.setOriginStopId(favObj.getInt("stopId"));
					f.setDestStopId(favObj.getInt("destStopId"));
					
					if (favObj.has("trackName")) {
						f.setTrackName(favObj.getString("trackName"));
					} else {
						// Entries lacking a name key get a fixed placeholder name instead of
						// causing a JSONException.
						f.setTrackName("(未知)");
					}
					if (favObj.has("stopName")) {
						f.setOriginStopName(favObj.getString("stopName"));
					} else {
						f.setOriginStopName("(未知)");
					}
					if (favObj.has("destStopName")) {
						f.setDestStopName(favObj.getString("destStopName"));
					} else {
						f.setDestStopName("(未知)");
					}
						
					
					favorites.add(f);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// One malformed entry discards the whole result.
			return null;
		}
		
		return favorites;
	}
	
	/**
	 * Rebuilds favoriteArray entirely from favorites, which must be non-null. Call commitFavorite
	 * to persist it.
	 */
	public static void setFavorites(Context ctx, List<BcFavorite> favorites) {
		if (favoriteArray == null) {
			loadFavorite(ctx);
		}
		try {
			// Replacing the array discards all earlier entries, including those of other users or
			// cities.
			favoriteArray = new JSONArray();
			for (BcFavorite f: favorites) {
				JSONObject favObj = new JSONObject();
				favObj.put("userId", f.getUserId());
				favObj.put("cityId", f.getCityId());
				favObj.put("trackId", f.getTrackId());
				favObj.put("stopId", f.getOriginStopId());
				favObj.put("destStopId", f.getDestStopId());
				favObj.put("trackName", f.getTrackName());
				favObj.put("stopName", f.getOriginStopName());
				favObj.put("destStopName", f.getDestStopName());
				favoriteArray.put(favObj);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	

	/**
	 * A missing "state" preference yields an empty object. If the stored string fails to parse,
	 * obj keeps its previous value.
	 */
	private static void load(Context ctx) {
		String str = PreferenceManager.getDefaultSharedPreferences(ctx)
				.getString("state", null);
		try {
			obj = (str == null) ? new JSONObject() : new JSONObject(str);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Serializes the whole state object into the "state" preference. obj must already have been
	 * loaded by some accessor, because toString is called on it directly.
	 */
	public static void commit(Context ctx) {
		SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor editor = preference.edit();
		String jsonStr = obj.toString();
		Log.d("quasatec", "jsonString length: " + jsonStr.length());
		editor.putString("state", jsonStr);
		// SharedPreferences.Editor.commit writes synchronously and blocks the calling thread until
		// the write finishes.
		editor.commit();
	}

	
	/**
	 * A missing "favorite" preference gives an empty array; a parse failure leaves favoriteArray
	 * unchanged.
	 */
	private static void loadFavorite(Context ctx) {
		String str = PreferenceManager.getDefaultSharedPreferences(ctx)
				.getString("favorite", null);
		try {
			favoriteArray = (str == null) ? new JSONArray() : new JSONArray(str);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Persists favoriteArray under "favorite". The array must have been loaded or set first, so
	 * getFavorites or setFavorites should run before this.
	 */
	public static void commitFavorite(Context ctx) {
		SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor editor = preference.edit();
		String jsonStr = favoriteArray.toString();
		editor.putString("favorite", jsonStr);
		editor.commit();
	}

}
