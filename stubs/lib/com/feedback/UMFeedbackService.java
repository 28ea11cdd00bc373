/* Stand-in for the Umeng feedback SDK's UMFeedbackService: every call does nothing (no
 * network, nothing shown). */
package com.feedback;

import android.app.Activity;
import android.content.Context;

public class UMFeedbackService {
	private UMFeedbackService() {
	}

	public static void enableNewReplyNotification(Context context, NotificationType type) {
	}

	public static void openUmengFeedbackSDK(Activity activity) {
	}
}
