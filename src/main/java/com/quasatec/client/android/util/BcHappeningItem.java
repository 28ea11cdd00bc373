package com.quasatec.client.android.util;

import java.util.Date;

/**
 * One line of the happening ticker: who did what, and when.
 * */
public class BcHappeningItem {

	private String who;
	private String action;
	private Date time;
	
	public String getWho() {
		return who;
	}
	public void setWho(String who) {
		this.who = who;
	}
	public String getAction() {
		return action;
	}
	public void setAction(String action) {
		this.action = action;
	}
	public Date getTime() {
		return time;
	}
	public void setTime(Date time) {
		this.time = time;
	}
}
