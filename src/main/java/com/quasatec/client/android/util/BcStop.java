package com.quasatec.client.android.util;

import android.location.Location;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A stop of the current track, with the tracks that serve it. Two stops are equal when their ids
 * are; toString is the name, which lists of stops show.
 * */
public class BcStop {

	private int id;
	private String name;
	/* Never null; latitude 0 means the position is unknown */
	private Location location = new Location("");
	/* Who supplied the position, may be null */
	private String providerName;
	/* When the bus reached this stop on this ride, may be null */
	private Date arriveTime;
	private List<BcTrack> tracks = new ArrayList<BcTrack>();
	private List<BcTrack> samePassTracks = new ArrayList<BcTrack>();
	private List<BcTrack> oppoPassTracks = new ArrayList<BcTrack>();
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public Location getLocation() {
		return location;
	}
	public void setLocation(Location location) {
		this.location = location;
	}
	public String getProviderName() {
		return providerName;
	}
	public void setProviderName(String providerName) {
		this.providerName = providerName;
	}
	public Date getArriveTime() {
		return arriveTime;
	}
	public void setArriveTime(Date arriveTime) {
		this.arriveTime = arriveTime;
	}
	public List<BcTrack> getTracks() {
		return tracks;
	}
	public List<BcTrack> getSamePassTracks() {
		return samePassTracks;
	}
	public List<BcTrack> getOppoPassTracks() {
		return oppoPassTracks;
	}
	
	@Override
	public boolean equals(Object o) {
		return (o instanceof BcStop) && ((BcStop) o).getId() == id;
	}
	
	@Override
	public int hashCode() {
		return id;
	}
	
	@Override
	public String toString() {
		return name;
	}
}
