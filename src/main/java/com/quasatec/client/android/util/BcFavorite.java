/*
 * Carries one saved favorite trip: a user's track with an origin and a destination stop, as ids
 * plus display names. Equality rests on four ids only, user, track, origin stop and destination
 * stop, so the city id and every name play no part when favorites are compared or hashed.
 */
package com.quasatec.client.android.util;

public class BcFavorite {

	private int userId;
	private int cityId;
	private int trackId;
	private String trackName;
	private int originStopId;
	private String originStopName;
	private int destStopId;
	private String destStopName;
	
	
	public int getUserId() {
		return userId;
	}
	public void setUserId(int userId) {
		this.userId = userId;
	}
	public int getCityId() {
		return cityId;
	}
	public void setCityId(int cityId) {
		this.cityId = cityId;
	}
	public int getTrackId() {
		return trackId;
	}
	public void setTrackId(int trackId) {
		this.trackId = trackId;
	}
	public String getTrackName() {
		return trackName;
	}
	public void setTrackName(String trackName) {
		this.trackName = trackName;
	}
	public int getOriginStopId() {
		return originStopId;
	}
	public void setOriginStopId(int stopId) {
		this.originStopId = stopId;
	}
	public String getOriginStopName() {
		return originStopName;
	}
	public void setOriginStopName(String stopName) {
		this.originStopName = stopName;
	}
	public int getDestStopId() {
		return destStopId;
	}
	public void setDestStopId(int destStopId) {
		this.destStopId = destStopId;
	}
	public String getDestStopName() {
		return destStopName;
	}
	public void setDestStopName(String destStopName) {
		this.destStopName = destStopName;
	}
	
	
	@Override
	public boolean equals(Object o) {
		// instanceof is false for null, so null and objects of other types never equal a favorite.
		if (!(o instanceof BcFavorite)) {
			return false;
		}
		
		BcFavorite f = (BcFavorite) o;
		return f.getUserId() == this.getUserId() &&
				f.getTrackId() == this.getTrackId() &&
				f.getOriginStopId() == this.getOriginStopId() &&
				f.getDestStopId() == this.getDestStopId();
	}
	
	/** Built from the ids that equals compares, so equal favorites have equal hash codes. */
	@Override
	public int hashCode() {
		// Example: user 1, track 2, origin 3, destination 4 gives ((1*31+2)*31+3)*31+4 = 31810;
		// large ids wrap around in int arithmetic, which still keeps equal favorites equal.
		return ((getUserId() * 31 + getTrackId()) * 31 + getOriginStopId()) * 31 + getDestStopId();
	}
}
