/* Stand-in for the Umeng MobclickAgent analytics and update-check library: every call does
 * nothing (no network, nothing shown). */
package com.mobclick.android;

import android.content.Context;

public class MobclickAgent {
	private MobclickAgent() {
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void onError(Context context) {
	}

	public static void setUpdateOnlyWifi(boolean updateOnlyWifi) {
	}

	public static void update(Context context) {
	}
}
