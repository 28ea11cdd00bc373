package com.quasatec.client.android.util;

import java.util.Date;

/**
 * QuasaTec event data bean.
 * */
public class BcEvent {

	/**
	 * No field is checked or converted; all values are stored exactly as given.
	 */
	private int trackId;
	private int stopId;
	/* Event time */
	private Date time;
	/* Whether the user is on the bus? */
	private boolean onBus;
	/* WiFi on? */
	private boolean wifi;
	/* GPS on? */
	private boolean gps;
	/* Event type:
	 * 1--Locate, 2--User send near, 3--Bus arrive, 4--Bus pass, 5--Crowd level */
	private int type;
	/* Crowd level */
	private int crowdLevel;

	
	public int getTrackId() {
		return trackId;
	}
	public void setTrackId(int trackId) {
		this.trackId = trackId;
	}
	public int getStopId() {
		return stopId;
	}
	public void setStopId(int stopId) {
		this.stopId = stopId;
	}
	public Date getTime() {
		return time;
	}
	/**
	 * Keeps the caller's Date reference, so later changes to that Date object show through
	 * getTime().
	 */
	public void setTime(Date time) {
		this.time = time;
	}
	public boolean isOnBus() {
		return onBus;
	}
	public void setOnBus(boolean onBus) {
		this.onBus = onBus;
	}
	public boolean isWifi() {
		return wifi;
	}
	public void setWifi(boolean wifi) {
		this.wifi = wifi;
	}
	public boolean isGps() {
		return gps;
	}
	public void setGps(boolean gps) {
		this.gps = gps;
	}
	public int getType() {
		return type;
	}
	/**
	 * Any int is accepted; the meaningful codes are the EVENT_* constants 1 to 5 in
	 * QuasatecConstants.
	 */
	public void setType(int type) {
		this.type = type;
	}
	public int getCrowdLevel() {
		return crowdLevel;
	}
	public void setCrowdLevel(int crowdLevel) {
		this.crowdLevel = crowdLevel;
	}
}
