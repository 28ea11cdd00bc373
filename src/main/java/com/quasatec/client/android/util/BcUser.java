/*
 * Holds the user's fields with one getter and setter each and no other logic. A field never set
 * keeps Java's default: 0, false or null.
 */
package com.quasatec.client.android.util;

/**
 * The logged-in user and his status block: level, score and the scores that bound this level.
 * */
public class BcUser {

	private int id;
	private String name;
	private boolean anonymous;
	private int level;
	/**
	 * Score and its two bounds are stored as given. This class does not check that score lies
	 * between them.
	 */
	private int score;
	private int scoreUp;
	private int scoreDown;
	private String cityName;
	private int numMessages;
	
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
	public boolean isAnonymous() {
		return anonymous;
	}
	public void setAnonymous(boolean anonymous) {
		this.anonymous = anonymous;
	}
	public int getLevel() {
		return level;
	}
	public void setLevel(int level) {
		this.level = level;
	}
	public int getScore() {
		return score;
	}
	public void setScore(int score) {
		this.score = score;
	}
	public int getScoreUp() {
		return scoreUp;
	}
	public void setScoreUp(int scoreUp) {
		this.scoreUp = scoreUp;
	}
	public int getScoreDown() {
		return scoreDown;
	}
	public void setScoreDown(int scoreDown) {
		this.scoreDown = scoreDown;
	}
	public String getCityName() {
		return cityName;
	}
	public void setCityName(String cityName) {
		this.cityName = cityName;
	}
	public int getNumMessages() {
		return numMessages;
	}
	public void setNumMessages(int numMessages) {
		this.numMessages = numMessages;
	}
}
