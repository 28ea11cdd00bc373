/*
 * Turns a user's footprint, an ordered JSON array of stop visits, into FootPrintItem objects, and
 * those into share text or a static map URL. parseFootPrintItems flags each item that starts a new
 * run on a track, and both text composers rely on that flag to split the list into per-track
 * segments. composeMapURL uses only the coordinates and leaves out items whose latitude or
 * longitude is exactly zero. No method keeps state; each works only on the list it is given.
 */
package com.quasatec.client.android.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FootPrintUtil {

	public static class FootPrintItem {
		private Date time;
		private String stopId;
		private String stopName;
		private String trackId;
		private String trackName;
		/* Whether this item starts a new track (the last one is on another track). */
		private boolean trackRecord;
		private double longitude;
		private double latitude;
		
		public Date getTime() {
			return time;
		}
		public void setTime(Date time) {
			this.time = time;
		}
		public String getStopId() {
			return stopId;
		}
		public void setStopId(String stopId) {
			this.stopId = stopId;
		}
		public String getStopName() {
			return stopName;
		}
		public void setStopName(String stopName) {
			this.stopName = stopName;
		}
		public String getTrackId() {
			return trackId;
		}
		public void setTrackId(String trackId) {
			this.trackId = trackId;
		}
		public String getTrackName() {
			return trackName;
		}
		public void setTrackName(String trackName) {
			this.trackName = trackName;
		}
		public boolean isTrackRecord() {
			return trackRecord;
		}
		public void setTrackRecord(boolean trackRecord) {
			this.trackRecord = trackRecord;
		}
		public double getLongitude() {
			return longitude;
		}
		public void setLongitude(double longitude) {
			this.longitude = longitude;
		}
		public double getLatitude() {
			return latitude;
		}
		public void setLatitude(double latitude) {
			this.latitude = latitude;
		}
	}
	
	public static List<FootPrintItem> parseFootPrintItems(JSONArray footPrintArray) {
		List<FootPrintItem> footPrintItems = new ArrayList<FootPrintItem>();
		
		// footPrintArray must not be null. Only JSONException is caught, and it makes the method
		// return null instead of a partial list, so callers must check for null.
		try {
			String lastTrackId = null;
			for (int i = 0; i < footPrintArray.length(); i++) {
				JSONObject obj = footPrintArray.getJSONObject(i);
				String trackId = obj.getString("trackId");
				String trackName = obj.getString("trackName");
				
				FootPrintItem item = new FootPrintItem();
				item.setStopId(obj.getString("stopId"));
				item.setStopName(obj.getString("stopName"));
				item.setTrackId(trackId);
				item.setTrackName(trackName);
				item.setTime(new Date(obj.getLong("time")));
				item.setLongitude(obj.getDouble("longitude"));
				item.setLatitude(obj.getDouble("latitude"));
				// True for the first item and whenever the track id differs from the previous
				// item's; ids A, A, B, A give true, false, true, true.
				item.setTrackRecord(lastTrackId == null ? true : (!trackId.equals(lastTrackId) ? true : false));
				footPrintItems.add(item);
				
				lastTrackId = trackId;
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		
		return footPrintItems;
	}
	
	/**
	 * Create brief text content of user footprint items for sharing.
	 * */
	public static String composeShareTextBrief(List<FootPrintItem> footPrintItems) {
		StringBuffer sb = new StringBuffer();
		// Brief form shows each track's name, first stop, an ellipsis and last stop. Items A:s1,
		// A:s2, B:s3 yield A:s1,...,s2;B:s3,...,s3; then the count 3, so a one-stop track repeats
		// its stop.
		sb.append("我今天的公交足迹: ");
		if (!footPrintItems.isEmpty()) {
			FootPrintItem lastItem = null;
			for (int i = 0; i < footPrintItems.size(); i++) {
				FootPrintItem item = footPrintItems.get(i);
				
				// Start record create first track name. End track record
				// indicates that the last stop is the last of current track.
				if (item.isTrackRecord()) {
					// A new track closes the previous one by writing the prior item's stop, which
					// is the last stop of that track.
					if (lastItem != null) {
						sb.append(lastItem.getStopName());
						sb.append(";");
					}
					
					sb.append(item.getTrackName());
					sb.append(":");
					sb.append(item.getStopName());
					sb.append(",...,");
				}
				
				lastItem = item;
			}
						
			if (lastItem != null) {
				// Append the last item.
				sb.append(lastItem.getStopName());
				sb.append("; ");
			}
			
			// Append summary information.
			sb.append("共经过" + footPrintItems.size() + "站");
			sb.append("。");
		} else {
			// An empty list gives the header and this fixed text only; a null list throws when
			// isEmpty is called.
			sb.append("暂无。");
		}
		
		return sb.toString();
	}

	/**
	 * Create full text content of user footprint items for sharing.
	 * */
	public static String composeShareTextFull(List<FootPrintItem> footPrintItems) {
		StringBuffer sb = new StringBuffer();
		sb.append("我今天的公交足迹: ");
		if (!footPrintItems.isEmpty()) {
			for (int i = 0; i < footPrintItems.size(); i++) {
				FootPrintItem item = footPrintItems.get(i);
				
				// Start record create first line for track name.
				if (item.isTrackRecord()) {
					// Full form lists every stop: each new track starts a line with its name, and
					// later stops follow after a comma. A:s1, A:s2, B:s3 gives the lines A:s1, s2
					// and B:s3, then the count on its own line.
					sb.append("\n");
					sb.append(item.getTrackName());
					sb.append(":");
				} else {
					sb.append(", ");
				}
				
				sb.append(item.getStopName());
			}
			
			// Append summary information.
			sb.append("\n共经过" + footPrintItems.size() + "站");
			sb.append("。");
		} else {
			sb.append("暂无。");
		}
		
		return sb.toString();
	}

	/**
	 * Compose URL to show map with the Google Static Maps API:
	 * a path through all located items, and a marker labelled with the index of each.
	 * */
	public static String composeMapURL(List<FootPrintItem> footPrintItems) {
		StringBuilder sb = new StringBuilder();
		sb.append(System.getProperty("quasatec.staticmap", "https://maps.google.com/maps/api/staticmap"));
		sb.append("?size=400x300");
		sb.append("&format=png");
		sb.append("&sensor=true");
		sb.append("&path=color:0x0000ff|weight:5");
		
		for (FootPrintItem item : footPrintItems) {
			// An exact zero in either coordinate counts as unlocated, so the item gets neither a
			// path point nor a marker.
			if (item.getLatitude() == 0 || 
					item.getLongitude() == 0) {
				continue;
			}
			
			sb.append("|");
			sb.append(item.getLatitude());
			sb.append(",");
			sb.append(item.getLongitude());
		}
		
		for (FootPrintItem item : footPrintItems) {
			// FootPrintItem does not override equals, so indexOf matches by identity and the label
			// is the item's position in the whole list. Skipped items still use up positions:
			// located items at 0 and 2, with item 1 at zero, get labels 0 and 2.
			int index = footPrintItems.indexOf(item);
			
			if (item.getLatitude() == 0 || 
					item.getLongitude() == 0) {
				continue;
			}
			
			sb.append("&markers=color:blue|label:" + index);
			sb.append("|");
			sb.append(item.getLatitude());
			sb.append(",");
			sb.append(item.getLongitude());
		}
		
		return sb.toString();
	}
}
