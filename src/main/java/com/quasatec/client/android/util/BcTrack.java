package com.quasatec.client.android.util;

/**
 * A track is one direction of one line. Two tracks are equal when their ids are.
 * */
public class BcTrack {

	private int id;
	/* The line's name */
	private String name;
	/* The terminus, which names the direction */
	private String lastStopName;
	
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
	public String getLastStopName() {
		return lastStopName;
	}
	public void setLastStopName(String lastStopName) {
		this.lastStopName = lastStopName;
	}
	
	@Override
	public boolean equals(Object o) {
		return (o instanceof BcTrack) && ((BcTrack) o).getId() == id;
	}
	
	@Override
	public int hashCode() {
		return id;
	}
}
