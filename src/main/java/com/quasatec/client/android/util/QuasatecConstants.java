package com.quasatec.client.android.util;

/**
 * EVENT_* codes are the values stored in BcEvent's type. RESP_CODE_* values are distinct powers of
 * two (1, 16, 64, 256, 512, 1024, 2048), so they can be ORed into one mask without overlap.
 */
public interface QuasatecConstants {
	
	// Set the quasatec.endpoint setting for different environments.
	public static final String END_POINT 	= System.getProperty("quasatec.endpoint", "https://www.transit-hub.example/api/");
	/**
	 * QuasatecAsyncTask sends this as the AGENT field of every request.
	 */
	public static final String AGENT 		= "Android";
	public static final int PAGE_SIZE 		= 10;
	public static final int PAGE_SIZE_MESSAGE= 20;
	
	public static final int REMINDER_REFRESH_INTERVAL = 30000;
	
	/** User locates, and event is triggered by background system. */
	public static final int EVENT_USER_LOCATE = 1;
	/** User manually sends the near information. */
	public static final int EVENT_USER_NEAR = 2;
	/** Bus arrives at the specified station. */
	public static final int EVENT_BUS_ARRIVE = 3;
	/** Bus will pass the specified station, but will not stop. */
	public static final int EVENT_BUS_PASS = 4;
	/** Population/crowd in the current car. */
	public static final int EVENT_CROWD_LEVEL = 5;
	
	
	/** Happening messages. */
	public static final int RESP_CODE_HAPPENING 	= 1024;
	/** News/flashes. */
	public static final int RESP_CODE_NEWS 			= 2048;
	/** Line message of a specified track. */
	public static final int RESP_CODE_LINE_MESSAGE 	= 256; 
	/** Stop condition response code. */
	public static final int RESP_CODE_STOP_CONDITION = 512; 
	/** Status response code. */
	public static final int RESP_CODE_STATUS = 1;
	/** Transfer instruction. */
	public static final int RESP_CODE_TRANSFER = 16;
	/** Footprint. */
	public static final int RESP_CODE_FOOT_PRINT = 64; // 1000000
}
